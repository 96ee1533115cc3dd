/*
 * Test helper that writes and reads the phone's contacts and calendar data through the
 * application's ContentResolver. Writers take extra column and value pairs at even and odd
 * positions and store each value as its string form. Readers flatten cursor rows into strings
 * joined by "|" within a row and ";" after each row, so a test can compare a whole result with one
 * assertEquals. Every cursor is opened in try-with-resources and closed when the helper returns.
 */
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
        // An empty raw contact row; its id is parsed from the URI that insert returns.
        long raw = ContentUris.parseId(resolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        // In a StructuredName row, data2 holds the given name and data3 the family name.
        data(raw, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data2", given, "data3", family);
        return raw;
    }

    /** A data row of the raw contact, with column and value pairs. */
    static void data(long raw, String mimetype, Object... pairs) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", raw);
        values.put("mimetype", mimetype);
        // Keys must be Strings at even positions and every key needs a following value. Non-null
        // values are stored as strings, so a type code 2 is stored as "2".
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
        resolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** A contact with every field the app syncs; n tells the contacts apart. */
    static long fullContact(int n) {
        long raw = ContentUris.parseId(resolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        // Name parts: data4 prefix, data2 given, data5 middle, data3 family, data6 suffix.
        data(raw, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data4", "Dr", "data2", "Ann" + n, "data5", "M",
                "data3", "Lee", "data6", "Jr");
        // Email data2 types 1, 2 and 3 are home, work and other.
        data(raw, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", "home" + n + "@example.com", "data2", 1);
        data(raw, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", "work" + n + "@example.com", "data2", 2);
        data(raw, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", "other" + n + "@example.com", "data2", 3);
        data(raw, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "555-010" + n, "data2", CommonDataKinds.Phone.TYPE_HOME);
        data(raw, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "555-020" + n, "data2", CommonDataKinds.Phone.TYPE_MOBILE);
        data(raw, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "555-030" + n, "data2", CommonDataKinds.Phone.TYPE_WORK);
        data(raw, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "555-040" + n, "data2", CommonDataKinds.Phone.TYPE_FAX_WORK);
        String[] kinds = {"Home", "Work", "Other"};
        // type runs 1 to 3 as home, work and other postal addresses, with kinds[type - 1] as the
        // street word. For example, n = 4 and type 2 give street "4 Work St" and postcode "0152".
        for (int type = 1; type <= 3; type++) {
            data(raw, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data2", type, "data4", n + " " + kinds[type - 1] + " St",
                    "data7", "Oslo", "data8", "Oslo", "data9", "015" + type, "data10", "Norway", "data5", "PB " + type);
        }
        // data1 holds the company and data4 the job title; note and website keep their text in
        // data1.
        data(raw, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "data1", "Acme", "data4", "Engineer");
        data(raw, CommonDataKinds.Note.CONTENT_ITEM_TYPE, "data1", "note " + n);
        data(raw, CommonDataKinds.Website.CONTENT_ITEM_TYPE, "data1", "http://ann" + n + ".example.com");
        return raw;
    }

    /** The app's account and its two calendars, as a first run leaves them. */
    static void account() {
        // Registers the account under the app's own name and type, as a first run does.
        android.accounts.AccountManager.get(RuntimeEnvironment.getApplication())
                .addAccountExplicitly(new android.accounts.Account(RuntimeEnvironment.getApplication().getString(R.string.account_name),
                        RuntimeEnvironment.getApplication().getString(R.string.ACCOUNT_TYPE)), "abc", null);
        // The two calendar rows carry only their names and are not tied to the account in these
        // values.
        calendar(ownCalendar("Calendar"));
        calendar(ownCalendar("Tasks"));
    }

    /** One of the app's own calendars, named after its account as the app names them. */
    static String ownCalendar(String kind) {
        // Joins the account name with a kind, such as "Calendar" or "Tasks", separated by one
        // space.
        return RuntimeEnvironment.getApplication().getString(R.string.account_name) + " " + kind;
    }

    /** The values of one column of the contact's data rows of a kind, in row order, joined by ";". */
    static String contactData(String given, String mimetype, String column) {
        StringBuilder values = new StringBuilder();
        // The subquery picks every raw contact with a data row whose data2 equals given. Rows are
        // ordered by _id, which is insertion order, and no match gives "".
        try (Cursor c = resolver().query(ContactsContract.Data.CONTENT_URI, new String[] {column},
                "mimetype = ? AND raw_contact_id IN (SELECT raw_contact_id FROM data WHERE data2 = ?)",
                new String[] {mimetype, given}, "_id")) {
            while (c.moveToNext()) values.append(c.getString(0)).append(';');
        }
        return values.toString();
    }

    static long calendar(String displayName) {
        // Only the name and display name are set; the new calendar's id is returned.
        ContentValues values = new ContentValues();
        values.put("calendar_displayName", displayName);
        values.put("name", displayName);
        return ContentUris.parseId(resolver().insert(CALENDARS, values));
    }

    /** The id of the calendar with that name, or -1. */
    static long calendarId(String displayName) {
        try (Cursor c = resolver().query(CALENDARS, new String[] {"_id"}, "calendar_displayName = ?", new String[] {displayName}, null)) {
            // If several calendars share the name, the first row the provider returns wins.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** An event with more column and value pairs, if given. */
    static long event(long calendarId, String title, long start, long end, Object... pairs) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("dtstart", start);
        values.put("dtend", end);
        // UTC is only a default. Later pairs with the same key replace it, and the same holds for
        // dtend, as a null dtend pair shows.
        values.put("eventTimezone", "UTC");
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
        return ContentUris.parseId(resolver().insert(EVENTS, values));
    }

    static void row(String table, long eventId, Object... pairs) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], pairs[i + 1].toString());
        // The table name goes after the calendar authority, such as reminders or attendees, and
        // each row is tied to its event by event_id.
        resolver().insert(Uri.parse("content://com.android.calendar/" + table), values);
    }

    /** The given columns of the events matching the selection, as "a|b|c;" per event, in _id order. */
    static String events(String columns, String selection, String... args) {
        StringBuilder rows = new StringBuilder();
        // Columns are split on bare commas, so the list must hold no spaces. A null value is
        // written as "null".
        try (Cursor c = resolver().query(EVENTS, columns.split(","), selection, args, "_id")) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) rows.append(i == 0 ? "" : "|").append(c.getString(i));
                rows.append(';');
            }
        }
        return rows.toString();
    }

    static int count(Uri uri, String selection, String... args) {
        // A null projection asks for all columns; only the row count is used.
        try (Cursor c = resolver().query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }
}
