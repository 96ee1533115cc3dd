/*
 * Keeps a local SQLite table of synced calendar events and converts its rows to and from
 * EventModel objects. bulkAddInEventsTable replaces the whole table in one transaction, using a
 * prepared insert that createInsert builds from eventColumns. getAllEventsN and getEventsWithQuery
 * read rows back into EventModel lists. Every read and write opens the database through the helper
 * and closes it before returning. Binding is by position, so the order of eventColumns must match
 * the order in which bulkAddInEventsTable binds its values.
 */
package com.gp.syncroid.lite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

/**
 * Each instance is tied to the database file named by its caller, so different dbName values give
 * separate copies of the event table.
 */
public class SyncEventsDatabaseHandler extends SQLiteOpenHelper{

    // Database Version
    private static final int DATABASE_VERSION = 1;
    /**
     * ID is an INTEGER PRIMARY KEY and is left out of eventColumns, so SQLite assigns its value
     * itself on each insert.
     */
    public static final String KEY_ID 						= "ID";

    // Events table name
    public static final String TABLE_SYNC_EVENTS 			= "EventSyncTable";

    // columns for events
    public static final String KEY_EVENTS_OUTLOOK_ID		= "outlook_id";
    public static final String KEY_EVENTS_ANDROID_ID		= "android_id";
    public static final String KEY_EVENTS_TITLE				="title";
    public static final String KEY_EVENTS_DTSTART			="dtstart";
    public static final String KEY_EVENTS_DTEND				="dtend";
    public static final String KEY_EVENTS_DESCRIPTION		="description";
    public static final String KEY_EVENTS_EVENT_LOCATION	="eventLocation";
    public static final String KEY_EVENTS_ALLDAT			="allDay";
    public static final String KEY_EVENTS_RRULE				="rrule";
    public static final String KEY_EVENTS_DURATION			="duration";
    public static final String KEY_EVENTS_EVENT_TIME_ZONE	="eventTimezone";
    public static final String KEY_EVENTS_AVAILABILITY		="availability";
    public static final String KEY_EVENTS_ACCESS_LEVEL		="accessLevel";
    public static final String KEY_EVENTS_ORGANIZER			="organizer";
    public static final String KEY_EVENTS_REMINDERS			="reminders";
    public static final String KEY_EVENTS_ATTENDEES			="attendees";
    public static final String KEY_EVENTS_EVENT_COLOR		="eventColor";
    public static final String KEY_EVENTS_LAST_DATE			="lastDate";
    public static final String KEY_EVENTS_LAST_UPDATE		="lastModified";
    /**
     * The flag column is created as TEXT, but it is written with bindLong and read back with
     * getInt.
     */
    public static final String KEY_EVENTS_FLAG				="flag";


    /**
     * Holds 20 names whose positions become insert placeholders 1 to 20: the first 18 take the
     * event's string fields, 19 is lastModified and 20 is flag.
     */
    private String[] eventColumns = {KEY_EVENTS_OUTLOOK_ID,KEY_EVENTS_ANDROID_ID,KEY_EVENTS_TITLE,
            KEY_EVENTS_DTSTART,KEY_EVENTS_DTEND,KEY_EVENTS_DESCRIPTION,KEY_EVENTS_EVENT_LOCATION,
            KEY_EVENTS_ALLDAT,KEY_EVENTS_RRULE,KEY_EVENTS_DURATION,KEY_EVENTS_EVENT_TIME_ZONE,KEY_EVENTS_AVAILABILITY,
            KEY_EVENTS_ACCESS_LEVEL,KEY_EVENTS_ORGANIZER,KEY_EVENTS_REMINDERS,
            KEY_EVENTS_ATTENDEES,KEY_EVENTS_EVENT_COLOR,KEY_EVENTS_LAST_DATE,KEY_EVENTS_LAST_UPDATE,KEY_EVENTS_FLAG};


    /**
     * Passes a null cursor factory and version 1, so the helper calls onCreate the first time this
     * file is opened.
     */
    public SyncEventsDatabaseHandler(Context context, String dbName) {
        super(context, dbName, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade call this again on an existing database without failing.
        // Every column except ID is TEXT.
        String CREATE_SYNC_EVENTS_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_SYNC_EVENTS + "("
                        + KEY_ID + " INTEGER PRIMARY KEY," + KEY_EVENTS_OUTLOOK_ID + " TEXT,"
                        + KEY_EVENTS_ANDROID_ID + " TEXT," + KEY_EVENTS_TITLE + " TEXT,"
                        + KEY_EVENTS_DTSTART + " TEXT,"+KEY_EVENTS_DTEND + " TEXT,"
                        + KEY_EVENTS_DESCRIPTION + " TEXT,"+KEY_EVENTS_EVENT_LOCATION+" TEXT,"
                        + KEY_EVENTS_ALLDAT +" TEXT,"+KEY_EVENTS_RRULE+" TEXT,"
                        + KEY_EVENTS_DURATION +" TEXT,"+KEY_EVENTS_EVENT_TIME_ZONE+" TEXT,"
                        + KEY_EVENTS_AVAILABILITY +" TEXT,"
                        + KEY_EVENTS_ACCESS_LEVEL +" TEXT,"
                        + KEY_EVENTS_ORGANIZER +" TEXT,"+KEY_EVENTS_REMINDERS +" TEXT,"
                        + KEY_EVENTS_ATTENDEES +" TEXT,"+KEY_EVENTS_EVENT_COLOR +" TEXT,"
                        + KEY_EVENTS_LAST_DATE +" TEXT,"+KEY_EVENTS_LAST_UPDATE +" TEXT,"+KEY_EVENTS_FLAG +" TEXT"+ ")";
        db.execSQL(CREATE_SYNC_EVENTS_TABLE);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Create tables again
        onCreate(db);
    }

    /**
     * Replaces the table's contents with the given events. A null list returns before the database
     * is touched. An empty list still runs the DELETE and commits, which leaves the table empty.
     */
    void bulkAddInEventsTable(ArrayList<EventModel> eventsArray){
        if(eventsArray==null){
            return;
        }
        SQLiteDatabase db=this.getWritableDatabase();
        // For this table the statement is "INSERT INTO EventSyncTable (outlook_id ,android_id ,…
        // ,flag) VALUES(  ? , ? ,… ?)" with 20 placeholders. It is compiled once and reused for
        // every row.
        String INSERT_QUERY = createInsert(TABLE_SYNC_EVENTS, eventColumns);
        SQLiteStatement statement = db.compileStatement(INSERT_QUERY);
        db.beginTransaction();
        try{
            // The DELETE runs inside the transaction, so if an insert throws the old rows stay.
            db.execSQL("DELETE FROM "+TABLE_SYNC_EVENTS);
            for(EventModel event:eventsArray){
                // Events whose title is null or empty are not stored and do not count toward any
                // insert.
                if(event.title==null||event.title.equals("")){
                    continue;
                }
                // Null fields below are skipped without binding, so bindings must be cleared here.
                // Otherwise a skipped position would keep the previous event's value, and a null
                // field would inherit, for example, the last row's description.
                statement.clearBindings();
                String outlook_id=event.outlook_id,
                        android_id		=event.android_id,
                        title			 =event.title,
                        dtstart			=event.dtstart,
                        dtend			 =event.dtend,
                        description		 =event.description,
                        eventLocation	 =event.eventLocation,
                        allDay			 =event.allDay,
                        rrule			=event.rrule,
                        duration		 =event.duration,
                        eventTimezone	=event.eventTimezone,
                        availability	 =event.availability,
                        accessLevel		 =event.accessLevel,
                        organizer		 =event.organizer,
                        reminders		 =event.reminders,
                        attendees		 =event.attendees,
                        eventColor		 =event.eventColor,
                        lastDate		 =event.lastDate;
                // Only flag is a primitive, so it is the one field that always gets bound.
                int flag=event.flag;
                // null values are left unbound, but their column position is still skipped
                int count=1;
                if(outlook_id!=null){
                    statement.bindString(count, outlook_id);
                }
                count++;
                if(android_id!=null){
                    statement.bindString(count, android_id);
                }
                count++;
                if(title!=null){
                    statement.bindString(count, title);
                }
                count++;
                if(dtstart!=null){
                    statement.bindString(count, dtstart);
                }
                count++;
                if(dtend!=null){
                    statement.bindString(count, dtend);
                }
                count++;
                if(description!=null){
                    statement.bindString(count, description);
                }
                count++;
                if(eventLocation!=null){
                    statement.bindString(count, eventLocation);
                }
                count++;
                if(allDay!=null){
                    statement.bindString(count, allDay);
                }
                count++;
                if(rrule!=null){
                    statement.bindString(count, rrule);
                }
                count++;
                if(duration!=null){
                    statement.bindString(count, duration);
                }
                count++;
                if(eventTimezone!=null){
                    statement.bindString(count, eventTimezone);
                }
                count++;
                if(availability!=null){
                    statement.bindString(count, availability);
                }
                count++;
                if(accessLevel!=null){
                    statement.bindString(count, accessLevel);
                }
                count++;
                if(organizer!=null){
                    statement.bindString(count, organizer);
                }
                count++;
                if(reminders!=null){
                    statement.bindString(count, reminders);
                }
                count++;
                if(attendees!=null){
                    statement.bindString(count, attendees);
                }
                count++;
                if(eventColor!=null){
                    statement.bindString(count, eventColor);
                }
                count++;
                if(lastDate!=null){
                    statement.bindString(count, lastDate);
                }
                count++;
                // lastModified is stored empty
                statement.bindString(count++, "");
                // After the 18 increments count is 19, so lastModified takes position 19 and flag
                // takes position 20, matching the end of eventColumns.
                statement.bindLong(count++,flag);
                // Runs the insert with the current bindings; a failure here propagates to the
                // finally block without setTransactionSuccessful having run.
                statement.execute();
            }
            // Set only after every row executed. If any row throws, endTransaction rolls back the
            // delete and all inserts from this call.
            db.setTransactionSuccessful();
        }finally{
            // Commits if the transaction was marked successful and rolls back otherwise. The
            // statement and database are then closed, so the next call opens a fresh connection
            // through the helper.
            db.endTransaction();
            statement.close();
            db.close();
        }
    }

    /**
     * Returns the list of all the events from event table.
     */

    public ArrayList<EventModel> getAllEventsN(){

        // Reads every stored row. An empty table gives an empty list, not null.
        SQLiteDatabase db=this.getReadableDatabase();
        ArrayList<EventModel> events=new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + TABLE_SYNC_EVENTS;

        Cursor cursor = db.rawQuery(selectQuery, null);
        // The row count is checked first because the do-while runs its body before testing
        // moveToNext, so it needs at least one row under the cursor.
        if (cursor != null&&cursor.getCount()>0){
            cursor.moveToFirst();
            do {
                EventModel event=new EventModel();
                // Columns are looked up by name, so the order of columns in the result does not
                // matter. lastModified is never read back into the model.
                event.outlook_id=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_OUTLOOK_ID));
                event.android_id=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_ANDROID_ID));
                event.title=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_TITLE));
                event.dtstart=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_DTSTART));
                event.dtend=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_DTEND));
                event.description=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_DESCRIPTION));
                event.eventLocation=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_EVENT_LOCATION));
                event.allDay=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_ALLDAT));
                event.rrule=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_RRULE));
                event.duration=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_DURATION));
                event.eventTimezone=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_EVENT_TIME_ZONE));
                event.availability=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_AVAILABILITY));
                event.accessLevel=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_ACCESS_LEVEL));
                event.organizer=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_ORGANIZER));
                event.reminders=(cursor.getString(cursor.getColumnIndex(KEY_EVENTS_REMINDERS)));
                event.attendees=(cursor.getString(cursor.getColumnIndex(KEY_EVENTS_ATTENDEES)));
                event.eventColor=(cursor.getString(cursor.getColumnIndex(KEY_EVENTS_EVENT_COLOR)));
                event.lastDate=(cursor.getString(cursor.getColumnIndex(KEY_EVENTS_LAST_DATE)));
                // The flag value is converted to an int as it is read.
                event.flag=(cursor.getInt(cursor.getColumnIndex(KEY_EVENTS_FLAG)));
                events.add(event);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();;

        return events;
    }
    /**
     * Returns the list of all the events from event table with a specified query.
     */

    public ArrayList<EventModel> getEventsWithQuery(String selectQuery){
        // A null or empty query returns null, while a valid query with no matching rows returns an
        // empty list, so callers must handle both cases.
        if(selectQuery==null||selectQuery.equals("")){
            return null;
        }
        SQLiteDatabase db=this.getReadableDatabase();
        ArrayList<EventModel> events=new ArrayList<>();
        // The caller's SQL runs as given, with no bound arguments. Its result must contain each
        // event column read below, because every field is looked up by column name.
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null&&cursor.getCount()>0){
            cursor.moveToFirst();
            do {
                EventModel event=new EventModel();
                event.outlook_id=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_OUTLOOK_ID));
                event.android_id=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_ANDROID_ID));
                event.title=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_TITLE));
                event.dtstart=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_DTSTART));
                event.dtend=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_DTEND));
                event.description=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_DESCRIPTION));
                event.eventLocation=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_EVENT_LOCATION));
                event.allDay=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_ALLDAT));
                event.rrule=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_RRULE));
                event.duration=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_DURATION));
                event.eventTimezone=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_EVENT_TIME_ZONE));
                event.availability=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_AVAILABILITY));
                event.accessLevel=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_ACCESS_LEVEL));
                event.organizer=cursor.getString(cursor.getColumnIndex(KEY_EVENTS_ORGANIZER));
                event.reminders=(cursor.getString(cursor.getColumnIndex(KEY_EVENTS_REMINDERS)));
                event.attendees=(cursor.getString(cursor.getColumnIndex(KEY_EVENTS_ATTENDEES)));
                event.eventColor=(cursor.getString(cursor.getColumnIndex(KEY_EVENTS_EVENT_COLOR)));
                event.lastDate=(cursor.getString(cursor.getColumnIndex(KEY_EVENTS_LAST_DATE)));
                event.flag=(cursor.getInt(cursor.getColumnIndex(KEY_EVENTS_FLAG)));
                events.add(event);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();;

        return events;
    }

    /**
     * Exposes the table name so callers can write SELECT strings for getEventsWithQuery.
     */
    public String getSyncTableName(){
        return TABLE_SYNC_EVENTS;
    }

    /**
     * Creates the parameterized insert statement used for bulk insert.
     */
    private String createInsert(String tableName, String[] columnNames) {
        // A null table, a null column array or an empty column array is rejected with
        // IllegalArgumentException before any SQL is built.
        if (tableName == null || columnNames == null || columnNames.length == 0) {
            throw new IllegalArgumentException();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(tableName).append(" (");

        for (String column : columnNames) {
            // Each name is followed by " ,", and the two characters removed after the loop drop
            // the last separator.
            sb.append(column).append(" ,");
        }

        int len = sb.length();
        // Example with columns a and b: "INSERT INTO T (a ,b ," becomes "INSERT INTO T (a ,b".
        sb.delete(len-2, len);

        sb.append(") VALUES( ");
        for (int i = 0; i < columnNames.length ; ++i) {
            // Adds one placeholder per column, so the number of placeholders always equals the
            // number of columns.
            sb.append(" ? ,");
        }

        len = sb.length();
        // Continuing the example, ") VALUES(  ? , ? ," loses its trailing " ,", and the closing
        // parenthesis gives "INSERT INTO T (a ,b) VALUES(  ? , ?)".
        sb.delete(len-2, len);
        sb.append(")");

        return sb.toString();
    }
}
