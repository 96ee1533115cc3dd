/*
 * Reads the events of one calendar from the Android calendar provider into TaskModel objects, and
 * sorts them against stored history for a sync run. Both populate methods clear and refill the
 * shared tasksArray_. They report through whichever GetTasksCallback sits in delegate_ at that
 * moment: a start count, one call per row, then the finished list. The sync getters clear
 * delegate_ and return the list itself, while the async ones set delegate_ and run the same work
 * in an AsyncTask that is created on the main looper. pimRequestedTasksAsync indexes history and
 * the requested tasks, then uses the async read's callbacks to fill the caller's lists, write the
 * sync table and send progress messages.
 */
package com.gp.syncroid.lite;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.pojava.datetime.DateTime;

public class TasksHelper
{
	/**
	 * Created on the first getInstance call and returned on every later call; it is not created
	 * under a lock.
	 */
	private static TasksHelper instance_ = null;
	/**
	 * Set by init; every provider query, preference read and string lookup goes through it, so a
	 * read before init throws a NullPointerException.
	 */
	private Context         context_         = null;
	
	/**
	 * One list is reused by every read: each populate call clears it first, and the getters and
	 * onGetTasksEnd all hand out this same object, so a later read empties a list a caller still
	 * holds.
	 */
	private ArrayList<TaskModel> tasksArray_ = new ArrayList<TaskModel>();
	
	/**
	 * Replaced by each async call and set to null by each sync call, so only the most recently set
	 * callback hears a running read.
	 */
	private GetTasksCallback delegate_           = null;
	
	/**
	 * Within one read the order is onGetTasksStart once, then onGettingTask for each row read
	 * without an exception, with progress counting from 1, then onGetTasksEnd once with the shared
	 * list.
	 */
	public interface GetTasksCallback
	{
		public void onGetTasksStart(int totalCount);
		public void onGetTasksEnd(ArrayList<TaskModel> tasksArray);
		public void onGettingTask(int progress, TaskModel taskModel);
	}
	
	public static TasksHelper getInstance()
	{
		if (instance_ == null)
		{
			instance_ = new TasksHelper();
		}
		
		return instance_;
	}
	
	public void init(Context context)
	{
		context_ = context;
	}
	
	public void setGetTasksDelegate(GetTasksCallback delegate)
	{
		delegate_ = delegate;
	}
	
	/**
	 * Runs the history query on the calling thread with no callbacks.
	 */
	public ArrayList<TaskModel> getAllTasksForHistory()
	{
		delegate_ = null;
		
		populateHistoryTasksArray();
		
		return tasksArray_;
	}
	
	/**
	 * Posting to the main looper creates and executes the AsyncTask on the main thread, even when
	 * this is called from a worker. The query then runs in doInBackground, so the callbacks fire
	 * on that background thread.
	 */
	public void getAllTasksForHistoryAsync(GetTasksCallback delegate)
	{
		delegate_ = delegate;
		
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				new GetTasksForHistoryAsyncTask().execute((String)null);
			}
		});
	}
	
	/**
	 * Same as the history getter, but with the date filter, ten-row cap and reminders of
	 * populateTasksArray.
	 */
	public ArrayList<TaskModel> getAllTasks()
	{
		delegate_ = null;
		
		populateTasksArray();
		
		return tasksArray_;
	}
	
	/**
	 * pimRequestedTasksAsync relies on this path, so its callback methods run off the main thread
	 * and reach the UI only through handler_.
	 */
	public void getAllTasksAsync(GetTasksCallback delegate)
	{
		delegate_ = delegate;
		
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				new GetTasksAsyncTask().execute((String)null);
			}
		});
	}
	
  	/**
  	 * The result and progress types carry nothing; the only output is the shared list and the
  	 * callbacks made from populateTasksArray.
  	 */
  	class GetTasksAsyncTask extends AsyncTask<String, String, String>
	{
        @Override
        protected String doInBackground(String... params)
        {
			populateTasksArray();
			return null;
        }
    }
	
	
	class GetTasksForHistoryAsyncTask extends AsyncTask<String, String, String>
	{
        @Override
        protected String doInBackground(String... params)
        {
			populateHistoryTasksArray();
			return null;
        }
    }
	
	/**
	 * Keeps only id, calendar id, title and start from each event, plus an MD5 of all eleven
	 * selected columns.
	 */
	private void populateHistoryTasksArray()
	{
		tasksArray_.clear();
		// API 7 and lower use the older calendar authority and later versions use
		// com.android.calendar; "events" is appended below.
		String uri              = "";
		// Run query
		uri = Build.VERSION.SDK_INT <= 7
				? "content://calendar/"
						: "content://com.android.calendar/";
 		// The tenth column is visibility up to API 14 and accessLevel above it, and the loop reads
 		// that column by the same split.
 		String selection[] =new String[]{"_id", "calendar_id", "title", "dtstart", "dtend", "description", "rrule", "duration", "eventTimezone", "visibility","organizer"};
		if (Build.VERSION.SDK_INT > 14){
			 selection = new String[]{"_id", "calendar_id", "title", "dtstart", "dtend", "description", "rrule", "duration", "eventTimezone", "accessLevel","organizer"};
		 }
		   
			String[] whereval = new String[]{String.valueOf(Utility.getTaskId(ApplicationSession.currentContext))};
				Uri calenderEvents = Uri.parse(uri + "events");
				ContentResolver contentResolver = context_.getContentResolver();
				// Returns non-deleted events of the task calendar id in provider order, since no
				// sort is given.
				Cursor cursor = contentResolver.query(calenderEvents, selection, "calendar_id = ? And deleted=0", whereval, null);
			
				
				// With no rows, or a null cursor, start and end still fire with no tasks between.
				if (cursor != null && cursor.moveToFirst()) {
					int count = cursor.getCount();
					int currentCount = 0;
					
					if (delegate_ != null)
					{
						delegate_.onGetTasksStart(count);
					}
					do{
						try {
							
						TaskModel taskModel = new TaskModel();
						

						String android_id = cursor.getString(cursor
								.getColumnIndex("_id"));
						String calendar_id = cursor.getString(cursor
								.getColumnIndex("calendar_id"));
				        String title= cursor.getString(cursor
								.getColumnIndex("title"));
						String dtstart = cursor.getString(cursor
								.getColumnIndex("dtstart"));
						String dtend = cursor.getString(cursor
								.getColumnIndex("dtend"));
						String description = cursor.getString(cursor
								.getColumnIndex("description"));
						String rrule = cursor.getString(cursor
								.getColumnIndex("rrule"));
						String duration = cursor.getString(cursor
								.getColumnIndex("duration"));
						String eventTimezone = cursor.getString(cursor
								.getColumnIndex("eventTimezone"));
						String accessLevel;
						if (Build.VERSION.SDK_INT <= 14){
							accessLevel=cursor.getString(cursor
									.getColumnIndex("visibility"));
						}
						else{
							accessLevel=cursor.getString(cursor
									.getColumnIndex("accessLevel"));
						}
						String organizer = cursor.getString(cursor
								.getColumnIndex("organizer"));
						// Nulls become empty strings before joining, so a null column and an empty
						// one hash alike. The same eleven-column recipe in populateTasksArray
						// keeps the two hashes comparable.
						String event_hash=(android_id==null?"":android_id)+(calendar_id==null?"":calendar_id)+(title==null?"":title)+(dtstart==null?"":dtstart)+(dtend==null?"":dtend)+(description==null?"":description)+(rrule==null?"":rrule)+(duration==null?"":duration)+(eventTimezone==null?"":eventTimezone)+(accessLevel==null?"":accessLevel)+(organizer==null?"":organizer);
						
						
						taskModel.android_id = android_id;
						taskModel.calendar_id = calendar_id;
						taskModel.title = title;
						taskModel.dtstart = dtstart;
						
						// onGettingTask compares this value against the stored history hash to
						// spot an edited event.
						taskModel.task_hash = getMD5HashString(event_hash);
							tasksArray_.add(taskModel);
				
							currentCount++;
							if (delegate_ != null) {
								delegate_.onGettingTask(currentCount, taskModel);
							}
						} catch (Exception e) {
							// A row that throws is neither added nor counted, so the last progress
							// number can end below the start count.
							e.printStackTrace();
						}
					}while(cursor.moveToNext());
					
					// The cursor is closed before onGetTasksEnd runs, so it is released even if
					// the callback throws.
					cursor.close();
					if (delegate_ != null) {
						delegate_.onGetTasksEnd(tasksArray_);
					}
				} else {
					if (cursor != null) cursor.close();
					if (delegate_ != null) {
						delegate_.onGetTasksStart(0);
						delegate_.onGetTasksEnd(tasksArray_);
					}
				}
	}
	/**
	 * Reads non-deleted events of the task calendar sorted by start, optionally from a start date
	 * set in preferences. Every column and the reminders are copied into each TaskModel.
	 */
	private void populateTasksArray()
	{
		tasksArray_.clear();
		String uri              = "";
		// Run query
		uri = Build.VERSION.SDK_INT <= 7
				? "content://calendar/"
						: "content://com.android.calendar/";
		String[] selection = new String[]{"_id", "calendar_id", "title", "dtstart", "dtend", "description", "rrule", "duration", "eventTimezone", "visibility","organizer"};
		if (Build.VERSION.SDK_INT > 14){
			selection = new String[]{"_id", "calendar_id", "title", "dtstart", "dtend", "description", "rrule", "duration", "eventTimezone", "accessLevel","organizer"};
		}
				Uri calenderEvents = Uri.parse(uri + "events");
				ContentResolver contentResolver = context_.getContentResolver();
				String[] whereval;
				String where;
				// Absolute mode: pojava DateTime parses the stored text, and the filter keeps
				// events starting at or after that instant in milliseconds.
				if (preferences.getInt(context_, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE) == Constants.START_DATE_CHECKED_TASKS_TYPE_ABSOLUTE)
				{
					where = "dtstart>=? And deleted=0" + " And " + " calendar_id =? ";
					whereval = new String[]{String.valueOf(new DateTime(preferences.getString(context_, "startDateAbsoluteTasks", "")).toMillis()) ,String.valueOf(Utility.getTaskId(context_))};
				}
				else if (preferences.getInt(context_, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE) == Constants.START_DATE_CHECKED_TASKS_TYPE_RELATIVE)
				{
					long minDate = System.currentTimeMillis() - preferences.getLong(context_, "startDateRelativeTasks", 0L);
					// Relative mode rounds down to a whole multiple of 86,400,000 ms, which is
					// midnight UTC. Example: now 1,000,000,000,000 with span 0 leaves remainder
					// 6,400,000, so minDate is 999,993,600,000.
					minDate      = minDate - (minDate % (1000 *60 * 60 * 24));
					where = "dtstart>=? And deleted=0" + " And " + "calendar_id =? ";
					whereval = new String[]{String.valueOf(minDate),String.valueOf(Utility.getTaskId(context_))};
				}
				else
				{
					// With no start mode, or any other stored value, every non-deleted event of
					// the calendar qualifies.
					whereval = new String[]{String.valueOf(Utility.getTaskId(context_))};
					where = "calendar_id =? And deleted=0";
				} 
				// " limit 10" is appended to the order text, so the query asks for the ten events
				// with the earliest start.
				Cursor cursor = contentResolver.query(
						calenderEvents, selection, where, whereval, "dtstart asc"+" limit 10");
				
				// Like the history query, this always reports start and end, even with zero rows
				// or a null cursor. So onGetTasksEnd in pimRequestedTasksAsync always runs and
				// writes the sync table.
				int count = 0;
				if (cursor != null)
				{
					// The count is taken before iterating so that onGetTasksStart can pass the
					// total, which becomes the progress maximum.
					count = cursor.getCount();
				}
				if (delegate_ != null)
				{
					delegate_.onGetTasksStart(count);
				}
				int currentCount = 0;
				if (cursor != null && cursor.moveToFirst()) {
					
					
					do{
						try {
							
						TaskModel taskModel = new TaskModel();
						
						String android_id = cursor.getString(cursor
								.getColumnIndex("_id"));
						// A second query fetches this event's reminder minutes; both branches
						// below close it once it has been read.
						Cursor rCur = contentResolver.query(
						          Uri.parse(uri + "reminders"), 
						          new String[]{"minutes"},
						          "event_id =? ", new String[]{android_id}, null);
						String calendar_id = cursor.getString(cursor
								.getColumnIndex("calendar_id"));
				        String title= cursor.getString(cursor
								.getColumnIndex("title"));
						String dtstart = cursor.getString(cursor
								.getColumnIndex("dtstart"));
						String dtend = cursor.getString(cursor
								.getColumnIndex("dtend"));
						String description = cursor.getString(cursor
								.getColumnIndex("description"));
						String rrule = cursor.getString(cursor
								.getColumnIndex("rrule"));
						String duration = cursor.getString(cursor
								.getColumnIndex("duration"));
						String eventTimezone = cursor.getString(cursor
								.getColumnIndex("eventTimezone"));
						String accessLevel;
						if (Build.VERSION.SDK_INT <= 14){
							accessLevel=cursor.getString(cursor
									.getColumnIndex("visibility"));
						}
						else{
							accessLevel=cursor.getString(cursor
									.getColumnIndex("accessLevel"));
						}
						String organizer = cursor.getString(cursor
								.getColumnIndex("organizer"));
						String event_hash=(android_id==null?"":android_id)+(calendar_id==null?"":calendar_id)+(title==null?"":title)+(dtstart==null?"":dtstart)+(dtend==null?"":dtend)+(description==null?"":description)+(rrule==null?"":rrule)+(duration==null?"":duration)+(eventTimezone==null?"":eventTimezone)+(accessLevel==null?"":accessLevel)+(organizer==null?"":organizer);
						
						taskModel.android_id = android_id;
						taskModel.calendar_id = calendar_id;
						taskModel.title = title;
						taskModel.dtstart = dtstart;
						taskModel.dtend = dtend;
						taskModel.description = description;
						taskModel.rrule = rrule;
						taskModel.duration = duration;
						taskModel.eventTimezone = eventTimezone;
						taskModel.accessLevel = accessLevel;
						taskModel.organizer = organizer;
						
							taskModel.task_hash = getMD5HashString(event_hash);
							if (rCur != null && rCur.moveToFirst())
							{
							String reminders = "";
						    String minutes = "";
						    
						     // Each row appends its minutes and a comma: 10 and 30 give "10,30,"
						     // and then "10,30". A null minutes value is appended as the text
						     // "null".
						     do 
						     {
								minutes = rCur.getString(rCur.getColumnIndex("minutes"));
								reminders += minutes + ",";
							 } while (rCur.moveToNext());
						     
						     // Drop the trailing comma; a lone "null" entry is not stored
						     if(reminders != null && !reminders.equals(""))
						    	if(!reminders.substring(0, reminders.length() - 1).equals("null"))
								taskModel.reminders = reminders.substring(0, reminders.length() - 1);
													    
							rCur.close();
							} else if (rCur != null) {
								rCur.close();
							}
                            // The event is added only after its reminders are handled, so a throw
                            // in the reminder step leaves it out of the list and uncounted.
                            tasksArray_.add(taskModel);
				
							currentCount++;
							if (delegate_ != null) {
								delegate_.onGettingTask(currentCount, taskModel);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}while(cursor.moveToNext());
					
					cursor.close();
					
				} else if (cursor != null) {
					cursor.close();
				}
				if (delegate_ != null) {
					delegate_.onGetTasksEnd(tasksArray_);
				}
    	}
	
	/**
	 * Hashes the string's bytes in the platform default charset and returns the 16-byte digest as
	 * 32 lowercase hex digits. It returns an empty string when no MD5 provider exists.
	 */
	public String getMD5HashString(String s){
		try {
	     // Create MD5 Hash
	     MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	     digest.update(s.getBytes());
	     byte messageDigest[] = digest.digest();
	     

	     // Create Hex String
	     StringBuffer hexString = new StringBuffer();
	     for (int i=0; i<messageDigest.length; i++)
	     {
	         // Masking with 0xFF maps a signed byte to 0..255: byte -1 becomes 255 and prints as
	         // "ff". Byte 0x0A gives "a", which is padded to "0a" so that every byte takes two
	         // digits.
	         String h = Integer.toString(0xFF & messageDigest[i], 16);
	         if (h.length() == 1) 
	        	 h = "0" + h;

	         hexString.append(h);
	     }
	     // Every call also prints the digest to standard output.
	     System.out.println("Digest(in hex format):: " + hexString.toString());
	     
	     return hexString.toString();
		}
		catch(NoSuchAlgorithmException e) {
        e.printStackTrace();
    }
		return "";
	}
	
	/**
	 * Stored by pimRequestedTasksAsync and read by its callbacks, so a later call replaces the
	 * handler that an earlier run is still using.
	 */
	Handler handler_ = null;
/**
 * Signals start and loads history on the calling thread, then indexes history by android and
 * outlook id and maps the requested tasks to android ids. It then starts the async phone read,
 * whose callbacks classify each event. The caller's lists and historyOutlookAndroidHash are filled
 * along the way; tasksToAddInSync is written to the sync table at the end, and onProcessEnded
 * receives the phone list.
 */
public void pimRequestedTasksAsync(final String actionType,final int priority,BlueSync1Activity blueSync1Activity, Handler mHandle, final ArrayList<TaskModel> requestedTasks, final HashMap<String, String> historyOutlookAndroidHash,  final ArrayList<TaskModel> tasksToAddInHistory, final ArrayList<TaskModel> tasksToUpdateInHistory, final ArrayList<TaskModel> toDeleteTasksFromHistory, final WorkerCallback delegate)
{
	
	if (delegate != null)
	{
		delegate.onProcessStarted();
	}
	
	// History is loaded before the phone read starts, so the lookups below are complete when the
	// first callback arrives.
	final ArrayList<TaskModel> historyArray = getAllHistoryTasksN();
	
	final ArrayList<String>       historyTasksAndroidIds = new ArrayList<String>();
	final ArrayList<String>       historyTasksOutlookIds = new ArrayList<String>();
	final ArrayList<String>       requestedTasksArray    = new ArrayList<String>();
	
	final HashMap<String, TaskModel> requestedTasksHash     = new HashMap<String, TaskModel>();
	final ArrayList<TaskModel>       tasksToAddInSync       = new ArrayList<TaskModel>();
	
	final HashMap<String, TaskModel> historyTasksAndroidHash = new HashMap<String, TaskModel>();
	final HashMap<String, String>    historyTasksOutlookHash = new HashMap<String, String>();
	
	for (TaskModel t : historyArray)
	{
		String id = t.android_id;
		
		historyTasksAndroidIds.add(id);
		historyTasksAndroidHash.put(id, t);
		
		String oid = t.outlook_id;
		
		// Only history entries with a non-empty outlook id enter the outlook lookups and the
		// caller's outlook-to-android map.
		if (oid != null && oid.equals("") == false)
		{
			historyTasksOutlookIds.add(oid);
			historyTasksOutlookHash.put(oid, id);
			
			historyOutlookAndroidHash.put(oid, id);
		}
	}

	// Each requested task is resolved to a phone id: directly by android_id, otherwise through
	// history by outlook_id. An outlook id missing from history is dropped. Example: a request
	// with an empty android_id and outlook id X, where history maps X to 42, is listed under 42.
	if (ApplicationSession.isAllTasksRequestedByOutlook == false)
	{
		for (TaskModel rt : requestedTasks)
		{
			String id = rt.android_id;
			
			if (id != null && id.equals("") == false)
			{
				requestedTasksArray.add(id);
				requestedTasksHash.put(id, rt);
			}
			else
			{
				id = rt.outlook_id;
				
				if (id != null && id.equals("") == false)
				{
					if (historyTasksOutlookIds.contains(id))
					{
						requestedTasksArray.add(historyTasksOutlookHash.get(id));
						requestedTasksHash.put(historyTasksOutlookHash.get(id), rt);
					}
				}
			}
		}
	}

	handler_ = mHandle;
	getAllTasksAsync(new GetTasksCallback()
	{
		// The history entry matching the current event; it is reset at the start of each
		// onGettingTask call.
		TaskModel currentHistoryTask = null;
		
		@Override
		public void onGetTasksStart(int totalCount)
		{
			Message msg = handler_.obtainMessage(BlueSync1Activity.SHOW_PROGRESS_BAR_HORIZONTAL);
			Bundle dataMsg=new Bundle();
			dataMsg.putCharSequence("horProgMsg", context_.getString(R.string.getting_phone_tasks));
			msg.setData(dataMsg);
			handler_.sendMessage(msg);
			// Progress totals live in static fields on BlueSync1Activity; the message only tells
			// it to show the bar.
			BlueSync1Activity.Maxprogress=totalCount;
			BlueSync1Activity.currentProgress=0;
		}
		@Override
		public void onGetTasksEnd(ArrayList<TaskModel> tasksArray)
		{
			// Outlook priority or the deleteRemainingTasks preference turns history entries with
			// no phone event into sync rows flagged -1. With the preference set, the same objects
			// are also queued for deletion from history. Example: history ids 1, 2, 3 and phone
			// events 1, 3 leave 2.
			if (priority == Constants.PRIORITY_OUTLOOK || preferences.getBol(context_, "deleteRemainingTasks", false))
			{
				if (historyTasksAndroidIds.size() > 0)
				{
					for (int i = 0, len = historyTasksAndroidIds.size(); i < len; i++)
					{
						TaskModel t = historyTasksAndroidHash.get(historyTasksAndroidIds.get(i));
						t.flag = -1;
						Log.d("SR","Pim task added From history: "+t.title);
						
						if (t.dtstart != null && t.dtstart.equals("") == false)
						{
							 // The millisecond strings are rewritten in place as "MMM dd, yyyy
							 // HH:mm:ss" in the default locale and time zone; for example, 0 in
							 // UTC becomes "Jan 01, 1970 00:00:00".
							 SimpleDateFormat sdf = new SimpleDateFormat ("MMM dd, yyyy HH:mm:ss");
							 String date = sdf.format(new Date(Long.parseLong(t.dtstart)));
							 t.dtstart = date;
						}
						
						if (t.dtend != null && t.dtend.equals("") == false)
						{
							 SimpleDateFormat sdf = new SimpleDateFormat ("MMM dd, yyyy HH:mm:ss");
							 String date = sdf.format(new Date(Long.parseLong(t.dtend)));
							 t.dtend = date;
						}
						
						tasksToAddInSync.add(t);
						
						if(preferences.getBol(context_, "deleteRemainingTasks", false)){
                            toDeleteTasksFromHistory.add(historyTasksAndroidHash.get(historyTasksAndroidIds.get(i)));
                        }
					 }
				}
			}
			
			// Phone events and leftover history rows are written together in one bulk insert.
			SyncTasksDatabaseHandler syncTasksDbHandler = new SyncTasksDatabaseHandler(context_, "syncroidSyncTasks");
			
			syncTasksDbHandler.bulkAddInTasksTable(tasksToAddInSync);
			
			// Only the local lookups are emptied here; the caller's lists and map stay filled for
			// it to use.
			historyArray.clear();
			historyTasksAndroidIds.clear();
			historyTasksOutlookIds.clear();
			requestedTasksArray.clear();
			tasksToAddInSync.clear();
			historyTasksAndroidHash.clear();
			historyTasksOutlookHash.clear();
			requestedTasksArray.clear();
			requestedTasksHash.clear();
			
			if (delegate != null)
			{
				delegate.onProcessEnded(tasksArray);
			}
		}

		@Override
		public void onGettingTask(int progress, TaskModel t)
		{
			
			// Counts every phone event read in a static session counter.
			ApplicationSession.pimTasks++;
			boolean skipItration = false;
			
			currentHistoryTask = null;
			
			// Flag 1 marks a phone event. It drops to 0 below for an edited history match that has
			// an outlook tag; leftover history rows get -1 instead.
			t.flag = 1;
			
			// A task not in history is queued for it, also when the history is empty.
			if (historyTasksAndroidIds.contains(t.android_id) == false)
			{
				t.outlook_tag = "o";
				
				TaskModel t1 = new TaskModel(t);
				
				tasksToAddInHistory.add(t1);
			}
			
			if (historyArray.size() > 0)
			{
				if (historyTasksAndroidIds.contains(t.android_id))
				{
					currentHistoryTask = historyTasksAndroidHash.get(t.android_id);
					
					// Removing the id leaves in this list only history entries with no phone
					// event, which onGetTasksEnd then handles.
					historyTasksAndroidIds.remove(t.android_id);
				}
			}
			
			if (ApplicationSession.isAllTasksRequestedByOutlook == false)
			{
				// A task Outlook did not request, whose history entry has an outlook tag, is kept
				// out of the sync list unless its hash changed. A changed task is flagged 0, given
				// the stored outlook id and queued as a history update. Example: tag "o" with
				// equal hashes leaves skipItration true.
				if (requestedTasksArray.contains(t.android_id) == false)
				{
					if (currentHistoryTask != null)
					{
						if (currentHistoryTask.outlook_tag != null && currentHistoryTask.outlook_tag.equals("") == false)
						{
							skipItration = true;
						}
						
						if (skipItration)
						{
							if (currentHistoryTask.task_hash.equals(t.task_hash) == false)
							{		
								t.flag = 0;
								
								skipItration = false;
								
								t.outlook_id = currentHistoryTask.outlook_id;
								
								t.outlook_tag = "o";
								
								TaskModel t1 = new TaskModel(t);
								
								tasksToUpdateInHistory.add(t1);
							}
						}
					}
				}
				else
				{
					// A requested task already in history is tagged and given the outlook id from
					// the request, then queued as a history update; it still joins the sync list
					// below.
					if (currentHistoryTask != null)
					{
						t.outlook_tag = "o";
						
						t.outlook_id = requestedTasksHash.get(t.android_id).outlook_id;
						
						TaskModel t1 = new TaskModel(t);
						
						tasksToUpdateInHistory.add(t1);
					}
				}
			}
			
			// Because t is the object held in the shared list, onProcessEnded later sees these
			// formatted dates too.
			if (skipItration == false)
			{
				Log.d("SR","Pim tasks added: "+t.title);
				if (t.dtstart != null && t.dtstart.equals("") == false)
				{
					 SimpleDateFormat sdf = new SimpleDateFormat ("MMM dd, yyyy HH:mm:ss");
					 String date = sdf.format(new Date(Long.parseLong(t.dtstart)));
					 t.dtstart = date;
				}
				
				if (t.dtend != null && t.dtend.equals("") == false)
				{
					 SimpleDateFormat sdf = new SimpleDateFormat ("MMM dd, yyyy HH:mm:ss");
					 String date = sdf.format(new Date(Long.parseLong(t.dtend)));
					 t.dtend = date;
				}
				tasksToAddInSync.add(t);
			}
			
			// The UI gets a message carrying the maximum, the current count and the title, with a
			// null title sent as empty.
			BlueSync1Activity.currentProgress=progress;
			Message msg = handler_.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_HORIZONTAL);
			Bundle dataMsg=new Bundle();
			dataMsg.putCharSequence("horProgMax", String.valueOf(BlueSync1Activity.Maxprogress));
			dataMsg.putCharSequence("horProg", String.valueOf(BlueSync1Activity.currentProgress));
			dataMsg.putCharSequence("horProgFile", (t.title==null?"":String.valueOf(t.title)));
			msg.setData(dataMsg);
			handler_.sendMessage(msg);
		}
	});
}
	
// Get All History Tasks N
public  ArrayList<TaskModel> getAllHistoryTasksN()
{
	// Delegates to the history database singleton.
	return HistoryDatabaseHandler.getInstance().getAllHistoryTasksN();
}

}
