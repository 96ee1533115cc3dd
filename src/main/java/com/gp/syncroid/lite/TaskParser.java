/*
 * Converts task records held as TaskModel objects into rows of the Android calendar provider's
 * events and reminders tables, and keeps a local history of what it wrote. processTask and
 * processDeletedTasks are the entry points; each first copies a model into the public fields
 * through populateTask. createTask or updateTask then build ContentValues from those fields, so
 * the fields are shared state that must be filled before either writer runs. After each successful
 * write, addTaskToHistoryArray reads the row back, fingerprints it with an MD5 of its columns and
 * queues a history record, and deletions queue their models too. Nothing queued reaches
 * HistoryDatabaseHandler until updateHistoryDatabase flushes and empties both queues.
 */
package com.gp.syncroid.lite;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.pojava.datetime.DateTime;

public class TaskParser {
	/**
	 * These fields hold the model currently being processed; populateTask turns empty strings into
	 * null, and the writers treat null as absent.
	 */
	public String title = null;
	public String dtstart = null;
	public String dtend = null;
	public String description = null;
	public String rrule = null;
	public String duration = null;
	public String eventTimezone = null;
	public String accessLevel = null;
	public String organizer = null;
	public String reminders = null;
	/**
	 * Not blanked by reset; populateTask overwrites it, and addTaskToHistoryArray copies it into
	 * each history record it builds.
	 */
	public String outlook_id;

	public int updated = 0;
	public int created = 0;

	public ContentResolver cr;
	ArrayList<ContentProviderOperation> ops;
	/**
	 * Built lazily on the first call to getMonthsHash and then shared by all instances.
	 */
	private static HashMap<String, String> monthsHash = null;
	/**
	 * Pending history writes, filled during processing and flushed by updateHistoryDatabase; the
	 * delete queue can hold the same model more than once, one entry per matching event row.
	 */
	private ArrayList<TaskModel> toAddInHistoryArray = new ArrayList<TaskModel>();
	private ArrayList<TaskModel> toDeleteFromHistoryArray = new ArrayList<TaskModel>();
	

	/**
	 * Maps unpadded month numbers "1" to "12" to three-letter English abbreviations. The date
	 * rebuilding code looks up the second space-separated token of a date here, so a token such as
	 * "05" has no entry and yields null.
	 */
	public static HashMap<String, String> getMonthsHash() {
		if (monthsHash == null) {
			monthsHash = new HashMap<String, String>();
			monthsHash.put("1", "Jan");
			monthsHash.put("2", "Feb");
			monthsHash.put("3", "Mar");
			monthsHash.put("4", "Apr");
			monthsHash.put("5", "May");
			monthsHash.put("6", "Jun");
			monthsHash.put("7", "Jul");
			monthsHash.put("8", "Aug");
			monthsHash.put("9", "Sep");
			monthsHash.put("10", "Oct");
			monthsHash.put("11", "Nov");
			monthsHash.put("12", "Dec");
		}
		return monthsHash;
	}
	
	/**
	 * Builds a fresh map from Windows time zone names to tz database IDs on every call, so each
	 * caller gets its own copy to read or change.
	 */
	public HashMap<String,String> getHash() {
		HashMap<String, String> timeZoneLookupTable = new HashMap<String, String>();
        timeZoneLookupTable.put("Dateline Standard Time", "Etc/GMT+12");
        timeZoneLookupTable.put("UTC-11", "Etc/GMT+11");
        timeZoneLookupTable.put("Samoa Standard Time", "Pacific/Samoa");
        timeZoneLookupTable.put("Hawaiian Standard Time", "US/Hawaii");
        timeZoneLookupTable.put("Alaskan Standard Time", "US/Alaska");
        timeZoneLookupTable.put("Pacific Standard Time (Mexico)", "America/Chihuahua");
        timeZoneLookupTable.put("Pacific Standard Time", "US/Pacific");
        timeZoneLookupTable.put("US Mountain Standard Time", "US/Arizona");
        timeZoneLookupTable.put("Mountain Standard Time (Mexico)", "America/Chihuahua");
        timeZoneLookupTable.put("Mountain Standard Time", "US/Mountain");
        timeZoneLookupTable.put("Central America Standard Time", "US/Central");
        timeZoneLookupTable.put("Central Standard Time", "US/Central");
        timeZoneLookupTable.put("Central Standard Time (Mexico)", "America/Monterrey");
        timeZoneLookupTable.put("Canada Central Standard Time", "Canada/Saskatchewan");
        timeZoneLookupTable.put("SA Pacific Standard Time", "America/Bogota");
        timeZoneLookupTable.put("Eastern Standard Time", "US/Eastern");
        timeZoneLookupTable.put("US Eastern Standard Time", "US/East-Indiana");
        timeZoneLookupTable.put("Venezuela Standard Time", "America/Caracas");
        timeZoneLookupTable.put("Paraguay Standard Time", "America/Asuncion");
        timeZoneLookupTable.put("Atlantic Standard Time", "Canada/Atlantic");
        timeZoneLookupTable.put("Central Brazilian Standard Time", "America/Manaus");
        timeZoneLookupTable.put("SA Western Standard Time", "America/Caracas");
        timeZoneLookupTable.put("Pacific SA Standard Time", "America/Santiago");
        timeZoneLookupTable.put("Newfoundland Standard Time", "Canada/Newfoundland");
        timeZoneLookupTable.put("E. South America Standard Time", "Brazil/East");
        timeZoneLookupTable.put("Argentina Standard Time", "America/Argentina/Buenos_Aires");
        timeZoneLookupTable.put("SA Eastern Standard Time", "America/Argentina/Buenos_Aires");
        timeZoneLookupTable.put("Greenland Standard Time", "America/Danmarkshavn");
        timeZoneLookupTable.put("Montevideo Standard Time", "America/Montevideo");
        timeZoneLookupTable.put("UTC-02", "Etc/GMT+2");
        timeZoneLookupTable.put("Mid-Atlantic Standard Time", "Etc/GMT+2");
        timeZoneLookupTable.put("Azores Standard Time", "Atlantic/Azores");
        timeZoneLookupTable.put("Cape Verde Standard Time", "Atlantic/Cape_Verde");
        timeZoneLookupTable.put("Morocco Standard Time", "Europe/Amsterdam");
        timeZoneLookupTable.put("UTC", "Etc/UTC");
        timeZoneLookupTable.put("GMT Standard Time", "Etc/Greenwich");
        timeZoneLookupTable.put("Greenwich Standard Time", "Africa/Casablanca");
        timeZoneLookupTable.put("W. Europe Standard Time", "Europe/Amsterdam");
        timeZoneLookupTable.put("Central Europe Standard Time", "Europe/Belgrade");
        timeZoneLookupTable.put("Romance Standard Time", "Europe/Brussels");
        timeZoneLookupTable.put("Central European Standard Time", "Europe/Sarajevo");
        timeZoneLookupTable.put("W. Central Africa Standard Time", "Africa/Luanda");
        timeZoneLookupTable.put("Namibia Standard Time", "Africa/Windhoek");
        timeZoneLookupTable.put("Jordan Standard Time", "Asia/Amman");
        timeZoneLookupTable.put("GTB Standard Time", "Europe/Athens");
        timeZoneLookupTable.put("Middle East Standard Time", "Asia/Beirut");
        timeZoneLookupTable.put("Egypt Standard Time", "Africa/Cairo");
        timeZoneLookupTable.put("Syria Standard Time", "Asia/Damascus");
        timeZoneLookupTable.put("South Africa Standard Time", "Africa/Harare");
        timeZoneLookupTable.put("FLE Standard Time", "Europe/Helsinki");
        timeZoneLookupTable.put("Israel Standard Time", "Asia/Jerusalem");
        timeZoneLookupTable.put("E. Europe Standard Time", "Europe/Minsk");
        timeZoneLookupTable.put("Arabic Standard Time", "Asia/Baghdad");
        timeZoneLookupTable.put("Arab Standard Time", "Asia/Kuwait");
        timeZoneLookupTable.put("Russian Standard Time", "Europe/Moscow");
        timeZoneLookupTable.put("E. Africa Standard Time", "Africa/Nairobi");
        timeZoneLookupTable.put("Iran Standard Time", "Asia/Tehran");
        timeZoneLookupTable.put("Arabian Standard Time", "Asia/Muscat");
        timeZoneLookupTable.put("Azerbaijan Standard Time", "Asia/Baku");
        timeZoneLookupTable.put("Mauritius Standard Time", "Indian/Mauritius");
        timeZoneLookupTable.put("Georgian Standard Time", "Asia/Tbilisi");
        timeZoneLookupTable.put("Caucasus Standard Time", "Asia/Yerevan");
        timeZoneLookupTable.put("Afghanistan Standard Time", "Asia/Kabul");
        timeZoneLookupTable.put("Ekaterinburg Standard Time", "Asia/Yekaterinburg");
        timeZoneLookupTable.put("Pakistan Standard Time", "Asia/Karachi");
        timeZoneLookupTable.put("West Asia Standard Time", "Asia/Karachi");
        timeZoneLookupTable.put("India Standard Time", "Asia/Kolkata");
        timeZoneLookupTable.put("Sri Lanka Standard Time", "Asia/Colombo");
        timeZoneLookupTable.put("Nepal Standard Time", "Asia/Kathmandu");
        timeZoneLookupTable.put("Central Asia Standard Time", "Asia/Dhaka");
        timeZoneLookupTable.put("Bangladesh Standard Time", "Asia/Dhaka");
        timeZoneLookupTable.put("N. Central Asia Standard Time", "Asia/Almaty");
        timeZoneLookupTable.put("Myanmar Standard Time", "Asia/Rangoon");
        timeZoneLookupTable.put("SE Asia Standard Time", "Asia/Bangkok");
        timeZoneLookupTable.put("North Asia Standard Time", "Asia/Krasnoyarsk");
        timeZoneLookupTable.put("China Standard Time", "Asia/Chongqing");
        timeZoneLookupTable.put("North Asia East Standard Time", "Asia/Irkutsk");
        timeZoneLookupTable.put("Singapore Standard Time", "Asia/Singapore");
        timeZoneLookupTable.put("W. Australia Standard Time", "Australia/Perth");
        timeZoneLookupTable.put("Taipei Standard Time", "Asia/Taipei");
        timeZoneLookupTable.put("Ulaanbaatar Standard Time", "Asia/Ulaanbaatar");
        timeZoneLookupTable.put("Tokyo Standard Time", "Asia/Tokyo");
        timeZoneLookupTable.put("Korea Standard Time", "Asia/Seoul");
        timeZoneLookupTable.put("Yakutsk Standard Time", "Asia/Yakutsk");
        timeZoneLookupTable.put("Cen. Australia Standard Time", "Australia/Adelaide");
        timeZoneLookupTable.put("AUS Central Standard Time", "Australia/Darwin");
        timeZoneLookupTable.put("E. Australia Standard Time", "Australia/Brisbane");
        timeZoneLookupTable.put("AUS Eastern Standard Time", "Australia/Canberra");
        timeZoneLookupTable.put("West Pacific Standard Time", "Pacific/Guam");
        timeZoneLookupTable.put("Tasmania Standard Time", "Australia/Hobart");
        timeZoneLookupTable.put("Vladivostok Standard Time", "Asia/Vladivostok");
        timeZoneLookupTable.put("Magadan Standard Time", "Asia/Magadan");
        timeZoneLookupTable.put("Central Pacific Standard Time", "Asia/Magadan");
        timeZoneLookupTable.put("New Zealand Standard Time", "Pacific/Auckland");
        timeZoneLookupTable.put("UTC+12", "Etc/GMT-12");
        timeZoneLookupTable.put("Fiji Standard Time", "Asia/Kamchatka");
        timeZoneLookupTable.put("Kamchatka Standard Time", "Asia/Kamchatka");
        timeZoneLookupTable.put("Tonga Standard Time", "Etc/GMT-13");
        return timeZoneLookupTable;
    }
	
	public String generateEventsList() {
		String result = "";
		return result;
	}

	/**
	 * Blanks the per-task fields and the resolver and releases the batch list; outlook_id, the
	 * counters and both history queues are kept, so pending history survives a reset.
	 */
	void reset() {
		title = null;
		dtstart = null;
		dtend = null;
		description = null;
		rrule = null;
		duration = null;
		eventTimezone = null;
		accessLevel = null;
		organizer = null;
		reminders = null;
		cr = null;
		if(ops != null){
			ops.clear();
			ops = null;
		}
	}

	/**
	 * Overwrites the event on the cursor's current row with the parsed fields, writing calender_id
	 * into the row, then replaces that event's reminders with a single one. The cursor must
	 * already be positioned on the row, because its _id is read three times. Returns true whenever
	 * no exception escapes, however many rows the update touched.
	 */
	public boolean updateTask(Context con,Cursor cur,int calender_id) {
		String uriStr;
		// The provider authority differs up to API level 7; both the events and reminders URIs
		// below are built from this prefix.
		if (Build.VERSION.SDK_INT <= 7) {// Android version 2.1
			uriStr = "content://calendar/";
		} else {// Android version 2.2 and above.
			uriStr = "content://com.android.calendar/";
		}
		Uri eventsUri = Uri.parse(uriStr+"events");
		ContentValues task = new ContentValues();
		task.put("calendar_id", calender_id);
		task.put("title", title);
		if (dtstart != null) {
			// The date string must have at least four space-separated tokens. The second is a
			// month number replaced by its abbreviation, so a token "5" becomes "May", and the
			// rebuilt text is parsed by pojava DateTime into epoch milliseconds.
			String[] dtStartArray = dtstart.split(" ");
			String newDtStart = dtStartArray[0] + " "
					+ getMonthsHash().get(dtStartArray[1]) + " "
					+ dtStartArray[2] + " " + dtStartArray[3];
			task.put("dtstart", new DateTime(newDtStart).toMillis());
		}
		if (dtend != null) {
			String[] dtEndArray = dtend.split(" ");
			String newDtEnd = dtEndArray[0] + " "
					+ getMonthsHash().get(dtEndArray[1]) + " "
					+ dtEndArray[2] + " " + dtEndArray[3];
			task.put("dtend", new DateTime(newDtEnd).toMillis());
		} else {
			// dtend is null here, so this stores an explicit null and clears any end time already
			// in the row.
			task.put("dtend", dtend);
		}
		task.put("description", description);
		task.put("rrule", rrule);
		// Any non-empty duration is written as the fixed value P0S; the model's own duration text
		// is not used.
		if (duration != null) {
			task.put("duration", "P0S");
		} else {
			task.put("duration", (String) null);
		}
		// Known zone names are translated through Utility's map; unknown or missing ones fall back
		// to the device's default zone ID, so the column is never left null.
		if (eventTimezone != null && (Utility.getHash().containsKey(eventTimezone))) {
			task.put("eventTimezone", Utility.getHash().get(eventTimezone));
		} else {
			task.put("eventTimezone", TimeZone.getDefault().getID());
		}
		// Up to API level 14 the access value goes into the visibility column, later into
		// accessLevel; addTaskToHistoryArray reads back the same column by the same rule.
		if (Build.VERSION.SDK_INT <= 14) {
			task.put("visibility", accessLevel);
		} else {
			task.put("accessLevel", accessLevel);
		}
		// This must come after the dtend put above: ContentValues keeps the last value per key, so
		// with a duration the row ends up with duration P0S and a null end time.
		if (duration != null) {
			task.put("dtend", (String) null);
		}
		// Targets the single event whose _id is on the cursor, e.g. an _id of 42 gives the URI
		// events/42.
		Uri eventUri = ContentUris.withAppendedId(eventsUri,
				cur.getLong(cur.getColumnIndex("_id")));
		int rowUpdated = con.getContentResolver().update(eventUri, task, null, null);
		// Only a row that was actually updated is read back and queued for history.
		if (rowUpdated > 0) {
			addTaskToHistoryArray(con, eventUri);
		}
		Uri REMINDERS_URI = Uri.parse(uriStr+"reminders");
		// Existing reminders for the event are removed first so the insert below leaves exactly
		// one; a failed delete is only logged, and the insert still runs.
		try {// Remove reminders already set
			con.getContentResolver()
				.delete(REMINDERS_URI,"event_id=?",new String[] {cur.getString(cur.getColumnIndex("_id"))});
		} catch (Exception e) {
			e.printStackTrace();
		}
		task = new ContentValues();
		task.put("event_id", cur.getLong(cur.getColumnIndex("_id")));
		// Method 1 is the calendar provider's alert reminder.
		task.put("method", 1);
		// With reminders null, the reminder row carries only event_id and method.
		if(reminders != null){
			if (reminders.equals("")) {// Set default reminder
				task.put("minutes", 10);
			} else {// Set reminder from the first listed value.
				// Minutes come from the first comma-separated value, e.g. "15,5" gives 15;
				// non-numeric text makes parseInt throw out of this method.
				task.put("minutes", Integer.parseInt(reminders.split(",")[0]));
			}
		}
		// Unlike in createTask, a failure of this insert is not caught here.
		con.getContentResolver().insert(REMINDERS_URI, task);
		return true;
	}

	/**
	 * Inserts a new event from the fields into the calendar returned by Utility.getTaskId, then
	 * adds one reminder for it. Returns false only when the event insert throws; a reminder
	 * failure is logged and success is still reported.
	 */
	public boolean createTask(Context con) {
		String uriStr;
		if (Build.VERSION.SDK_INT <= 7) {// Android version 2.1
			uriStr = "content://calendar/";
		} else {// Android version 2.2 and above.
			uriStr = "content://com.android.calendar/";
		}
		Uri eventsUri = Uri.parse(uriStr+"events");
		int c_id = Utility.getTaskId(con);
		ContentValues task = new ContentValues();
		task.put("calendar_id", c_id);
		task.put("title", title);
		if (dtstart != null) {
			String[] dtStartArray = dtstart.split(" ");
			String newDtStart = dtStartArray[0] + " "
					+ getMonthsHash().get(dtStartArray[1]) + " "
					+ dtStartArray[2] + " " + dtStartArray[3];
			task.put("dtstart", new DateTime(newDtStart).toMillis());
		}
		if (dtend != null) {
			String[] dtEndArray = dtend.split(" ");
			String newDtEnd = dtEndArray[0] + " "
					+ getMonthsHash().get(dtEndArray[1]) + " "
					+ dtEndArray[2] + " " + dtEndArray[3];
			task.put("dtend", new DateTime(newDtEnd).toMillis());
		} else {
			task.put("dtend", dtend);
		}
		task.put("description", description);
		task.put("rrule", rrule);
		if (duration != null) {
			task.put("duration", "P0S");
		} else {
			task.put("duration", (String) null);
		}
		if (eventTimezone != null && (Utility.getHash().containsKey(eventTimezone))) {
			task.put("eventTimezone", Utility.getHash().get(eventTimezone));
		} else {
			task.put("eventTimezone", TimeZone.getDefault().getID());
		}
		if (Build.VERSION.SDK_INT <= 14) {
			task.put("visibility", accessLevel);
		} else {
			task.put("accessLevel", accessLevel);
		}
		if (duration != null) {
			task.put("dtend", (String) null);
		}
		Uri url;
		try {
			// The provider returns the new row's URI, whose last path segment is the new event
			// _id.
			url = con.getContentResolver().insert(eventsUri, task);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// For example a returned URI ending in /87 gives event_id 87, which both the history
		// read-back and the reminder row use.
		long event_id = Long.parseLong(url.getLastPathSegment());
		if (event_id > 0) {
			addTaskToHistoryArray(con, url);
		}
		Uri REMINDERS_URI = Uri.parse(uriStr+"reminders");
		task = new ContentValues();
		task.put("event_id", event_id);
		task.put("method", 1);
		if(reminders != null){
			if (reminders.equals("")) {// Set default reminder
				task.put("minutes", 10);
			} else {// Set reminder from the first listed value.
				task.put("minutes", Integer.parseInt(reminders.split(",")[0]));
			}
		}
		try {
			con.getContentResolver().insert(REMINDERS_URI, task);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
		}

	/**
	 * Writes all queued history adds, then all queued deletes, through the HistoryDatabaseHandler
	 * singleton, then empties both queues so a later call does not repeat them. Call it after a
	 * batch of processTask or processDeletedTasks calls.
	 */
	public void updateHistoryDatabase(){
		HistoryDatabaseHandler.getInstance().bulkAddInHistoryTasksTable(toAddInHistoryArray);
		HistoryDatabaseHandler.getInstance().bulkDeleteFromHistoryTasksTable(toDeleteFromHistoryArray);
		toAddInHistoryArray.clear();
		toDeleteFromHistoryArray.clear();
	}
	
	/**
	 * Reads the just-written event back by its URI and queues a history record carrying an MD5
	 * fingerprint of its stored columns. The old history entry for the same task is deleted at
	 * once, while the new one waits in the queue until updateHistoryDatabase runs.
	 */
	private void addTaskToHistoryArray(Context con,Uri uri){

		String selection[];
		// Column names follow the same API-level split as the writers, so the fingerprint covers
		// the column that was actually written.
		if (Build.VERSION.SDK_INT <= 14) {
			selection = new String[] { "_id", "calendar_id", "title", "dtstart",
					"dtend", "description", "rrule", "duration", "eventTimezone",
					"visibility", "organizer" };
		} else {
			selection = new String[] { "_id", "calendar_id", "title", "dtstart",
					"dtend", "description", "rrule", "duration", "eventTimezone",
					"accessLevel", "organizer" };
		}

		Cursor cursor = con.getContentResolver().query(uri, selection, null, null,
				null);
		// A null cursor or an empty result queues nothing.
		if(cursor != null){
			if (cursor.moveToFirst()) {
				TaskModel taskInHistory = new TaskModel();
				// These locals shadow the fields of the same names, so the record below holds the
				// provider's stored values (dtstart as the stored millisecond text), not the
				// strings that were parsed.
				String android_id = cursor.getString(cursor.getColumnIndex("_id"));
				String calendar_id = cursor.getString(cursor
						.getColumnIndex("calendar_id"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String dtstart = cursor.getString(cursor.getColumnIndex("dtstart"));
				String dtend = cursor.getString(cursor.getColumnIndex("dtend"));
				String description = cursor.getString(cursor
						.getColumnIndex("description"));
				String rrule = cursor.getString(cursor.getColumnIndex("rrule"));
				String duration = cursor
						.getString(cursor.getColumnIndex("duration"));
				String eventTimezone = cursor.getString(cursor
						.getColumnIndex("eventTimezone"));
				String accessLevel;// Note: Used for comparing purpose only.
				if (Build.VERSION.SDK_INT <= 14) {
					accessLevel = cursor.getString(cursor.getColumnIndex("visibility"));
				} else {
					accessLevel = cursor.getString(cursor.getColumnIndex("accessLevel"));
				}
				String organizer = cursor.getString(cursor.getColumnIndex("organizer"));

				// Nulls add nothing, so a null and an empty column give the same fingerprint;
				// values are joined in this fixed column order with no separators before hashing.
				String task_hash = (android_id == null ? "" : android_id)
						+ (calendar_id == null ? "" : calendar_id)
						+ (title == null ? "" : title)
						+ (dtstart == null ? "" : dtstart)
						+ (dtend == null ? "" : dtend)
						+ (description == null ? "" : description)
						+ (rrule == null ? "" : rrule)
						+ (duration == null ? "" : duration)
						+ (eventTimezone == null ? "" : eventTimezone)
						+ (accessLevel == null ? "" : accessLevel)
						+ (organizer == null ? "" : organizer);

				taskInHistory.android_id = android_id;
				taskInHistory.calendar_id = calendar_id;
				// outlook_id is the field set by populateTask, so populateTask must run before the
				// write that triggers this read-back.
				taskInHistory.outlook_id = outlook_id;
				taskInHistory.outlook_tag = "o";
				taskInHistory.title = title;
				taskInHistory.dtstart = dtstart;
				taskInHistory.task_hash = TasksHelper.getInstance().getMD5HashString(task_hash);
				//delete the old entry if present.
				HistoryDatabaseHandler.getInstance().deleteTaskFromHistoryIfPresent(taskInHistory);
				// Only queued here; it reaches the history table when updateHistoryDatabase runs.
				toAddInHistoryArray.add(taskInHistory);
			}
			cursor.close();
		}
	}
	
	/**
	 * Deletes calendar events that match each model by title and start minute, using one combined
	 * delete at the end, and queues each matched model for removal from history. populateTask
	 * overwrites the fields for each model in turn.
	 */
	public void processDeletedTasks(Context cnt, ArrayList<TaskModel> taskArray){

		// i counts matched rows across all models and decides whether an OR prefix is needed;
		// where and whereArgus grow together, one placeholder and one comma-terminated id per row.
		int i = 0;
		String where = "";
		String whereArgus = "";
		String uriStr;
		if (Build.VERSION.SDK_INT <= 7) {// Android version 2.1
			uriStr = "content://calendar/";
		} else {// Android version 2.2 and above.
			uriStr = "content://com.android.calendar/";
		}
		Uri eventsUri = Uri.parse(uriStr+"events");

		cr = cnt.getContentResolver();
		for(TaskModel model:taskArray){
			populateTask(model);
			// dtstart must be non-null here, with a fourth token holding at least hours and
			// minutes separated by colons.
			String[] dtStartArray = dtstart.split(" ");
			String newDtStart = dtStartArray[0] + " "
					+ getMonthsHash().get(dtStartArray[1]) + " "
					+ dtStartArray[2] + " ";
			// Only hours and minutes are kept, and the seconds become :00 and :59, so any event
			// starting within that minute matches; e.g. "09:30:15" gives a window from 09:30:00 to
			// 09:30:59 on the same date.
			String[] timeArray = dtStartArray[3].split(":");
			String time1 = timeArray[0] + ":" + timeArray[1] + ":00";
			String time2 = timeArray[0] + ":" + timeArray[1] + ":59";
			long stTime1 = new DateTime(newDtStart + time1).toMillis();
			long stTime2 = new DateTime(newDtStart + time2).toMillis();

			String[] whereArgs = new String[] { title, "" + stTime1, "" + stTime2 };
			String[] selection = new String[] { "_id" };

			// Rows the provider has already flagged as deleted are skipped.
			Cursor cur = cr.query(eventsUri, selection, "title = ? And dtstart>=? And dtstart<=? And deleted=0",
					whereArgs, null);
			if(cur != null){
				if(cur.getCount()>0) {
					cur.moveToFirst();
					do{
						if(i!=0) where+=" OR ";
						where+= "_id=?";
						String rawId = cur.getString(cur.getColumnIndex("_id"));
						whereArgus+=( rawId + ",");
						i++;
						// Added once per matching row, so a model that matches two events is
						// queued twice.
						toDeleteFromHistoryArray.add(model);
					}while(cur.moveToNext());
				} 
				cur.close();
			}
		}
		try {//try to delete whatever matched.
			if(!where.equals("")){
				// For example ids 12 and 40 give where "_id=? OR _id=?" and whereArgus "12,40,";
				// split drops the trailing empty piece, leaving ["12","40"] to pair with the two
				// placeholders.
				String[] whereArguments = whereArgus.split(",");
				// The session counter grows by the number of matched ids before the delete runs,
				// even if the delete then throws.
				ApplicationSession.TasksDeleted+=whereArguments.length;
				cr.delete(eventsUri, where , whereArguments);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Syncs one model into the calendar: finds an existing event, then either updates it or
	 * creates a new one, and bumps the matching session counter.
	 */
	public void processTask(Context cnt, TaskModel model, HashMap<String,String> historyOutlookAndroidHash) {
		populateTask(model);
		int calender_id = 0;
		String uriStr;
		if (Build.VERSION.SDK_INT <= 7) {// Android version 2.1
			uriStr = "content://calendar/";
		} else {// Android version 2.2 and above.
			uriStr = "content://com.android.calendar/";
		}
		Uri eventsUri = Uri.parse(uriStr+"events");

		cr = cnt.getContentResolver();
		String[] selection = new String[] { "_id", "calendar_id" };
		Cursor cur;

		// Lookup order: the model's own android_id, then the history map from outlook_id to
		// android _id, then a title and start-minute match as in processDeletedTasks.
		if (model.android_id!=null && !model.android_id.equals("")) {
			cur = cr.query(eventsUri, selection, "_id = ? And deleted=0",
					new String[] { model.android_id }, null);
		}else if(historyOutlookAndroidHash.containsKey(model.outlook_id)){
			cur = cr.query(eventsUri, selection, "_id = ? And deleted=0",
					new String[] { historyOutlookAndroidHash.get(model.outlook_id) }, null);
		}else {
			String[] dtStartArray = dtstart.split(" ");
			String newDtStart = dtStartArray[0] + " "
					+ getMonthsHash().get(dtStartArray[1]) + " "
					+ dtStartArray[2] + " ";
			String[] timeArray = dtStartArray[3].split(":");
			String time1 = timeArray[0] + ":" + timeArray[1] + ":00";
			String time2 = timeArray[0] + ":" + timeArray[1] + ":59";
			long stTime1 = new DateTime(newDtStart + time1).toMillis();
			long stTime2 = new DateTime(newDtStart + time2).toMillis();
			String[] whereArgs = new String[] { title, "" + stTime1, "" + stTime2 };
			cur = cr.query(eventsUri, selection,
					"title = ? AND dtstart>=? AND dtstart<=? And deleted=0",
					whereArgs, null);
		}

		// A null cursor skips both update and create.
		if (cur != null ) {
			if (cur.getCount() > 0) {
				// Existing tasks are left untouched when priority is 1.
				if (BlueSync1Activity.priority != Constants.PRIORITY_ANDROID) {
					// Only the first matching row is updated, even when several match.
					cur.moveToFirst();
					String rawCalendarId = cur.getString(cur
							.getColumnIndex("calendar_id"));
					// The row's own calendar_id is passed to updateTask, so the event stays in its
					// current calendar.
					calender_id = Integer.parseInt(rawCalendarId);
					if (updateTask(cnt, cur, calender_id)) {
						ApplicationSession.TasksUpdated++;
					}
				}
			} else {
				// Task not found, create it.
				if (createTask(cnt)) {
					// Counted only when createTask returns true, that is when the event insert did
					// not throw.
					ApplicationSession.TasksAdded++;
				}
			}
			cur.close();
		}
	}

	/**
	 * Copies a model into the fields, mapping each empty string to null so the writers and the
	 * reminder logic treat it as absent; outlook_id is copied as is, empty or not.
	 */
	private void populateTask(TaskModel model){

		title = (model.title != null && !model.title.equals("")) ? model.title : null;
		dtstart = (model.dtstart != null && !model.dtstart.equals("")) ? model.dtstart : null; 
		dtend = (model.dtend != null && !model.dtend.equals("")) ? model.dtend : null; 
		description = (model.description != null && !model.description.equals("")) ? model.description : null; 
		rrule = (model.rrule != null && !model.rrule.equals("")) ? model.rrule : null; 
		duration = (model.duration != null && !model.duration.equals("")) ? model.duration : null; 
		eventTimezone = (model.eventTimezone != null && !model.eventTimezone.equals("")) ? model.eventTimezone : null; 
		accessLevel = (model.accessLevel != null && !model.accessLevel.equals("")) ? model.accessLevel : null; 
		organizer = (model.organizer != null && !model.organizer.equals("")) ? model.organizer : null;
		reminders = (model.reminders != null && !model.reminders.equals("")) ? model.reminders : null;
		outlook_id = model.outlook_id;
	}

}
