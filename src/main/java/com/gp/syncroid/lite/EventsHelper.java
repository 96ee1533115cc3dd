/*
 * Reads events from the Android calendar content provider, turns each row into an EventModel that
 * carries an MD5 hash of its fields, and reports them through GetEventsCallback. One shared
 * instance holds the Context from init and a single events list that each populate method clears
 * and refills, so init must run before any read. The sync getters clear the callback and run on
 * the caller's thread. The async getters store the callback and post an AsyncTask from the main
 * looper, so the callbacks run on the task's worker thread. pimRequestedEventsAsync compares the
 * phone events with the sync history and the requested events, fills the caller's lists, writes
 * the chosen events to a sync events table and posts progress through a Handler.
 */
package com.gp.syncroid.lite;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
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

/**
 * The sync and async paths share delegate_ and eventsArray_. Every getter returns this same list
 * object, which the next read clears and refills.
 */
public class EventsHelper {

    /**
     * Created on the first getInstance call; later calls return the same object.
     */
    private static EventsHelper instance_ = null;
    private Context context_;
    /**
     * Cleared at the start of each populate method and filled row by row. It is also the list
     * handed to onGetEventsEnd.
     */
    private ArrayList<EventModel> eventsArray_ = new ArrayList<EventModel>();
    /**
     * When null, the populate methods skip every callback. Each getter sets or clears it before
     * reading.
     */
    private GetEventsCallback delegate_ = null;

    /**
     * Set by pimRequestedEventsAsync. Its anonymous callback reads this field for every progress
     * message, so the last handler stored here receives them.
     */
    Handler handler_ = null;

    /**
     * The populate methods call onGetEventsStart once, then onGettingEvent once per successfully
     * read row with a 1-based running count, then onGetEventsEnd with the shared list.
     */
    public interface GetEventsCallback {
        void onGetEventsStart(int totalCount);

        void onGettingEvent(int progress, EventModel eventModel);

        void onGetEventsEnd(ArrayList<EventModel> eventsArray);
    }

    public static EventsHelper getInstance() {
        if (instance_ == null) {
            instance_ = new EventsHelper();
        }
        return instance_;
    }

    /**
     * context_ supplies the ContentResolver for every query and the preferences for the filters,
     * so a read before init throws a NullPointerException.
     */
    public void init(Context context) {
        this.context_ = context;
    }

    public void setGetEventssDelegate(GetEventsCallback delegate) {
        this.delegate_ = delegate;
    }

    /**
     * Runs on the caller's thread with no callbacks, because the delegate is cleared first. The
     * returned list is the shared eventsArray_.
     */
    public ArrayList<EventModel> getAllEventsForHistory() {

        this.delegate_ = null;
        populateHistoryEventsArray();
        return eventsArray_;
    }

    /**
     * Posting to the main looper makes execute() run on the main thread. doInBackground then calls
     * the populate method on a worker thread, and every callback fires on that worker thread.
     */
    public void getAllEventsForHistoryAsync(GetEventsCallback delegate) {

        delegate_ = delegate;

        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // The null argument is ignored by doInBackground.
                new GetPhoneContactsForHistoryAsyncTask().execute((String) null);
            }
        });

    }

    /**
     * Same as getAllEventsForHistory, but applies the calendar selection, the date filter and the
     * 10-row limit of populateEventsArray.
     */
    public ArrayList<EventModel> getAllEvents() {

        this.delegate_ = null;
        populateEventsArray();
        return eventsArray_;
    }

    public void getAllEventsAsync(GetEventsCallback delegate) {

        delegate_ = delegate;

        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                new GetEventsAsyncTask().execute((String) null);
            }
        });

    }

    /**
     * Reads every non-deleted event except those in the calendar whose id comes from
     * Utility.getTaskId. It keeps only the id, calendar id, title, start and hash, not the other
     * columns.
     */
    private void populateHistoryEventsArray() {
        eventsArray_.clear();
        String calanderURL = "";

        // SDK 7 and below use the older provider authority. Both branches end with a slash, so
        // "events" can be appended directly.
        if (android.os.Build.VERSION.SDK_INT <= 7) {
            calanderURL = "content://calendar/";
        } else {
            calanderURL = "content://com.android.calendar/";
        }

        String sync_history_hash_string = "";

        String selectionArgs[] = new String[1];

        // The one selection argument fills the "?" in calendar_id != ?, so events in that single
        // calendar are excluded.
        selectionArgs[0] = Utility.getTaskId(ApplicationSession.currentContext) + "";

        String calSelect[] = null;
        String calSelectEquals = "calendar_id != ? And deleted=0";

        // Up to SDK 14 the columns are named transparency, visibility and color. Later SDKs use
        // availability, accessLevel and eventColor. Both arrays keep 16 columns in the same slot
        // order.
        if (android.os.Build.VERSION.SDK_INT <= 14) {

            calSelect = new String[16];
            calSelect[0] = "_id";
            calSelect[1] = "calendar_id";
            calSelect[2] = "title";
            calSelect[3] = "dtstart";
            calSelect[4] = "dtend";
            calSelect[5] = "description";
            calSelect[6] = "eventLocation";
            calSelect[7] = "allDay";
            calSelect[8] = "rrule";
            calSelect[9] = "duration";
            calSelect[10] = "eventTimezone";
            calSelect[11] = "transparency";
            calSelect[12] = "visibility";
            calSelect[13] = "lastDate";
            calSelect[14] = "color";
            calSelect[15] = "organizer";

        } else {
            calSelect = new String[16];
            calSelect[0] = "_id";
            calSelect[1] = "calendar_id";
            calSelect[2] = "title";
            calSelect[3] = "dtstart";
            calSelect[4] = "dtend";
            calSelect[5] = "description";
            calSelect[6] = "eventLocation";
            calSelect[7] = "allDay";
            calSelect[8] = "rrule";
            calSelect[9] = "duration";
            calSelect[10] = "eventTimezone";
            calSelect[11] = "availability";
            calSelect[12] = "accessLevel";
            calSelect[13] = "lastDate";
            calSelect[14] = "eventColor";
            calSelect[15] = "organizer";
        }

        Uri event = Uri.parse(calanderURL + "events");

        ContentResolver contentResolver = context_.getContentResolver();

        // No sort order is passed, so rows arrive in whatever order the provider returns them.
        Cursor cursor = contentResolver.query(event, calSelect, calSelectEquals,
                selectionArgs, null);
        // With no rows start and end still fire, as populateEventsArray sends them.
        if (cursor != null && cursor.moveToFirst()) {

            // The total is taken only after moveToFirst succeeds. The empty or null case is
            // handled in the else branch.
            int totalCount = cursor.getCount();
            int currentCounter = 0;
            if (delegate_ != null) {
                delegate_.onGetEventsStart(totalCount);
            }

            do {
                // A row that throws is logged and skipped without advancing currentCounter. The
                // last progress value can therefore be lower than totalCount.
                try {

                    EventModel currentEvents = new EventModel();

                    String _id = cursor.getString(cursor.getColumnIndex("_id"));
                    String calendar_id = cursor.getString(cursor
                            .getColumnIndex("calendar_id"));

                    String title = cursor.getString(cursor.getColumnIndex("title"));

                    String startDate = cursor.getString(cursor
                            .getColumnIndex("dtstart"));
                    String endDate = cursor.getString(cursor.getColumnIndex("dtend"));

                    String description = cursor.getString(cursor
                            .getColumnIndex("description"));
                    String eventLocation = cursor.getString(cursor
                            .getColumnIndex("eventLocation"));

                    String allDay = cursor.getString(cursor.getColumnIndex("allDay"));
                    String rrule = cursor.getString(cursor.getColumnIndex("rrule"));
                    String duration = cursor.getString(cursor.getColumnIndex("duration"));
                    String eventTimezone = cursor.getString(cursor.getColumnIndex("eventTimezone"));
                    String availability = "";
                    String accessLevel = "";
                    String eventColor = "";
                    if (android.os.Build.VERSION.SDK_INT <= 14) {
                        availability = cursor.getString(cursor.getColumnIndex("transparency"));
                        accessLevel = cursor.getString(cursor.getColumnIndex("visibility"));
                        eventColor = cursor.getString(cursor.getColumnIndex("color"));

                    } else {
                        availability = cursor.getString(cursor.getColumnIndex("availability"));
                        accessLevel = cursor.getString(cursor.getColumnIndex("accessLevel"));
                        eventColor = cursor.getString(cursor.getColumnIndex("eventColor"));
                    }
                    String organizer = cursor.getString(cursor.getColumnIndex("organizer"));
                    String lastDate = cursor.getString(cursor.getColumnIndex("lastDate"));

                    // missing values count as empty in the hash
                    String event_1to1 = (_id == null ? "" : _id)
                            + (calendar_id == null ? "" : calendar_id)
                            + (title == null ? "" : title)
                            + (startDate == null ? "" : startDate)
                            + (endDate == null ? "" : endDate)
                            + (description == null ? "" : description)
                            + (eventLocation == null ? "" : eventLocation)
                            + (allDay == null ? "" : allDay)
                            + (rrule == null ? "" : rrule)
                            + (duration == null ? "" : duration)
                            + (eventTimezone == null ? "" : eventTimezone)
                            + (availability == null ? "" : availability)
                            + (accessLevel == null ? "" : accessLevel)
                            + (organizer == null ? "" : organizer)
                            + (eventColor == null ? "" : eventColor)
                            + (lastDate == null ? "" : lastDate);
                    // The 16 values are joined without separators, so "ab"+"c" and "a"+"bc" hash
                    // alike. Organizer comes before eventColor here. Changing this order or the
                    // field set changes every hash compared against stored history.
                    sync_history_hash_string = getMD5HashString(event_1to1);
                    currentEvents.android_id = _id;
                    currentEvents.calendar_id = calendar_id;
                    currentEvents.title = title;
                    currentEvents.dtstart = startDate;
                    currentEvents.event_hash = sync_history_hash_string;
                    eventsArray_.add(currentEvents);

                    currentCounter++;
                    if (delegate_ != null) {
                        delegate_.onGettingEvent(currentCounter, currentEvents);
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } while (cursor.moveToNext());

            // The cursor is closed before onGetEventsEnd, so the callback never sees an open
            // cursor.
            cursor.close();

            if (delegate_ != null) {
                delegate_.onGetEventsEnd(eventsArray_);
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (delegate_ != null) {
                delegate_.onGetEventsStart(0);
                delegate_.onGetEventsEnd(eventsArray_);
            }
        }
    }

    /**
     * Reads up to 10 non-deleted events from the calendars in ApplicationSession.calendarIds,
     * earliest start first, with an optional start-date floor. Each event also gets its reminder
     * minutes and attendee emails. Unlike the history read, it fills every EventModel column.
     */
    private void populateEventsArray() {
        eventsArray_.clear();
        String calanderURL = "";

        if (android.os.Build.VERSION.SDK_INT <= 7) {
            calanderURL = "content://calendar/";
        } else {
            calanderURL = "content://com.android.calendar/";
        }

        String projection[] = null;
        if (android.os.Build.VERSION.SDK_INT <= 14) {

            projection = new String[16];
            projection[0] = "_id";
            projection[1] = "calendar_id";
            projection[2] = "title";
            projection[3] = "dtstart";
            projection[4] = "dtend";
            projection[5] = "description";
            projection[6] = "eventLocation";
            projection[7] = "allDay";
            projection[8] = "rrule";
            projection[9] = "duration";
            projection[10] = "eventTimezone";
            projection[11] = "transparency";
            projection[12] = "visibility";
            projection[13] = "lastDate";
            projection[14] = "color";
            projection[15] = "organizer";
        } else {

            projection = new String[16];
            projection[0] = "_id";
            projection[1] = "calendar_id";
            projection[2] = "title";
            projection[3] = "dtstart";
            projection[4] = "dtend";
            projection[5] = "description";
            projection[6] = "eventLocation";
            projection[7] = "allDay";
            projection[8] = "rrule";
            projection[9] = "duration";
            projection[10] = "eventTimezone";
            projection[11] = "availability";
            projection[12] = "accessLevel";
            projection[13] = "lastDate";
            projection[14] = "eventColor";
            projection[15] = "organizer";
        }

        // Built by one of three branches below, depending on the stored
        // startDateCheckedEventsType.
        String selectionAdd = "";

        Uri event = Uri.parse(calanderURL + "events");
        ContentResolver cr = context_.getContentResolver();

        String selectionArr[] = null;

        // Absolute mode: slot 0 holds the stored start date in millis, and the calendar ids follow
        // from slot 1. With ids A and B the clause is "dtstart>=? And deleted=0 And ( calendar_id
        // =? OR calendar_id =? )" and the arguments are [millis, A, B].
        if (preferences.getInt(context_, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE) == Constants.START_DATE_CHECKED_EVENTS_TYPE_ABSOLUTE) {
            selectionAdd = "dtstart>=? And deleted=0 And (";
            // The stored string is parsed by pojava DateTime into epoch milliseconds.
            long dateInMilii = new DateTime(preferences.getString(context_, "startDateAbsoluteEvents", "")).toMillis();
            selectionArr = new String[ApplicationSession.calendarIds.size() + 1];
            selectionArr[0] = dateInMilii + "";
            for (int si = 0; si < ApplicationSession.calendarIds.size(); si++) {
                selectionAdd = selectionAdd + " calendar_id =? ";
                if (si != (ApplicationSession.calendarIds.size() - 1)) {
                    selectionAdd = selectionAdd + "OR";
                }
                selectionArr[si + 1] = ApplicationSession.calendarIds.get(si);
                if (si == (ApplicationSession.calendarIds.size() - 1)) {
                    selectionAdd = selectionAdd + ")";
                }
            }
            // With no calendar selected the list is closed as matching none.
            if (ApplicationSession.calendarIds.isEmpty()) {
                // Yields "... And (0)", which no row satisfies, with only the date in the
                // arguments.
                selectionAdd = selectionAdd + "0)";
            }
        } else if (preferences.getInt(context_, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE) == Constants.START_DATE_CHECKED_EVENTS_TYPE_RELATIVE) {
            selectionAdd = "dtstart>=? And deleted=0 And (";
            // Relative mode: the floor is now minus the stored offset, rounded down to a multiple
            // of Constants.DAY_IN_MILLIS counted from the epoch. With D standing for that
            // constant, a value of 3D+500 becomes 3D.
            long dateInMill = System.currentTimeMillis()
                    - preferences.getLong(context_, "startDateRelativeEvents", 0);
            dateInMill = dateInMill - (dateInMill % Constants.DAY_IN_MILLIS);
            selectionArr = new String[ApplicationSession.calendarIds.size() + 1];
            selectionArr[0] = dateInMill + "";
            for (int si = 0; si < ApplicationSession.calendarIds.size(); si++) {
                selectionAdd = selectionAdd + " calendar_id =? ";
                if (si != (ApplicationSession.calendarIds.size() - 1)) {
                    selectionAdd = selectionAdd + "OR";
                }
                selectionArr[si + 1] = ApplicationSession.calendarIds.get(si);
                if (si == (ApplicationSession.calendarIds.size() - 1)) {
                    selectionAdd = selectionAdd + ")";
                }
            }
            if (ApplicationSession.calendarIds.isEmpty()) {
                selectionAdd = selectionAdd + "0)";
            }
        } else {
            // No date filter here, so the arguments are only the calendar ids, starting at slot 0.
            // With ids A and B the clause is "deleted=0 And (calendar_id =? OR calendar_id =?)".
            selectionArr = new String[ApplicationSession.calendarIds.size()];
            selectionAdd = "deleted=0 And (";
            for (int si = 0; si < ApplicationSession.calendarIds.size(); si++) {
                selectionAdd = selectionAdd + "calendar_id =?";
                selectionArr[si] = ApplicationSession.calendarIds.get(si);
                if (si != (ApplicationSession.calendarIds.size() - 1)) {
                    selectionAdd = selectionAdd + " OR ";
                }
                if (si == (ApplicationSession.calendarIds.size() - 1)) {
                    selectionAdd = selectionAdd + ")";
                }
            }
            if (ApplicationSession.calendarIds.isEmpty()) {
                selectionAdd = selectionAdd + "0)";
            }
        }

        // The row limit rides in the sort-order string, so the provider returns at most the 10
        // earliest-starting matches.
        Cursor cursor = cr.query(event, projection, selectionAdd, selectionArr, "dtstart asc limit " + 10);
        int totalCounter = 0;
        if (cursor != null) {
            // Counted before moveToFirst, so onGetEventsStart fires with 0 even when the query
            // returns null.
            totalCounter = cursor.getCount();
        }
        if (delegate_ != null) {
            delegate_.onGetEventsStart(totalCounter);
        }
        if (cursor != null && cursor.moveToFirst()) {
            int currentCounter = 0;
            do {
                try {

                    EventModel currentEvents = new EventModel();

                    String _id = cursor.getString(cursor.getColumnIndex("_id"));

                    // Two sub-queries per event, both keyed on the event's _id. Each cursor is
                    // closed after its values are joined below.
                    Cursor rCur = cr.query(
                            Uri.parse(calanderURL + "reminders"),
                            new String[]{"minutes"}, "event_id =? ",
                            new String[]{_id}, null);

                    Cursor aCur = cr.query(
                            Uri.parse(calanderURL + "attendees"),
                            new String[]{"attendeeEmail"}, "event_id =? ",
                            new String[]{_id}, null);

                    String calendar_id = cursor.getString(cursor.getColumnIndex("calendar_id"));

                    String title = cursor.getString(cursor.getColumnIndex("title"));

                    String startDate = cursor.getString(cursor.getColumnIndex("dtstart"));
                    String endDate = cursor.getString(cursor.getColumnIndex("dtend"));

                    String description = cursor.getString(cursor.getColumnIndex("description"));
                    String eventLocation = cursor.getString(cursor.getColumnIndex("eventLocation"));

                    String allDay = cursor.getString(cursor.getColumnIndex("allDay"));
                    String rrule = cursor.getString(cursor.getColumnIndex("rrule"));
                    String duration = cursor.getString(cursor.getColumnIndex("duration"));
                    String eventTimezone = cursor.getString(cursor.getColumnIndex("eventTimezone"));
                    String availability = "";
                    String accessLevel = "";
                    String eventColor = "";
                    if (android.os.Build.VERSION.SDK_INT <= 14) {
                        availability = cursor.getString(cursor.getColumnIndex("transparency"));
                        accessLevel = cursor.getString(cursor.getColumnIndex("visibility"));
                        eventColor = cursor.getString(cursor.getColumnIndex("color"));

                    } else {
                        availability = cursor.getString(cursor.getColumnIndex("availability"));
                        accessLevel = cursor.getString(cursor.getColumnIndex("accessLevel"));
                        eventColor = cursor.getString(cursor.getColumnIndex("eventColor"));
                    }
                    String organizer = cursor.getString(cursor.getColumnIndex("organizer"));
                    String lastDate = cursor.getString(cursor.getColumnIndex("lastDate"));

                    // missing values count as empty in the hash
                    String event_1to1 = (_id == null ? "" : _id)
                            + (calendar_id == null ? "" : calendar_id)
                            + (title == null ? "" : title)
                            + (startDate == null ? "" : startDate)
                            + (endDate == null ? "" : endDate)
                            + (description == null ? "" : description)
                            + (eventLocation == null ? "" : eventLocation)
                            + (allDay == null ? "" : allDay)
                            + (rrule == null ? "" : rrule)
                            + (duration == null ? "" : duration)
                            + (eventTimezone == null ? "" : eventTimezone)
                            + (availability == null ? "" : availability)
                            + (accessLevel == null ? "" : accessLevel)
                            + (organizer == null ? "" : organizer)
                            + (eventColor == null ? "" : eventColor)
                            + (lastDate == null ? "" : lastDate);
                    currentEvents.android_id = _id;
                    currentEvents.calendar_id = calendar_id;
                    currentEvents.title = title;
                    currentEvents.dtstart = startDate;
                    currentEvents.dtend = endDate;
                    currentEvents.description = description;
                    currentEvents.eventLocation = eventLocation;
                    currentEvents.allDay = allDay;
                    currentEvents.rrule = rrule;
                    currentEvents.duration = duration;
                    currentEvents.eventTimezone = eventTimezone;
                    currentEvents.availability = availability;
                    currentEvents.accessLevel = accessLevel;
                    currentEvents.eventColor = eventColor;
                    currentEvents.organizer = organizer;
                    currentEvents.lastDate = lastDate;
                    currentEvents.event_hash = getMD5HashString(event_1to1);

                    /* current event get the reminders */
                    if (rCur != null && rCur.moveToFirst()) {
                        // Minutes are joined with commas and the trailing comma is cut off. Rows
                        // 10 and 30 give "10,30," and then "10,30". A single null row gives
                        // "null," and then "null", which is not stored, so reminders keeps its
                        // default.
                        String remainder = "";
                        do {
                            String minutes = rCur.getString(rCur
                                    .getColumnIndex("minutes"));
                            remainder += minutes + ",";
                        } while (rCur.moveToNext());
                        if (!remainder.equals("")
                                && !remainder.substring(0, remainder.length() - 1).equals("null")) {
                            currentEvents.reminders = remainder.substring(0, remainder.length() - 1);
                        }
                    }

                    /* close inner cursor */
                    if (rCur != null)
                        rCur.close();

                    /* current event get the Attendee Emails */
                    if (aCur != null && aCur.moveToFirst()) {
                        // Same join as the reminders. Emails x and y become "x,y". A lone null
                        // email leaves attendees at its default.
                        String attendeeList = "";
                        do {
                            String email = aCur.getString(aCur
                                    .getColumnIndex("attendeeEmail"));
                            attendeeList += email + ",";
                        } while (aCur.moveToNext());
                        if (!attendeeList.equals("")
                                && !attendeeList.substring(0, attendeeList.length() - 1).equals("null")) {
                            currentEvents.attendees = attendeeList.substring(0, attendeeList.length() - 1);
                        }
                    }

                    /* close inner cursor */
                    if (aCur != null)
                        aCur.close();

                    // The event is added even with no reminders or attendees. currentCounter
                    // advances only after the add, so the progress value counts added rows.
                    eventsArray_.add(currentEvents);
                    currentCounter++;
                    if (delegate_ != null) {
                        delegate_.onGettingEvent(currentCounter, currentEvents);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            } while (cursor.moveToNext());

            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        // onGetEventsEnd fires on every path here, including a null cursor or no rows.
        if (delegate_ != null) {
            delegate_.onGetEventsEnd(eventsArray_);
        }
    }

    /**
     * Runs the history read on the AsyncTask worker thread. The String return value is unused.
     */
    class GetPhoneContactsForHistoryAsyncTask extends
            AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            populateHistoryEventsArray();
            return null;
        }
    }

    /**
     * Runs the filtered read on the AsyncTask worker thread, which is also where its callbacks
     * fire.
     */
    class GetEventsAsyncTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            populateEventsArray();
            return null;
        }
    }

    /**
     * Collects the phone events into the sync events table, matching them
     * against the sync history and the events requested by Outlook.
     *
     * @param priority when 0, history events no longer on the phone are added with flag -1
     * @param handler handler for updating the progress bar
     * @param eventToProcess the events requested by Outlook
     * @param historyOutlookAndroidHash filled with outlook id to android id pairs from the history
     * @param eventsToAddInHistory filled with phone events missing from the history
     * @param eventsToUpdateInHistory filled with phone events whose history entry needs an update
     * @param toDeleteEventsFromHistory filled with history events no longer on the phone
     * @param delegate WorkerCallback to tell the activity that respective actions are completed
     */
    public void pimRequestedEventsAsync(String actionType, int priority,
                                        BlueSync1Activity activityContext, Handler handler,
                                        ArrayList<EventModel> eventToProcess, HashMap<String, String> historyOutlookAndroidHash,
                                        ArrayList<EventModel> eventsToAddInHistory, ArrayList<EventModel> eventsToUpdateInHistory,
                                        ArrayList<EventModel> toDeleteEventsFromHistory, WorkerCallback delegate) {

        // Fires synchronously before the read starts. onProcessEnded fires later from
        // onGetEventsEnd on the worker thread.
        if (delegate != null) {
            delegate.onProcessStarted();
        }

        HistoryDatabaseHandler syncHistoryDb = HistoryDatabaseHandler.getInstance();
        // Loaded on the caller's thread before the async read is posted.
        ArrayList<EventModel> historyArray = syncHistoryDb.getAllHistoryEventsN();

        // historyEventsAndroidIds shrinks as phone events match it. Whatever remains in
        // onGetEventsEnd is history that no read phone event matched.
        ArrayList<String> historyEventsAndroidIds = new ArrayList<String>();
        ArrayList<String> historyEventsOutlookIds = new ArrayList<String>();
        ArrayList<String> requestedEventsArray = new ArrayList<String>();
        HashMap<String, EventModel> requestedEventsHash = new HashMap<String, EventModel>();

        final ArrayList<EventModel> eventsToAddInSync = new ArrayList<EventModel>();

        final HashMap<String, EventModel> historyEventsAndroidHash = new HashMap<String, EventModel>();
        final HashMap<String, String> historyEventsOutlookHash = new HashMap<String, String>();

        // store history events for matching with android_ids
        for (EventModel eventModel : historyArray) {
            // With duplicate android ids, the list keeps every copy, while the map keeps the last
            // EventModel put for that id.
            String _androidId = eventModel.android_id;
            historyEventsAndroidIds.add(_androidId);
            historyEventsAndroidHash.put(_androidId, eventModel);
            String _outlookId = eventModel.outlook_id;
            if (_outlookId != null && !_outlookId.equals("")) {
                historyEventsOutlookIds.add(_outlookId);
                historyEventsOutlookHash.put(_outlookId, _androidId);
                // The caller's map receives every history pair that has a non-empty outlook id.
                historyOutlookAndroidHash.put(_outlookId, _androidId);
            }

        }

        // store requested events for matching
        if (!ApplicationSession.isAllEventsRequestedByOutlook) {
            // Requested events are keyed by their android id. Those without one are keyed by the
            // android id that history links to their outlook id. Requests that resolve through
            // neither are dropped.
            for (EventModel eventModel : eventToProcess) {
                String _androidId = eventModel.android_id;

                if (_androidId != null && !_androidId.equals("")) {
                    requestedEventsArray.add(_androidId);
                    requestedEventsHash.put(_androidId, eventModel);
                } else {
                    String _outlookId = eventModel.outlook_id;
                    if (_outlookId != null && !_outlookId.equals("")) {
                        if(historyEventsOutlookIds.contains(_outlookId)) {
                            requestedEventsArray.add(historyEventsOutlookHash.get(_outlookId));
                            requestedEventsHash.put(historyEventsOutlookHash.get(_outlookId), eventModel);
                        }
                    }
                }
            }
        }

        // Stored in the field because the anonymous callback reads handler_ rather than the
        // parameter.
        this.handler_ = handler;
        // The callbacks below are driven by populateEventsArray, so they see at most 10 filtered
        // phone events, on the worker thread.
        getAllEventsAsync(new GetEventsCallback() {

            // Reset at the start of each onGettingEvent, so it only ever refers to the current
            // event's history entry.
            EventModel currentHistoryEvent = null;

            @Override
            public void onGettingEvent(int progress, EventModel eventModel) {
                // A static counter that grows by one per phone event reported.
                ApplicationSession.pimCalenders++;

                boolean isRemoveCurrentEvent = false;
                currentHistoryEvent = null;

                // Flag 1 marks a normal phone event. It becomes 0 for a changed, already-synced
                // event, and history-only events get -1 in onGetEventsEnd.
                eventModel.flag = 1;

                // check for addition, also with an empty history
                if(historyEventsAndroidIds.contains(eventModel.android_id) == false) {
                    // Tagged "o" and queued for history insertion before any date formatting
                    // below.
                    eventModel.outlook_tag = "o";
                    EventModel newEvent = new EventModel(eventModel);
                    eventsToAddInHistory.add(newEvent);
                }

                // With an empty history, no event is matched to a history entry.
                if (historyArray.size() > 0) {

                    // event exist in history
                    if (historyEventsAndroidIds.contains(eventModel.android_id)) {
                        currentHistoryEvent = historyEventsAndroidHash.get(eventModel.android_id);
                        // Removing the id leaves only unmatched history ids for onGetEventsEnd.
                        // The hash keeps the entry.
                        historyEventsAndroidIds.remove(eventModel.android_id);

                    }

                }

                // When every event is requested, this whole block is skipped, so
                // isRemoveCurrentEvent stays false and each phone event reaches the sync table.
                if (!ApplicationSession.isAllEventsRequestedByOutlook) {
                    if(requestedEventsArray.contains(eventModel.android_id) == false) {

                        // An unrequested event with no history entry is kept. One whose history
                        // entry has an outlook_tag is dropped, unless its hash differs from the
                        // stored hash.
                        if(currentHistoryEvent != null) {
                            if (currentHistoryEvent.outlook_tag != null
                                    && !currentHistoryEvent.outlook_tag.equals("")) {
                                isRemoveCurrentEvent = true;// No need to process if data exists already
                            }

                            // check the event_hash
                            if (isRemoveCurrentEvent && !currentHistoryEvent.event_hash.equals(eventModel.event_hash)) {

                                //update the user modified event
                                eventModel.flag = 0;
                                isRemoveCurrentEvent = false;
                                eventModel.outlook_id = currentHistoryEvent.outlook_id;
                                eventModel.outlook_tag = "o";
                                EventModel newEvent = new EventModel(eventModel);
                                eventsToUpdateInHistory.add(newEvent);

                            }
                        }

                    } else {
                        // A requested event found in history is kept and queued for a history
                        // update with the requested outlook id. A requested event not in history
                        // is kept but only appears in the add list.
                        if(currentHistoryEvent != null) {
                            isRemoveCurrentEvent = false;

                            //Add Android Entry for the 1-1 mapping done with outlookId
                            eventModel.outlook_tag = "o";
                            // The lookup does not return null here: requestedEventsArray and
                            // requestedEventsHash are filled together with the same keys.
                            eventModel.outlook_id = requestedEventsHash.get(eventModel.android_id).outlook_id;
                            EventModel newEvent = new EventModel(eventModel);
                            eventsToUpdateInHistory.add(newEvent);
                        }
                    }
                }


                if(isRemoveCurrentEvent == false) {
                    // add event in events table
                    Log.d("SR", "Pim events added: "
                            + eventModel.title);

                    // Turns millisecond strings into display text in the default locale and time
                    // zone. A non-numeric value throws out of this callback into
                    // populateEventsArray's per-row catch, so that event never reaches
                    // eventsToAddInSync.
                    if (eventModel.dtstart != null && !eventModel.dtstart.equals("")) {
                        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
                        String displayValue = formatter.format(new Date(Long.parseLong(eventModel.dtstart)));
                        eventModel.dtstart = displayValue;
                    }

                    if (eventModel.dtend != null && !eventModel.dtend.equals("")) {
                        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
                        String displayValue = formatter.format(new Date(Long.parseLong(eventModel.dtend)));
                        eventModel.dtend = displayValue;
                    }
                    if (eventModel.lastDate != null && !eventModel.lastDate.equals("")) {
                        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
                        String displayValue = formatter.format(new Date(Long.parseLong(eventModel.lastDate)));
                        eventModel.lastDate = displayValue;
                    }

                    // eventModel is the same object held in eventsArray_, so the list passed to
                    // onProcessEnded also carries these formatted dates.
                    eventsToAddInSync.add(eventModel);
                }

                //show progress
                activityContext.currentProgress = progress;
                // Sends the max, current and title as strings. A null title is sent as an empty
                // string.
                Message msg1 = handler_.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_HORIZONTAL);
                Bundle data1 = new Bundle();
                data1.putCharSequence("horProgMax", activityContext.Maxprogress + "");
                data1.putCharSequence("horProg", activityContext.currentProgress + "");
                if (eventModel.title == null) {
                    data1.putCharSequence("horProgFile", "");
                } else {
                    data1.putCharSequence("horProgFile", eventModel.title + "");
                }
                msg1.setData(data1);
                handler_.sendMessage(msg1);

            }

            @Override
            public void onGetEventsStart(int totalCount) {
                // Shows the progress bar. totalCount is the row count of the filtered read, so it
                // is at most 10 here.
                Message msg1 = handler_.obtainMessage(BlueSync1Activity.SHOW_PROGRESS_BAR_HORIZONTAL);
                Bundle data1 = new Bundle();
                data1.putCharSequence("horProgMsg", context_.getString(R.string.getting_phone_events));
                msg1.setData(data1);
                handler_.sendMessage(msg1);

                activityContext.Maxprogress = totalCount;
                activityContext.currentProgress = 0;

            }

            @Override
            public void onGetEventsEnd(ArrayList<EventModel> eventsArray) {

                // check the priority
                if (priority == Constants.PRIORITY_OUTLOOK
                        || preferences.getBol(context_,
                        "deleteRemainingEvents", false) == true) {
                        // Runs when priority equals Constants.PRIORITY_OUTLOOK or
                        // deleteRemainingEvents is set. Leftover ids also include history events
                        // that fell outside the 10-row, date and calendar filters of the read.
                        if (historyEventsAndroidIds.size() > 0) {
                            int historyRecordCount = historyEventsAndroidIds.size();
                            for (int i = 0; i < historyRecordCount; i++) {
                                // Each leftover history event is marked -1, has its dates
                                // formatted and is sent to the sync table. It is queued for
                                // deletion from history only when deleteRemainingEvents is set.
                                EventModel eventModel = historyEventsAndroidHash.get(historyEventsAndroidIds.get(i));
                                eventModel.flag = -1;

                                Log.d("SR", "Pim events added From history: " + eventModel.title);

                                if (eventModel.dtstart != null && !eventModel.dtstart.equals("")) {
                                    SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
                                    String displayValue = formatter.format(new Date(Long.parseLong(eventModel.dtstart)));
                                    eventModel.dtstart = displayValue;
                                }

                                if (eventModel.dtend != null && !eventModel.dtend.equals("")) {
                                    SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
                                    String displayValue = formatter.format(new Date(Long.parseLong(eventModel.dtend)));
                                    eventModel.dtend = displayValue;
                                }
                                if (eventModel.lastDate != null && !eventModel.lastDate.equals("")) {
                                    SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
                                    String displayValue = formatter.format(new Date(Long.parseLong(eventModel.lastDate)));
                                    eventModel.lastDate = displayValue;
                                }

                                eventsToAddInSync.add(eventModel);

                                //Also Remove from history
                                if (preferences.getBol(context_,"deleteRemainingEvents", false) == true) {
                                    // The same history object that was just flagged and
                                    // date-formatted is added here.
                                    toDeleteEventsFromHistory.add(
                                            historyEventsAndroidHash.get(
                                                    historyEventsAndroidIds.get(i)));
                                }

                            }

                        }


                    }

                // The bulk write has to finish before eventsToAddInSync is cleared a few lines
                // below.
                SyncEventsDatabaseHandler eventsSyncDb = new SyncEventsDatabaseHandler(context_, "syncroidSyncEvents");
                eventsSyncDb.bulkAddInEventsTable(eventsToAddInSync);

                // clear historyArray
                historyArray.clear();

                // clear array for outlook matching
                historyEventsAndroidIds.clear();
                historyEventsOutlookIds.clear();

                // clear array for android matching
                requestedEventsArray.clear();

                // Clearing only empties these working collections. The caller's output lists and
                // the historyOutlookAndroidHash map keep their contents.
                eventsToAddInSync.clear();

                // clear hashmap for android matching
                historyEventsAndroidHash.clear();
                historyEventsOutlookHash.clear();
                requestedEventsArray.clear();
                requestedEventsHash.clear();

                // eventsArray is the shared eventsArray_, so the next read of this helper clears
                // it.
                if (delegate != null) {
                    delegate.onProcessEnded(eventsArray);
                }

            }
        });
    }

    /* convert given text to md5 hash */
    public String getMD5HashString(String str) {
        // Hashes the bytes of str in the platform default charset. str must not be null.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte byteData[] = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) keeps the last two. Byte
                // 0x0a gives 266, then "10a", then "0a". Byte -1 masks to 255, gives 511, then
                // "1ff", then "ff". The result is 32 lowercase hex characters.
                String hex = Integer.toString((byteData[i] & 0xff) + 0x100,
                        16).substring(1);
                sb.append(hex);
            }
            // Prints every digest to standard output.
            System.out.println("Digest(in hex format):: " + sb.toString());
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable, so callers get an empty hash.
        return "";
    }

    /**
     * Passes straight through to the shared HistoryDatabaseHandler. It does not touch this
     * helper's fields.
     */
    public ArrayList<EventModel> getAllHistoryEventsN() {

        HistoryDatabaseHandler syncDb = HistoryDatabaseHandler.getInstance();
        return syncDb.getAllHistoryEventsN();

    }

}
