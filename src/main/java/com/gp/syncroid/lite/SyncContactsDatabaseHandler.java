/*
 * Keeps a local SQLite copy of contacts in one table and hands rows back as ContactModel objects.
 * A write replaces the whole table: it deletes every row and inserts each given contact through
 * one compiled INSERT, inside one transaction. The contactColumns array, the INSERT text built by
 * createInsert and the order of the bind steps must all list the columns in the same order. Each
 * public read or write opens the database through the helper and closes it before returning. Reads
 * map cursor columns back to model fields by column name.
 */
package com.gp.syncroid.lite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

/**
 * Only the helper's open and close are shared between calls. No statement or cursor outlives a
 * single method call.
 */
public class SyncContactsDatabaseHandler extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;
	
	// Contacts table name
	public static final String TABLE_SYNC_CONTACTS = "ContactSyncTable";

	// Contacts Table Columns names
	public static final String KEY_ID = "ID";
	public static final String KEY_CONTACT_TITLE = "title";
	public static final String KEY_CONTACT_FIRST_NAME = "fname";
	public static final String KEY_CONTACT_MIDDLE_NAME = "mname";
	public static final String KEY_CONTACT_LAST_NAME = "lname";
	public static final String KEY_CONTACT_SUFFIX = "suffix";
	public static final String KEY_CONTACT_COMPLETE_NAME = "completeName";
	public static final String KEY_CONTACT_COMPANY = "company";
	public static final String KEY_CONTACT_JOB_TITLE = "jobtitle";
	public static final String KEY_CONTACT_EMAIL1 = "email1";
	public static final String KEY_CONTACT_EMAIL2 = "email2";
	public static final String KEY_CONTACT_EMAIL3 = "email3";
	public static final String KEY_CONTACT_HOME_PHONE = "homephone";
	public static final String KEY_CONTACT_MOBILE = "mobile";
	public static final String KEY_CONTACT_WORK_PHONE = "workphone";
	public static final String KEY_CONTACT_OTHER_PHONE = "otherphone";
	public static final String KEY_CONTACT_HOME_FAX = "homefax";
	public static final String KEY_CONTACT_WORK_FAX = "workfax";
	public static final String KEY_CONTACT_PAGER = "pager";
	public static final String KEY_CONTACT_ASSISTANT = "assistant";
	public static final String KEY_CONTACT_COMPANY_PHONE = "companyphone";
	public static final String KEY_CONTACT_ISDN = "isdn";
	public static final String KEY_CONTACT_PRIMARY_PHONE = "primaryno";
	public static final String KEY_CONTACT_WORK_MOBILE = "workmobile";
	public static final String KEY_CONTACT_HOME_ADDRESS = "homeaddress";
	public static final String KEY_CONTACT_OFFICE_ADDRESS = "officeaddress";
	public static final String KEY_CONTACT_OTHER_ADDRESS = "otheraddress";
	public static final String KEY_CONTACT_WEBSITE = "website";
	public static final String KEY_CONTACT_NOTES = "notes";
	public static final String KEY_CONTACT_FLAG = "flag";
	public static final String KEY_CONTACT_LAST_UPDATE = "lastModified";
	
	/**
	 * Order here is the order of the INSERT parameters. Entries 1 to 28 are the text fields, 29 is
	 * lastModified and 30 is flag, which matches the bind sequence in bulkAddInSyncContactsTable.
	 * A new column needs an entry here, a bind step at the same position and a column in onCreate.
	 */
	private String[] contactColumns = new String[] {KEY_CONTACT_TITLE, KEY_CONTACT_FIRST_NAME, KEY_CONTACT_MIDDLE_NAME,
				KEY_CONTACT_LAST_NAME, KEY_CONTACT_SUFFIX,  KEY_CONTACT_COMPLETE_NAME,
				KEY_CONTACT_COMPANY, KEY_CONTACT_JOB_TITLE, KEY_CONTACT_EMAIL1,
				KEY_CONTACT_EMAIL2, KEY_CONTACT_EMAIL3, KEY_CONTACT_HOME_PHONE,
				KEY_CONTACT_MOBILE, KEY_CONTACT_WORK_PHONE, KEY_CONTACT_OTHER_PHONE,
				KEY_CONTACT_HOME_FAX, KEY_CONTACT_WORK_FAX, KEY_CONTACT_PAGER,
				KEY_CONTACT_ASSISTANT, KEY_CONTACT_COMPANY_PHONE, KEY_CONTACT_ISDN,
				KEY_CONTACT_PRIMARY_PHONE, KEY_CONTACT_WORK_MOBILE, KEY_CONTACT_HOME_ADDRESS,
				KEY_CONTACT_OFFICE_ADDRESS, KEY_CONTACT_OTHER_ADDRESS, KEY_CONTACT_WEBSITE,
				KEY_CONTACT_NOTES,
				KEY_CONTACT_LAST_UPDATE, KEY_CONTACT_FLAG};

	/**
	 * dbName picks the database file, so different names give separate stores. The null factory
	 * means the default cursor type is used. The file is not opened until the first get*Database
	 * call.
	 */
	public SyncContactsDatabaseHandler(Context context, String dbName) {
		super(context, dbName, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every contact column is TEXT except flag, which is INT. The ID column becomes the rowid
		// alias.
		String CREATE_SYNC_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_SYNC_CONTACTS + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_CONTACT_TITLE + " TEXT,"
				+ KEY_CONTACT_FIRST_NAME + " TEXT," + KEY_CONTACT_MIDDLE_NAME + " TEXT," + KEY_CONTACT_LAST_NAME + " TEXT,"
				+ KEY_CONTACT_SUFFIX + " TEXT,"	+ KEY_CONTACT_COMPLETE_NAME + " TEXT," + KEY_CONTACT_COMPANY + " TEXT,"
				+ KEY_CONTACT_JOB_TITLE + " TEXT," + KEY_CONTACT_EMAIL1 + " TEXT,"
				+ KEY_CONTACT_EMAIL2 + " TEXT," + KEY_CONTACT_EMAIL3 + " TEXT," + KEY_CONTACT_HOME_PHONE + " TEXT,"
				+ KEY_CONTACT_MOBILE + " TEXT," + KEY_CONTACT_WORK_PHONE + " TEXT," + KEY_CONTACT_OTHER_PHONE + " TEXT,"
				+ KEY_CONTACT_HOME_FAX + " TEXT," + KEY_CONTACT_WORK_FAX + " TEXT," + KEY_CONTACT_PAGER + " TEXT,"
				+ KEY_CONTACT_ASSISTANT + " TEXT," + KEY_CONTACT_COMPANY_PHONE + " TEXT," + KEY_CONTACT_ISDN + " TEXT,"
				+ KEY_CONTACT_PRIMARY_PHONE + " TEXT," + KEY_CONTACT_WORK_MOBILE + " TEXT," + KEY_CONTACT_HOME_ADDRESS + " TEXT,"
				+ KEY_CONTACT_OFFICE_ADDRESS + " TEXT," + KEY_CONTACT_OTHER_ADDRESS + " TEXT," + KEY_CONTACT_WEBSITE + " TEXT,"
				+ KEY_CONTACT_NOTES + " TEXT," + KEY_CONTACT_LAST_UPDATE + " TEXT," + KEY_CONTACT_FLAG + " INT" + ")";
		// The helper calls this when the database file is first created. onUpgrade also calls it,
		// and IF NOT EXISTS keeps that call from failing when the table exists.
		db.execSQL(CREATE_SYNC_CONTACTS_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Create the table if it is missing
		onCreate(db);
	}

	/**
	 * Replaces the contents of the sync contacts table with the given contacts.
	 * Each column keeps its fixed position; null values leave that column unbound.
	 **/

	void bulkAddInSyncContactsTable(ArrayList<ContactModel> contactsArray) {
		// A null list returns at once and leaves the table untouched. An empty list still runs the
		// delete, so the table ends up empty.
		if (contactsArray != null) {
			SQLiteDatabase db = this.getWritableDatabase();

			// The statement is compiled once and reused for every contact inside a single
			// transaction, which also holds the delete.
			String INSERT_QUERY = createInsert(TABLE_SYNC_CONTACTS, contactColumns);
			// The statement is compiled before the transaction starts and is closed in the finally
			// block. The finally block runs even when an insert throws.
			SQLiteStatement statement = db.compileStatement(INSERT_QUERY);			 
			db.beginTransaction();
			try {
				// Deleting first makes the table hold exactly the given list afterwards. Without
				// AUTOINCREMENT, SQLite can give the new rows IDs that the deleted rows had.
				db.execSQL("DELETE FROM " + TABLE_SYNC_CONTACTS );
				// A null element throws NullPointerException at the first field access. The
				// transaction is then never marked successful.
				for (ContactModel contact : contactsArray) {
					// Unbound parameters are NULL. Clearing resets all 30, so a null field in this
					// contact is stored as NULL rather than repeating the previous contact's
					// value.
					statement.clearBindings();
					// SQLite parameter indexes start at 1, not 0.
					int counter = 1;
					String prefix = contact.prefix;
					String firstName = contact.givenName;
					String middleName = contact.middleName;
					String lastName = contact.familyName;
					String suffix = contact.suffix;
					String completeName = contact.completeName;
					String company = contact.company;
					String jobTitle = contact.jobtitle;
					String email1 = contact.email1;
					String email2 = contact.email2;
					String email3 = contact.email3;
					String hphone = contact.homephone;
					String mobile = contact.mobile;
					String wphone = contact.workphone;
					String ophone = contact.otherphone;
					String hFax = contact.homefax;
					String wFax = contact.workfax;
					String pager = contact.pager;
					String assistant = contact.assistant;
					String cPhone = contact.companyphone;
					String isdn = contact.isdn;
					String prim = contact.primaryno;
					String wMobile = contact.workmobile;
					String hAd = contact.homeaddress;
					String oAd = contact.officeaddress;
					String ooAd = contact.otheraddress;
					String website = contact.website;
					String notes = contact.notes;
					// flag is a primitive int, so unlike the text fields it is always bound.
					int flag = contact.flag;

					// Both branches advance counter, so every value keeps its fixed position. For
					// example, with prefix null and firstName "Ann", "Ann" is bound at 2 (fname).
					// Without the else increment it would be bound at 1 and stored as title, and
					// every later field would also shift left by one.
					if (prefix != null) {
						statement.bindString(counter, prefix);
						counter++;
					} else {
						counter++;
					}
					if (firstName != null) {
						statement.bindString(counter, firstName);
						counter++;
					} else {
						counter++;
					}
					if (middleName != null) {
						statement.bindString(counter, middleName);
						counter++;
					} else {
						counter++;
					}
					if (lastName != null) {
						statement.bindString(counter, lastName);
						counter++;
					} else {
						counter++;
					}
					if (suffix != null) {
						statement.bindString(counter, suffix);
						counter++;
					} else {
						counter++;
					}
					if (completeName != null) {
						statement.bindString(counter, completeName);
						counter++;
					} else {
						counter++;
					}
					if (company != null) {
						statement.bindString(counter, company);
						counter++;
					} else {
						counter++;
					}
					if (jobTitle != null) {
						statement.bindString(counter, jobTitle);
						counter++;
					} else {
						counter++;
					}
					if (email1 != null) {
						statement.bindString(counter, email1);
						counter++;
					} else {
						counter++;
					}
					if (email2 != null) {
						statement.bindString(counter, email2);
						counter++;
					} else {
						counter++;
					}
					if (email3 != null) {
						statement.bindString(counter, email3);
						counter++;
					} else {
						counter++;
					}

					if (hphone != null) {
						statement.bindString(counter, hphone);
						counter++;
					} else {
						counter++;
					}

					if (mobile != null) {
						statement.bindString(counter, mobile);
						counter++;
					} else {
						counter++;
					}
					if (wphone != null) {
						statement.bindString(counter, wphone);
						counter++;
					} else {
						counter++;
					}
					if (ophone != null) {
						statement.bindString(counter, ophone);
						counter++;
					} else {
						counter++;
					}
					if (hFax != null) {
						statement.bindString(counter, hFax);
						counter++;
					} else {
						counter++;
					}
					if (wFax != null) {
						statement.bindString(counter, wFax);
						counter++;
					} else {
						counter++;
					}
					if (pager != null) {
						statement.bindString(counter, pager);
						counter++;
					} else {
						counter++;
					}
					if (assistant != null) {
						statement.bindString(counter, assistant);
						counter++;
					} else {
						counter++;
					}
					if (cPhone != null) {
						statement.bindString(counter, cPhone);
						counter++;
					} else {
						counter++;
					}
					if (isdn != null) {
						statement.bindString(counter, isdn);
						counter++;
					} else {
						counter++;
					}
					if (prim != null) {
						statement.bindString(counter, prim);
						counter++;
					} else {
						counter++;
					}
					if (wMobile != null) {
						statement.bindString(counter, wMobile);
						counter++;
					} else {
						counter++;
					}
					if (hAd != null) {
						statement.bindString(counter, hAd);
						counter++;
					} else {
						counter++;
					}
					if (oAd != null) {
						statement.bindString(counter, oAd);
						counter++;
					} else {
						counter++;
					}
					if (ooAd != null) {
						statement.bindString(counter, ooAd);
						counter++;
					} else {
						counter++;
					}
					if (website != null) {
						statement.bindString(counter, website);
						counter++;
					} else {
						counter++;
					}
					if (notes != null) {
						statement.bindString(counter, notes);
						counter++;
					} else {
						counter++;
					}

					// lastModified is stored empty
					statement.bindString(counter, "");
					// After this step counter is 30. That is the position of KEY_CONTACT_FLAG, the
					// last entry of contactColumns.
					counter++;
					statement.bindLong(counter, flag);
					// counter now equals 31, one past the 30 placeholders.
					counter++;

					// Runs the INSERT with the current bindings. An SQLite error throws here and
					// skips setTransactionSuccessful below.
					statement.execute();
				}
				// Rows are committed only if every execute succeeded. Otherwise endTransaction
				// rolls back the delete and the inserts.
				db.setTransactionSuccessful();
			} finally {
				// Ending the transaction must come before closing the database. The statement is
				// released before the connection that compiled it.
				db.endTransaction();
				statement.close();
				// Closes the helper's database. The next call reopens it through
				// getWritableDatabase or getReadableDatabase.
				db.close();
			}
		}
	}

	/**
	 * Returns every row of the table, never null. An empty table gives an empty list. With no
	 * ORDER BY, the row order is whatever SQLite returns. The ID and lastModified columns are not
	 * copied into the model.
	 */
	public ArrayList<ContactModel> getAllContactsN() {
		SQLiteDatabase db = this.getReadableDatabase();

		ArrayList<ContactModel> contactList = new ArrayList<ContactModel>();
		String selectQuery = "SELECT  * FROM " + TABLE_SYNC_CONTACTS;

		// A SELECT * returns all columns, so each field below is found by name and the table's
		// column order does not matter.
		Cursor cursor = db.rawQuery(selectQuery, null);

		// moveToFirst puts the cursor on row one, and the do-while reads that row before
		// moveToNext advances. A zero-row result skips the loop.
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				do {
					ContactModel contactModel = new ContactModel();
					contactModel.prefix = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_TITLE));
					contactModel.givenName = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_FIRST_NAME));
					contactModel.middleName = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_MIDDLE_NAME));
					contactModel.familyName = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_LAST_NAME));
					contactModel.suffix = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_SUFFIX));
					contactModel.completeName = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_COMPLETE_NAME));
					contactModel.company = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_COMPANY));
					contactModel.jobtitle = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_JOB_TITLE));
					contactModel.email1 = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_EMAIL1));
					contactModel.email2 = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_EMAIL2));
					contactModel.email3 = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_EMAIL3));
					contactModel.homephone = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_HOME_PHONE));
					contactModel.mobile = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_MOBILE));
					contactModel.workphone = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_WORK_PHONE));
					contactModel.otherphone = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_OTHER_PHONE));
					contactModel.homefax = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_HOME_FAX));
					contactModel.workfax = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_WORK_FAX));
					contactModel.pager = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_PAGER));
					contactModel.assistant = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_ASSISTANT));
					contactModel.companyphone = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_COMPANY_PHONE));
					contactModel.isdn = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_ISDN));
					contactModel.primaryno = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_PRIMARY_PHONE));
					contactModel.workmobile = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_WORK_MOBILE));
					contactModel.homeaddress = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_HOME_ADDRESS));
					contactModel.officeaddress = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_OFFICE_ADDRESS));
					contactModel.otheraddress = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_OTHER_ADDRESS));
					contactModel.website = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_WEBSITE));
					contactModel.notes = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_NOTES));
					// flag is the only field read as an int, matching its INT column and the
					// bindLong used on insert.
					contactModel.flag = cursor.getInt(cursor.getColumnIndex(KEY_CONTACT_FLAG));
					contactList.add(contactModel);
				} while (cursor.moveToNext());
			}
		}
		// The cursor is closed before the database that produced it.
		cursor.close();
		db.close();
		// return contact list
		return contactList;
	}

	/**
	 * Name of the sync contacts table, for building queries against it
	 * 
	 * */
	public String getSyncTableName() {
		return TABLE_SYNC_CONTACTS;
	}

	/**
	 * Runs a caller-supplied SELECT and maps each row like getAllContactsN. The query must return
	 * every column read below, under these exact names. getSyncTableName gives the table name to
	 * use in its FROM clause.
	 */
	public ArrayList<ContactModel> getContactsWithQuery(String selectQuery) {
		ArrayList<ContactModel> contactList = null;
		// A null or empty query returns null, not an empty list, so callers must check for null. A
		// valid query that matches nothing returns an empty list.
		if (selectQuery != null && !selectQuery.equals("") ) {
			SQLiteDatabase db = this.getReadableDatabase();

			contactList = new ArrayList<ContactModel>();

			// No selection arguments are passed, so any filter values must already be written into
			// the query text.
			Cursor cursor = db.rawQuery(selectQuery, null);

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					do {
						ContactModel contactModel = new ContactModel();
						contactModel.prefix = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_TITLE));
						contactModel.givenName = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_FIRST_NAME));
						contactModel.middleName = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_MIDDLE_NAME));
						contactModel.familyName = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_LAST_NAME));
						contactModel.suffix = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_SUFFIX));
						contactModel.completeName = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_COMPLETE_NAME));
						contactModel.company = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_COMPANY));
						contactModel.jobtitle = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_JOB_TITLE));
						contactModel.email1 = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_EMAIL1));
						contactModel.email2 = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_EMAIL2));
						contactModel.email3 = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_EMAIL3));
						contactModel.homephone = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_HOME_PHONE));
						contactModel.mobile = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_MOBILE));
						contactModel.workphone = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_WORK_PHONE));
						contactModel.otherphone = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_OTHER_PHONE));
						contactModel.homefax = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_HOME_FAX));
						contactModel.workfax = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_WORK_FAX));
						contactModel.pager = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_PAGER));
						contactModel.assistant = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_ASSISTANT));
						contactModel.companyphone = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_COMPANY_PHONE));
						contactModel.isdn = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_ISDN));
						contactModel.primaryno = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_PRIMARY_PHONE));
						contactModel.workmobile = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_WORK_MOBILE));
						contactModel.homeaddress = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_HOME_ADDRESS));
						contactModel.officeaddress = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_OFFICE_ADDRESS));
						contactModel.otheraddress = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_OTHER_ADDRESS));
						contactModel.website = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_WEBSITE));
						contactModel.notes = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_NOTES));
						contactModel.flag = cursor.getInt(cursor.getColumnIndex(KEY_CONTACT_FLAG));
						contactList.add(contactModel);
					} while (cursor.moveToNext());
				}
			}
			cursor.close();
			// Both are closed only on the branch that opened them. The null-query path never
			// touches the database.
			db.close();			
		}
		
	// Result is null when no query was run, otherwise a list that may be empty.
	return contactList;
	}

	/**
	 * Prepare insert statement with one placeholder per column
	 */
	private String createInsert(String tableName, String[] contentValues) {
		// Rejects a null table name and a null or empty column array before any SQL is built,
		// throwing IllegalArgumentException with no message.
		if (tableName == null || contentValues == null || contentValues.length == 0) {
			throw new IllegalArgumentException();
		}

		StringBuilder s = new StringBuilder();
		s.append("INSERT INTO ").append(tableName).append(" (");
		for (String value : contentValues) {
			// Each column name is followed by " ,", so the text always ends with one extra
			// separator.
			s.append(value).append(" ,");
		}
		// remove last ,
		int length = s.length();
		// Removes the final " ," left by the loop. For columns a and b, "(a ,b ," becomes "(a ,b".
		s.delete(length - 2, length);
		s.append(") VALUES( ");
		for (int i = 0; i < contentValues.length; i++) {
			// Adds one placeholder per column, so the parameter count always equals
			// contentValues.length. contactColumns gives 30.
			s.append(" ? ,");
		}
		// remove last ,
		length = s.length();
		// Removes the trailing " ," after the last placeholder, just as the column list was
		// trimmed.
		s.delete(length - 2, length);
		s.append(")");

		// For table T with columns a and b the result is "INSERT INTO T (a ,b) VALUES(  ? , ?)".
		return s.toString();
	}

}
