/*
 * Gathers the helpers that decide what a sync run must send. The has* methods ask the device's
 * contacts and calendar providers whether any rows match the user's stored preferences. The
 * request*PIM methods compare the current contacts, events and tasks with the history tables, and
 * give one of two results. If no history row carries a tag, they return "all". Otherwise they
 * write changed and leftover items to a sync table, write new items to history, and return a
 * request name. Smaller helpers resolve calendar ids by display name, map time zone labels,
 * serialize a DOM document to text and launch a share chooser.
 */
package com.gp.syncroid.lite;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.pojava.datetime.DateTime;
import org.w3c.dom.Document;

public class Utility {

	BlueSync1Activity obj;
	
	/**
	 * Returns true when at least one contact with a non-null display name exists; only the row
	 * count of the query is used.
	 */
	public boolean hasContacts(BlueSync1Activity obj)
	{
		boolean flag=false;
		
		
			ContentResolver cr = obj.getContentResolver();
			// Only _ID is projected because the rows themselves are never read, just counted.
			String[] selection = new String[] { ContactsContract.Contacts._ID };
			Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, selection,
					ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL", null,
					null);
			// Both branches close the cursor. A null cursor, which the resolver can return, counts
			// as "no contacts".
			if (cur != null && cur.getCount() > 0) {
				flag = true;
				cur.close();
			} else {
				if (cur != null) {
					cur.close();
				}
				flag = false;
			}
		
		return flag;
	}
	
	/**
	 * True when no history contact has a non-empty outlookTag. An empty history list therefore
	 * also yields true, and the caller asks for a full sync.
	 */
	private boolean isRequestAllContacts(ArrayList<ContactModel> historyContacts) {

		boolean isRequestForAllContacts = true;
		
		
		for (ContactModel contact : historyContacts) {
			if (contact.outlookTag != null && !contact.outlookTag.equals("")) {
				isRequestForAllContacts = false;
				break;
			}
		}
		return isRequestForAllContacts;

	}
	
	/**
	 * Returns "all" when history holds no tagged contact. Otherwise it compares every phone
	 * contact against history by rawContactId and stages the differences, then returns
	 * "requestSyncContacts". A matched contact is staged when its history tag is blank or its
	 * version grew, except during two-way sync with Android priority. An unmatched phone contact
	 * goes to history. History entries never matched stay in historyHash and may be staged as
	 * well.
	 */
	public String requestContactsPIM(String actionType,int priority) {
		String requestAction = "";
		
		ArrayList<ContactModel> historyContacts = ContactsHelper.getInstance().getAllHistoryContactsN();
		
		if(isRequestAllContacts(historyContacts)) {
			
			//If request is for all contacts
			requestAction = "all";
			
		} else {
			// Keyed by rawContactId. If two history rows share an id, the later one overwrites the
			// earlier, so only one is compared.
			HashMap<String,ContactModel> historyHash = new HashMap<String, ContactModel>();
			
			for (ContactModel cont : historyContacts) {
				historyHash.put(cont.rawContactId, cont);
			
			}
			
			ArrayList<ContactModel> allContacts = ContactsHelper.getInstance().getAllPhoneContacts();
			ArrayList<ContactModel> syncArray = new ArrayList<ContactModel>();
			ArrayList<ContactModel> addToHistoryArray = new ArrayList<ContactModel>();
			
			for (ContactModel cont : allContacts) {
				
				// If rawContactId of this contact also there is is history then we will check if its changed or not
				// create sync contacts
				if (historyHash.containsKey(cont.rawContactId)) {

					// The int history version widens to long for the comparison. For example,
					// history 4 against phone 5 marks the contact changed, and 5 against 5 does
					// not.
					int historyVersion = historyHash.get(cont.rawContactId).version;
					long contactVersion = cont.version;

					// Null and "" are both treated as "never tagged", which forces the contact
					// into the sync set whatever its version.
					boolean isOutlookTagBlank = (historyHash.get(cont.rawContactId).outlookTag == null
									|| (historyHash.get(cont.rawContactId).outlookTag != null && historyHash.get(cont.rawContactId).outlookTag.equals("")));

					//If version of contact is greater than whats in history then it is changes contact
					//If no outlook tag exist for this then it is new contact
					if (isOutlookTagBlank || historyVersion < contactVersion) {
						// With two way sync and priority 1 changed contacts are not added
						if(!(actionType.compareTo("twoWayContacts")==0 && priority==Constants.PRIORITY_ANDROID))
							syncArray.add(cont);
					}
					
					//Remove this in any case
					historyHash.remove(cont.rawContactId);
				} else {

					//New contacts
					addToHistoryArray.add(cont);
				}
			}
			
			//If setting is turned off to remove deleted contacts then add whats left in history as deleted ones and send for syncing
			if(!(preferences.getBol(ApplicationSession.appContext, "deleteRemainingContacts", false))) {
				// Whatever is still in historyHash was in history but not on the phone, so these
				// entries are queued alongside the changed ones.
				for(ContactModel cont : historyHash.values()){
					syncArray.add(cont);
				}
			} 
			
			// The sync table is written before the history table. New phone contacts only enter
			// history here and are not placed in syncArray.
			SyncContactsDatabaseHandler syncDb = new SyncContactsDatabaseHandler(ApplicationSession.appContext,"requestSyncContacts");
			syncDb.bulkAddInSyncContactsTable(syncArray);
			HistoryDatabaseHandler.getInstance().bulkAddInHistoryContactsTable(addToHistoryArray);
			
			allContacts.clear();
			historyContacts.clear();
			historyHash.clear();
			syncArray.clear();
			addToHistoryArray.clear();
			
			requestAction = "requestSyncContacts";
		}

		return requestAction;
	}
	
	/**
	 * Returns true when the events table holds at least one non-deleted row in a selected calendar
	 * that also passes the optional start-date filter. The three branches differ only in the
	 * dtstart bound.
	 */
	public boolean hasEvents(BlueSync1Activity obj)
	{
		boolean flag=false;
		
		String builtString = getCalendarUriBase(obj);
		
		// Shared static state read as-is. Its size fixes how many calendar_id placeholders and
		// arguments are built, so it must not change during this call.
		List<String> calIds = ApplicationSession.calendarIds; // the calendar ids selected on this phone
		
		Uri eventsUri = Uri.parse(builtString+"events");
		ContentResolver contentResolver = obj.getContentResolver();

		Cursor eCursor;
		String whereStr = "";
		String[] whereArgs;
		
		// The stored type picks the filter. Absolute uses a saved date string, relative uses a
		// saved millisecond offset from now, and any other value applies no date bound.
		if(preferences.getInt(obj, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE)==Constants.START_DATE_CHECKED_EVENTS_TYPE_ABSOLUTE)
		{
			whereStr = "dtstart>=? And deleted = 0 And (";
			whereArgs = new String[calIds.size()+1];
			// The saved date text is parsed by the pojava DateTime and converted to epoch
			// milliseconds. whereArgs[0] binds the dtstart placeholder, and the calendar ids fill
			// slots 1 onward.
			whereArgs[0]=  (new DateTime(preferences.getString(obj, "startDateAbsoluteEvents", ""))).toMillis()+"";
			
			// With calIds ["3","7"] the clause becomes "dtstart>=? And deleted = 0 And (
			// calendar_id =? OR calendar_id =? )" with args [start,"3","7"]. The closing
			// parenthesis is added on the last pass.
			for(int i=0;i<calIds.size();i++)
			{
				whereStr += " calendar_id =? ";
				if(i != calIds.size()-1) {
					whereStr += "OR";
				}
				
				whereArgs[i+1] = calIds.get(i);
				
				if(i==calIds.size()-1) {
					whereStr +=")";
				}
			}
			// With no calendar selected the list is closed as matching none.
			if(calIds.isEmpty()) {
				whereStr +="0)";
			}
			// A null projection returns every column. Only the count is used afterwards.
			eCursor = contentResolver.query(eventsUri, null,whereStr, whereArgs, null);
		}
		else
			if(preferences.getInt(obj, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE)==Constants.START_DATE_CHECKED_EVENTS_TYPE_RELATIVE)
			{
				// The start bound is now minus the saved offset. Subtracting the remainder modulo
				// Constants.DAY_IN_MILLIS rounds it down to the start of that epoch-aligned day,
				// so a value one hour past a boundary loses that hour.
				long millis = (System.currentTimeMillis()) - preferences.getLong(obj, "startDateRelativeEvents", 0L);
				long millisExtra = millis % Constants.DAY_IN_MILLIS;
				millis = millis - millisExtra;
				
				whereStr = "dtstart>=? And deleted = 0  And (";
				whereArgs = new String[calIds.size()+1];
				whereArgs[0]=  millis+"";
				
				for(int i=0;i<calIds.size();i++)
				{
					whereStr += " calendar_id =? ";
					if(i != calIds.size()-1) {
						whereStr += "OR";
					}
					
					whereArgs[i+1] =  calIds.get(i);
					
					if(i==calIds.size()-1) {
						whereStr +=")";
					}
				}
				if(calIds.isEmpty()) {
					whereStr +="0)";
				}
				
				eCursor = contentResolver.query(eventsUri, null,whereStr, whereArgs, null);
			}
			else {
				
				// No date bound here, so whereArgs has exactly one slot per calendar id. For ["3"]
				// the clause is "deleted = 0 And (calendar_id =?)".
				whereStr = "deleted = 0 And (" ;
				whereArgs = new String[calIds.size()];
				
				for(int i=0;i<calIds.size();i++)
				{
					whereStr += "calendar_id =?";
					whereArgs[i] = calIds.get(i);
					
					if(i != calIds.size()-1) {
						whereStr += " OR " ;
					}
					
					if(i==calIds.size()-1) {
						whereStr +=")";
					}
				}
				if(calIds.isEmpty()) {
					whereStr +="0)";
				}
	
				eCursor = contentResolver.query(eventsUri, null, whereStr, whereArgs, null);
			}
		
		// Any matching row makes the result true. The cursor is closed on both paths.
		if(eCursor!=null && eCursor.getCount()>0)
		{
			eCursor.close();
			flag =  true;
		}
		else
		{
			if(eCursor != null)
				eCursor.close();
			flag = false;
		}
		return flag;
	}
	
	/**
	 * Tests outlook_tag on the history events. An empty list returns true and leads to a full
	 * request.
	 */
	private boolean isRequestAllEvents(ArrayList<EventModel> historyEvents) {

		boolean isRequestForAllEvents = true;
		
		for (EventModel event : historyEvents) {
			if (event.outlook_tag != null && !event.outlook_tag.equals("")) {
				isRequestForAllEvents = false;
				break;
			}
		}
		return isRequestForAllEvents;

	}
	
	/**
	 * Works like requestContactsPIM but matches events by android_id and detects change by
	 * comparing event_hash strings. It also fills the caller's historyOutlookAndroidHash, mapping
	 * outlook_id to android_id for each matched history entry with a non-blank outlook_id. Staged
	 * events have dtstart rewritten from epoch-millisecond text to formatted date text before
	 * storage, so the models passed in are mutated.
	 */
	public String requestEventsPIM(String actionType,int priority,HashMap<String, String> historyOutlookAndroidHash) {
		
		String requestAction = "";
		
		ArrayList<EventModel> historyEvents = EventsHelper.getInstance().getAllHistoryEventsN();
		
		if(isRequestAllEvents(historyEvents)) {
			
			//If request is for all events
			requestAction = "all";
			
		} else {
			HashMap<String,EventModel> historyHash = new HashMap<String, EventModel>();
			
			for (EventModel event : historyEvents) {
				historyHash.put(event.android_id, event);
			
			}
			
			ArrayList<EventModel> allEvents = EventsHelper.getInstance().getAllEvents();
			ArrayList<EventModel> syncArray = new ArrayList<EventModel>();
			ArrayList<EventModel> addToHistoryArray = new ArrayList<EventModel>();
			
			for (EventModel event : allEvents) {
				
				// If android_id of this event also there is in history then we will check if its changed or not
				// create sync events
				if (historyHash.containsKey(event.android_id)) {

					// A changed event is one whose current hash differs from the stored hash.
					// Equal hashes with a non-blank history id leave the event out of the sync
					// set.
					String historyMD5Hash = historyHash.get(event.android_id).event_hash;
					String eventMD5Hash = event.event_hash;
					// The blank test here reads outlook_id of the history entry, while
					// isRequestAllEvents reads outlook_tag.
					boolean isOutlookTagBlank = (historyHash.get(event.android_id).outlook_id == null
									|| (historyHash.get(event.android_id).outlook_id != null && historyHash.get(event.android_id).outlook_id.equals("")));

					/*If current md5 hash is not equal to whats in history then it is changes event
					If no outlook tag exist for this then it is new event*/
					if (isOutlookTagBlank || !historyMD5Hash.equals(eventMD5Hash)) {
						
						// With two way sync and priority 1 changed events are not added
						if(!(actionType.compareTo("twoWaySyncEvents")==0 && priority==Constants.PRIORITY_ANDROID)) {
							Log.d("SyncTrace", event.title + " : "+event.outlook_id);
							// The pattern "MMM dd, yyyy HH:mm:ss" uses the default locale and time
							// zone, so the text depends on device settings.
							SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");

							// dtstart must hold decimal epoch milliseconds at this point.
							// Non-numeric text makes Long.parseLong throw NumberFormatException
							// and aborts the whole request.
							Date resultdate = new Date(Long.parseLong(event.dtstart));
							String date = sdf.format(resultdate);
							event.dtstart = date;
							// The outgoing event takes the outlook_id stored in history, which
							// links it to its counterpart on the other side.
							event.outlook_id = historyHash.get(event.android_id).outlook_id;
							syncArray.add(event);
						}
					}
					// Done for every matched entry with a non-blank id, whether or not it was
					// staged above. The caller's map therefore covers unchanged events too.
					if(!isOutlookTagBlank)
						historyOutlookAndroidHash.put(historyHash.get(event.android_id).outlook_id, event.android_id);
					
					//Remove this in any case
					historyHash.remove(event.android_id);
				} else {

					//New event
					addToHistoryArray.add(event);
				}
			}
			
			//If setting is turned off to remove deleted events then add whats left in history as deleted ones and send for syncing
			if(!(preferences.getBol(ApplicationSession.appContext, "deleteRemainingEvents", false))) {
				// Leftover history events are queued unchanged except that their dtstart also gets
				// the date text format, so the same numeric precondition applies to history rows.
				for(EventModel event : historyHash.values()){
					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");

					Date resultdate = new Date(Long.parseLong(event.dtstart));
					String date = sdf.format(resultdate);
					event.dtstart = date;
					syncArray.add(event);
				}
			} 
			
			// Staged events go to the sync table, and unseen current events go to history. The
			// request name returned below matches the handler's table tag.
			SyncEventsDatabaseHandler syncDb = new SyncEventsDatabaseHandler(ApplicationSession.appContext,"requestSyncEvents");
			syncDb.bulkAddInEventsTable(syncArray);
			
			HistoryDatabaseHandler.getInstance().bulkAddInHistoryEventsTable(addToHistoryArray);
			
			allEvents.clear();
			historyEvents.clear();
			historyHash.clear();
			syncArray.clear();
			addToHistoryArray.clear();
			
			requestAction = "requestSyncEvents";
		}

		return requestAction;
	}
	
	/**
	 * Same rule as for events: true when no history task has a non-empty outlook_tag, including an
	 * empty list.
	 */
	private boolean isRequestAllTasks(ArrayList<TaskModel> historyTasks) {

		boolean isRequestForAllTasks = true;
		
		for (TaskModel task : historyTasks) {
			if (task.outlook_tag != null && !task.outlook_tag.equals("")) {
				isRequestForAllTasks = false;
				break;
			}
		}
		return isRequestForAllTasks;

	}
	
	/**
	 * Mirrors requestEventsPIM for tasks. Tasks are matched by android_id, compared by task_hash,
	 * suppressed during "twoWaySyncTasks" with Android priority, and their tagged ids are added to
	 * the caller's map. It returns "all" or "requestSyncTasks".
	 */
	public String requestTasksPIM(String actionType,int priority,HashMap<String, String> historyOutlookAndroidHash) {
		
		String requestAction = "";
		
		ArrayList<TaskModel> historyTasks = TasksHelper.getInstance().getAllHistoryTasksN();
		
		if(isRequestAllTasks(historyTasks)) {
			
			//If request is for all tasks
			requestAction = "all";
			
		} else {
			HashMap<String,TaskModel> historyHash = new HashMap<String, TaskModel>();
			
			for (TaskModel task : historyTasks) {
				historyHash.put(task.android_id, task);
			
			}
			
			ArrayList<TaskModel> allTasks = TasksHelper.getInstance().getAllTasks();
			ArrayList<TaskModel> syncArray = new ArrayList<TaskModel>();
			ArrayList<TaskModel> addToHistoryArray = new ArrayList<TaskModel>();
			
			for (TaskModel task : allTasks) {
				
				// If android_id of this task also there is in history then we will check if its changed or not
				// create sync tasks
				if (historyHash.containsKey(task.android_id)) {

					// A differing task_hash, or a blank history outlook_id, marks the task for
					// sending.
					String historyMD5Hash = historyHash.get(task.android_id).task_hash;
					String eventMD5Hash = task.task_hash;
					boolean isOutlookTagBlank = (historyHash.get(task.android_id).outlook_id == null
									|| (historyHash.get(task.android_id).outlook_id != null && historyHash.get(task.android_id).outlook_id.equals("")));

					/*If current md5 hash is not equal to whats in history then it is changes task
					If no outlook tag exist for this then it is new task*/
					if (isOutlookTagBlank || !historyMD5Hash.equals(eventMD5Hash)) {
						
						// With two way sync and priority 1 changed tasks are not added
						if(!(actionType.compareTo("twoWaySyncTasks")==0 && priority==Constants.PRIORITY_ANDROID)) {
							Log.d("SyncTrace", task.title + " : "+task.outlook_id);
							SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");

							Date resultdate = new Date(Long.parseLong(task.dtstart));
							String date = sdf.format(resultdate);
							task.dtstart = date;
							// As with events, the history outlook_id is carried onto the outgoing
							// task before it is staged.
							task.outlook_id = historyHash.get(task.android_id).outlook_id;
							syncArray.add(task);
						}
					}
					// Fills the caller's outlook_id to android_id map for every matched, tagged
					// history task.
					if(!isOutlookTagBlank)
						historyOutlookAndroidHash.put(historyHash.get(task.android_id).outlook_id, task.android_id);
					
					//Remove this in any case
					historyHash.remove(task.android_id);
				} else {

					//New task
					addToHistoryArray.add(task);
				}
			}
			
			//If setting is turned off to remove deleted tasks then add whats left in history as deleted ones and send for syncing
			if(!(preferences.getBol(ApplicationSession.appContext, "deleteRemainingTasks", false))) {
				// Leftover history tasks are staged with dtstart converted to date text. This
				// needs dtstart to hold numeric milliseconds.
				for(TaskModel task : historyHash.values()){
					SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");

					Date resultdate = new Date(Long.parseLong(task.dtstart));
					String date = sdf.format(resultdate);
					task.dtstart = date;
					syncArray.add(task);
				}
			} 
			
			// Writing sync rows before history rows keeps the same order as the contact and event
			// paths.
			SyncTasksDatabaseHandler syncDb = new SyncTasksDatabaseHandler(ApplicationSession.appContext,"requestSyncTasks");
			syncDb.bulkAddInTasksTable(syncArray);
			
			HistoryDatabaseHandler.getInstance().bulkAddInHistoryTasksTable(addToHistoryArray);
			
			allTasks.clear();
			historyTasks.clear();
			historyHash.clear();
			syncArray.clear();
			addToHistoryArray.clear();
			
			requestAction = "requestSyncTasks";
		}

		return requestAction;
	}
	
	
	
	/**
	 * Tasks live as rows in the events table of the calendar found by getTaskId. This returns true
	 * when that calendar holds a non-deleted row that passes the optional start-date filter. If no
	 * such calendar exists the id argument is "0".
	 */
	public boolean hasTasks(BlueSync1Activity obj)
	{
			boolean flag=false;
		
		String builtString = getCalendarUriBase(obj);
		Uri eventsUri = Uri.parse(builtString+"events");
		ContentResolver contentResolver = obj.getContentResolver();

		Cursor eCursor;
		String whereStr = "";
		String[] whereArgs;
		if(preferences.getInt(obj, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE)==Constants.START_DATE_CHECKED_TASKS_TYPE_ABSOLUTE)
		{
			
			// Placeholder order matters: whereArgs[0] binds calendar_id and whereArgs[1] binds
			// dtstart.
			whereStr = "calendar_id = ?  And deleted=0 And dtstart>=?";
			whereArgs = new String[2];
			whereArgs[0] = getTaskId(obj)+"";
			whereArgs[1] = (new DateTime(preferences.getString(obj, "startDateAbsoluteTasks", ""))).toMillis()+"";
			
			eCursor = contentResolver.query(eventsUri, null,whereStr, whereArgs, null);
		}
		else
			if(preferences.getInt(obj, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE)==Constants.START_DATE_CHECKED_TASKS_TYPE_RELATIVE)
			{
				// The relative start is computed and day-rounded the same way as in hasEvents, but
				// from the task offset preference.
				long millis = (System.currentTimeMillis()) - preferences.getLong(obj, "startDateRelativeTasks", 0L);
				long millisExtra = millis % Constants.DAY_IN_MILLIS;
				millis = millis - millisExtra;
				 whereStr = "calendar_id = ?  And deleted=0 And dtstart>=?";
				 whereArgs = new String[2];
				whereArgs[0] = getTaskId(obj)+""; 
				whereArgs[1] = millis+"";
				eCursor = contentResolver.query(eventsUri, null,whereStr, whereArgs, null);
			}
			else
			{
				// Without a date filter only the calendar id is bound.
				whereStr = "calendar_id = ? And deleted=0";
				whereArgs = new String[1];
				whereArgs[0] = getTaskId(obj)+"";
				eCursor = contentResolver.query(eventsUri, null, whereStr, whereArgs, null);
			}
		
		if(eCursor!=null && eCursor.getCount()>0)
		{
			eCursor.close();
			flag =  true;
		}
		else
		{
			if(eCursor != null)
				eCursor.close();
			
			flag = false;
		}
		return flag;
	}
	
	/**
	 * Looks up the _id of the calendar whose display name equals the literal in calArray. Returns
	 * the first row's id, or 0 when the cursor is null or empty.
	 */
	public static int getTaskId(Context con)
	{
		int id=0;
		String content = null;
		String uriString_Display_Name = null;
		
		// SDK 7 and below use the legacy calendar authority, and later versions use
		// com.android.calendar.
		if(Build.VERSION.SDK_INT <= 7)
		{
			content = "content://calendar/";
						
		}
		else
		{
			content = "content://com.android.calendar/";
					
		}
		
		// The display-name column was renamed at SDK 14, so the selection must use the name that
		// matches the running version.
		if(Build.VERSION.SDK_INT >= 14)
			uriString_Display_Name = "calendar_displayName";
		else
			uriString_Display_Name = "displayName";
			
		String[] calArray = new String[1];
		
		calArray[0] = "SyncRoid Tasks"; 
		
		ContentResolver contentResolver = con.getContentResolver(); 
		// The base already ends in "/" and the path adds "/calendars". The display name is passed
		// as a bound argument rather than concatenated.
		Cursor cursor = contentResolver.query(Uri.parse(content+"/calendars"), new String[]{"_id"}, 
				uriString_Display_Name+"=?", calArray, null);
		
		if(cursor != null)
		{
			if(cursor.getCount() >0)
			{
				cursor.moveToFirst();
				// The id column is read as a string and parsed. Only the first match is used if
				// several calendars share the name.
				id = Integer.parseInt(cursor.getString(0));
				if(ApplicationSession.isLogging) Log.d("Task_id",BlueSync1Activity.Task_id+"");
			}
			cursor.close();
		}
		
		
		return id;
	}
	
	/**
	 * Same lookup as getTaskId, but matched against the other display-name literal. Returns 0 when
	 * nothing matches.
	 */
	public static int getSyncroidCalenderId(Context con)
	{
		int id=0;
		String content = null;
		String uriString_Display_Name = null;
		
		if(Build.VERSION.SDK_INT <= 7)
		{
			content = "content://calendar/";
						
		}
		else
		{
			content = "content://com.android.calendar/";
					
		}
		
		if(Build.VERSION.SDK_INT >= 14)
			uriString_Display_Name = "calendar_displayName";
		else
			uriString_Display_Name = "displayName";
			
		String[] calArray = new String[1];
		
		calArray[0] = "SyncRoid Calendar"; 
		
		ContentResolver contentResolver = con.getContentResolver(); 
		Cursor cursor = contentResolver.query(Uri.parse(content+"/calendars"), new String[]{"_id"}, 
				uriString_Display_Name+"=?", calArray, null);
		
		if(cursor != null)
		{
			if(cursor.getCount() >0)
			{
				cursor.moveToFirst();
				id = Integer.parseInt(cursor.getString(0));
				if(ApplicationSession.isLogging) Log.d("Calendar_id",BlueSync1Activity.SR_Calendar_id+"");
			}
			cursor.close();
		}
		
		
		return id;
	}

	public String tv = "";
	Handler mHandler;
	
	
	/**
	 * Builds a fresh map from descriptive zone labels to Java time zone IDs on each call. Several
	 * labels share a target; for example, "Pacific Standard Time (Mexico)" and "Mountain Standard
	 * Time (Mexico)" both map to "America/Chihuahua". A reverse lookup by value through getKey
	 * therefore cannot tell them apart.
	 */
	public static HashMap<String, String> getHash() {

		HashMap<String,String> map = new HashMap<String, String>();
		
		map.put("Dateline Standard Time", "Etc/GMT+12");
		map.put("UTC-11", "Etc/GMT+11");
		map.put("Samoa Standard Time", "Pacific/Samoa");
		map.put("Hawaiian Standard Time", "US/Hawaii");
		map.put("Alaskan Standard Time", "US/Alaska");
		map.put("Pacific Standard Time (Mexico)", "America/Chihuahua");
		map.put("Pacific Standard Time", "US/Pacific");
		map.put("US Mountain Standard Time", "US/Arizona");
		map.put("Mountain Standard Time (Mexico)", "America/Chihuahua");
		map.put("Mountain Standard Time", "US/Mountain");
		map.put("Central America Standard Time", "US/Central");
		map.put("Central Standard Time", "US/Central");
		map.put("Central Standard Time (Mexico)", "America/Monterrey");
		map.put("Canada Central Standard Time", "Canada/Saskatchewan");
		map.put("SA Pacific Standard Time", "America/Bogota");
		map.put("Eastern Standard Time", "US/Eastern");
		map.put("US Eastern Standard Time", "US/East-Indiana");
		map.put("Venezuela Standard Time", "America/Caracas");
		map.put("Paraguay Standard Time", "America/Asuncion");
		map.put("Atlantic Standard Time", "Canada/Atlantic");
		map.put("Central Brazilian Standard Time", "America/Manaus");
		map.put("SA Western Standard Time", "America/Caracas");
		map.put("Pacific SA Standard Time", "America/Santiago");
		map.put("Newfoundland Standard Time", "Canada/Newfoundland");
		map.put("E. South America Standard Time", "Brazil/East");
		map.put("Argentina Standard Time", "America/Argentina/Buenos_Aires");
		map.put("SA Eastern Standard Time", "America/Argentina/Buenos_Aires");
		map.put("Greenland Standard Time", "America/Danmarkshavn");
		map.put("Montevideo Standard Time", "America/Montevideo");
		map.put("UTC-02", "Etc/GMT+2");
		map.put("Mid-Atlantic Standard Time", "Etc/GMT+2");
		map.put("Azores Standard Time", "Atlantic/Azores");
		map.put("Cape Verde Standard Time", "Atlantic/Cape_Verde");
		map.put("Morocco Standard Time", "Europe/Amsterdam");
		map.put("UTC", "Etc/UTC");
		map.put("GMT Standard Time", "Etc/Greenwich");
		map.put("Greenwich Standard Time", "Africa/Casablanca");
		map.put("W. Europe Standard Time", "Europe/Amsterdam");
		map.put("Central Europe Standard Time", "Europe/Belgrade");
		map.put("Romance Standard Time", "Europe/Brussels");
		map.put("Central European Standard Time", "Europe/Sarajevo");
		map.put("W. Central Africa Standard Time", "Africa/Luanda");
		map.put("Namibia Standard Time", "Africa/Windhoek");
		map.put("Jordan Standard Time", "Asia/Amman");
		map.put("GTB Standard Time", "Europe/Athens");
		map.put("Middle East Standard Time", "Asia/Beirut");
		map.put("Egypt Standard Time", "Africa/Cairo");
		map.put("Syria Standard Time", "Asia/Damascus");
		map.put("South Africa Standard Time", "Africa/Harare");
		map.put("FLE Standard Time", "Europe/Helsinki");
		map.put("Israel Standard Time", "Asia/Jerusalem");
		map.put("E. Europe Standard Time", "Europe/Minsk");
		map.put("Arabic Standard Time", "Asia/Baghdad");
		map.put("Arab Standard Time", "Asia/Kuwait");
		map.put("Russian Standard Time", "Europe/Moscow");
		
		map.put("E. Africa Standard Time", "Africa/Nairobi");
		
		
		map.put("Iran Standard Time", "Asia/Tehran");
		map.put("Arabian Standard Time", "Asia/Muscat");
		map.put("Azerbaijan Standard Time", "Asia/Baku");
		map.put("Mauritius Standard Time", "Indian/Mauritius");
		map.put("Georgian Standard Time", "Asia/Tbilisi");
		map.put("Caucasus Standard Time", "Asia/Yerevan");
		map.put("Afghanistan Standard Time", "Asia/Kabul");
		map.put("Ekaterinburg Standard Time", "Asia/Yekaterinburg");
		map.put("Pakistan Standard Time", "Asia/Karachi");
		map.put("West Asia Standard Time", "Asia/Karachi");
		map.put("India Standard Time", "Asia/Kolkata");
		map.put("Sri Lanka Standard Time", "Asia/Colombo");
		map.put("Nepal Standard Time", "Asia/Kathmandu");
		map.put("Central Asia Standard Time", "Asia/Dhaka");
		map.put("Bangladesh Standard Time", "Asia/Dhaka");
		map.put("N. Central Asia Standard Time", "Asia/Almaty");
		map.put("Myanmar Standard Time", "Asia/Rangoon");
		map.put("SE Asia Standard Time", "Asia/Bangkok");
		map.put("North Asia Standard Time", "Asia/Krasnoyarsk");
		map.put("China Standard Time", "Asia/Chongqing");
		map.put("North Asia East Standard Time", "Asia/Irkutsk");
		map.put("Singapore Standard Time", "Asia/Singapore");
		map.put("W. Australia Standard Time", "Australia/Perth");
		
		map.put("Taipei Standard Time", "Asia/Taipei");
		map.put("Ulaanbaatar Standard Time", "Asia/Ulaanbaatar");
		
		map.put("Tokyo Standard Time", "Asia/Tokyo");
		map.put("Korea Standard Time", "Asia/Seoul");
		map.put("Yakutsk Standard Time", "Asia/Yakutsk");
		map.put("Cen. Australia Standard Time", "Australia/Adelaide");
		map.put("AUS Central Standard Time", "Australia/Darwin");
		map.put("E. Australia Standard Time", "Australia/Brisbane");
		map.put("AUS Eastern Standard Time", "Australia/Canberra");
		
		map.put("West Pacific Standard Time", "Pacific/Guam");
		map.put("Tasmania Standard Time", "Australia/Hobart");
		
		map.put("Vladivostok Standard Time", "Asia/Vladivostok");
		map.put("Magadan Standard Time", "Asia/Magadan");
		
		map.put("Central Pacific Standard Time", "Asia/Magadan");
		
		map.put("New Zealand Standard Time", "Pacific/Auckland");
		map.put("UTC+12", "Etc/GMT-12");
		map.put("Fiji Standard Time", "Asia/Kamchatka");
		map.put("Kamchatka Standard Time", "Asia/Kamchatka");
		map.put("Tonga Standard Time", "Etc/GMT-13");
		
		
		return map;
	}
	
	
	/**
	 * Maps fixed "UTC±hh" labels to signed whole-hour offsets as text. "UTC-09" maps to "-9" and
	 * "UTC+01" to "1", so the leading zero and plus sign are dropped.
	 */
	public static HashMap<String, String> getDefaultHash() {
		HashMap<String,String> map = new HashMap<String, String>();
		
		map.put("UTC-11", "-11");
		map.put("UTC-10", "-10");
		map.put("UTC-09", "-9");
		map.put("UTC-08", "-8");
		map.put("UTC-07", "-7");
		map.put("UTC-06", "-6");
		map.put("UTC-05", "-5");
		map.put("UTC-04", "-4");
		map.put("UTC-03", "-3");
		map.put("UTC-02", "-2");
		map.put("UTC-01", "-1");
		map.put("UTC", "0");
		map.put("UTC+01", "1");
		map.put("UTC+02", "2");
		map.put("UTC+03", "3");
		map.put("UTC+04", "4");
		map.put("UTC+05", "5");
		map.put("UTC+06", "6");
		map.put("UTC+07", "7");
		map.put("UTC+08", "8");
		map.put("UTC+09", "9");
		map.put("UTC+10", "10");
		map.put("UTC+11", "11");
		map.put("UTC+12", "12");
		map.put("UTC+13", "13");
		
		
		return map;
	}

	/**
	 * Probes the legacy calendar authority first and falls back to com.android.calendar. Returns
	 * the base URI with a trailing slash, or null when neither query yields a cursor. Exceptions
	 * from a query are printed and treated like a null cursor.
	 */
	private String getCalendarUriBase(Activity act) {
		String calendarUriBase = null;
		Uri calendars = Uri.parse("content://calendar/calendars");
		Cursor managedCursor = null;
		try {
			managedCursor = act.getContentResolver().query(calendars, null,
					null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A non-null cursor only shows the authority answered; the cursor is closed at once and no
		// rows are read.
		if (managedCursor != null) {
			calendarUriBase = "content://calendar/";
			managedCursor.close();
		} else {
			calendars = Uri.parse("content://com.android.calendar/calendars");
			try {
				managedCursor = act.getContentResolver().query(calendars, null,
						null, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (managedCursor != null) {
				calendarUriBase = "content://com.android.calendar/";
				managedCursor.close();
			}

		}
		return calendarUriBase;
	}
	
	/**
	 * Serializes a DOM document to a string through an identity Transformer and returns null if
	 * the transform throws TransformerException.
	 */
	public String getStringFromDoc(Document doc)    {
	    DOMSource domSource = new DOMSource(doc);
	    StringWriter writer = new StringWriter();
	    StreamResult result = new StreamResult(writer);
	    
	    TransformerFactory tf= null;
	    Transformer transformer = null;
	    String output = null;
	    
	    try {
			
			tf = TransformerFactory.newInstance();
		    // newTransformer() with no stylesheet copies the source tree to the result unchanged.
		    transformer = tf.newTransformer();
		    transformer.transform(domSource, result);

		    output = writer.toString();
	    } catch (TransformerException ex) {
			ex.printStackTrace();
		}
	    
	    return output;
	}
	
	/**
	 * Reverse lookup that returns the first key whose value equals the argument, or "-1" when none
	 * does. With HashMap iteration order unspecified, duplicate values such as those in getHash
	 * can return any of their keys.
	 */
	public static String getKey(Map map, String value) {

		String result = "-1";
		for (Iterator i = map.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			if (map.get(key).equals(value)) {
				return key;
			}
		}
		return result;
	}
	
	
	/**
	 * Sends a plain-text share intent whose text is a store page address built from the given
	 * package name. It is wrapped in a chooser so the user picks the target app.
	 */
	public void shareApp(Context con,String pakageName) {


		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "It is nice App.");
		intent.putExtra(Intent.EXTRA_TEXT, "http://market.android.com/details?id=" + pakageName + "&feature=search_result");
		// createChooser always shows the picker, even when a default app is set for ACTION_SEND.
		con.startActivity(Intent.createChooser(intent, "  Share using "));
	
		
	}
	
}
