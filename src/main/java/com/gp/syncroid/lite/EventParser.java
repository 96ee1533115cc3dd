/*
 * Synchronises event records held as EventModel objects into the Android calendar provider, one
 * event at a time. processEvent copies a model into the instance fields through populateEvent. It
 * then looks for a matching provider row by Android id, by the id stored in the history map, or by
 * title and start minute. If no row matches it inserts a new event; if one does, it updates that
 * event. Each written row is read back, hashed and queued in toAddInHistoryArray.
 * processDeletedEvents queues models in toDeleteFromHistoryArray and deletes their matching rows,
 * and updateHistoryDatabase writes both queues to the history store once a batch is done.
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
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.pojava.datetime.DateTime;

public class EventParser {
	/**
	 * Per-event values copied from an EventModel by populateEvent, where an empty string is stored
	 * as null so each null check below treats blank and absent alike; every processEvent call
	 * overwrites them.
	 */
	public String title = null;
	public String dtstart = null;
	public String dtend = null;
	public String description = null;
	public String eventLocation = null;
	public String allDay = null;
	public String rrule = null;
	public String duration = null;
	public String eventTimezone = null;
	public String availability = null;
	public String accessLevel = null;
	public String organizer = null;
	public String eventColor = null;
	/**
	 * Unlike dtstart and dtend, this value goes straight to the DateTime parser with no
	 * month-number mapping.
	 */
	public String lastDate = null;
	/**
	 * Comma-separated attendee addresses; each piece becomes one attendee row.
	 */
	public String attendees = null;
	/**
	 * Comma-separated minute values; only the first piece is written as a reminder.
	 */
	public String reminders = null;
	/**
	 * Copied as is, without the blank-to-null rule, and stored in each history model built by
	 * addEventToHistoryArray.
	 */
	public String outlook_id = null;

	public int updated = 0;
	public int created = 0;

	/**
	 * Set to the caller's resolver by processEvent and processDeletedEvents, and nulled by reset.
	 */
	public ContentResolver cr = null;

	ArrayList<ContentProviderOperation> ops = null;

	/**
	 * Models of rows just inserted or updated, queued by addEventToHistoryArray until
	 * updateHistoryDatabase writes and clears them.
	 */
	private ArrayList<EventModel> toAddInHistoryArray = new ArrayList<EventModel>();
	/**
	 * Models queued by processDeletedEvents, once per matched provider row, so a model matching
	 * two rows appears twice.
	 */
	private ArrayList<EventModel> toDeleteFromHistoryArray = new ArrayList<EventModel>();

	static private HashMap<String, String> monthsHash = null;

	/**
	 * Built on the first call and shared afterwards; keys are "1" to "12" without a leading zero,
	 * so a token such as "03" finds no entry and the date string gets the text "null" in the month
	 * position.
	 */
	static public HashMap<String, String> getMonthsHash() {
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
	 * Builds a fresh map on every call from descriptive zone names to tz database IDs; several
	 * names map to the same ID.
	 */
	public HashMap<String, String> getHash() {
		HashMap<String, String> zone_Id = new HashMap<String, String>();
		zone_Id.put("Dateline Standard Time", "Etc/GMT+12");
		zone_Id.put("UTC-11", "Etc/GMT+11");
		zone_Id.put("Samoa Standard Time", "Pacific/Samoa");
		zone_Id.put("Hawaiian Standard Time", "US/Hawaii");
		zone_Id.put("Alaskan Standard Time", "US/Alaska");
		zone_Id.put("Pacific Standard Time (Mexico)", "America/Chihuahua");
		zone_Id.put("Pacific Standard Time", "US/Pacific");
		zone_Id.put("US Mountain Standard Time", "US/Arizona");
		zone_Id.put("Mountain Standard Time (Mexico)", "America/Chihuahua");
		zone_Id.put("Mountain Standard Time", "US/Mountain");
		zone_Id.put("Central America Standard Time", "US/Central");
		zone_Id.put("Central Standard Time", "US/Central");
		zone_Id.put("Central Standard Time (Mexico)", "America/Monterrey");
		zone_Id.put("Canada Central Standard Time", "Canada/Saskatchewan");
		zone_Id.put("SA Pacific Standard Time", "America/Bogota");
		zone_Id.put("Eastern Standard Time", "US/Eastern");
		zone_Id.put("US Eastern Standard Time", "US/East-Indiana");
		zone_Id.put("Venezuela Standard Time", "America/Caracas");
		zone_Id.put("Paraguay Standard Time", "America/Asuncion");
		zone_Id.put("Atlantic Standard Time", "Canada/Atlantic");
		zone_Id.put("Central Brazilian Standard Time", "America/Manaus");
		zone_Id.put("SA Western Standard Time", "America/Caracas");
		zone_Id.put("Pacific SA Standard Time", "America/Santiago");
		zone_Id.put("Newfoundland Standard Time", "Canada/Newfoundland");
		zone_Id.put("E. South America Standard Time", "Brazil/East");
		zone_Id.put("Argentina Standard Time", "America/Argentina/Buenos_Aires");
		zone_Id.put("SA Eastern Standard Time", "America/Argentina/Buenos_Aires");
		zone_Id.put("Greenland Standard Time", "America/Danmarkshavn");
		zone_Id.put("Montevideo Standard Time", "America/Montevideo");
		zone_Id.put("UTC-02", "Etc/GMT+2");
		zone_Id.put("Mid-Atlantic Standard Time", "Etc/GMT+2");
		zone_Id.put("Azores Standard Time", "Atlantic/Azores");
		zone_Id.put("Cape Verde Standard Time", "Atlantic/Cape_Verde");
		zone_Id.put("Morocco Standard Time", "Europe/Amsterdam");
		zone_Id.put("UTC", "Etc/UTC");
		zone_Id.put("GMT Standard Time", "Etc/Greenwich");
		zone_Id.put("Greenwich Standard Time", "Africa/Casablanca");
		zone_Id.put("W. Europe Standard Time", "Europe/Amsterdam");
		zone_Id.put("Central Europe Standard Time", "Europe/Belgrade");
		zone_Id.put("Romance Standard Time", "Europe/Brussels");
		zone_Id.put("Central European Standard Time", "Europe/Sarajevo");
		zone_Id.put("W. Central Africa Standard Time", "Africa/Luanda");
		zone_Id.put("Namibia Standard Time", "Africa/Windhoek");
		zone_Id.put("Jordan Standard Time", "Asia/Amman");
		zone_Id.put("GTB Standard Time", "Europe/Athens");
		zone_Id.put("Middle East Standard Time", "Asia/Beirut");
		zone_Id.put("Egypt Standard Time", "Africa/Cairo");
		zone_Id.put("Syria Standard Time", "Asia/Damascus");
		zone_Id.put("South Africa Standard Time", "Africa/Harare");
		zone_Id.put("FLE Standard Time", "Europe/Helsinki");
		zone_Id.put("Israel Standard Time", "Asia/Jerusalem");
		zone_Id.put("E. Europe Standard Time", "Europe/Minsk");
		zone_Id.put("Arabic Standard Time", "Asia/Baghdad");
		zone_Id.put("Arab Standard Time", "Asia/Kuwait");
		zone_Id.put("Russian Standard Time", "Europe/Moscow");
		zone_Id.put("E. Africa Standard Time", "Africa/Nairobi");
		zone_Id.put("Iran Standard Time", "Asia/Tehran");
		zone_Id.put("Arabian Standard Time", "Asia/Muscat");
		zone_Id.put("Azerbaijan Standard Time", "Asia/Baku");
		zone_Id.put("Mauritius Standard Time", "Indian/Mauritius");
		zone_Id.put("Georgian Standard Time", "Asia/Tbilisi");
		zone_Id.put("Caucasus Standard Time", "Asia/Yerevan");
		zone_Id.put("Afghanistan Standard Time", "Asia/Kabul");
		zone_Id.put("Ekaterinburg Standard Time", "Asia/Yekaterinburg");
		zone_Id.put("Pakistan Standard Time", "Asia/Karachi");
		zone_Id.put("West Asia Standard Time", "Asia/Karachi");
		zone_Id.put("India Standard Time", "Asia/Kolkata");
		zone_Id.put("Sri Lanka Standard Time", "Asia/Colombo");
		zone_Id.put("Nepal Standard Time", "Asia/Kathmandu");
		zone_Id.put("Central Asia Standard Time", "Asia/Dhaka");
		zone_Id.put("Bangladesh Standard Time", "Asia/Dhaka");
		zone_Id.put("N. Central Asia Standard Time", "Asia/Almaty");
		zone_Id.put("Myanmar Standard Time", "Asia/Rangoon");
		zone_Id.put("SE Asia Standard Time", "Asia/Bangkok");
		zone_Id.put("North Asia Standard Time", "Asia/Krasnoyarsk");
		zone_Id.put("China Standard Time", "Asia/Chongqing");
		zone_Id.put("North Asia East Standard Time", "Asia/Irkutsk");
		zone_Id.put("Singapore Standard Time", "Asia/Singapore");
		zone_Id.put("W. Australia Standard Time", "Australia/Perth");
		zone_Id.put("Taipei Standard Time", "Asia/Taipei");
		zone_Id.put("Ulaanbaatar Standard Time", "Asia/Ulaanbaatar");
		zone_Id.put("Tokyo Standard Time", "Asia/Tokyo");
		zone_Id.put("Korea Standard Time", "Asia/Seoul");
		zone_Id.put("Yakutsk Standard Time", "Asia/Yakutsk");
		zone_Id.put("Cen. Australia Standard Time", "Australia/Adelaide");
		zone_Id.put("AUS Central Standard Time", "Australia/Darwin");
		zone_Id.put("E. Australia Standard Time", "Australia/Brisbane");
		zone_Id.put("AUS Eastern Standard Time", "Australia/Canberra");
		zone_Id.put("West Pacific Standard Time", "Pacific/Guam");
		zone_Id.put("Tasmania Standard Time", "Australia/Hobart");
		zone_Id.put("Vladivostok Standard Time", "Asia/Vladivostok");
		zone_Id.put("Magadan Standard Time", "Asia/Magadan");
		zone_Id.put("Central Pacific Standard Time", "Asia/Magadan");
		zone_Id.put("New Zealand Standard Time", "Pacific/Auckland");
		zone_Id.put("UTC+12", "Etc/GMT-12");
		zone_Id.put("Fiji Standard Time", "Asia/Kamchatka");
		zone_Id.put("Kamchatka Standard Time", "Asia/Kamchatka");
		zone_Id.put("Tonga Standard Time", "Etc/GMT-13");
		return zone_Id;

	}

	public EventParser() {
	}

	/**
	 * Returns an empty string whatever the state.
	 */
	public String generateEventsList() { 
		return "";
	}

	/**
	 * Clears the per-event fields, the resolver and the operation list; outlook_id, the counters
	 * and the two pending history lists keep their contents.
	 */
	void reset() {
		title = null;
		dtstart = null;
		dtend = null;
		description = null;
		eventLocation = null;
		allDay = null;
		rrule = null;
		duration = null;
		eventTimezone = null;
		availability = null;
		accessLevel = null;
		organizer = null;
		eventColor = null;
		lastDate = null;
		attendees = null;
		reminders = null;
		cr = null;
		if(ops != null) {
			ops.clear();
			ops = null;
		}
	}

	/**
	 * Overwrites the provider event whose _ID is in the current row of cur, then replaces its
	 * reminder and attendee rows; cur must already be positioned on a row. The result is true
	 * whenever the method runs to the end, whether or not the update changed a row.
	 */
	public boolean updateEvent(Context con, Cursor cur, int calender_id) {
		String uriStr = "content://";

		// Devices at SDK 7 or lower use the "calendar" authority; later ones use
		// "com.android.calendar", and every URI below is built from this prefix.
		if (Build.VERSION.SDK_INT <= 7) {
			uriStr += "calendar";
		}
		else {			
			uriStr += "com.android.calendar";
		}

		Uri CALENDAR_URI = Uri.parse(uriStr + "/events");
		ContentValues event = new ContentValues();
		event.put("calendar_id",calender_id);
		event.put("title", this.title);
		// The stored start has four space-separated tokens whose second is a month number; for
		// example "15 3 2012 10:30:00" becomes "15 Mar 2012 10:30:00" before DateTime turns it
		// into epoch milliseconds.
		if (this.dtstart != null) {
			String dtstart = this.dtstart;
			String[] dates = dtstart.split(" ");
			dtstart = dates[0] + " " + getMonthsHash().get(dates[1]) + " "+ dates[2] +" " + dates[3];
			DateTime st = new DateTime(dtstart);
			long startTime = st.toMillis();
			event.put("dtstart", startTime);
		}
		if (this.dtend != null) {
			String dtend = this.dtend;
			String[] dates = dtend.split(" ");
			dtend = dates[0] + " " + getMonthsHash().get(dates[1]) + " "+ dates[2] +" " + dates[3];
			DateTime et = new DateTime(dtend);
			long endTime = et.toMillis();
			event.put("dtend", endTime);
		} else {
			// Puts an explicit null, so a missing end clears the column on the existing row
			// instead of leaving the old value.
			event.put("dtend", this.dtend);
		}
		event.put("description", this.description);
		event.put("eventLocation", this.eventLocation);
		if (this.allDay != null)
			event.put(Events.ALL_DAY, this.allDay);
		event.put("rrule", this.rrule);
		event.put("duration", this.duration);
		// A known zone name is replaced by its mapped ID from Utility; an unknown or missing name
		// falls back to the device's default zone.
		if ((this.eventTimezone != null) && (Utility.getHash().containsKey(this.eventTimezone)))
			event.put("eventTimezone", Utility.getHash().get(this.eventTimezone));
		else
			event.put("eventTimezone", TimeZone.getDefault().getID());			

		if (this.lastDate != null)
			event.put("lastDate", new DateTime((this).lastDate).toMillis());
		else 
			event.put("lastDate", this.lastDate);

		// SDK 14 and below store free/busy and privacy in transparency and visibility; later
		// levels use availability and accessLevel.
		if(Build.VERSION.SDK_INT <= 14) {
			event.put("transparency", this.availability);
			event.put("visibility", this.accessLevel);
		} else {
			event.put("availability", this.availability);
			event.put("accessLevel", this.accessLevel);
		}

		// Events with a duration must not carry an end time
		if (duration != null)
		{
			event.put("dtend", (String) null);
		}
		// The event id comes from the matched row, so the update touches only that one event.
		Uri eventUri = ContentUris.withAppendedId(CALENDAR_URI, cur.getLong(cur.getColumnIndex(Events._ID)));
		int rowUpdated = con.getContentResolver().update( eventUri, event, null, null);
		// Only a successful update is read back and queued for the history table.
		if(rowUpdated > 0) { // Event updated successfully
			addEventToHistoryArray(con, eventUri); // Add this event in History DB
		}

		Uri REMINDERS_URI = Uri.parse(uriStr + "/reminders");

		try {
			// Removes every reminder of this event first, so the single insert below replaces
			// them; a failed delete is logged and the insert still runs.
			con.getContentResolver().delete(REMINDERS_URI,  Reminders.EVENT_ID + "=?", new String[] { cur.getString(cur.getColumnIndex(Events._ID)) });
		} catch(Exception e) {
			e.printStackTrace();
		}

		// The same ContentValues variable is reused for the reminder row, which carries method 1
		// and the event id.
		event= new ContentValues();
		event.put("event_id", cur.getLong(cur.getColumnIndex(Events._ID)));		
		event.put("method", 1);		
		// With reminders null the row has no minutes value; an empty string gives 10 minutes, and
		// "15,30" gives 15.
		if (reminders != null) {
			if(reminders.equals("")){
				event.put("minutes", 10);
			} else {
				String[] reminders_array = reminders.split(",");
				event.put("minutes", Integer.parseInt(reminders_array[0]));
			}
		}

		// This insert is outside any try, so a provider exception propagates to the caller.
		con.getContentResolver().insert(REMINDERS_URI, event);
		Uri ATTENDEES_URI = Uri.parse(uriStr + "/attendees");
		// Deleting selected EventId wise attendees from the database to get the Accurate Data
		try {
			con.getContentResolver().delete(ATTENDEES_URI,  Attendees.EVENT_ID + "=?", new String[] { cur.getString(cur.getColumnIndex(Events._ID)) });
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Each comma-separated piece becomes one attendee row, so duplicates in the string produce
		// duplicate rows.
		if (this.attendees != null) {
			String[] aEmails = this.attendees.split(",");
			for (int i = 0; i < aEmails.length; i++) {
				// Inserting the value of attendee Email remaining fields are constant but some default value should be
				// provided
				ContentValues attendees = new ContentValues();	
				attendees.put("attendeeEmail", aEmails[i]);
				attendees.put("attendeeName", "");
				// Relationship, status and type use fixed codes 1, 3 and 1 for every attendee,
				// with an empty name.
				attendees.put("attendeeRelationship", 1);
				attendees.put("attendeeStatus", 3);
				attendees.put("attendeeType", 1);
				attendees.put("event_id", cur.getLong(cur.getColumnIndex(Events._ID)));
				con.getContentResolver().insert(ATTENDEES_URI, attendees);
			}
			return true;
		}
		return true;
	}

	//Creates new Event in android and returns true in case of success 
	//else returns false
	public boolean createEvent(Context con) {
		String uriStr = "content://";
		if (Build.VERSION.SDK_INT <= 7) {
			uriStr += "calendar";
		} else {
			uriStr += "com.android.calendar";
		}
		// A negative cached id means the app's own calendar has not been found yet; it is looked
		// up by display name, account name plus " Calendar", and stored in the static field so
		// later calls skip the query.
		if (BlueSync1Activity.SR_Calendar_id < 0) {
			Uri calendarUri = Uri.parse(uriStr + "/calendars");
			String displayName;
			// SDK 14 and above name the display-name column calendar_displayName; older levels use
			// displayName.
			if (Build.VERSION.SDK_INT >= 14) {
				displayName = "calendar_displayName";
			} else {
				displayName = "displayName";
			}
			ContentResolver cr = con.getContentResolver();
			Cursor cur = cr.query(calendarUri, new String[] { "_id" }, (displayName + "=?"),
					new String[] { con.getString(R.string.account_name)+" Calendar" }, null);
			if (cur != null) {
				if (cur.getCount() > 0) {
					cur.moveToFirst();
					// Only the first matching calendar is used when several share the display
					// name.
					BlueSync1Activity.SR_Calendar_id = Integer.parseInt(cur.getString(0));
					if (ApplicationSession.isLogging) {
						Log.d("_id", cur.getString(0));
					}
				}
				cur.close();
			}
		}

		Uri CALENDAR_URI = Uri.parse(uriStr + "/events");
		int c_id;

		// Use the app's own calendar if it is among the selected ones, otherwise the first selected calendar
		if(BlueSync1Activity.SR_Calendar_id >= 0) {
			// calendarIds holds ids as strings, so the int is turned into a string before the
			// lookup; the fallback branches need calendarIds to have at least one entry.
			if(ApplicationSession.calendarIds.contains(BlueSync1Activity.SR_Calendar_id+""))
				c_id = BlueSync1Activity.SR_Calendar_id;
			else
				c_id = Integer.parseInt(ApplicationSession.calendarIds.get(0));	
		} else {
			c_id = Integer.parseInt(ApplicationSession.calendarIds.get(0));				
		}

		ContentValues event = new ContentValues();
		event.put("calendar_id",c_id);
		event.put(Events.TITLE, this.title);
		// Same month-token rewrite as in updateEvent, for example "15 3 2012 10:30:00" to "15 Mar
		// 2012 10:30:00".
		if (this.dtstart  != null) {
			String dtstart = this.dtstart;
			String[] dates = dtstart.split(" ");
			dtstart = dates[0] + " " + getMonthsHash().get(dates[1]) + " "+ dates[2] +" " + dates[3];
			DateTime st = new DateTime(dtstart);
			long startTime = st.toMillis();
			event.put(Events.DTSTART, startTime);
		}
		if (this.dtend != null) {
			String dtend = this.dtend;
			String[] dates = dtend.split(" ");
			dtend = dates[0] + " " + getMonthsHash().get(dates[1]) + " "+ dates[2] +" " + dates[3];
			DateTime et = new DateTime(dtend);
			long endTime = et.toMillis();
			event.put(Events.DTEND, endTime);
		} else {
			event.put("dtend", this.dtend);
		}
		event.put(Events.DESCRIPTION, this.description);
		event.put(Events.EVENT_LOCATION, this.eventLocation);
		if (this.allDay != null)
			event.put(Events.ALL_DAY, this.allDay);
		event.put("rrule", this.rrule);
		event.put(Events.DURATION, this.duration);

		if ((this.eventTimezone != null) && (Utility.getHash().containsKey(this.eventTimezone)))
			event.put(Events.EVENT_TIMEZONE, Utility.getHash().get(this.eventTimezone));
		else
			event.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());			

		if (this.lastDate != null)
			event.put("lastDate", new DateTime((this).lastDate).toMillis());
		else 
			event.put("lastDate", this.lastDate);

		if(Build.VERSION.SDK_INT <= 14) {
			event.put("transparency", this.availability);
			event.put("visibility", this.accessLevel);
		} else {
			event.put("availability", this.availability);
			event.put("accessLevel", this.accessLevel);
		}

		// Events with a duration must not carry an end time
		if (duration != null)
		{
			event.put(Events.DTEND, (String) null);
		}
		Uri url;
		try {
			// Insert failures are caught and reported as false, so the caller's added counter is
			// not increased.
			url = con.getContentResolver().insert(CALENDAR_URI, event);
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		if (url == null) // the provider refused the row
			return false;
		// The new row id is the last path segment of the returned URI; only a positive id is read
		// back and queued for history.
		long event_id = Long.parseLong(url.getLastPathSegment());
		if(event_id > 0) // Event added successfully
			addEventToHistoryArray(con, url); // Add this event in History DB

		Uri REMINDERS_URI = Uri.parse(uriStr + "/reminders");

		// The reminder gets method 1 and the first listed minutes, 10 minutes for an empty string,
		// and no minutes when reminders is null; a failed insert is only logged.
		event= new ContentValues();
		event.put("event_id", event_id);		
		event.put("method", 1);		
		if (reminders != null) {
			if(reminders.equals("")){
				event.put("minutes", 10);
			} else {
				String[] values = reminders.split(",");
				event.put("minutes", Integer.parseInt(values[0]));
			}
		}
		try {
			con.getContentResolver().insert(REMINDERS_URI, event);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Attendee inserts are not wrapped in try, so an exception here propagates even though the
		// event row already exists.
		if (this.attendees != null) {
			String[] aEmails = this.attendees.split(",");
			for (int i = 0; i < aEmails.length; i++) {
				Uri ATTENDEES_URI = Uri.parse(uriStr + "/attendees");
				ContentValues attendees = new ContentValues();	
				attendees.put("attendeeEmail", aEmails[i]);
				attendees.put("attendeeName", "");
				attendees.put("attendeeRelationship", 1);
				attendees.put("attendeeStatus", 3);
				attendees.put("attendeeType", 1);
				attendees.put("event_id", event_id);
				con.getContentResolver().insert(ATTENDEES_URI, attendees);
			}
		}
		return true;
	}

	/**
	 * Adds are written before deletes, and both lists are cleared afterwards so the next batch
	 * starts empty.
	 */
	public void updateHistoryDatabase () {	
		HistoryDatabaseHandler.getInstance().bulkAddInHistoryEventsTable(toAddInHistoryArray);
		HistoryDatabaseHandler.getInstance().bulkDeleteFromHistoryEventsTable(toDeleteFromHistoryArray);
		toAddInHistoryArray.clear();
		toDeleteFromHistoryArray.clear();
	}

	/**
	 * Reads back the row at eventUri, builds a hash of its stored columns and queues an EventModel
	 * with it for the history table; any earlier history entry for the same model is deleted
	 * first.
	 */
	private void addEventToHistoryArray(Context con, Uri eventUri){
		String[] projection = null; 

		// The projection has 16 columns on both paths; only the names of the free/busy, privacy
		// and color columns differ by SDK level.
		if (Build.VERSION.SDK_INT <= 14) {
			projection = new String[] {
					Events._ID,         	 	
					Events.CALENDAR_ID,	
					Events.TITLE,
					Events.DTSTART,
					Events.DTEND,
					Events.DESCRIPTION,
					Events.EVENT_LOCATION,
					Events.ALL_DAY,
					Events.RRULE,
					Events.DURATION,
					Events.EVENT_TIMEZONE,
					"transparency",
					"visibility",
					"lastDate",
					"color",
					Events.ORGANIZER
			};
		} else {
			projection = new String[] {
					Events._ID,         	 	
					Events.CALENDAR_ID,	
					Events.TITLE,
					Events.DTSTART,
					Events.DTEND,
					Events.DESCRIPTION,
					Events.EVENT_LOCATION,
					Events.ALL_DAY,
					Events.RRULE,
					Events.DURATION,
					Events.EVENT_TIMEZONE,
					"availability",
					"accessLevel",
					"lastDate",
					"eventColor",
					Events.ORGANIZER
			};
		}

		// A null cursor or an empty result queues nothing.
		Cursor cursor = con.getContentResolver().query(eventUri, projection, 
				null, null, null);
		if (cursor != null) {
			if(cursor.moveToFirst()) {
				EventModel eventModel = new EventModel();
				// Getting original values
				String android_id = cursor.getString(cursor.getColumnIndex(Events._ID));
				String calendar_id = cursor.getString(cursor.getColumnIndex(Events.CALENDAR_ID));
				String title = cursor.getString(cursor.getColumnIndex(Events.TITLE));
				String dtstart = cursor.getString(cursor.getColumnIndex(Events.DTSTART));
				String dtend = cursor.getString(cursor.getColumnIndex(Events.DTEND));
				String description = cursor.getString(cursor.getColumnIndex(Events.DESCRIPTION));
				String eventLocation = cursor.getString(cursor.getColumnIndex(Events.EVENT_LOCATION));
				String allDay = cursor.getString(cursor.getColumnIndex(Events.ALL_DAY));
				String rrule = cursor.getString(cursor.getColumnIndex(Events.RRULE));
				String duration = cursor.getString(cursor.getColumnIndex(Events.DURATION));
				String eventTimezone = cursor.getString(cursor.getColumnIndex(Events.EVENT_TIMEZONE));
				String availability;
				String accessLevel;
				String eventColor;

				if(Build.VERSION.SDK_INT <= 14) {
					availability = cursor.getString(cursor.getColumnIndex("transparency"));
					accessLevel = cursor.getString(cursor.getColumnIndex("visibility"));
					eventColor = cursor.getString(cursor.getColumnIndex("color"));
				} else {
					availability = cursor.getString(cursor.getColumnIndex("availability"));
					accessLevel = cursor.getString(cursor.getColumnIndex("accessLevel"));
					eventColor = cursor.getString(cursor.getColumnIndex("eventColor"));			
				}
				String organizer = cursor.getString(cursor.getColumnIndex(Events.ORGANIZER));
				String lastDate = cursor.getString(cursor.getColumnIndex("lastDate"));

				// Generating Hash
				String event_hash = "";
				// Columns are joined in a fixed order with null as an empty string and no
				// separator, so changing this order changes every hash; for example title "ab"
				// with description "c" joins the same as title "a" with description "bc".
				event_hash += android_id == null ? "" : android_id;
				event_hash += calendar_id == null ? "" : calendar_id;
				event_hash += title == null ? "" : title;
				event_hash += dtstart == null ? "" : dtstart;
				event_hash += dtend == null ? "" : dtend;
				event_hash += description == null ? "" : description;
				event_hash += eventLocation == null ? "" : eventLocation;
				event_hash += allDay == null ? "" : allDay;
				event_hash += rrule == null ? "" : rrule;
				event_hash += duration == null ? "" : duration;
				event_hash += eventTimezone == null ? "" : eventTimezone;
				event_hash += availability == null ? "" : availability;
				event_hash += accessLevel == null ? "" : accessLevel;
				event_hash += organizer == null ? "" : organizer;
				event_hash += eventColor == null ? "" : eventColor;
				event_hash += lastDate == null ? "" : lastDate;

				eventModel.android_id = android_id;
				eventModel.calendar_id = calendar_id;
				// outlook_id comes from the instance field set by populateEvent, and the tag is
				// always "o".
				eventModel.outlook_id = outlook_id;
				eventModel.outlook_tag = "o";
				eventModel.title = title;
				eventModel.dtstart = dtstart;
				eventModel.event_hash = EventsHelper.getInstance().getMD5HashString(event_hash);
				// Deleting before queuing leaves one history entry per event after the next
				// updateHistoryDatabase.
				HistoryDatabaseHandler.getInstance().deleteEventFromHistoryIfPresent(eventModel);
				toAddInHistoryArray.add(eventModel);
			}
			cursor.close();
		}
	}

	/**
	 * For each model, finds provider rows with the same title, or an empty title, and a start in
	 * the same minute. It then deletes all of them in one call and adds the matched count to
	 * CalendarsDeleted. Each model must have a dtstart in the four-token form; an empty list
	 * deletes nothing.
	 */
	public void processDeletedEvents(Context cnt, ArrayList<EventModel> eventList) {
		String where = "";
		int index = 0;
		String whereArgus = "";

		String uriStr = "content://";
		if (Build.VERSION.SDK_INT <= 7) {
			uriStr += "calendar";
		} else {
			uriStr += "com.android.calendar";
		}
		Uri eventUri = Uri.parse(uriStr + "/events");
		cr = cnt.getContentResolver();
		// populateEvent overwrites the instance fields for each model, so title and dtstart below
		// belong to the current model.
		for(EventModel eventModel : eventList) {
			populateEvent(eventModel);
			// The time token keeps only hours and minutes, giving a one-minute window; for example
			// "10:30:45" searches from 10:30:00 to 10:30:59 inclusive.
			String[] dateArray = dtstart.split(" ");
			String compDate = dateArray[0] + " " + getMonthsHash().get(dateArray[1]) + " "+ dateArray[2] +" ";
			String[] dateTime = dateArray[3].split(":");
			String sTime = dateTime[0] + ":"+ dateTime[1] + ":00";
			String eTime = dateTime[0] + ":"+ dateTime[1] + ":59";

			long startTime = new DateTime(compDate + sTime).toMillis();
			long endTime = new DateTime(compDate + eTime).toMillis();

			// A null title is matched as an empty string, and the query uses ifnull so stored null
			// titles also compare as empty; rows already marked deleted are excluded.
			String[] whereArgs = {title == null ? "" : title, startTime + "", endTime + ""};
			String[] selection = {Events._ID};
			Cursor cur = cr.query(eventUri, selection,
					"ifnull(" + Events.TITLE + ", '') = ? AND " + Events.DTSTART + ">=? AND " + Events.DTSTART + "<=? And deleted=0", 
					whereArgs, null);
			if (cur != null) {
				if (cur.getCount() > 0) {				
					cur.moveToFirst();
					// Each matched row adds one "_id=?" term joined by OR, with its id appended to
					// a comma list, so the where clause and its arguments stay the same length.
					do {
						if(index != 0)
							where += " OR ";
						where += Events._ID + "=?";
						String rawId = cur.getString(cur.getColumnIndex(Events._ID));
						// The comma list is split again before the delete, so one argument is
						// produced per matched row.
						whereArgus += rawId + ",";
						index++;
						toDeleteFromHistoryArray.add(eventModel);
					} while (cur.moveToNext());
				}
				cur.close();
			}
		}
		try {
			// An empty where means no row matched, and the delete is skipped so an unrestricted
			// delete is never issued.
			if(!where.equals("")){
				String[] whereArguments = whereArgus.split(",");
				// The count comes from the number of matched ids, not from the delete's return
				// value.
				ApplicationSession.CalendarsDeleted += whereArguments.length;
				cr.delete(eventUri, where, whereArguments);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds the provider row for one model and inserts it when no row matches, or updates it when
	 * it is in a selected calendar and Android does not have priority. The matching rule is first
	 * the model's android_id, then the row id stored in outlookHistoryHashMap under its
	 * outlook_id, then title plus start minute.
	 */
	public void processEvent(Context cnt, EventModel eventModel, HashMap<String, String> outlookHistoryHashMap) {
		populateEvent(eventModel);
		String uriStr = "content://";
		if (Build.VERSION.SDK_INT <= 7) {
			uriStr += "calendar";
		} else {
			uriStr += "com.android.calendar";
		}
		Uri eventUri = Uri.parse(uriStr + "/events");
		cr = cnt.getContentResolver();
		Cursor cur;
		//Query android DB
		String[] selection = { Events._ID, Events.CALENDAR_ID };
		// A non-empty android_id is tried first, and a row marked deleted counts as no match,
		// which leads to a fresh insert.
		if(eventModel.android_id != null && !eventModel.android_id.equals("")){
			cur = cr.query(eventUri, selection, Events._ID + " = ? And deleted=0", 
					new String[] { eventModel.android_id }, null);
		} else if (outlookHistoryHashMap.containsKey(eventModel.outlook_id)) {
			// outlookHistoryHashMap maps an outlook_id to a provider row id, which is queried as
			// _ID.
			cur = cr.query(eventUri, selection, Events._ID + " = ? And deleted=0", 
					new String[] { outlookHistoryHashMap.get(eventModel.outlook_id) }, null);
		} else {
			// Fallback match within the start minute, for example "10:30:45" searches from
			// 10:30:00 to 10:30:59; dtstart must be present in the four-token form.
			String[] dateArray = dtstart.split(" ");
			String compDate = dateArray[0] + " " + getMonthsHash().get(dateArray[1]) + " "+ dateArray[2] +" ";
			String[] dateTime = dateArray[3].split(":");
			String sTime = dateTime[0] + ":"+ dateTime[1] + ":00";
			String eTime = dateTime[0] + ":"+ dateTime[1] + ":59";

			long startTime = new DateTime(compDate + sTime).toMillis();
			long endTime = new DateTime(compDate + eTime).toMillis();

			String[] whereArgs = {title == null ? "" : title, startTime + "", endTime + ""};
			cur = cr.query(eventUri, selection,
					"ifnull(" + Events.TITLE + ", '') = ? And "+ Events.DTSTART + ">=? And " + Events.DTSTART + "<=? And deleted=0", 
					whereArgs, null);
		}

		// A null cursor skips both creating and updating.
		if (cur != null) {
			//android DB not containing event
			if (cur.getCount() <= 0) {
				// createEvent reads the fields that populateEvent set at the top of this method.
				if(createEvent(cnt)) {
					ApplicationSession.CalendersAdded++;
				}
			} else {
				// With Android priority an existing event is left unchanged; otherwise only the
				// first matched row is updated.
				if (BlueSync1Activity.priority != Constants.PRIORITY_ANDROID) {
					cur.moveToFirst();
					// Events in calendars outside calendarIds are not touched.
					int calender_id = Integer.parseInt(cur.getString(cur.getColumnIndex("calendar_id")));	
					if(ApplicationSession.calendarIds.contains(calender_id + "")) {
						if(updateEvent(cnt, cur, calender_id)) {
							ApplicationSession.CalendarsUpdated++;
						}
					}
				} 
			}
			cur.close();
		}
	}

	/**
	 * Copies one model into the instance fields, storing empty strings as null so the later null
	 * checks skip them.
	 */
	private void populateEvent(EventModel eventModel){
		this.title = (eventModel.title != null && !eventModel.title.equals("")) ? eventModel.title : null;
		this.dtstart = (eventModel.dtstart != null && !eventModel.dtstart.equals("")) ? eventModel.dtstart : null;
		this.dtend = (eventModel.dtend != null && !eventModel.dtend.equals("")) ? eventModel.dtend : null;
		this.description = (eventModel.description != null && !eventModel.description.equals("")) ? eventModel.description : null;
		this.eventLocation = (eventModel.eventLocation != null && !eventModel.eventLocation.equals("")) ? eventModel.eventLocation : null;
		this.allDay = (eventModel.allDay != null && !eventModel.allDay.equals("")) ? eventModel.allDay : null;
		this.rrule = (eventModel.rrule != null && !eventModel.rrule.equals("")) ? eventModel.rrule : null;
		this.duration = (eventModel.duration != null && !eventModel.duration.equals("")) ? eventModel.duration : null;
		this.eventTimezone = (eventModel.eventTimezone != null && !eventModel.eventTimezone.equals("")) ? eventModel.eventTimezone : null;
		this.availability = (eventModel.availability != null && !eventModel.availability.equals("")) ? eventModel.availability : null;
		this.accessLevel = (eventModel.accessLevel != null && !eventModel.accessLevel.equals("")) ? eventModel.accessLevel : null;
		this.organizer = (eventModel.organizer != null && !eventModel.organizer.equals("")) ? eventModel.organizer : null;
		this.reminders = (eventModel.reminders != null && !eventModel.reminders.equals("")) ? eventModel.reminders : null;
		this.attendees = (eventModel.attendees != null && !eventModel.attendees.equals("")) ? eventModel.attendees : null;
		this.eventColor = (eventModel.eventColor != null && !eventModel.eventColor.equals("")) ? eventModel.eventColor : null;
		this.lastDate = (eventModel.lastDate != null && !eventModel.lastDate.equals("")) ? eventModel.lastDate : null;
		// outlook_id is copied even when empty, and addEventToHistoryArray stores it in the
		// history model.
		this.outlook_id = eventModel.outlook_id;
	}
}
