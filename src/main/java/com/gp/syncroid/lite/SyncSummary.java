/*
 * Shows a summary screen after a sync, built from static counters in ApplicationSession and two
 * stored preference values. Each contact, calendar and task row shows the plain counter, a slash,
 * then the matching Outlook-prefixed counter. All values are read once in onCreate, so they do not
 * change while the screen stays open. The OK button closes the screen.
 */
package com.gp.syncroid.lite;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SyncSummary extends Activity {

	TextView contactsAdded;
	TextView contactsUpdated;
	TextView contactsDeleted;
	TextView tasksAdded;
	TextView tasksUpdated;
	TextView tasksDeleted;
	TextView calendarsAdded;
	TextView calendarsUpdated;
	TextView calendarsDeleted;
	TextView syncWith;
	TextView syncDate;
	TextView syncMode;

	ImageButton ok;

	RelativeLayout mainLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, because Android rejects
		// window features requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.summary_layout);

		mainLayout=(RelativeLayout) findViewById(R.id.mainLayout);

		ViewFactory.getInstance().scaleView(mainLayout);

		contactsAdded=(TextView) findViewById(R.id.contacts_added);
		contactsUpdated=(TextView) findViewById(R.id.contacts_updated);
		contactsDeleted=(TextView) findViewById(R.id.contacts_deleted);

		tasksAdded=(TextView) findViewById(R.id.tasks_added);
		tasksUpdated=(TextView) findViewById(R.id.tasks_updated);
		tasksDeleted=(TextView) findViewById(R.id.tasks_deleted);

		calendarsAdded=(TextView) findViewById(R.id.calendars_added);
		calendarsUpdated=(TextView) findViewById(R.id.calendars_updated);
		calendarsDeleted=(TextView) findViewById(R.id.calendars_deleted);

		syncMode=(TextView) findViewById(R.id.sync_mode);
		syncWith=(TextView) findViewById(R.id.sync_with);
		syncDate=(TextView) findViewById(R.id.sync_date);

		ok=(ImageButton) findViewById(R.id.okBtn);

		syncMode.setText(getString(R.string.sync_mode)+": "+ApplicationSession.SyncMode);
		// If no device name or date has been stored, the defaults "None" and "mm-dd-yyyy" are
		// shown instead.
		syncWith.setText(getString(R.string.sync_with)+" "+preferences.getString(this, "DEVICE_NAME","None"));
		syncDate.setText(getString(R.string.dated)+" "+preferences.getString(this, "DATE","mm-dd-yyyy"));

		// Example: ContactsAdded 3 and OutlookContactsAdded 5 display as "3 / 5".
		contactsAdded.setText(ApplicationSession.ContactsAdded+" / "+ApplicationSession.OutlookContactsAdded);
		contactsUpdated.setText(ApplicationSession.ContactsUpdated+" / "+ApplicationSession.OutlookContactsUpdated);
		contactsDeleted.setText(ApplicationSession.ContactsDeleted+" / "+ApplicationSession.OutlookContactsDeleted);

		calendarsAdded.setText(ApplicationSession.CalendersAdded+" / "+ApplicationSession.OutlookCalendersAdded);
		calendarsUpdated.setText(ApplicationSession.CalendarsUpdated+" / "+ApplicationSession.OutlookCalendarsUpdated);
		calendarsDeleted.setText(ApplicationSession.CalendarsDeleted+" / "+ApplicationSession.OutlookCalendarsDeleted);

		tasksAdded.setText(ApplicationSession.TasksAdded+" / "+ApplicationSession.OutlookTasksAdded);
		tasksUpdated.setText(ApplicationSession.TasksUpdated+" / "+ApplicationSession.OutlookTasksUpdated);
		tasksDeleted.setText(ApplicationSession.TasksDeleted+" / "+ApplicationSession.OutlookTasksDeleted);	

		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing the activity returns the user to whatever screen started it.
				finish();
			}
		});
	}
}
