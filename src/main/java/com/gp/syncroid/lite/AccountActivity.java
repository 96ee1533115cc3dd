/*
 * Registers the app's account with AccountManager and creates two calendars for it, "<name>
 * Calendar" and "<name> Tasks", through the calendar content provider. onCreate starts an
 * AsyncTask that does this work off the main thread, and the task finishes the activity when it
 * returns. Static flags on BlueSync1Activity choose the path: if the account is not marked as
 * present it is added first, otherwise only the calendars whose flags are false are created. On
 * API 14 and above entryCalendar inserts with CalendarContract columns as a sync adapter; on older
 * devices CreateNewTaskCalendar writes the older provider's raw column names.
 */
package com.gp.syncroid.lite;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.util.Log;

import java.util.TimeZone;

public class AccountActivity extends AccountAuthenticatorActivity
{
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		// The account name comes from a string resource and is the task's only argument; the
		// activity sets no content view, so it shows nothing of its own while the task runs.
		AddAccountAsync addAccountTask = new AddAccountAsync(this);
		addAccountTask.execute(getString(R.string.account_name));
	}

	public void entryCalendar(String accountName, String calendarDisplayName,int colour, String ACCOUNT_TYPE)
	{
		String calendarsPath = "content://com.android.calendar/calendars";
		
		// API level 7 and below expose calendars under a different provider authority, so the path
		// is swapped.
		if(Build.VERSION.SDK_INT <=7)
		{
			calendarsPath = "content://calendar/calendars";
		}
		
		ContentResolver cr = getContentResolver();
		ContentValues value = new ContentValues();
		value.put(Calendars.ACCOUNT_NAME, accountName);
		value.put(Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE);
		value.put(Calendars.NAME, accountName);
		value.put(Calendars.CALENDAR_DISPLAY_NAME, calendarDisplayName);
		value.put(Calendars.CALENDAR_COLOR, colour);
		// Owner access lets the account edit events in this calendar; SYNC_EVENTS 1 marks it for
		// syncing, and the time zone is the device default ID.
		value.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
		value.put(Calendars.SYNC_EVENTS, 1);
		value.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
		value.put(Calendars.OWNER_ACCOUNT, "bluesyncroid@outlook.local");

		Uri calendarUri = Uri.parse(calendarsPath);
		// The insert is made as a sync adapter, with the account name and type as query
		// parameters, which the calendar provider requires before it accepts account and sync
		// columns on a new calendar row.
		calendarUri = asSyncAdapter(calendarUri, accountName, ACCOUNT_TYPE);
		Uri result = cr.insert(calendarUri, value);
		
		// The returned URI ends with the new calendar row's id; it is only logged, and only when
		// ApplicationSession.isLogging is set.
		String calenderuri = result.toString();
		if(ApplicationSession.isLogging)Log.d("calendar result", calenderuri);
	}

	/**
	 * Produces, for example,
	 * calendars?caller_is_syncadapter=true&account_name=...&account_type=... on the given base
	 * URI.
	 */
	private Uri asSyncAdapter(Uri uri, String account, String accountType)
	{
		return uri.buildUpon().appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(Calendars.ACCOUNT_NAME, account).appendQueryParameter(Calendars.ACCOUNT_TYPE, accountType).build();
	}

	/**
	 * Builds the same kind of calendar row with the older provider's column names and inserts it
	 * without sync-adapter parameters. Returns the new row id parsed from the result URI, or -1 if
	 * anything throws; exceptions are only printed, and the calls in this file ignore the returned
	 * id.
	 */
	public long CreateNewTaskCalendar(String account, String displayName, String accountType)
	{
		long newID = -1;
		String calendarsPath ="content://com.android.calendar/calendars";
		if(Build.VERSION.SDK_INT <=7)
		{
			calendarsPath = "content://calendar/calendars";
		}
		try
		{
			ContentValues values = new ContentValues();
			values.put("_sync_account", account);
			values.put("_sync_account_type", accountType);
			values.put("name", account);
			values.put("displayName", displayName);
			values.put("hidden", 0);
			// A fixed colour value, not taken from a parameter as in entryCalendar.
			values.put("color", -16744320);
			values.put("access_level", Calendars.CAL_ACCESS_OWNER);
			values.put("selected", 1);
			values.put("sync_events", 1);
			values.put("timezone", TimeZone.getDefault().getID());
			values.put("ownerAccount", "bluesyncroid@outlook.local");

			Uri calenderUri = Uri.parse(calendarsPath);

			Uri result = getContentResolver().insert(calenderUri, values);
			newID = ContentUris.parseId(result);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return newID;
	}

	/**
	 * The Boolean result is true only when a new account was added during this run; onPostExecute
	 * finishes the activity either way.
	 */
	class AddAccountAsync extends AsyncTask<String, Void, Boolean>
	{
		Context mContext;

		public AddAccountAsync(Context c)
		{
			mContext = c;
		}

		@Override
		protected Boolean doInBackground(String... account)
		{
			Boolean result = false;

			// False here means the account is not yet recorded as existing, so it is registered
			// before any calendar is created.
			if (BlueSync1Activity.flagAcount == false)
			{
				Account mAccount = new Account(account[0], mContext.getString(R.string.ACCOUNT_TYPE));

				// If addAccountExplicitly returns false, for example because the account already
				// exists, no calendars are created and the task's result stays false.
				result = AccountManager.get(mContext).addAccountExplicitly(mAccount, "abc", null);

				if (result == true)
				{
					// create blank bundle, fill it with new account credentials and set it as the result
					Bundle resData = new Bundle();
					resData.putString(AccountManager.KEY_ACCOUNT_NAME, mAccount.name);
					resData.putString(AccountManager.KEY_ACCOUNT_TYPE, mAccount.type);
					// Name and type go back to whoever asked the authenticator to add the account,
					// once the activity finishes.
					setAccountAuthenticatorResult(resData);

					if (Build.VERSION.SDK_INT >= 14)
					{
						// Both calendars share the same account name and type; only the display
						// names differ.
						entryCalendar(mAccount.name, mAccount.name + " Calendar", Color.RED, mAccount.type);
						entryCalendar(mAccount.name, mAccount.name + " Tasks", Color.RED, mAccount.type);
					}
					else
					{
						CreateNewTaskCalendar(mAccount.name, mAccount.name + " Calendar", mAccount.type);
						CreateNewTaskCalendar(mAccount.name, mAccount.name + " Tasks", mAccount.type);
					}
				}
			}
			else
			{
				// For an existing account, only missing calendars are recreated, using the name
				// and type from resources rather than an Account object; the result stays false on
				// this path.
				if (Build.VERSION.SDK_INT >= 14)
				{
					if (BlueSync1Activity.flagCalendar == false)
					{
						entryCalendar(mContext.getString(R.string.account_name), mContext.getString(R.string.account_name) + " Calendar",
							Color.RED, mContext.getString(R.string.ACCOUNT_TYPE));
					}
					if (BlueSync1Activity.flagTask == false)
					{						
						entryCalendar(mContext.getString(R.string.account_name), mContext.getString(R.string.account_name) + " Tasks",
							Color.RED, mContext.getString(R.string.ACCOUNT_TYPE));
					}
				}
				else
				{
					if (BlueSync1Activity.flagCalendar == false)
					{
						CreateNewTaskCalendar(mContext.getString(R.string.account_name), mContext.getString(R.string.account_name) + " Calendar",
							mContext.getString(R.string.ACCOUNT_TYPE));
					}
					if (BlueSync1Activity.flagTask == false)
					{
						CreateNewTaskCalendar(mContext.getString(R.string.account_name), mContext.getString(R.string.account_name) + " Tasks",
							mContext.getString(R.string.ACCOUNT_TYPE));
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			// Finishing here ends the activity whatever the outcome, since it has no screen of its
			// own.
			AccountActivity.this.finish();
		}
	}
}
