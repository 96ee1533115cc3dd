// Stand-in for the phone's calendar provider (com.android.calendar), which only a real phone has:
// SQLite tables for calendars, events, reminders and attendees, served under the URIs, columns,
// selections and sort orders the app uses. Deleting an event marks it deleted, as on a phone.
package com.gp.syncroid.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class CalendarStandIn extends ContentProvider {
    private static final String[] TABLES = {"calendars", "events", "reminders", "attendees"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI("com.android.calendar", TABLES[i], i * 2);
            MATCHER.addURI("com.android.calendar", TABLES[i] + "/#", i * 2 + 1);
        }
    }
    private SQLiteOpenHelper db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                        + " name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER,"
                        + " sync_events INTEGER, calendar_timezone TEXT, ownerAccount TEXT, visible INTEGER NOT NULL DEFAULT 1)");
                d.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL, title TEXT,"
                        + " dtstart INTEGER, dtend INTEGER, description TEXT, eventLocation TEXT, allDay INTEGER DEFAULT 0,"
                        + " rrule TEXT, duration TEXT, eventTimezone TEXT, availability INTEGER DEFAULT 0,"
                        + " accessLevel INTEGER DEFAULT 0, lastDate INTEGER, eventColor INTEGER, organizer TEXT,"
                        + " hasAlarm INTEGER DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
                d.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER,"
                        + " method INTEGER NOT NULL DEFAULT 0)");
                d.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeName TEXT,"
                        + " attendeeEmail TEXT, attendeeRelationship INTEGER, attendeeType INTEGER, attendeeStatus INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        int match = MATCHER.match(uri);
        if (match < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        return TABLES[match / 2];
    }

    /** A URI that ends in a row id selects that row only. */
    private static String byId(Uri uri, String selection) {
        if (MATCHER.match(uri) % 2 == 0) return selection;
        String row = "_id = " + ContentUris.parseId(uri);
        return selection == null ? row : row + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.getReadableDatabase().query(table(uri), projection, byId(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.getWritableDatabase().insertOrThrow(table(uri), "_id", values);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.getWritableDatabase().update(table(uri), values, byId(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (table(uri).equals("events")) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            return update(uri, deleted, selection, selectionArgs);
        }
        return db.getWritableDatabase().delete(table(uri), byId(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
