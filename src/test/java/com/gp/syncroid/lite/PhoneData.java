package com.gp.syncroid.lite;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import org.robolectric.RuntimeEnvironment;

/** What a user keeps on the phone before the app runs: contacts, calendars and their events. */
final class PhoneData {
    static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
    static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** A contact with a name row; returns its raw contact id. */
    static long contact(String given, String family) {
        long raw = ContentUris.parseId(resolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        data(raw, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data2", given, "data3", family);
        return raw;
    }

    /** A data row of the raw contact, with column and value pairs. */
    static void data(long raw, String mimetype, Object... pairs) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", raw);
        values.put("mimetype", mimetype);
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
        resolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    static long calendar(String displayName) {
        ContentValues values = new ContentValues();
        values.put("calendar_displayName", displayName);
        values.put("name", displayName);
        return ContentUris.parseId(resolver().insert(CALENDARS, values));
    }

    /** The id of the calendar with that name, or -1. */
    static long calendarId(String displayName) {
        try (Cursor c = resolver().query(CALENDARS, new String[] {"_id"}, "calendar_displayName = ?", new String[] {displayName}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    static long event(long calendarId, String title, long start, long end) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("dtstart", start);
        values.put("dtend", end);
        values.put("eventTimezone", "UTC");
        return ContentUris.parseId(resolver().insert(EVENTS, values));
    }

    static int count(Uri uri, String selection, String... args) {
        try (Cursor c = resolver().query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }
}
