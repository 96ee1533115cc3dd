/*
 * Stores a local SQLite record of contacts, calendar events and tasks in three tables, and hands
 * it back as ContactModel, EventModel and TaskModel lists. Callers share one helper through
 * getInstance. Each bulk write method compiles one INSERT, UPDATE or DELETE statement from
 * createInsert, createUpdate or createDelete, runs it once per qualifying model inside a single
 * transaction, and then closes the database. The read methods build a WHERE clause from stored
 * preferences (start-date mode) and the selected calendar ids or task list id, map each row back
 * into a model by column name, and close the cursor and database before returning. resetHistory
 * empties all three tables in turn.
 */
package com.gp.syncroid.lite;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.pojava.datetime.DateTime;

/**
 * Owns the schema and every read and write against the history database; each public-facing method
 * opens and closes the database itself, so no handle is kept between calls.
 */
public class HistoryDatabaseHandler extends SQLiteOpenHelper {
	/**
	 * Shared helper created lazily by getInstance; once set it is never replaced, so every later
	 * caller gets the same object.
	 */
	private static HistoryDatabaseHandler instance=null;
	/**
	 * Context kept for preference lookups and Utility.getTaskId in the event and task read
	 * methods; the SQLiteOpenHelper superclass gets the same context in the constructor.
	 */
	private Context context_;

//	Database Name
	private static final String DATABASE_NAME="syncroidHistory";

//	Table Names
	private static final String TABLE_HISTORY_CONTACTS="ContactsHistory";
	/**
	 * The events and tasks tables have identical column sets, so their column constants below use
	 * the same strings.
	 */
	private static final String TABLE_HISTORY_EVENTS="EventsHistory";
	/**
	 * Tasks are stored in their own table but are read and written the same way as events, keyed
	 * by android_id.
	 */
	private static final String TABLE_HISTORY_TASKS="TasksHistory";

//	Common Column Names
	private static final String KEY_ID="_id";

//	Contacts History Column Names
	private static final String KEY_CONTACT_ID="contactId";
	/**
	 * Raw contact id is the key used by deleteContactFromHistoryWithRawId, while the bulk contact
	 * update and delete match on completeName instead.
	 */
	private static final String KEY_RAW_CONTACT_ID="rawContactId";
	/**
	 * The model's prefix field is stored in this title column, and read back into prefix.
	 */
	private static final String KEY_CONTACT_TITLE="title";
	/**
	 * Holds ContactModel.givenName; the read path maps it back to the same field.
	 */
	private static final String KEY_CONTACT_FIRST_NAME="fname";
	private static final String KEY_CONTACT_MIDDLE_NAME="mname";
	private static final String KEY_CONTACT_LAST_NAME="lname";
	private static final String KEY_CONTACT_SUFFIX="suffix";
	/**
	 * Complete name is the match key for bulk contact update and delete, and the only contact
	 * field checked before a row is written.
	 */
	private static final String KEY_CONTACT_COMPLETE_NAME="completeName";
	/**
	 * Stored as an INT column and bound with bindLong; a NULL in this column reads back as 0
	 * through cursor.getInt.
	 */
	private static final String KEY_VERSION="version";
	/**
	 * Created after completeName but before version in the contacts table, while
	 * historyContactColumns lists it last; inserts name their columns, so this order difference
	 * has no effect.
	 */
	private static final String KEY_TAG_OUTLOOK="tagOutlook";

//	Events History Column Names
	private static final String KEY_EVENT_ANDROID_ID="android_id";
	/**
	 * Event rows are matched by android_id for update and delete, in the bulk methods and in
	 * deleteEventFromHistoryWithEventId.
	 */
	private static final String KEY_EVENT_OUTLOOK_ID="outlook_id";
	/**
	 * Column is created as TEXT like every other event column, so ids are written and read back as
	 * strings.
	 */
	private static final String KEY_EVENT_CALENDAR_ID="calendar_id";
	private static final String KEY_EVENT_TITLE="title";
	/**
	 * dtstart is a TEXT column, but the read methods compare it with a millisecond number built
	 * into the WHERE text.
	 */
	private static final String KEY_EVENT_DTSTART="dtstart";
	/**
	 * Filled from EventModel.event_hash on write; the tasks table uses the same column name for
	 * TaskModel.task_hash.
	 */
	private static final String KEY_EVENT_HASH="event_hash";
	/**
	 * An empty or NULL outlook_tag is what the "without outlook tag" read methods select on.
	 */
	private static final String KEY_EVENT_OUTLOOK_TAG="outlook_tag";

//	Tasks History Column Names
	private static final String KEY_TASK_ANDROID_ID="android_id";
	/**
	 * Same column names as the event constants, because onCreate gives both tables the same
	 * schema.
	 */
	private static final String KEY_TASK_OUTLOOK_ID="outlook_id";
	private static final String KEY_TASK_CALENDAR_ID="calendar_id";
	private static final String KEY_TASK_TITLE="title";
	private static final String KEY_TASK_DTSTART="dtstart";
	/**
	 * Named event_hash even in the tasks table; TaskModel.task_hash is stored here.
	 */
	private static final String KEY_TASK_HASH="event_hash";
	/**
	 * The task read methods without outlook tag treat both NULL and '' in this column as untagged.
	 */
	private static final String KEY_TASK_OUTLOOK_TAG="outlook_tag";

//	Histories Columns Names
	private String[] historyContactColumns={KEY_CONTACT_ID,KEY_RAW_CONTACT_ID,KEY_CONTACT_TITLE,KEY_CONTACT_FIRST_NAME,
			                                KEY_CONTACT_MIDDLE_NAME,KEY_CONTACT_LAST_NAME,KEY_CONTACT_SUFFIX,
			                                KEY_CONTACT_COMPLETE_NAME,KEY_VERSION,KEY_TAG_OUTLOOK};
	/**
	 * These arrays (contacts above, events here, tasks below) fix the column list and order given
	 * to createInsert and createUpdate, so the bulk methods must bind values in exactly this
	 * order; inserting or reordering an entry without changing the matching bind sequence would
	 * shift every later value into the wrong column.
	 */
	private String[] historyEventColumns={KEY_EVENT_ANDROID_ID,KEY_EVENT_OUTLOOK_ID,KEY_EVENT_CALENDAR_ID,KEY_EVENT_TITLE,
										KEY_EVENT_DTSTART,KEY_EVENT_HASH,KEY_EVENT_OUTLOOK_TAG};
	/**
	 * Task column order matches the event array, so the task bind code mirrors the event bind code
	 * position for position.
	 */
	private String[] historyTaskColumns={KEY_TASK_ANDROID_ID,KEY_TASK_OUTLOOK_ID,KEY_TASK_CALENDAR_ID,KEY_TASK_TITLE,
										KEY_TASK_DTSTART,KEY_TASK_HASH,KEY_TASK_OUTLOOK_TAG};
	
//	Database Version
	private static final int DATABASE_VERSION=1;
	
	/**
	 * Passing a null cursor factory gives the default cursors; opening or creating the file is
	 * deferred until the first getReadableDatabase or getWritableDatabase call.
	 */
	public HistoryDatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Stored for the preference and task-id lookups made while building WHERE clauses.
		context_=context;
	}

	/**
	 * Lazily builds the single helper from ApplicationSession.appContext on the first call and
	 * returns that same object afterwards.
	 */
	public static HistoryDatabaseHandler getInstance(){
		if(instance==null){
			// Relies on ApplicationSession.appContext already being set when the first caller
			// arrives; the context is fixed at this point for the helper's lifetime.
			instance=new HistoryDatabaseHandler(ApplicationSession.appContext);
		}
		// Returns the same instance on every call after the first one.
		return instance;
	}

//Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is declared INTEGER PRIMARY KEY, so SQLite fills it automatically; createInsert
		// never lists it, which keeps inserts from having to supply it.
		String CREATE_HISTORY_CONTACTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY_CONTACTS + "("+
											KEY_ID+" INTEGER PRIMARY KEY,"+
											KEY_CONTACT_ID+" TEXT,"+
											KEY_RAW_CONTACT_ID+" TEXT,"+
											KEY_CONTACT_TITLE+" TEXT,"+
											KEY_CONTACT_FIRST_NAME+" TEXT,"+
											KEY_CONTACT_MIDDLE_NAME+" TEXT,"+
											KEY_CONTACT_LAST_NAME+" TEXT,"+
											KEY_CONTACT_SUFFIX+" TEXT,"+
											KEY_CONTACT_COMPLETE_NAME+" TEXT,"+
											KEY_TAG_OUTLOOK+" TEXT"+","+
											KEY_VERSION+" INT"+")";
		// IF NOT EXISTS lets onUpgrade call onCreate again after dropping tables without failing
		// on any table that still exists.
		db.execSQL(CREATE_HISTORY_CONTACTS_TABLE);

		// Every event column except _id is TEXT, including dtstart, so dates and ids are stored as
		// strings.
		String CREATE_HISTORY_EVENTS_TABLE="CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY_EVENTS + "("+
				KEY_ID+ " INTEGER PRIMARY KEY," + 
				KEY_EVENT_ANDROID_ID + " TEXT," +
				KEY_EVENT_OUTLOOK_ID + " TEXT," +
				KEY_EVENT_CALENDAR_ID + " TEXT," + 
				KEY_EVENT_TITLE + " TEXT," +
				KEY_EVENT_DTSTART + " TEXT," + 
				KEY_EVENT_HASH + " TEXT," +
				KEY_EVENT_OUTLOOK_TAG +" TEXT" + 
				")";
		// Run right after the contacts table inside the same onCreate call.
		db.execSQL(CREATE_HISTORY_EVENTS_TABLE);
		
		// Same layout as the events table; only the table name differs.
		String CREATE_HISTORY_TASKS_TABLE="CREATE TABLE IF NOT EXISTS " + TABLE_HISTORY_TASKS + "("+
				KEY_ID+ " INTEGER PRIMARY KEY," + 
				KEY_TASK_ANDROID_ID + " TEXT," +
				KEY_TASK_OUTLOOK_ID + " TEXT," +
				KEY_TASK_CALENDAR_ID + " TEXT," + 
				KEY_TASK_TITLE + " TEXT," +
				KEY_TASK_DTSTART + " TEXT," + 
				KEY_TASK_HASH + " TEXT," +
				KEY_TASK_OUTLOOK_TAG +" TEXT" + 
				")";
		// Last of the three tables created; onUpgrade relies on this method recreating all three.
		db.execSQL(CREATE_HISTORY_TASKS_TABLE);
	}
	
	/**
	 * On any version change all three tables are dropped and rebuilt, so stored history is lost
	 * whenever DATABASE_VERSION is raised.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_HISTORY_CONTACTS);
		// IF EXISTS keeps the drop from failing when a table was never created.
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_HISTORY_EVENTS);
		// Dropping all three before onCreate means the rebuilt schema always matches the current
		// CREATE statements.
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_HISTORY_TASKS);
		// Create tables again
		onCreate(db);
	}
	
		/**
		 * Inserts one contacts row per model whose completeName is non-empty; models with a null
		 * or empty completeName are skipped. No uniqueness rule exists, so adding the same contact
		 * twice gives two rows. A null list does nothing.
		 */
		void bulkAddInHistoryContactsTable(ArrayList<ContactModel> contactsArray){
				if(contactsArray != null){
					// Opened here and closed in the finally block below, so the database is not
					// left open after this call.
					SQLiteDatabase db = this.getWritableDatabase();
					// For the ten contact columns this yields an INSERT with ten ? placeholders,
					// filled by position 1 to 10 in the order of historyContactColumns.
					String INSERT_QUERY = createInsert(TABLE_HISTORY_CONTACTS, historyContactColumns);
					// Compiled once and reused for every contact, so only the bindings change per
					// row.
					SQLiteStatement statement = db.compileStatement(INSERT_QUERY);
					// One transaction covers all rows: if any execute throws, endTransaction runs
					// without setTransactionSuccessful and every insert made so far is rolled
					// back.
					db.beginTransaction();
					try{
						for(ContactModel contact:contactsArray){
							
							// completeName is the match key for later update and delete, so
							// contacts without it are not recorded at all.
							if(contact.completeName!=null&&!contact.completeName.equals("")){
								// Clearing is needed because the statement is reused; a null field
								// only advances the index, and without this the previous contact's
								// value would stay bound at that position.
								statement.clearBindings();
								// Placeholder positions start at 1, matching the first entry of
								// historyContactColumns.
								int index = 1;
								
								String contactId=contact.contactId;
								String rawContactId=contact.rawContactId;
								String prefix=contact.prefix;
								String givenName=contact.givenName;
								String middleName=contact.middleName;
								String familyName=contact.familyName;
								String suffix=contact.suffix;
								String completeName=contact.completeName;
								int version=contact.version;
								String outlookTag=contact.outlookTag;
								
								// When a field is null the index is still advanced, leaving that
								// parameter unbound; after clearBindings an unbound parameter is
								// NULL, so the column is stored as NULL and later fields keep
								// their correct positions.
								if(contactId != null)    statement.bindString(index++, contactId);
								else                      index++;
								if(rawContactId != null)    statement.bindString(index++, rawContactId);
								else						index++;
								// prefix goes into the column named title, matching the read path
								// that sets prefix from that column.
								if(prefix != null)          statement.bindString(index++, prefix);
								else						index++;
								if(givenName != null)       statement.bindString(index++, givenName);
								else						index++;
								if(middleName != null)      statement.bindString(index++, middleName);
								else						index++;
								if(familyName != null)      statement.bindString(index++, familyName);
								else						index++;
								if(suffix != null)          statement.bindString(index++, suffix);
								else						index++;
								if(completeName != null)    statement.bindString(index++, completeName);
								else						index++;
								// version is a primitive int and is always bound, at position 9.
								statement.bindLong(index++, version);
								// outlookTag is the tenth and last parameter, matching
								// tagOutlook's place at the end of historyContactColumns.
								if(outlookTag != null)	statement.bindString(index++,outlookTag);
								else						index++;
								// Runs the insert with the current bindings; the generated row id
								// is not used.
								statement.execute();
							}
						}
						// Marks the transaction to commit; reached only if every contact's insert
						// finished without throwing.
						db.setTransactionSuccessful();
					}finally{
						// endTransaction commits or rolls back depending on whether
						// setTransactionSuccessful was reached; it must run before close.
						db.endTransaction();
						// Closing here means every call opens the database again through
						// getWritableDatabase.
						db.close();
					}
					
				}
		}
	
	
		/**
		 * Rewrites every stored column of rows whose completeName equals the model's completeName;
		 * if several rows share that name, all of them are overwritten, and a name with no row
		 * changes nothing.
		 */
		void bulkUpdateInHistoryContactsTable(ArrayList<ContactModel> contactsArray){
				
				if(contactsArray != null){
					SQLiteDatabase db = getWritableDatabase();
					// Produces SET for all ten contact columns plus WHERE completeName = ?, so the
					// statement has eleven parameters.
					String UPDATE_QUERY = createUpdate(TABLE_HISTORY_CONTACTS,historyContactColumns, KEY_CONTACT_COMPLETE_NAME);
					// Compiled once and reused for every contact in the list.
					SQLiteStatement statement = db.compileStatement(UPDATE_QUERY);
					// All updates commit together or are rolled back together if one throws.
					db.beginTransaction();
					try{
						for(ContactModel contact:contactsArray){
							
							// The non-empty check guarantees completeName can be bound
							// unconditionally as the WHERE value below.
							if(contact.completeName!=null&&!contact.completeName.equals("")){
								// Needed because the statement is reused; a skipped null field
								// would otherwise keep the previous contact's value.
								statement.clearBindings();
								// Positions 1 to 10 follow historyContactColumns; position 11 is
								// the WHERE value.
								int index = 1;
								
								String contactId=contact.contactId;
								String rawContactId=contact.rawContactId;
								String prefix=contact.prefix;
								String givenName=contact.givenName;
								String middleName=contact.middleName;
								String familyName=contact.familyName;
								String suffix=contact.suffix;
								String completeName=contact.completeName;
								int version=contact.version;
								String outlookTag=contact.outlookTag;
								
								// Null fields advance the index without binding, so those columns
								// are set to NULL by the update.
								if(contactId != null)    statement.bindString(index++, contactId);
								else                      index++;
								if(rawContactId != null)    statement.bindString(index++, rawContactId);
								else						index++;
								if(prefix != null)          statement.bindString(index++, prefix);
								else						index++;
								if(givenName != null)       statement.bindString(index++, givenName);
								else						index++;
								if(middleName != null)      statement.bindString(index++, middleName);
								else						index++;
								if(familyName != null)      statement.bindString(index++, familyName);
								else						index++;
								if(suffix != null)          statement.bindString(index++, suffix);
								else						index++;
								if(completeName != null)    statement.bindString(index++, completeName);
								else						index++;
								// version is always bound at position 9.
								statement.bindLong(index++, version);
								if(outlookTag != null)	statement.bindString(index++,outlookTag);
								else						index++;
								// Eleventh parameter, the WHERE key; since the SET also writes
								// completeName, the row keeps the name it was matched by.
								statement.bindString(index++,completeName);
								// Updates every row matching the name; nothing is inserted when no
								// row matches.
								statement.execute();
							}
						}
						// Reached only if every update ran without throwing.
						db.setTransactionSuccessful();
					}finally{
						db.endTransaction();
						// Closed after the transaction ends, as in the other bulk methods.
						db.close();
					}
				}
		}
		
		/**
		 * Deletes every contacts row whose completeName equals the model's non-empty completeName;
		 * models with a null or empty name are skipped, and duplicate rows with the same name all
		 * go in one execute.
		 */
		void bulkDeleteFromHistoryContactsTable(ArrayList<ContactModel> contactsArray){
				
				if(contactsArray != null){
					SQLiteDatabase db = getWritableDatabase();
					// Builds DELETE FROM ContactsHistory WHERE completeName = ?, a
					// single-parameter statement.
					String DELETE_QUERY = createDelete(TABLE_HISTORY_CONTACTS, KEY_CONTACT_COMPLETE_NAME);
					SQLiteStatement statement = db.compileStatement(DELETE_QUERY);
					// All deletions commit together or are rolled back together.
					db.beginTransaction();
					try{
						for(ContactModel contact:contactsArray){
							
							// Skipping empty names keeps an empty-name delete from being run.
							if(contact.completeName!=null&&!contact.completeName.equals("")){
								// Reset before each contact since the statement is reused.
								statement.clearBindings();
								int index = 1;
								String completeName=contact.completeName;
								// Binds the single WHERE parameter at position 1.
								statement.bindString(index++,completeName);
								statement.execute();
							}
						}
						// Reached only if every delete ran without throwing.
						db.setTransactionSuccessful();
					}finally{
						db.endTransaction();
						// Closes the handle opened at the start of this method.
						db.close();
					}
				}
		}
		
	// Getting All Contacts From History
		ArrayList<ContactModel> getAllHistoryContactsN() {
						// Reads the whole contacts table with no filter, unlike the event and task
						// reads.
						SQLiteDatabase db = this.getReadableDatabase();
						// An empty list is returned when the table has no rows.
						ArrayList<ContactModel> contacts=new ArrayList<ContactModel>();
						String selectQuery = "SELECT  * FROM " + TABLE_HISTORY_CONTACTS;
						// SELECT * with no arguments; columns are later found by name, so their
						// order in the table does not matter.
						Cursor cursor = db.rawQuery(selectQuery, null);
						// The count check avoids building a model when the table is empty.
						if (cursor != null&&cursor.getCount()>0) {
							// Positions on the first row; the loop below then reads a row and
							// advances until moveToNext returns false.
							cursor.moveToFirst();
							// Each pass copies one row into a new ContactModel and stops after the
							// last row.
							while (true) {
								ContactModel contact = new ContactModel();
								// Looked up by column name; a NULL column gives a null string.
								String temp = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_ID));                                                           
								contact.contactId=temp;
								temp = cursor.getString(cursor.getColumnIndex(KEY_RAW_CONTACT_ID));                                                           
								contact.rawContactId=temp;
								// The title column holds the prefix written by the bulk insert and
								// update.
								temp = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_TITLE));                                                           
								contact.prefix=temp;
								temp = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_FIRST_NAME));                                                           
								contact.givenName=temp;
								temp = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_MIDDLE_NAME));                                                           
								contact.middleName=temp;
								temp = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_LAST_NAME));                                                           
								contact.familyName=temp;
								temp = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_SUFFIX));                                                           
								contact.suffix=temp;
								temp = cursor.getString(cursor.getColumnIndex(KEY_CONTACT_COMPLETE_NAME));                                                           
								contact.completeName=temp;
								temp = cursor.getString(cursor.getColumnIndex(KEY_TAG_OUTLOOK));                                                           
								contact.outlookTag=temp;
								// version is an INT column; a NULL value comes back as 0 from
								// getInt.
								int temp1 = cursor.getInt(cursor.getColumnIndex(KEY_VERSION));
								contact.version=temp1;
						       contacts.add(contact);
						       // moveToNext returns false after the last row, which is the only
						       // way out of this loop.
						       boolean flag= cursor.moveToNext();
						       if(!flag){
						    	   break;
						       }
							}
						 }
						// The cursor and database are closed only after every row has been copied
						// into models.
						cursor.close();
				   	    db.close();
					   // Returns models in whatever order SQLite returns the rows, since the query
					   // has no ORDER BY.
					   return contacts;
				 }	 
		
	// Delete contact from history if contact present
		void deleteContactFromHistoryIfPresent(ContactModel contact) {
			// Finds rows by completeName and then deletes by each row's rawContactId, so any row
			// sharing one of those raw ids is removed, even one stored under a different complete
			// name.
			SQLiteDatabase db = this.getReadableDatabase();
			// sqlEscapeString wraps the name in single quotes and doubles any quote inside it, so
			// a name such as O'Neil becomes 'O''Neil' in the SQL text.
			String selectQuery = "SELECT  * FROM " + TABLE_HISTORY_CONTACTS+" WHERE "+KEY_CONTACT_COMPLETE_NAME+" = "+DatabaseUtils.sqlEscapeString(contact.completeName)+" ";
			Cursor cursor = db.rawQuery(selectQuery, null);
			// With no match, the else branch below only closes the cursor and database.
			if (cursor != null&&cursor.getCount()>0) {
				if (cursor.moveToFirst()) {
					while (true) {
						// A NULL rawContactId here makes deleteContactFromHistoryWithRawId return
						// 0 without deleting anything.
						String rawContactId = cursor.getString(cursor.getColumnIndex(KEY_RAW_CONTACT_ID));
						// Each matched row triggers its own delete, which opens and closes a
						// writable database on its own.
						deleteContactFromHistoryWithRawId(rawContactId);
						// Ends after the last matched row; the cursor and database are then closed
						// before breaking.
						boolean flag=cursor.moveToNext();
						if(!flag){
							cursor.close();
							db.close();
							break;
						}
					}
				}
			} else {
				// Closes the cursor when it exists but has no rows, then the database.
				if (cursor != null) cursor.close();
				db.close();
			}
		}
	
	// Delete contact from history with rawId
		int deleteContactFromHistoryWithRawId(String rawId) {
			// Stays 0 when rawId is null, since no delete is run.
			int i=0;
			// A null rawId returns 0 without opening the database.
			if(rawId!=null){
				SQLiteDatabase db = this.getWritableDatabase();
				// Uses a ? argument, so the id is passed as a value; returns the number of rows
				// removed, which can be more than one.
				i=db.delete(TABLE_HISTORY_CONTACTS, KEY_RAW_CONTACT_ID + "=?", new String[]{rawId});
				// Closes the handle opened for this one delete.
				db.close();
			}
			// Row count from db.delete, or 0 when rawId was null.
			return i;
		}
	
		
//	 Delete all contacts from History
		int deleteAllContactsHistory(){
			
   		// Passing a null WHERE clause below removes every row of the contacts table.
   		SQLiteDatabase db = this.getWritableDatabase();
   		// With a null whereClause, db.delete returns the number of rows removed.
   		int effectedRow=db.delete(TABLE_HISTORY_CONTACTS, null, null);
	    // Closed before returning the count.
	    db.close(); 
	    return effectedRow;
    
		}
		
		/**
		 * Inserts one events row per model with a non-empty title; models with a null or empty
		 * title are skipped, and there is no uniqueness rule on android_id, so repeated adds
		 * create duplicate rows.
		 */
		void bulkAddInHistoryEventsTable(ArrayList<EventModel> eventsArray){
			if(eventsArray != null){
				SQLiteDatabase db = this.getWritableDatabase();
				// Seven columns give seven ? placeholders filled in historyEventColumns order.
				String INSERT_QUERY = createInsert(TABLE_HISTORY_EVENTS, historyEventColumns);
				// Compiled once and reused for every event in the list.
				SQLiteStatement statement = db.compileStatement(INSERT_QUERY);
				// All inserts commit together or are rolled back together if one throws.
				db.beginTransaction();
				try{
					for(EventModel event:eventsArray){
						// Title is the only field checked; a model with a title but no android_id
						// is still inserted with a NULL id.
						if(event.title!=null&&!event.title.equals("")){
							// Clears the previous event's values so skipped nulls become NULL
							// rather than stale data.
							statement.clearBindings();
							int index = 1;
						
							String eventId=event.android_id;
							String outlookId=event.outlook_id;
							String calendarId=event.calendar_id;
							String title=event.title;
							String dtstart=event.dtstart;
							String eventHash=event.event_hash;
							String outlookTag=event.outlook_tag;

							
							// A null field advances the index without binding, storing NULL and
							// keeping later positions aligned.
							if(eventId != null)    statement.bindString(index++, eventId);
							else                      index++;
							if(outlookId != null)    statement.bindString(index++, outlookId);
							else						index++;
							if(calendarId != null)          statement.bindString(index++, calendarId);
							else						index++;
							if(title != null)       statement.bindString(index++, title);
							else						index++;
							if(dtstart != null)      statement.bindString(index++, dtstart);
							else						index++;
							if(eventHash != null)      statement.bindString(index++, eventHash);
							else						index++;
							// outlookTag is the seventh and last parameter, matching
							// historyEventColumns.
							if(outlookTag != null)          statement.bindString(index++, outlookTag);
							else						index++;
							
							// Executes the insert with this event's bindings.
							statement.execute();
						}
					}
					// Reached only if every insert succeeded.
					db.setTransactionSuccessful();
				}finally{
					db.endTransaction();
					// Closed after endTransaction in every case, including when an insert throws.
					db.close();
				}
				
			}
	}
		
		/**
		 * Rewrites all stored columns of rows whose android_id equals the model's android_id;
		 * models with a null or empty title are skipped even if their id matches a row.
		 */
		void bulkUpdateInHistoryEventsTable(ArrayList<EventModel> eventsArray){
			
			if(eventsArray != null){
				SQLiteDatabase db = getWritableDatabase();
				// SET covers all seven event columns and WHERE android_id = ? adds an eighth
				// parameter.
				String UPDATE_QUERY = createUpdate(TABLE_HISTORY_EVENTS, historyEventColumns, KEY_EVENT_ANDROID_ID);
				// Compiled once and reused for every event.
				SQLiteStatement statement = db.compileStatement(UPDATE_QUERY);
				// All updates commit together or are rolled back together.
				db.beginTransaction();
				try{
					for(EventModel event:eventsArray){
						// Only title decides whether an event is updated.
						if(event.title!=null&&!event.title.equals("")){
							// Reset before each event because the statement is reused.
							statement.clearBindings();
							// Positions 1 to 7 are the SET values and 8 is the WHERE key.
							int index = 1;
							
							String eventId=event.android_id;
							String outlookId=event.outlook_id;
							String calendarId=event.calendar_id;
							String title=event.title;
							String dtstart=event.dtstart;
							String eventHash=event.event_hash;
							String outlookTag=event.outlook_tag;

							
							// Null fields advance the index, so those columns are set to NULL.
							if(eventId != null)    statement.bindString(index++, eventId);
							else                      index++;
							if(outlookId != null)    statement.bindString(index++, outlookId);
							else						index++;
							if(calendarId != null)          statement.bindString(index++, calendarId);
							else						index++;
							if(title != null)       statement.bindString(index++, title);
							else						index++;
							if(dtstart != null)      statement.bindString(index++, dtstart);
							else						index++;
							if(eventHash != null)      statement.bindString(index++, eventHash);
							else						index++;
							if(outlookTag != null)          statement.bindString(index++, outlookTag);
							else						index++;
							// Eighth parameter; when android_id is null it stays unbound, so the
							// condition compares with NULL and matches no row.
							if(eventId != null)	statement.bindString(index++, eventId);
							else						index++;
							// Updates all rows with this id; nothing is inserted when none match.
							statement.execute();
						}
					}
					// Reached only if every update succeeded.
					db.setTransactionSuccessful();
				}finally{
					db.endTransaction();
					// Closes the handle opened at the start of the method.
					db.close();
				}
			}
	}
	
	/**
	 * Deletes rows by android_id for each model whose title is non-empty; a model with an empty
	 * title is not deleted even when its id is stored.
	 */
	void bulkDeleteFromHistoryEventsTable(ArrayList<EventModel> eventsArray){
			
			if(eventsArray != null){
				SQLiteDatabase db = getWritableDatabase();
				// Builds DELETE FROM EventsHistory WHERE android_id = ?.
				String DELETE_QUERY = createDelete(TABLE_HISTORY_EVENTS, KEY_EVENT_ANDROID_ID);
				SQLiteStatement statement = db.compileStatement(DELETE_QUERY);
				// All deletions commit together or are rolled back together.
				db.beginTransaction();
				try{
					for(EventModel event:eventsArray){
						// Title, not android_id, decides whether the delete runs for this model.
						if(event.title!=null&&!event.title.equals("")){
							// Reset before each event because the statement is reused.
							statement.clearBindings();
							int index = 1;
							String eventId=event.android_id;
							// A null android_id leaves the parameter unbound, so the WHERE
							// compares with NULL and deletes nothing.
							if(eventId != null)	statement.bindString(index++, eventId);
							else						index++;
							// Removes every row carrying this id.
							statement.execute();
						}
					}
					// Reached only if every delete succeeded.
					db.setTransactionSuccessful();
				}finally{
					db.endTransaction();
					// Closes the handle opened at the start of the method.
					db.close();
				}
			}
	}
		
	// Getting All Events From History
	ArrayList<EventModel> getAllHistoryEventsN() {
		// Returns events filtered by the start-date preference mode and the calendar ids in
		// ApplicationSession.calendarIds.
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<EventModel> events=new ArrayList<EventModel>();
		// Stays empty only in the no-date mode with no selected calendars, in which case the whole
		// table is read.
		String whereStr="";	
		// Absolute mode: the lower bound is the stored absolute start date converted to
		// milliseconds by DateTime.
		if(preferences.getInt(context_, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE)==Constants.START_DATE_CHECKED_EVENTS_TYPE_ABSOLUTE){
			// The calendar conditions follow inside one parenthesised group, so the date bound
			// applies to all of them.
			whereStr="dtstart >="+ new DateTime(preferences.getString(context_, "startDateAbsoluteEvents", "")).toMillis()+" And (";
			// With calendar ids 3 and 5 this loop adds " calendar_id = 3 OR calendar_id = 5)",
			// giving a clause of the form dtstart >=T And ( calendar_id = 3 OR calendar_id = 5).
			for(int i=0;i<ApplicationSession.calendarIds.size();i++){
				// Calendar ids are concatenated into the SQL text rather than bound as parameters.
				whereStr+=" calendar_id = "+ApplicationSession.calendarIds.get(i);
				// OR goes between ids, not after the last one.
				if(i!=ApplicationSession.calendarIds.size()-1)
					whereStr+=" OR";
				// The closing parenthesis is added only after the last id.
				if(i==ApplicationSession.calendarIds.size()-1)
					whereStr+=")";
			}
			// With no calendar selected the list is closed as matching none.
			if(ApplicationSession.calendarIds.isEmpty())
				whereStr+=" 0)";
		}
		else if(preferences.getInt(context_, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE)==Constants.START_DATE_CHECKED_EVENTS_TYPE_RELATIVE){
			// Relative mode: the bound is the current time minus the stored offset in
			// milliseconds.
			long currentDateMillis=System.currentTimeMillis()-preferences.getLong(context_, "startDateRelativeEvents", 0);
			// Truncates to a multiple of DAY_IN_MILLIS counted from the epoch; for example, with
			// DAY_IN_MILLIS of 100 and a value of 1234, the bound becomes 1200.
			currentDateMillis=currentDateMillis-(currentDateMillis%Constants.DAY_IN_MILLIS);
			// Same clause shape as absolute mode, only the bound differs.
			whereStr="dtstart >="+ currentDateMillis+" And (";
			// Builds the OR list of selected calendar ids, closed after the last one.
			for(int i=0;i<ApplicationSession.calendarIds.size();i++){
				// Each id is appended directly into the SQL text.
				whereStr+=" calendar_id = "+ApplicationSession.calendarIds.get(i);
				// OR is placed only between ids.
				if(i!=ApplicationSession.calendarIds.size()-1)
					whereStr+=" OR";
				// Closes the group opened after And.
				if(i==ApplicationSession.calendarIds.size()-1)
					whereStr+=")";
			}
			// An empty selection closes the group as "( 0)", so no row matches.
			if(ApplicationSession.calendarIds.isEmpty())
				whereStr+=" 0)";
		}
		else
			for(int i=0;i<ApplicationSession.calendarIds.size();i++){
				// No-date mode: a bare OR list with no parentheses, which is enough since nothing
				// else is in the clause.
				whereStr+=" calendar_id ="+ApplicationSession.calendarIds.get(i);
				// With ids 3 and 5 this builds " calendar_id =3 OR calendar_id =5".
				if(i!=ApplicationSession.calendarIds.size()-1)
					whereStr+=" OR";}
		// Filled below with or without a WHERE depending on whether a clause was built.
		String selectQuery="";
		// An empty clause here means no-date mode with no calendars selected, and then the
		// unfiltered query returns every event.
		if(!whereStr.equals(""))
		 selectQuery = "SELECT  * FROM " + TABLE_HISTORY_EVENTS+" WHERE "+whereStr;
		else 
		 selectQuery = "SELECT  * FROM " + TABLE_HISTORY_EVENTS;
		// The WHERE text is passed inline; no selection arguments are bound.
		Cursor cursor = db.rawQuery(selectQuery, null);
		// With no matching rows the loop is skipped and an empty list is returned.
		if (cursor != null&&cursor.getCount()>0) {
			// Positions on the first row before the read loop.
			cursor.moveToFirst();
			// Copies one row per pass into a new EventModel until moveToNext fails.
			while (true) {
				EventModel event = new EventModel();
				// Columns are looked up by name, so table column order does not matter.
				String temp = cursor.getString(cursor.getColumnIndex(KEY_EVENT_ANDROID_ID));
				event.android_id=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_EVENT_OUTLOOK_ID));                                                           
				event.outlook_id=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_EVENT_CALENDAR_ID));                                                           
				event.calendar_id=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_EVENT_TITLE));                                                           
				event.title=temp;
				// dtstart comes back as the stored string, not a number.
				temp = cursor.getString(cursor.getColumnIndex(KEY_EVENT_DTSTART));                                                           
				event.dtstart=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_EVENT_HASH));                                                           
				event.event_hash=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_EVENT_OUTLOOK_TAG));                                                           
				event.outlook_tag=temp;
				// Each model is added before the cursor moves on.
				events.add(event);
		       // False after the last row, which ends the loop.
		       boolean flag = cursor.moveToNext();
		       if(!flag){
		    	   break;
		       }
			}
		 }
		// Closed only after all rows are copied.
		cursor.close();
   	    db.close();
	   // Order is whatever SQLite returns, since the query has no ORDER BY.
	   return events;
	}	
	
	// Getting All Events From History without outlook tags
	ArrayList<EventModel> getAllHistoryEventsWithoutOutlookTagN() {
		// Same filtering as getAllHistoryEventsN, restricted to rows whose outlook_tag is NULL or
		// empty.
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<EventModel> events=new ArrayList<EventModel>();
		// The untagged condition is ANDed with one parenthesised date-and-calendar clause, so it
		// always applies.
		String whereStr="(outlook_tag ISNULL OR outlook_tag='') AND ";	
		// Absolute mode, using the stored absolute start date as the lower bound.
		if(preferences.getInt(context_, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE)==Constants.START_DATE_CHECKED_EVENTS_TYPE_ABSOLUTE){
			// Here the date test is wrapped in its own parentheses before the calendar group.
			whereStr+="(dtstart >="+ new DateTime(preferences.getString(context_, "startDateAbsoluteEvents", "")).toMillis()+") And (";
			// Builds the OR list of selected calendar ids, closed after the last one.
			for(int i=0;i<ApplicationSession.calendarIds.size();i++){
				// Each id is appended directly into the SQL text.
				whereStr+=" calendar_id = "+ApplicationSession.calendarIds.get(i);
				// OR is placed only between ids.
				if(i!=ApplicationSession.calendarIds.size()-1)
					whereStr+=" OR";
				// Closes the calendar group after the last id.
				if(i==ApplicationSession.calendarIds.size()-1)
					whereStr+=")";
			}
			// An empty calendar list closes the group as "( 0)", so no row matches.
			if(ApplicationSession.calendarIds.isEmpty())
				whereStr+=" 0)";
		}
		else if(preferences.getInt(context_, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE)==Constants.START_DATE_CHECKED_EVENTS_TYPE_RELATIVE){
			// Relative mode: current time minus the stored offset.
			long currentDateMillis=System.currentTimeMillis()-preferences.getLong(context_, "startDateRelativeEvents", 0);
			// Rounded down to a whole multiple of DAY_IN_MILLIS, as in getAllHistoryEventsN.
			currentDateMillis=currentDateMillis-(currentDateMillis%Constants.DAY_IN_MILLIS);
			// Same shape as the absolute branch, with the computed bound.
			whereStr+="(dtstart >="+ currentDateMillis+") And (";
			// Builds the OR list of selected calendar ids.
			for(int i=0;i<ApplicationSession.calendarIds.size();i++){
				// Each id is appended directly into the SQL text.
				whereStr+=" calendar_id = "+ApplicationSession.calendarIds.get(i);
				// OR is placed only between ids.
				if(i!=ApplicationSession.calendarIds.size()-1)
					whereStr+=" OR";
				// Closes the calendar group after the last id.
				if(i==ApplicationSession.calendarIds.size()-1)
					whereStr+=")";
			}
			// No calendars selected means no row matches.
			if(ApplicationSession.calendarIds.isEmpty())
				whereStr+=" 0)";
		}
		else{
			// Unlike getAllHistoryEventsN, the no-date branch here is parenthesised, because it
			// follows the untagged condition's AND.
			whereStr+="(";
			// Builds the OR list of selected calendar ids.
			for(int i=0;i<ApplicationSession.calendarIds.size();i++){
				// Each id is appended directly into the SQL text.
				whereStr+=" calendar_id ="+ApplicationSession.calendarIds.get(i);
				// OR is placed only between ids.
				if(i!=ApplicationSession.calendarIds.size()-1)
					whereStr+=" OR";
				// Closes the group after the last id.
				if(i==ApplicationSession.calendarIds.size()-1)
					whereStr+=")";
			}
			// With no calendars the clause becomes "( 0)", so this method returns an empty list in
			// every mode when none are selected.
			if(ApplicationSession.calendarIds.isEmpty())
				whereStr+=" 0)";
		}
		// Filled below with the built WHERE clause.
		String selectQuery="";
		// whereStr always starts with the untagged condition, so the query here always has a WHERE
		// clause.
		if(!whereStr.equals(""))
		 selectQuery = "SELECT  * FROM " + TABLE_HISTORY_EVENTS+" WHERE "+whereStr;
		else 
		 selectQuery = "SELECT  * FROM " + TABLE_HISTORY_EVENTS;
		// The WHERE text is passed inline with no bound arguments.
		Cursor cursor = db.rawQuery(selectQuery, null);
		// An empty result skips the loop and returns an empty list.
		if (cursor != null&&cursor.getCount()>0) {
			// Positions on the first row before the read loop.
			cursor.moveToFirst();
			// Copies one row per pass into a new EventModel until moveToNext fails.
			while (true) {
				EventModel event = new EventModel();
				// Columns are looked up by name, so table column order does not matter.
				String temp = cursor.getString(cursor.getColumnIndex(KEY_EVENT_ANDROID_ID));
				event.android_id=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_EVENT_OUTLOOK_ID));                                                           
				event.outlook_id=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_EVENT_CALENDAR_ID));                                                           
				event.calendar_id=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_EVENT_TITLE));                                                           
				event.title=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_EVENT_DTSTART));                                                           
				event.dtstart=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_EVENT_HASH));                                                           
				event.event_hash=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_EVENT_OUTLOOK_TAG));                                                           
				event.outlook_tag=temp;
				// Each model is added before the cursor moves on.
				events.add(event);
		       // False after the last row, which ends the loop.
		       boolean flag = cursor.moveToNext();
		       if(!flag){
		    	   break;
		       }
			}
		 }
		// Closed only after all rows are copied.
		cursor.close();
   	    db.close();
	   // Returns the rows in SQLite's order, since the query has no ORDER BY.
	   return events;
	}		
	/**
	 * Delegates to the id-based delete; an event with a null android_id removes nothing.
	 */
	void deleteEventFromHistoryIfPresent(EventModel event) {
		// The deleted-row count is dropped here.
		deleteEventFromHistoryWithEventId(event.android_id);
	}

	// Delete event from history with event id
	int deleteEventFromHistoryWithEventId(String eventId) {
		// Stays 0 when eventId is null.
		int i=0;
		// A null id returns 0 without opening the database.
		if(eventId!=null){
		SQLiteDatabase db = this.getWritableDatabase();
		// The id is passed as a ? argument; every row with that android_id is removed and counted.
		i=db.delete(TABLE_HISTORY_EVENTS, KEY_EVENT_ANDROID_ID + "=?", new String[]{eventId});
		// Closes the handle opened for this one delete.
		db.close();
		}
		// Row count from db.delete, or 0 when no delete ran.
		return i;
	}


//	 Delete all events from History
		int deleteAllEventsHistory(){
		   		// The null WHERE clause below empties the events table.
		   		SQLiteDatabase db = this.getWritableDatabase();
		   		// Returns how many event rows were removed.
		   		int effectedRow=db.delete(TABLE_HISTORY_EVENTS, null, null);
			    // Closed before returning the count.
			    db.close(); 
			    return effectedRow;
		}
		
		/**
		 * Inserts one tasks row per model whose title is non-empty, in historyTaskColumns order;
		 * null fields become NULL, and repeated adds create duplicate rows.
		 */
		void bulkAddInHistoryTasksTable(ArrayList<TaskModel> tasksArray){
				if(tasksArray != null){
					SQLiteDatabase db = this.getWritableDatabase();
					// Seven columns give seven positional placeholders.
					String INSERT_QUERY = createInsert(TABLE_HISTORY_TASKS, historyTaskColumns);
					// Compiled once and reused for every task.
					SQLiteStatement statement = db.compileStatement(INSERT_QUERY);
					// All inserts commit together or are rolled back together if one throws.
					db.beginTransaction();
					try{
						for(TaskModel task:tasksArray){
							// Title is the only field checked before inserting a task.
							if(task.title!=null&&!task.title.equals("")){
								// Clears the previous task's values so skipped nulls become NULL.
								statement.clearBindings();
								int index = 1;
							
								// Holds the task's android_id despite the local variable's name.
								String eventId=task.android_id;
								String outlookId=task.outlook_id;
								String calendarId=task.calendar_id;
								String title=task.title;
								String dtstart=task.dtstart;
								String taskHash=task.task_hash;
								String outlookTag=task.outlook_tag;

								
								// A null field advances the index without binding, storing NULL
								// and keeping later positions aligned.
								if(eventId != null)    statement.bindString(index++, eventId);
								else                      index++;
								if(outlookId != null)    statement.bindString(index++, outlookId);
								else						index++;
								if(calendarId != null)          statement.bindString(index++, calendarId);
								else						index++;
								if(title != null)       statement.bindString(index++, title);
								else						index++;
								if(dtstart != null)      statement.bindString(index++, dtstart);
								else						index++;
								// task_hash goes into the column named event_hash.
								if(taskHash != null)      statement.bindString(index++, taskHash);
								else						index++;
								// Seventh and last parameter.
								if(outlookTag != null)          statement.bindString(index++, outlookTag);
								else						index++;
								// Executes the insert with this task's bindings.
								statement.execute();
							}
						}
						// Reached only if every insert succeeded.
						db.setTransactionSuccessful();
					}finally{
						db.endTransaction();
						// Closed after endTransaction in every case.
						db.close();
					}
				}
		}
		
		/**
		 * Overwrites all stored columns of task rows whose android_id matches; tasks with a null
		 * or empty title are skipped.
		 */
		void bulkUpdateInHistoryTasksTable(ArrayList<TaskModel> tasksArray){
			
			if(tasksArray != null){
				SQLiteDatabase db = getWritableDatabase();
				// Seven SET placeholders plus WHERE android_id = ? as the eighth.
				String UPDATE_QUERY = createUpdate(TABLE_HISTORY_TASKS, historyTaskColumns, KEY_TASK_ANDROID_ID);
				// Compiled once and reused for every task.
				SQLiteStatement statement = db.compileStatement(UPDATE_QUERY);
				// All updates commit together or are rolled back together.
				db.beginTransaction();
				try{
					for(TaskModel task:tasksArray){
						// Only title decides whether the update runs.
						if(task.title!=null&&!task.title.equals("")){
							// Reset before each task because the statement is reused.
							statement.clearBindings();
							// Positions 1 to 7 are the SET values and 8 is the WHERE key.
							int index = 1;
							
							String eventId=task.android_id;
							String outlookId=task.outlook_id;
							String calendarId=task.calendar_id;
							String title=task.title;
							String dtstart=task.dtstart;
							String taskHash=task.task_hash;
							String outlookTag=task.outlook_tag;

							
							// Null fields advance the index, so those columns are set to NULL.
							if(eventId != null)    statement.bindString(index++, eventId);
							else                      index++;
							if(outlookId != null)    statement.bindString(index++, outlookId);
							else						index++;
							if(calendarId != null)          statement.bindString(index++, calendarId);
							else						index++;
							if(title != null)       statement.bindString(index++, title);
							else						index++;
							if(dtstart != null)      statement.bindString(index++, dtstart);
							else						index++;
							if(taskHash != null)      statement.bindString(index++, taskHash);
							else						index++;
							if(outlookTag != null)          statement.bindString(index++, outlookTag);
							else						index++;
							// WHERE key at position 8; a null id stays unbound and matches no row.
							if(eventId != null)	statement.bindString(index++, eventId);
							else						index++;
							// Updates all rows with this id; nothing is inserted when none match.
							statement.execute();
						}
					}
					// Reached only if every update succeeded.
					db.setTransactionSuccessful();
				}finally{
					db.endTransaction();
					// Closes the handle opened at the start of the method.
					db.close();
				}
			}
	}
	
	/**
	 * Deletes task rows by android_id for each model with a non-empty title; the title check, not
	 * the id, decides whether a delete runs.
	 */
	void bulkDeleteFromHistoryTasksTable(ArrayList<TaskModel> tasksArray){
			
			if(tasksArray != null){
				SQLiteDatabase db = getWritableDatabase();
				// Builds DELETE FROM TasksHistory WHERE android_id = ?.
				String DELETE_QUERY = createDelete(TABLE_HISTORY_TASKS, KEY_TASK_ANDROID_ID);
				SQLiteStatement statement = db.compileStatement(DELETE_QUERY);
				// All deletions commit together or are rolled back together.
				db.beginTransaction();
				try{
					for(TaskModel task:tasksArray){
						// A task with an empty title is not deleted even when its id is stored.
						if(task.title!=null&&!task.title.equals("")){
							// Reset before each task because the statement is reused.
							statement.clearBindings();
							int index = 1;
							String eventId=task.android_id;
							// A null id leaves the parameter unbound, so nothing is deleted.
							if(eventId != null)	statement.bindString(index++, eventId);
							else						index++;
							// Removes every row carrying this id.
							statement.execute();
						}
					}
					// Reached only if every delete succeeded.
					db.setTransactionSuccessful();
				}finally{
					db.endTransaction();
					// Closes the handle opened at the start of the method.
					db.close();
				}
			}
	}
		
	// Getting All Tasks From History
	ArrayList<TaskModel> getAllHistoryTasksN() {
		// Returns task rows for the single list id from Utility.getTaskId, optionally limited by
		// the task start-date preference.
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<TaskModel> tasks=new ArrayList<TaskModel>();
		// Every branch below sets a non-empty clause, so the task query always carries a WHERE.
		String whereStr="";	
		// Absolute mode: lower bound from the stored absolute task start date.
		if(preferences.getInt(context_, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE)==Constants.START_DATE_CHECKED_TASKS_TYPE_ABSOLUTE){
			// Gives dtstart >=T And ( calendar_id = N ), with both values written into the SQL
			// text.
			whereStr="dtstart >="+ new DateTime(preferences.getString(context_, "startDateAbsoluteTasks", "")).toMillis()+" And ( "+KEY_TASK_CALENDAR_ID+" = "+Utility.getTaskId(context_)+")";
		}
		else if(preferences.getInt(context_, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE)==Constants.START_DATE_CHECKED_TASKS_TYPE_RELATIVE){
			// Relative mode: current time minus the stored task offset.
			long currentDateMillis=System.currentTimeMillis()-preferences.getLong(context_, "startDateRelativeTasks", 0);
			// Truncated to a whole multiple of DAY_IN_MILLIS; with 100 and 1234 the bound is 1200.
			currentDateMillis=currentDateMillis-(currentDateMillis%Constants.DAY_IN_MILLIS);
			// Same clause shape as absolute mode, only the bound differs.
			whereStr="dtstart >="+ currentDateMillis+" And ( "+KEY_TASK_CALENDAR_ID+" = "+Utility.getTaskId(context_)+")";
		}
		else
			whereStr=" "+KEY_TASK_CALENDAR_ID+" = "+Utility.getTaskId(context_);
		// Filled below with the built WHERE clause.
		String selectQuery="";
		// The clause set above is never empty, so this query always filters by task list.
		if(!whereStr.equals(""))
		 selectQuery = "SELECT  * FROM " + TABLE_HISTORY_TASKS+" WHERE "+whereStr;
		else 
		 selectQuery = "SELECT  * FROM " + TABLE_HISTORY_TASKS;
		// The WHERE text is passed inline with no bound arguments.
		Cursor cursor = db.rawQuery(selectQuery, null);
		// An empty result skips the loop and returns an empty list.
		if (cursor != null&&cursor.getCount()>0) {
			// Positions on the first row before the read loop.
			cursor.moveToFirst();
			// Copies one row per pass into a new TaskModel until moveToNext fails.
			while (true) {
				TaskModel task=new TaskModel();
				// Columns are looked up by name, so table column order does not matter.
				String temp = cursor.getString(cursor.getColumnIndex(KEY_TASK_ANDROID_ID));
				task.android_id=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_TASK_OUTLOOK_ID));                                                           
				task.outlook_id=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_TASK_CALENDAR_ID));                                                           
				task.calendar_id=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_TASK_TITLE));                                                           
				task.title=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_TASK_DTSTART));                                                           
				task.dtstart=temp;
				// The event_hash column fills task_hash.
				temp = cursor.getString(cursor.getColumnIndex(KEY_TASK_HASH));                                                           
				task.task_hash=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_TASK_OUTLOOK_TAG));                                                           
				task.outlook_tag=temp;
				// Each model is added before the cursor moves on.
				tasks.add(task);
		       // False after the last row, which ends the loop.
		       boolean flag = cursor.moveToNext();
		       if(!flag){
		    	   break;
		       }
			}
		 }
		// Closed only after all rows are copied.
		cursor.close();
   	    db.close();
	   // Returns rows in SQLite's order, since the query has no ORDER BY.
	   return tasks;
	}	
	
	// Getting All Tasks From History without outlook tags
	ArrayList<TaskModel> getAllHistoryTasksWithoutOutlookTagN() {
		// Same as getAllHistoryTasksN, limited to rows whose outlook_tag is NULL or empty.
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<TaskModel> tasks=new ArrayList<TaskModel>();
		// The untagged condition is ANDed with each branch's parenthesised clause.
		String whereStr="(outlook_tag ISNULL OR outlook_tag='') AND ";
		// Absolute mode, using the stored absolute task start date.
		if(preferences.getInt(context_, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE)==Constants.START_DATE_CHECKED_TASKS_TYPE_ABSOLUTE){
			// Builds (dtstart >=T) And ( calendar_id = N ) after the untagged condition.
			whereStr+="(dtstart >="+ new DateTime(preferences.getString(context_, "startDateAbsoluteTasks", "")).toMillis()+") And (" +" "+KEY_TASK_CALENDAR_ID+" = "+Utility.getTaskId(context_)+")";
		}
		else if(preferences.getInt(context_, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE)==Constants.START_DATE_CHECKED_TASKS_TYPE_RELATIVE){
			// Relative mode: current time minus the stored task offset.
			long currentDateMillis=System.currentTimeMillis()-preferences.getLong(context_, "startDateRelativeTasks", 0);
			// Rounded down to a multiple of DAY_IN_MILLIS.
			currentDateMillis=currentDateMillis-(currentDateMillis%Constants.DAY_IN_MILLIS);
			// Same shape as the absolute branch, with the computed bound.
			whereStr+="(dtstart >="+ currentDateMillis+") And (" +" "+KEY_TASK_CALENDAR_ID+" = "+Utility.getTaskId(context_)+")";
		}
		else
			whereStr+="(calendar_id = "+Utility.getTaskId(context_)+")";
		// Filled below with the built WHERE clause.
		String selectQuery="";
		// whereStr always starts with the untagged condition, so a WHERE is always used.
		if(!whereStr.equals(""))
		 selectQuery = "SELECT  * FROM " + TABLE_HISTORY_TASKS+" WHERE "+whereStr;
		else 
		 selectQuery = "SELECT  * FROM " + TABLE_HISTORY_TASKS;
		// The WHERE text is passed inline with no bound arguments.
		Cursor cursor = db.rawQuery(selectQuery, null);
		// An empty result skips the loop and returns an empty list.
		if (cursor != null&&cursor.getCount()>0) {
			// Positions on the first row before the read loop.
			cursor.moveToFirst();
			// Copies one row per pass into a new TaskModel until moveToNext fails.
			while (true) {
				TaskModel task=new TaskModel();
				// Columns are looked up by name, so table column order does not matter.
				String temp = cursor.getString(cursor.getColumnIndex(KEY_TASK_ANDROID_ID));
				task.android_id=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_TASK_OUTLOOK_ID));                                                           
				task.outlook_id=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_TASK_CALENDAR_ID));                                                           
				task.calendar_id=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_TASK_TITLE));                                                           
				task.title=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_TASK_DTSTART));                                                           
				task.dtstart=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_TASK_HASH));                                                           
				task.task_hash=temp;
				temp = cursor.getString(cursor.getColumnIndex(KEY_TASK_OUTLOOK_TAG));                                                           
				task.outlook_tag=temp;
				// Each model is added before the cursor moves on.
				tasks.add(task);
		       // False after the last row, which ends the loop.
		       boolean flag = cursor.moveToNext();
		       if(!flag){
		    	   break;
		       }
			}
		 }
		// Closed only after all rows are copied.
		cursor.close();
   	    db.close();
	   // Returns rows in SQLite's order, since the query has no ORDER BY.
	   return tasks;
	}			
	/**
	 * Delegates to the id-based delete; a null android_id removes nothing.
	 */
	void deleteTaskFromHistoryIfPresent(TaskModel task) {
		// The deleted-row count is dropped here.
		deleteTaskFromHistoryWithTaskId(task.android_id);
	}
	// Delete task from history with task id
	int deleteTaskFromHistoryWithTaskId(String taskId) {
		// Stays 0 when taskId is null.
		int i=0;
		// A null id returns 0 without opening the database.
		if(taskId!=null){
		SQLiteDatabase db = this.getWritableDatabase();
		// Every row with this android_id is removed, and the count is returned.
		i=db.delete(TABLE_HISTORY_TASKS, KEY_TASK_ANDROID_ID + "=?", new String[]{taskId});
		// Closes the handle opened for this one delete.
		db.close();
		}
		// Row count from db.delete, or 0 when no delete ran.
		return i;
	}
//	 Delete all tasks from History
		int deleteAllTasksHistory(){
				// The null WHERE clause below empties the tasks table.
				SQLiteDatabase db = this.getWritableDatabase();
				// Returns how many task rows were removed.
				int effectedRow=db.delete(TABLE_HISTORY_TASKS, null, null);
				// Closed before returning the count.
				db.close();
				// Count of rows removed from the tasks table.
				return effectedRow;
		}		

		
	//CreateInsert queries
		
		private String createInsert(String mTableName,String[] mColumnNames){
			// Rejects an empty column list, since the trailing-trim below would otherwise cut into
			// the text before the columns.
			if (mTableName == null || mColumnNames == null || mColumnNames.length == 0) {
	            throw new IllegalArgumentException();
	        }
	        // Builds the SQL text incrementally in one buffer.
	        StringBuilder s = new StringBuilder();
	        // Starts the statement with the table name and opens the column list.
	        s.append("INSERT INTO ").append(mTableName).append(" (");

	        // Each column is followed by " ,", so the final two characters are always that
	        // separator.
	        for (String column : mColumnNames) {
	            s.append(column).append(" ,");
	        }
	        int length = s.length();
	        // Removes the last " ,"; for columns a and b the text becomes INSERT INTO T (a ,b.
	        s.delete(length - 2, length);
	        // Closes the column list and opens the values list.
	        s.append(") VALUES( ");
	        // One placeholder per column, so bind positions equal column positions.
	        for (int i = 0; i < mColumnNames.length; i++) {
	            // Each placeholder carries a trailing " ," that is trimmed after the loop.
	            s.append(" ? ,");
	        }
	        length = s.length();
	        // Trims the last separator; for two columns the result is INSERT INTO T (a ,b) VALUES(
	        // ? , ?).
	        s.delete(length - 2, length);
	        // Closes the values list.
	        s.append(")");
	        // The returned text has exactly one placeholder per entry in mColumnNames.
	        return s.toString();
		}
	
		/**
		 * Builds UPDATE T SET a = ? ,b = ? WHERE k = ?; callers bind one value per column in array
		 * order, then the key value last.
		 */
		private String createUpdate(String mTableName, String mColumnNames[], String mWhereSelectionColumnName) {
	        // A null key column or an empty column list is rejected before any text is built.
	        if (mTableName == null || mColumnNames == null || mColumnNames.length == 0 || mWhereSelectionColumnName == null) {
	            throw new IllegalArgumentException();
	        }
	        // Builds the SQL text incrementally in one buffer.
	        StringBuilder s = new StringBuilder();
	        // Starts with the table name and the SET keyword.
	        s.append("UPDATE ").append(mTableName).append(" SET ");
	        // One "column = ?" assignment per column, so SET value positions follow the array
	        // order.
	        for (String column : mColumnNames) {
	            // Each assignment carries a trailing " ,", which is why exactly two characters are
	            // trimmed after the loop.
	            s.append(column).append(" = ? ,");
	        }
	        int length = s.length();
	        // Removes the last " ," so the SET list ends cleanly before WHERE.
	        s.delete(length - 2, length);
	        // Adds the key condition as the final parameter, one past the column count.
	        s.append(" WHERE ").append(mWhereSelectionColumnName).append(" = ?");
	        // The returned text has one more placeholder than mColumnNames has entries.
	        return s.toString();
	    }
		
		
		
		/**
		 * Builds DELETE FROM T WHERE k = ?, a statement with one parameter for the key value.
		 */
		private String createDelete(String mTableName,String mWhereSelectionColumnName){
			// A null table or key column is rejected before any text is built.
			if (mTableName == null || mWhereSelectionColumnName == null) {
	            throw new IllegalArgumentException();
	        }
	        // Builds the SQL text in one buffer.
	        StringBuilder s = new StringBuilder();
	        // The key value is never part of the text; callers bind it at position 1.
	        s.append("DELETE FROM ").append(mTableName).append(" WHERE ").append(mWhereSelectionColumnName).append(" = ?");
	        // Returned text has exactly one placeholder.
	        return s.toString();			
		}
		
		/**
		 * Empties contacts, then events, then tasks history; each call opens and closes the
		 * database on its own and returns a count that is dropped here.
		 */
		void resetHistory(){
			// Each delete commits on its own, so a failure in a later table leaves the earlier
			// tables already emptied.
			deleteAllContactsHistory();
			// Events are emptied after contacts.
			deleteAllEventsHistory();
			// Tasks are emptied last.
			deleteAllTasksHistory();
		}
	
}
