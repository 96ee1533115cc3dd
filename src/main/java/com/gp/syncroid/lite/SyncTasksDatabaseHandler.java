/*
 * Keeps a local SQLite table of task records. onCreate builds the table, bulkAddInTasksTable
 * replaces its whole contents with a batch of TaskModel objects, and the two read methods turn
 * rows back into TaskModel lists. Inserts use one compiled statement whose placeholders follow the
 * order of taskColumns, so that array and the binding sequence must stay in step. Each method that
 * opens the database closes it at its end.
 */
package com.gp.syncroid.lite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Helper class for database management. It defines database
 * and it's column details. It provides methods to create
 * and read contents in database.
 * 
 * This database handler works on the TaskSyncTable table.
 * 
 */
public class SyncTasksDatabaseHandler extends SQLiteOpenHelper {
	// database version
	private static final int DATABASE_VERSION = 1;

	// sync tasks table data
	public static final String TABLE_SYNC_TASKS = "TaskSyncTable";
	public static final String KEY_ID = "ID";
	public static final String KEY_TASKS_OUTLOOK_ID = "outlook_id";
	public static final String KEY_TASKS_ANDROID_ID = "android_id";
	public static final String KEY_TASKS_TITLE = "title";
	public static final String KEY_TASKS_DTSTART = "dtstart";
	public static final String KEY_TASKS_DTEND = "dtend";
	public static final String KEY_TASKS_DESCRIPTION = "description";
	public static final String KEY_TASKS_RRULE = "rrule";
	public static final String KEY_TASKS_DURATION = "duration";
	public static final String KEY_TASKS_EVENT_TIME_ZONE = "eventTimezone";
	public static final String KEY_TASKS_ACCESS_LEVEL = "accessLevel";
	public static final String KEY_TASKS_ORGANIZER = "organizer";
	public static final String KEY_TASKS_REMINDERS = "reminders";
	public static final String KEY_TASKS_LAST_UPDATE = "lastModified";
	public static final String KEY_TASKS_FLAG = "flag";

	/**
	 * Position n here is placeholder n in the compiled insert and must match the bind order in
	 * bulkAddInTasksTable. ID is left out, so SQLite assigns it as the INTEGER PRIMARY KEY.
	 */
	private String[] taskColumns = { KEY_TASKS_OUTLOOK_ID,
			KEY_TASKS_ANDROID_ID, KEY_TASKS_TITLE, KEY_TASKS_DTSTART,
			KEY_TASKS_DTEND, KEY_TASKS_DESCRIPTION, KEY_TASKS_RRULE,
			KEY_TASKS_DURATION, KEY_TASKS_EVENT_TIME_ZONE,
			KEY_TASKS_ACCESS_LEVEL, KEY_TASKS_ORGANIZER, KEY_TASKS_REMINDERS,
			KEY_TASKS_LAST_UPDATE, KEY_TASKS_FLAG };

	/**
	 * The caller picks the file name, so this class can back several database files. The null
	 * factory selects the default cursor factory.
	 */
	public SyncTasksDatabaseHandler(Context context, String databaseName) {
		super(context, databaseName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// creates task sync table
		String CREATE_SYNC_TASKS_TABLE = "CREATE TABLE IF NOT EXISTS "
				+ TABLE_SYNC_TASKS + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
				+ KEY_TASKS_OUTLOOK_ID + " TEXT," + KEY_TASKS_ANDROID_ID
				+ " TEXT," + KEY_TASKS_TITLE + " TEXT," + KEY_TASKS_DTSTART
				+ " TEXT," + KEY_TASKS_DTEND + " TEXT," + KEY_TASKS_DESCRIPTION
				+ " TEXT," + KEY_TASKS_RRULE + " TEXT," + KEY_TASKS_DURATION
				+ " TEXT," + KEY_TASKS_EVENT_TIME_ZONE + " TEXT,"
				+ KEY_TASKS_ACCESS_LEVEL + " TEXT," + KEY_TASKS_ORGANIZER
				+ " TEXT," + KEY_TASKS_REMINDERS + " TEXT,"
				+ KEY_TASKS_LAST_UPDATE + " TEXT," + KEY_TASKS_FLAG + " TEXT)";

		db.execSQL(CREATE_SYNC_TASKS_TABLE);
	}

	/**
	 * The create statement uses IF NOT EXISTS, so an upgrade keeps an existing table and its rows
	 * unchanged and only creates the table when it is absent.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// creates the tasks table if it does not exist yet
		onCreate(db);
	}

	/**
	 * Replaces the table contents with the given tasks. A null list leaves the table untouched,
	 * while an empty list deletes every row and inserts none.
	 */
	void bulkAddInTasksTable(ArrayList<TaskModel> tasksArray) {
		if (tasksArray != null) {
			SQLiteDatabase db = this.getWritableDatabase();
			String INSERT_QUERY = createInsert(TABLE_SYNC_TASKS, taskColumns);
			SQLiteStatement stmt = db.compileStatement(INSERT_QUERY);

			db.beginTransaction();
			try {
				// The delete runs inside the transaction, so a failed insert also undoes it.
				db.execSQL("DELETE FROM " + TABLE_SYNC_TASKS);
				for (TaskModel aTask : tasksArray) {
					// Tasks with a null or empty title are never stored.
					if(aTask.title == null || aTask.title.equals(""))
						continue;
					// Resets every placeholder to NULL, so a field skipped below does not keep the
					// previous task's value.
					stmt.clearBindings();
					int bindIndex = 1;
					String outlook_id = aTask.outlook_id;
					String android_id = aTask.android_id;
					String title = aTask.title;
					String dtstart = aTask.dtstart;
					String dtend = aTask.dtend;
					String description = aTask.description;
					String rrule = aTask.rrule;
					String duration = aTask.duration;
					String eventTimezone = aTask.eventTimezone;
					String accessLevel = aTask.accessLevel;
					String organizer = aTask.organizer;
					String reminders = aTask.reminders;
					int flag = aTask.flag;
					// A null field still advances bindIndex, so later values stay at their own
					// placeholders, and the skipped one stays NULL from clearBindings. For
					// example, a null outlook_id leaves placeholder 1 NULL, and android_id still
					// goes to 2.
					if (outlook_id != null)
						stmt.bindString(bindIndex++, outlook_id);
					else
						bindIndex++;

					if (android_id != null)
						stmt.bindString(bindIndex++, android_id);
					else
						bindIndex++;

					if (title != null)
						stmt.bindString(bindIndex++, title);
					else
						bindIndex++;

					if (dtstart != null)
						stmt.bindString(bindIndex++, dtstart);
					else
						bindIndex++;

					if (dtend != null)
						stmt.bindString(bindIndex++, dtend);
					else
						bindIndex++;

					if (description != null)
						stmt.bindString(bindIndex++, description);
					else
						bindIndex++;

					if (rrule != null)
						stmt.bindString(bindIndex++, rrule);
					else
						bindIndex++;

					if (duration != null)
						stmt.bindString(bindIndex++, duration);
					else
						bindIndex++;

					if (eventTimezone != null)
						stmt.bindString(bindIndex++, eventTimezone);
					else
						bindIndex++;

					if (accessLevel != null)
						stmt.bindString(bindIndex++, accessLevel);
					else
						bindIndex++;

					if (organizer != null)
						stmt.bindString(bindIndex++, organizer);
					else
						bindIndex++;

					if (reminders != null)
						stmt.bindString(bindIndex++, reminders);
					else
						bindIndex++;

					// Placeholder 13, lastModified, is always written as an empty string.
					stmt.bindString(bindIndex++, "");

					// Placeholder 14. The int flag goes into a column declared TEXT, so SQLite's
					// type affinity stores it as text.
					stmt.bindLong(bindIndex++, flag);

					stmt.execute();
				}
				// Without this call endTransaction rolls back the delete and every insert of this batch.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				// The statement and connection are closed even when an insert throws, after the
				// transaction has ended.
				stmt.close();
				db.close();
			}
		}
	}

	/**
	 * Gets all the tasks present in database
	 * 
	 * 
	 * @return list of {@link TaskModel}
	 */
	public ArrayList<TaskModel> getAllTasksN() {
		// Returns an empty list, not null, when the table has no rows. lastModified is not read
		// back, and getInt parses the flag column's text into an int.
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<TaskModel> taskList = new ArrayList<TaskModel>();

		String selectQuery = "SELECT  * FROM " + TABLE_SYNC_TASKS;

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				TaskModel task = new TaskModel();
				task.outlook_id = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_OUTLOOK_ID));
				task.android_id = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_ANDROID_ID));
				task.title = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_TITLE));
				task.dtstart = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_DTSTART));
				task.dtend = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_DTEND));
				task.description = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_DESCRIPTION));
				task.rrule = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_RRULE));
				task.duration = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_DURATION));
				task.eventTimezone = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_EVENT_TIME_ZONE));
				task.accessLevel = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_ACCESS_LEVEL));
				task.organizer = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_ORGANIZER));
				task.reminders = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_REMINDERS));
				task.flag = cursor.getInt(cursor.getColumnIndex(KEY_TASKS_FLAG));
				taskList.add(task);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return taskList;
	}

	/**
	 * Runs caller-supplied SQL unchanged, so its result set must contain every column read below
	 * by name. A null or empty query returns null, but a query matching no rows returns an empty
	 * list.
	 */
	public ArrayList<TaskModel> getTasksWithQuery(String query) {
		if (query == null || query.equals("")) {
			return null;
		}
		SQLiteDatabase db = this.getReadableDatabase();
		ArrayList<TaskModel> taskList = new ArrayList<TaskModel>();

		String selectQuery = query;

		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				TaskModel task = new TaskModel();
				task.outlook_id = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_OUTLOOK_ID));
				task.android_id = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_ANDROID_ID));
				task.title = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_TITLE));
				task.dtstart = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_DTSTART));
				task.dtend = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_DTEND));
				task.description = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_DESCRIPTION));
				task.rrule = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_RRULE));
				task.duration = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_DURATION));
				task.eventTimezone = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_EVENT_TIME_ZONE));
				task.accessLevel = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_ACCESS_LEVEL));
				task.organizer = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_ORGANIZER));
				task.reminders = cursor.getString(cursor
						.getColumnIndex(KEY_TASKS_REMINDERS));
				task.flag = cursor.getInt(cursor.getColumnIndex(KEY_TASKS_FLAG));
				taskList.add(task);
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return taskList;
	}

	public String getSyncTableName() {
		return TABLE_SYNC_TASKS;
	}

	/**
	 * Helper method to create a parameterized insert query for the given
	 * table and columns.
	 * 
	 * @param table_name name of the table
	 * @param cols column names to insert into
	 * @return the insert query with one placeholder per column
	 */
	private String createInsert(String table_name, String[] cols) {
		// A null table, a null column array or an empty one throws IllegalArgumentException.
		if (table_name == null || cols == null || cols.length == 0) {
			throw new IllegalArgumentException();
		}

		StringBuilder s = new StringBuilder();
		s.append("INSERT INTO ").append(table_name).append(" (");
		for (String col : cols) {
			s.append(col).append(" ,");
		}

		// Both delete calls strip the trailing " ," left by the loops. For table T and columns {a,
		// b}: "INSERT INTO T (a ,b ," becomes "INSERT INTO T (a ,b", and the final result is
		// "INSERT INTO T (a ,b) VALUES(  ? , ?)".
		int len = s.length();
		s.delete(len - 2, len);
		s.append(") VALUES( ");
		for (int i = 0; i < cols.length; i++) {
			s.append(" ? ,");
		}
		len = s.length();
		s.delete(len - 2, len);
		s.append(")");
		return s.toString();
	}

}
