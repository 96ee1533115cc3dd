// Stand-in for the phone's contacts provider (com.android.contacts), which only a real phone has:
// SQLite tables for raw contacts and their data rows, served under the URIs, columns and
// selections the app uses. A raw contact's version rises whenever one of its data rows changes.
package com.gp.syncroid.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;

public class ContactsStandIn extends ContentProvider {
    private static final int CONTACTS = 1, RAW_CONTACTS = 2, DATA = 3, PHONES = 4, EMAILS = 5, POSTALS = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("com.android.contacts", "contacts", CONTACTS);
        MATCHER.addURI("com.android.contacts", "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI("com.android.contacts", "data", DATA);
        MATCHER.addURI("com.android.contacts", "data/phones", PHONES);
        MATCHER.addURI("com.android.contacts", "data/emails", EMAILS);
        MATCHER.addURI("com.android.contacts", "data/postals", POSTALS);
    }
    private SQLiteOpenHelper db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                StringBuilder columns = new StringBuilder();
                for (int i = 1; i <= 15; i++) columns.append(", data").append(i).append(" TEXT");
                d.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " version INTEGER NOT NULL DEFAULT 1, account_name TEXT, account_type TEXT)");
                d.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL" + columns + ")");
                d.execSQL("CREATE TRIGGER raw_insert AFTER INSERT ON raw_contacts BEGIN"
                        + " UPDATE raw_contacts SET contact_id = NEW._id WHERE _id = NEW._id; END");
                d.execSQL("CREATE TRIGGER raw_delete AFTER DELETE ON raw_contacts BEGIN"
                        + " DELETE FROM data WHERE raw_contact_id = OLD._id; END");
                for (String change : new String[] {"INSERT", "UPDATE", "DELETE"}) {
                    String row = change.equals("DELETE") ? "OLD" : "NEW";
                    d.execSQL("CREATE TRIGGER data_" + change + " AFTER " + change + " ON data BEGIN UPDATE raw_contacts"
                            + " SET version = version + 1 WHERE _id = " + row + ".raw_contact_id; END");
                }
                d.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                        + " raw_contacts.version AS version FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
                // A contact's display name is its name row's display name, else its given and family names.
                d.execSQL("CREATE VIEW view_contacts AS SELECT contact_id AS _id, (SELECT NULLIF(CASE WHEN data1 <> ''"
                        + " THEN data1 ELSE TRIM(IFNULL(data2, '') || ' ' || IFNULL(data3, '')) END, '') FROM data"
                        + " WHERE raw_contact_id = raw_contacts._id AND mimetype = '" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                        + "') AS display_name FROM raw_contacts");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri, boolean reading) {
        switch (MATCHER.match(uri)) {
            case CONTACTS: return "view_contacts";
            case RAW_CONTACTS: return "raw_contacts";
            case DATA: case PHONES: case EMAILS: case POSTALS: return reading ? "view_data" : "data";
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The data/phones, data/emails and data/postals URIs serve only rows of their kind. */
    private static String kind(Uri uri, String selection) {
        String mimetype;
        switch (MATCHER.match(uri)) {
            case PHONES: mimetype = CommonDataKinds.Phone.CONTENT_ITEM_TYPE; break;
            case EMAILS: mimetype = CommonDataKinds.Email.CONTENT_ITEM_TYPE; break;
            case POSTALS: mimetype = CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE; break;
            default: return selection;
        }
        String only = "mimetype = '" + mimetype + "'";
        return selection == null ? only : only + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.getReadableDatabase().query(table(uri, true), projection, kind(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.getWritableDatabase().insertOrThrow(table(uri, false), "_id", values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.getWritableDatabase().update(table(uri, false), values, kind(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.getWritableDatabase().delete(table(uri, false), kind(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
