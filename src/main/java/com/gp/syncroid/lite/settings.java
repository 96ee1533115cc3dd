/*
 * Builds the settings screen and keeps it in step with the preferences store. onCreate binds every
 * row and checkbox, and each listener writes its choice to its key as soon as it changes; nothing
 * is saved in a batch. onResume reads the same keys back into the widgets, raising fromResume and
 * taskFromResume first so that restoring the start-date boxes neither opens their dialogs nor
 * wipes stored dates. onTouch handles taps on every row: it highlights the row, then on release
 * toggles a checkbox, shows a dialog built in onCreateDialog, opens a share or browser intent, or
 * posts through FacebookHelper or TwitterHelper. The start-date dialogs store either a week count
 * in milliseconds or a day, month-name and year string, and resetting history makes this activity
 * the HistoryManager listener, whose callbacks set the getHistory and reset_history flags.
 */
package com.gp.syncroid.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gp.syncroid.lite.facebook.FacebookHelper;
import com.gp.syncroid.lite.facebook.SRFacebookSessionCallback;
import com.gp.syncroid.lite.twitter.TwitterHelper;

import java.util.Calendar;

/**
 * class for creating Settings page in application and handling options of Settings page.
 */
public class settings extends Activity implements View.OnTouchListener, HistoryManagerDelegate {

	/**
	 * Checkboxes on the main screen. autoSync and the three deleteRemaining boxes are disabled in
	 * onCreate, so only code changes them: onResume, defaultSettings and the auto-sync dialog's
	 * Save. Tapping their rows shows dialog 4 instead of toggling them.
	 */
	private CheckBox autoSync, contactsSyncPriority, eventsSyncPriority, tasksSyncPriority, notification,
					 startDate, taskStartDateCheck, deleteRemainingContactsCheck, deleteRemainingEventsCheck, deleteRemainingTasksCheck;
	
	/**
	 * Rows that receive touches through onTouch; each one is both the tap target for its setting
	 * and the view whose background shows the press highlight.
	 */
	private LinearLayout selectCalendar, site, privacy, twoWayContactsSyncPriority, twoWayEventsSyncPriority, twoWayTasksSyncPriority,
					     calendarStartDate, showNotification, enableAutoSync, RestoreDefault, resetSync, deleteRemainingContactsLayout, 
					     deleteRemainingEventsLayout, deleteRemainingTasksLayout, sms, facebook, twitterBtn, mail, taskStartDate;
	
	/**
	 * Priority choice per content type. Each group stays hidden until its matching SyncPriority
	 * checkbox is checked, and its listener stores PRIORITY_ANDROID or PRIORITY_OUTLOOK under that
	 * type's priority key.
	 */
	private RadioGroup contactsPriority, eventsPriority, tasksPriority;

	private RadioButton contactsPhone, contactsOutlook, eventsPhone, eventsOutlook, tasksPhone, tasksOutlook;
	
	/**
	 * Labels that echo the saved calendar choice, the saved start dates and the package version.
	 * The two start-date labels are hidden whenever no start date is stored.
	 */
	private TextView calendarSelected, startDateText, taskStartDateText, version;
	
	/**
	 * Labels from resources for dialogs 0 and 1. The checked state of items lands in
	 * AUTO_CONTENT0, AUTO_CONTENT1 and so on, and direction lists the sync directions.
	 */
	private CharSequence[] items, direction;

	/**
	 * Checked state behind dialog 0's multi-choice list; index i is written to AUTO_CONTENTi when
	 * OK is pressed, so its size has to cover every entry of items.
	 */
	private boolean[] itemsChecked = new boolean[3];

	/**
	 * selected holds the index last tapped in dialog 1 and is set to -1 on Cancel so that OK
	 * stores nothing. The day, month (0-based, as DatePicker uses) and year fields carry the start
	 * dates between onResume, the dialogs and their Save buttons.
	 */
	private int selected = 0, eventDay, eventMonth, eventYear,
			    taskDay, taskMonth, taskYear;

	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Working state of the open start-date dialogs: the type chosen by the radios and the week
	 * count from the seek bar, both read when Save is pressed.
	 */
	private int startDateEventsCheckedType, startDateEventsSeekBarProgress, startDateTasksCheckedType,
				startDateTasksSeekBarProgress;

	private RelativeLayout mainLayout;
	/**
	 * Created once in onCreate and cannot be dismissed by the back key.
	 */
	private ProgressDialog mProgress;

	/**
	 * Dialogs and their views are rebuilt each time the matching start-date box is checked, unless
	 * one is already on screen.
	 */
	private Dialog startDateEventsDialog, startDateTasksDialog;
	private SeekBar startDateEventsDialogSeekbar, startDateTasksDialogSeekbar;
	private ImageButton startDateEventsDialogSaveBtn, startDateEventsDialogCancelBtn,
						startDateTasksDialogSaveBtn, startDateTasksDialogCancelBtn;
	private RadioButton startDateEventsDialogRadioBtn1, startDateEventsDialogRadioBtn2, startDateTasksDialogRadioBtn1, startDateTasksDialogRadioBtn2;
	private RadioGroup startDateEventsDialogRadioGroup, startDateTasksDialogRadioGroup;
	private TextView startDateEventsDialogTextview, startDateTasksDialogTextview;
	private DatePicker startDateEventsDialogDatePicker, startDateTasksDialogDatePicker;
	
	/**
	 * Month names from resources. An index here equals DatePicker's 0-based month, and the same
	 * names are written into the stored absolute dates and matched when those dates are read back.
	 */
	private String[] monthArray;
	
	/**
	 * True while onResume restores the start-date checkboxes, so their listeners neither open a
	 * dialog nor clear saved dates; every onResume branch sets them back to false. They start as
	 * true, so nothing fires before the first onResume.
	 */
	private boolean fromResume = true, taskFromResume = true;
	private PackageInfo pInfo;
	
	/**
	 * State of the dialog built by showAutoSyncSettingsDialog; these widget fields are looked up
	 * again for each new dialog.
	 */
	Dialog autoSyncDialog;
	ImageButton cancel, save;
	RadioButton twoWaySyncRadio, phoneToOutlookRadio, OutlookToPhoneRadio;
	CheckBox _contacts, _calenders, _tasks;
	/**
	 * contentFlag turns true once any content box is checked and wayFlag once a direction is
	 * picked; Save is enabled only when both are true. They outlive each dialog instance and are
	 * reset by Save and Cancel.
	 */
	boolean contentFlag = false, wayFlag=false;
	TextView syncWith;
	RelativeLayout aytosyncDialogLayout;
	/**
	 * Direction chosen in the auto-sync dialog, -1 until a direction radio is checked; Save stores
	 * it as DIRECTION_AUTOSYNC.
	 */
	int syncDirection = -1;
	/**
	 * Refers to this activity; listeners and dialogs use it to reach the preferences.
	 */
	private Context context;
	
	/**
	 * Function will be called on the creation of the activity which contains set up required for the activity.
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Both helpers get this activity before the layout is built. The Facebook helper also
		// receives each later lifecycle call, forwarded from onStart, onStop, onSaveInstanceState,
		// onActivityResult and onDestroy.
		TwitterHelper.getInstance().init(settings.this , false);
		TwitterHelper.getInstance().onCreate(savedInstanceState);

		FacebookHelper.getInstance().init(settings.this , true);
		FacebookHelper.getInstance().onCreate(savedInstanceState);
		
		// requestWindowFeature has to come before setContentView, because the platform rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_layout);
		mainLayout = (RelativeLayout)this.findViewById(R.id.seeting_mainLayout); 
		// Any scaling error is swallowed, so a failure leaves the layout at its unscaled size
		// instead of stopping the screen.
		try {
			ViewFactory.getInstance().scaleView(mainLayout);
		} catch(Exception e) {
		}

		// These arrays have to be loaded before any dialog or onResume reads them.
		items = this.getResources().getStringArray(R.array.contents);
		direction = this.getResources().getStringArray(R.array.direction1);
		monthArray = this.getResources().getStringArray(R.array.months);
		autoSync = (CheckBox) findViewById(R.id.checkBox_autoSync);
		// Disabled, so a tap on the box itself does nothing and only the row's touch handling
		// decides what happens.
		autoSync.setEnabled(false);
		contactsSyncPriority = (CheckBox) findViewById(R.id.checkBox_contactsSyncPriority);
		eventsSyncPriority = (CheckBox) findViewById(R.id.checkBox_eventsSyncPriority);
		tasksSyncPriority = (CheckBox) findViewById(R.id.checkBox_tasksSyncPriority);		
		notification = (CheckBox) findViewById(R.id.checkBox_notification);
		startDate = (CheckBox) findViewById(R.id.checkBox_startDate);
		taskStartDateCheck = (CheckBox) findViewById(R.id.taskCcheckBox_startDate);
		deleteRemainingContactsCheck = (CheckBox) findViewById(R.id.checkBox_contactDelete);
		deleteRemainingContactsCheck.setEnabled(false);
		deleteRemainingEventsCheck = (CheckBox) findViewById(R.id.checkBox_eventsDelete);
		deleteRemainingEventsCheck.setEnabled(false);
		deleteRemainingTasksCheck = (CheckBox) findViewById(R.id.checkBox_tasksDelete);
		deleteRemainingTasksCheck.setEnabled(false);
		
		contactsPriority = (RadioGroup) findViewById(R.id.contactsRadioGroup);		
		eventsPriority = (RadioGroup) findViewById(R.id.eventsRadioGroup);		
		tasksPriority = (RadioGroup) findViewById(R.id.tasksRadioGroup);
		
		contactsPhone = (RadioButton) findViewById(R.id.contacts_radio_android);
		contactsOutlook = (RadioButton) findViewById(R.id.contacts_radio_outlook);
		
		eventsPhone = (RadioButton) findViewById(R.id.events_radio_android);
		eventsOutlook = (RadioButton) findViewById(R.id.events_radio_outlook);
		
		tasksPhone = (RadioButton) findViewById(R.id.tasks_radio_android);
		tasksOutlook = (RadioButton) findViewById(R.id.tasks_radio_outlook);
		
		selectCalendar = (LinearLayout) findViewById(R.id.seetings_calendarSelect);
		calendarSelected = (TextView) findViewById(R.id.selectedCalendar_TextView);
		startDateText = (TextView) findViewById(R.id.startDate_TextView);
		taskStartDateText = (TextView) findViewById(R.id.taskStartDate_TextView);
		
		site = (LinearLayout) findViewById(R.id.textView_website);
		privacy = (LinearLayout) findViewById(R.id.privacyPolicy);
		version = (TextView) findViewById(R.id.settings_version);
		
		twoWayContactsSyncPriority = (LinearLayout) findViewById(R.id.seetings_twoWayContactsSyncLayout);
		twoWayEventsSyncPriority = (LinearLayout) findViewById(R.id.seetings_twoWayEventsSyncLayout);
		twoWayTasksSyncPriority = (LinearLayout) findViewById(R.id.seetings_twoWayTasksSyncLayout);
		calendarStartDate = (LinearLayout) findViewById(R.id.seetings_calendarStartLayout);
		taskStartDate = (LinearLayout) findViewById(R.id.seetings_taskStartLayout);
		showNotification = (LinearLayout) findViewById(R.id.seetings_notificationLayout);
		enableAutoSync = (LinearLayout) findViewById(R.id.seetings_autoSyncLayout);
		RestoreDefault = (LinearLayout) findViewById(R.id.seetings_default);
		resetSync = (LinearLayout) findViewById(R.id.seetings_reset_sync);
		deleteRemainingContactsLayout = (LinearLayout) findViewById(R.id.seetings_contactsDeleteLayout);
		deleteRemainingEventsLayout = (LinearLayout) findViewById(R.id.seetings_eventsDeleteLayout);
		deleteRemainingTasksLayout = (LinearLayout) findViewById(R.id.seetings_tasksDeleteLayout);
		sms = (LinearLayout) findViewById(R.id.sms);
		facebook = (LinearLayout) findViewById(R.id.facebook);
		twitterBtn = (LinearLayout) findViewById(R.id.twitter);
		mail = (LinearLayout) findViewById(R.id.mail);
		
		// Every row sends its touches to onTouch, which changes the checkboxes inside the rows
		// from there.
		twoWayContactsSyncPriority.setOnTouchListener(this);
		twoWayEventsSyncPriority.setOnTouchListener(this);
		twoWayTasksSyncPriority.setOnTouchListener(this);
		calendarStartDate.setOnTouchListener(this);
		selectCalendar.setOnTouchListener(this);
		taskStartDate.setOnTouchListener(this);
		showNotification.setOnTouchListener(this);
		enableAutoSync.setOnTouchListener(this);
		deleteRemainingContactsLayout.setOnTouchListener(this);
		deleteRemainingEventsLayout.setOnTouchListener(this);
		deleteRemainingTasksLayout.setOnTouchListener(this);
		RestoreDefault.setOnTouchListener(this);
		resetSync.setOnTouchListener(this);
		sms.setOnTouchListener(this);
		facebook.setOnTouchListener(this);
		twitterBtn.setOnTouchListener(this);
		mail.setOnTouchListener(this);
		privacy.setOnTouchListener(this);
		site.setOnTouchListener(this);
		// The priority groups start hidden, and the SyncPriority checkbox listeners below show
		// them.
		contactsPriority.setVisibility(View.GONE);
		eventsPriority.setVisibility(View.GONE);
		tasksPriority.setVisibility(View.GONE);
		
		context = this;
		// Reads checkedCalendars. With a single id stored, that id has to be a key in
		// ApplicationSession.allCalendarsHash.
		setSelectedCalendarText();
		try {
			// Used only to fill the version label below.
			pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		version.setText(getString(R.string.version) + " " + pInfo.versionName);
		
		// Unchecking auto sync also clears AUTO_CONTENT0 to AUTO_CONTENT2, so a later enable
		// starts with no content selected.
		autoSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					preferences.setBol(context, "AUTO_SYNC", true);
				} else {
					preferences.setBol(context, "AUTO_SYNC", false);
					preferences.setBol(context, "AUTO_CONTENT0", false);
					preferences.setBol(context, "AUTO_CONTENT1", false);
					preferences.setBol(context, "AUTO_CONTENT2", false);
				}
				
			}
		});
		
		// Only shows or hides the priority group; the stored priority is written by the group's
		// own listener.
		contactsSyncPriority.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					contactsPriority.setVisibility(View.VISIBLE);					
				} else {
					contactsPriority.setVisibility(View.GONE);
				}
				
			}
		});

		eventsSyncPriority.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					eventsPriority.setVisibility(View.VISIBLE);					
				} else {
					eventsPriority.setVisibility(View.GONE);
				}
				
			}
		});
		
		tasksSyncPriority.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					tasksPriority.setVisibility(View.VISIBLE);					
				} else {
					tasksPriority.setVisibility(View.GONE);
				}
				
			}
		});
		
		// With fromResume false, checking the box opens the events start-date dialog. Unchecking
		// it resets the type to NONE, the absolute date to its default string and the offset to 0,
		// then hides the label. While onResume restores the box, fromResume is true and none of
		// this runs.
		startDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!fromResume) {					
					if(isChecked) {
						showStartDateEventsSelectDailog();
					} else {						
						preferences.setInt(settings.this, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE);
						preferences.setString(settings.this, "startDateAbsoluteEvents", "1 Jan 1950 00:00:00");
						preferences.setLong(settings.this, "startDateRelativeEvents", 0L);
						startDateText.setText("");
						startDateText.setVisibility(View.GONE);
					}	
				}
			}				
		});
		
		// Same pattern for tasks, guarded by taskFromResume and writing the Tasks keys.
		taskStartDateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!taskFromResume) {					
					if(isChecked) {
						showStartDateTasksSelectDailog();
					} else {						
						preferences.setInt(settings.this, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE);
						preferences.setString(settings.this, "startDateAbsoluteTasks", "1 Jan 1950 00:00:00");
						preferences.setLong(settings.this, "startDateRelativeTasks", 0L);
						taskStartDateText.setText("");
						taskStartDateText.setVisibility(View.GONE);
					}	
				}
			}				
		});
		
		// In this file only onResume and defaultSettings change these disabled boxes; each
		// listener keeps its key equal to the box.
		deleteRemainingContactsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {				
					preferences.setBol(context, "deleteRemainingContacts", true);
				} else {						
					preferences.setBol(context, "deleteRemainingContacts", false);
				}	
			}				
		});
		
		deleteRemainingEventsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {				
					preferences.setBol(context, "deleteRemainingEvents", true);
				} else {						
					preferences.setBol(context, "deleteRemainingEvents", false);
				}	
			}				
		});
		
		deleteRemainingTasksCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {				
					preferences.setBol(context, "deleteRemainingTasks", true);
				} else {						
					preferences.setBol(context, "deleteRemainingTasks", false);
				}	
			}				
		});
		
		// onResume reads NOTIFICATION as on when it was never stored, matching defaultSettings,
		// which checks this box.
		notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					preferences.setBol(context, "NOTIFICATION", true);			
				} else {						
					preferences.setBol(context, "NOTIFICATION", false);
				}				
			}
		});
		
		// Any checked id other than the phone button maps to PRIORITY_OUTLOOK; the events and
		// tasks groups below follow the same rule.
		contactsPriority.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	    	@Override
	    	public void onCheckedChanged(RadioGroup group, int checkedId) {
	    		if(checkedId == R.id.contacts_radio_android) {
	    			preferences.setInt(settings.this, "priorityContacts", Constants.PRIORITY_ANDROID);
	    		} else {
	    			preferences.setInt(settings.this, "priorityContacts", Constants.PRIORITY_OUTLOOK);
	    		}
	    	}
	    });
		
		eventsPriority.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	    	@Override
	    	public void onCheckedChanged(RadioGroup group, int checkedId) {
	    		if(checkedId == R.id.events_radio_android) {
	    			preferences.setInt(settings.this, "priorityEvents", Constants.PRIORITY_ANDROID);
	    		} else {
	    			preferences.setInt(settings.this, "priorityEvents", Constants.PRIORITY_OUTLOOK);
	    		}
	    	}
	    });
		
		tasksPriority.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	    	@Override
	    	public void onCheckedChanged(RadioGroup group, int checkedId) {
	    		if(checkedId == R.id.tasks_radio_android) {
	    			preferences.setInt(settings.this, "priorityTasks", Constants.PRIORITY_ANDROID);
	    		} else {
	    			preferences.setInt(settings.this, "priorityTasks", Constants.PRIORITY_OUTLOOK);
	    		}
	    	}
	    });
				
		mProgress = new ProgressDialog(this);
		mProgress.setCancelable(false);
		
	}
	
	/**
	 * FacebookHelper is called after super on the way up and before super on the way down.
	 */
	@Override
	protected void onStart() {
	    super.onStart();
	    FacebookHelper.getInstance().onStart();
	}
	
	@Override
	protected void onStop() {
	    FacebookHelper.getInstance().onStop();
	    super.onStop();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // The helper adds its own entries to the bundle after the platform has written its state.
	    FacebookHelper.getInstance().onSaveInstanceState(outState);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Every activity result, whatever its request code, is handed on to FacebookHelper.
	    FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
	    }

	@Override
	protected void onDestroy() {
	    FacebookHelper.getInstance().onDestroy();
	    super.onDestroy();
	}
	
	/**
	 * This function will set the selected calendar of the application from shared preferences
	 * and will set on the "Select calendars" TextView.
	 */
	public void setSelectedCalendarText() {
		
		// checkedCalendars holds either the literal "all" or a comma-separated list of calendar
		// ids. For example, "4,7" splits into two entries and shows the multi-calendar label,
		// while "4" shows the name stored under key "4" in allCalendarsHash.
		String st = preferences.getString(this, "checkedCalendars", "all");
		
		if(st.equals("all")) {
			calendarSelected.setText(getString(R.string.selected_Calendar));
		} else {
			String[] selectedCalArr = st.split(",");
			
			if(selectedCalArr.length > 1) {
				calendarSelected.setText(getString(R.string.selected_multi_Calendar));
			} else {
				calendarSelected.setText(ApplicationSession.allCalendarsHash.get(selectedCalArr[0]).calendarName);
			}
		}
	}
	
	/**
	 * this function will restore default settings of the application in shared preferences.
	 */
	public void defaultSettings() {
		// The widgets are set, not the preferences. Each setChecked that changes a box fires its
		// listener, which writes the matching key: unchecking autoSync stores AUTO_SYNC false and
		// clears the AUTO_CONTENT flags, and unchecking startDate stores type NONE. A box already
		// in the target state fires nothing, and onResume has already brought it in line with its
		// key.
		autoSync.setChecked(false);
		notification.setChecked(true);
		startDate.setChecked(false);
		taskStartDateCheck.setChecked(false);
		// Checking the phone buttons fires the group listeners, which store PRIORITY_ANDROID for
		// contacts, events and tasks.
		contactsPhone.setChecked(true);
		eventsPhone.setChecked(true);
		tasksPhone.setChecked(true);
		deleteRemainingContactsCheck.setChecked(false);
		deleteRemainingEventsCheck.setChecked(false);
		deleteRemainingTasksCheck.setChecked(false);
		preferences.setString(this, "checkedCalendars", "all");
		// Entry 0 is marked only in the list. Entries from 1 on are marked in both the list and
		// allCalendarsHash, which is keyed by the id as a string, and make up the ids the next
		// sync reads.
		ApplicationSession.allCalendarsList.get(0).isChecked = true;
		
		int len = ApplicationSession.allCalendarsList.size();
		// Cleared first, so afterwards it holds exactly the ids of list entries 1 onward.
		ApplicationSession.calendarIds.clear();
		
		// For example, a list of four entries marks entries 0 to 3 and leaves three ids, from
		// entries 1 to 3, in calendarIds.
		for(int i=1;i<len;i++) {
			ApplicationSession.allCalendarsHash.get(ApplicationSession.allCalendarsList.get(i).id+"").isChecked = true;
			ApplicationSession.allCalendarsList.get(i).isChecked = true;
			ApplicationSession.calendarIds.add(ApplicationSession.allCalendarsList.get(i).id+"");
		}
		
		// The label now reads the "all" value just stored.
		setSelectedCalendarText();
	}
	
	/**
	 * The listener is registered before createHistoryFiles, so onHistoryCreationStarted and
	 * onHistoryCreationEnded reach this activity.
	 */
	public void resetSyncHistory() {
		HistoryManager historyManager = HistoryManager.getInstance();
		historyManager.setOnHistoryListener(settings.this);
		historyManager.createHistoryFiles();
	}
	
	/**
	 * this function will show a dialog for selecting the calendars.
	 */
	private void showCalendarsListDialog() {
		// A fresh dialog is built on every call and cannot be cancelled; only its OK button closes
		// it.
		final Dialog calendarsSelectDialog = new Dialog(this);
		calendarsSelectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		calendarsSelectDialog.setContentView(R.layout.calendars_dialog);
		calendarsSelectDialog.setCancelable(false);
		
		final ImageButton okButton = (ImageButton)calendarsSelectDialog.findViewById(R.id.calendarsList_okBtn);
		
		okButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Rebuilding the label after dismissal shows at once any checkedCalendars value
				// written while the dialog was open.
				calendarsSelectDialog.dismiss();
				setSelectedCalendarText();
			}
		});
		
		final ListView calendarsListView = (ListView)calendarsSelectDialog.findViewById(R.id.listView_calendars);
		calendarsListView.setAdapter(new CalendarsListAdapter(this, okButton, null, false));
		calendarsSelectDialog.show();
	}
	
	/**
	 * this function will be called when some view will be touched on the screen which contains some task to perform.
	 * @param v view which will be touched.
	 * @param event event performed on the view.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
				
		// Every branch follows one rule. DOWN highlights the row and returns true, which makes the
		// view deliver the later UP or CANCEL; UP restores the background and acts; CANCEL only
		// restores it. Any other action, such as MOVE, falls through to return false.
		if(v.getId() == R.id.seetings_twoWayContactsSyncLayout) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				twoWayContactsSyncPriority.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				twoWayContactsSyncPriority.setBackgroundResource(R.drawable.transparent);
				// Toggling the box fires its listener, which shows or hides the contacts priority
				// group.
				if(contactsSyncPriority.isChecked()) {
					contactsSyncPriority.setChecked(false);					
				} else {
					contactsSyncPriority.setChecked(true);
				}
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				twoWayContactsSyncPriority.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		} else if(v.getId() == R.id.seetings_contactsDeleteLayout) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				deleteRemainingContactsLayout.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				deleteRemainingContactsLayout.setBackgroundResource(R.drawable.transparent);
				// Dialog 4 is a managed dialog built once by onCreateDialog; its Later button
				// removes it, so the next showDialog builds it again.
				showDialog(4);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				deleteRemainingContactsLayout.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		} else if(v.getId() == R.id.seetings_twoWayEventsSyncLayout) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				twoWayEventsSyncPriority.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				twoWayEventsSyncPriority.setBackgroundResource(R.drawable.transparent);
				if(eventsSyncPriority.isChecked()) {
					eventsSyncPriority.setChecked(false);					
				} else {
					eventsSyncPriority.setChecked(true);
				}
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				twoWayEventsSyncPriority.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		} else if(v.getId() == R.id.seetings_calendarSelect) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				selectCalendar.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				selectCalendar.setBackgroundResource(R.drawable.transparent);
				showCalendarsListDialog();
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				selectCalendar.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		} else if(v.getId() == R.id.seetings_calendarStartLayout) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				calendarStartDate.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				calendarStartDate.setBackgroundResource(R.drawable.transparent);
				// Toggling here runs startDate's listener. Checking opens the events start-date
				// dialog, and unchecking clears the stored events start date.
				if(startDate.isChecked()) {
					startDate.setChecked(false);					
				} else {
					startDate.setChecked(true);
				}
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				calendarStartDate.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		} else if(v.getId() == R.id.seetings_eventsDeleteLayout) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				deleteRemainingEventsLayout.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				deleteRemainingEventsLayout.setBackgroundResource(R.drawable.transparent);
				showDialog(4);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				deleteRemainingEventsLayout.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		} else if(v.getId() == R.id.seetings_twoWayTasksSyncLayout) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				twoWayTasksSyncPriority.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				twoWayTasksSyncPriority.setBackgroundResource(R.drawable.transparent);
				if(tasksSyncPriority.isChecked()) {
					tasksSyncPriority.setChecked(false);					
				} else {
					tasksSyncPriority.setChecked(true);
				}
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				twoWayTasksSyncPriority.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		} else if(v.getId() == R.id.seetings_taskStartLayout) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				taskStartDate.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				taskStartDate.setBackgroundResource(R.drawable.transparent);
				// Toggling runs taskStartDateCheck's listener, which opens the tasks dialog or
				// clears the stored tasks start date.
				if(taskStartDateCheck.isChecked()) {
					taskStartDateCheck.setChecked(false);					
				} else {
					taskStartDateCheck.setChecked(true);
				}
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				taskStartDate.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		} else if(v.getId() == R.id.seetings_tasksDeleteLayout) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				deleteRemainingTasksLayout.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				deleteRemainingTasksLayout.setBackgroundResource(R.drawable.transparent);
				showDialog(4);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				deleteRemainingTasksLayout.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		} else if(v.getId() == R.id.seetings_notificationLayout) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				showNotification.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				showNotification.setBackgroundResource(R.drawable.transparent);
				// The notification listener writes NOTIFICATION on each toggle.
				if(notification.isChecked()) {
					notification.setChecked(false);					
				} else {
					notification.setChecked(true);
				}
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				showNotification.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		} else if(v.getId() == R.id.seetings_autoSyncLayout) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				enableAutoSync.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				enableAutoSync.setBackgroundResource(R.drawable.transparent);
				// The auto-sync row does not toggle its box; it shows dialog 4 like the delete
				// rows.
				showDialog(4);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				enableAutoSync.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		} else if(v.getId() == R.id.seetings_default) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				RestoreDefault.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				RestoreDefault.setBackgroundResource(R.drawable.transparent);
				// Dialog 2 asks for confirmation before defaultSettings runs.
				showDialog(2);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				RestoreDefault.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		} else if(v.getId() == R.id.seetings_reset_sync) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				resetSync.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				resetSync.setBackgroundResource(R.drawable.transparent);
				// Dialog 3 asks for confirmation before the sync history is reset.
				showDialog(3);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				resetSync.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		} else if(v.getId() == R.id.sms) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				sms.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				sms.setBackgroundResource(R.drawable.transparent);
				String smsBody = getString(R.string.sms_share_msg);
				// An ACTION_VIEW intent typed for the messaging app, carrying the share text in
				// the sms_body extra.
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			    sendIntent.putExtra("sms_body", smsBody); 
			    sendIntent.setType("vnd.android-dir/mms-sms");
			    startActivity(sendIntent);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				sms.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		} else if(v.getId() == R.id.facebook) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				facebook.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				facebook.setBackgroundResource(R.drawable.transparent);
				// The post is tried only when a network is active or connecting; otherwise a toast
				// shows the network error.
				if(isOnline()) {
					actionStatusPost(getString(R.string.facebook_share_msg));
				} else {
					Toast.makeText(settings.this, getString(R.string.network_error), Toast.LENGTH_LONG).show();
				}
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				facebook.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		} else if(v.getId() == R.id.twitter) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				twitterBtn.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				twitterBtn.setBackgroundResource(R.drawable.transparent);
				// TwitterHelper gets the share text directly, without the isOnline test used for
				// the Facebook row.
				TwitterHelper.getInstance().updateStatus(getString(R.string.twitter_share_msg));
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) { 
				twitterBtn.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		} else if(v.getId() == R.id.mail) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				mail.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				mail.setBackgroundResource(R.drawable.transparent);
		
				String emailBody = getString(R.string.email_share_msg);
				// The message/rfc822 type limits the chooser to mail apps; subject and body come
				// from string resources.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_share_subject));
				i.putExtra(Intent.EXTRA_TEXT, emailBody);
				startActivity(Intent.createChooser(i, getString(R.string.share_by_mail)));
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				mail.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		} else if(v.getId() == R.id.textView_website) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				site.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				site.setBackgroundResource(R.drawable.transparent);
				// Opens Constants.WEBSITE_LINK in whichever app handles ACTION_VIEW for that URI.
				Uri uri = Uri.parse(Constants.WEBSITE_LINK);  
				Intent i = new Intent(Intent.ACTION_VIEW, uri);  
				startActivity(i);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				site.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		} else if(v.getId() == R.id.privacyPolicy) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				privacy.setBackgroundResource(R.drawable.row_hover);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
				// Opens the privacy policy page in whichever app handles the view intent.
				privacy.setBackgroundResource(R.drawable.transparent);
				Uri uri = Uri.parse("http://www.privacychoice.org/policy/mobile?policy=27d1e40fb5ad979260bc9490dcedd020");  
				Intent i = new Intent(Intent.ACTION_VIEW, uri);  
				startActivity(i);
				return true;
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				privacy.setBackgroundResource(R.drawable.transparent);
				return true;
			}
		}
		// The touch counts as not consumed for views not listed above and for unhandled actions.
		return false;
	}
	
	/**
	 * This function will show a dialog for selecting the starting date of the events to be synced.
	 */
	private void showStartDateEventsSelectDailog() {
		// A new dialog is built only when none is showing, so a second toggle while it is open
		// does nothing. Otherwise the old instance is dropped and every view field is bound to the
		// new one.
		if(startDateEventsDialog == null || !startDateEventsDialog.isShowing()) {
			startDateEventsDialog = null;
			startDateEventsDialog = new Dialog(this);
			startDateEventsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			startDateEventsDialog.setContentView(R.layout.start_date_select_dialog);
			startDateEventsDialog.setCancelable(false);
			startDateEventsDialogSeekbar = (SeekBar) startDateEventsDialog.findViewById(R.id.startDateDialog_seekBar);
			startDateEventsDialogRadioGroup = (RadioGroup) startDateEventsDialog.findViewById(R.id.startDateDialog_radioGroup);
			startDateEventsDialogRadioBtn1 = (RadioButton) startDateEventsDialog.findViewById(R.id.startDateDialog_radio1);
			startDateEventsDialogRadioBtn2 = (RadioButton) startDateEventsDialog.findViewById(R.id.startDateDialog_radio2);
			startDateEventsDialogTextview = (TextView) startDateEventsDialog.findViewById(R.id.startDateDialog_textView);
			startDateEventsDialogDatePicker = (DatePicker) startDateEventsDialog.findViewById(R.id.startDateDialog_datePicker);
			startDateEventsDialogSaveBtn = (ImageButton) startDateEventsDialog.findViewById(R.id.startDateDialog_okBtn);
			startDateEventsDialogCancelBtn = (ImageButton) startDateEventsDialog.findViewById(R.id.startDateDialog_cancelBtn);
			// The stored type decides which half of the dialog starts active.
			startDateEventsCheckedType = preferences.getInt(context, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE);
			
			// type 2: relative (weeks back), type 1: absolute date, type 0: none
			if(startDateEventsCheckedType == Constants.START_DATE_CHECKED_EVENTS_TYPE_RELATIVE || startDateEventsCheckedType == Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE) {
				startDateEventsDialogRadioBtn1.setChecked(true);
				// The stored offset is turned back into whole weeks, e.g. 1814400000 → 3. Integer
				// division drops any partial week.
				startDateEventsSeekBarProgress = (int) (preferences.getLong(context, "startDateRelativeEvents", 0L) / Constants.WEEK_IN_MILLIS);
				startDateEventsDialogSeekbar.setProgress(startDateEventsSeekBarProgress);
				startDateEventsDialogSeekbar.setEnabled(true);
				startDateEventsDialogDatePicker.setEnabled(false);
				// The seek bar listener is attached further down, so the label is filled in by
				// hand for the starting value.
				String str = startDateEventsSeekBarProgress + " " + getString(R.string.weeks_back_sync_text);
				startDateEventsDialogTextview.setText(str);
				// NONE is promoted to RELATIVE here. Pressing Save without touching the radios
				// therefore stores a relative offset equal to the seek bar's value, 0 weeks when
				// no offset was stored.
				startDateEventsCheckedType = Constants.START_DATE_CHECKED_EVENTS_TYPE_RELATIVE;
			} else {
				startDateEventsDialogRadioBtn2.setChecked(true);
				// Parses the string written by Save as day, month name, year and time. Token 0 is
				// the day, token 1 is matched case-insensitively against monthArray to give the
				// 0-based month, token 2 is the year, and the time token is ignored.
				String[] date = preferences.getString(context, "startDateAbsoluteEvents", "1 Jan 1950 00:00:00").split(" ");
				eventDay = Integer.parseInt(date[0]);
				int i = 0;
				
				// The loop stops with i at the matching index; if monthArray[2] matches token 1,
				// eventMonth becomes 2.
				for(;i<monthArray.length;i++) {
					if(monthArray[i].equalsIgnoreCase(date[1])) {
						break;
					}
				}
				
				eventMonth = i;
				eventYear = Integer.parseInt(date[2]);
				// The picker gets no change listener; its values are read back only when Save is
				// pressed.
				startDateEventsDialogDatePicker.init(eventYear, eventMonth, eventDay, null);
				startDateEventsDialogSeekbar.setEnabled(false);
				startDateEventsDialogDatePicker.setEnabled(true);
			}
			
			// The radios only switch which control is enabled and which type Save will store;
			// nothing is written before Save.
			startDateEventsDialogRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    	@Override
		    	public void onCheckedChanged(RadioGroup group, int checkedId) {
		    		if(checkedId == R.id.startDateDialog_radio1) {
		    			startDateEventsDialogSeekbar.setEnabled(true);
		    			startDateEventsDialogDatePicker.setEnabled(false);
		    			startDateEventsCheckedType = Constants.START_DATE_CHECKED_EVENTS_TYPE_RELATIVE;
		    		} else {
		    			startDateEventsDialogSeekbar.setEnabled(false);
		    			startDateEventsDialogDatePicker.setEnabled(true);
		    			startDateEventsCheckedType = Constants.START_DATE_CHECKED_EVENTS_TYPE_ABSOLUTE;
		    		}
		    	}
		    });
			
			// Each move updates both the label and the field that Save reads; the start and stop
			// callbacks have no work.
			startDateEventsDialogSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					String str = progress + " " + getString(R.string.weeks_back_sync_text);
					startDateEventsDialogTextview.setText(str);
					startDateEventsSeekBarProgress = progress;
				}
			});
			
			startDateEventsDialogSaveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Save writes only the value of the active type, and the other stored value,
					// offset or date string, stays as it was.
					if(startDateEventsCheckedType == Constants.START_DATE_CHECKED_EVENTS_TYPE_RELATIVE) {
						String str = startDateEventsSeekBarProgress + " " + getString(R.string.weeks_back_sync_text);
						preferences.setInt(context, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_RELATIVE);
						// For example, progress 4 is stored as 4 × WEEK_IN_MILLIS, which onResume
						// and this dialog divide back to 4.
						preferences.setLong(context, "startDateRelativeEvents", startDateEventsSeekBarProgress * Constants.WEEK_IN_MILLIS);
						
						startDateText.setVisibility(View.VISIBLE);
						startDateText.setText(str);
					} else if(startDateEventsCheckedType == Constants.START_DATE_CHECKED_EVENTS_TYPE_ABSOLUTE) {
						eventYear = startDateEventsDialogDatePicker.getYear();
						eventMonth = startDateEventsDialogDatePicker.getMonth();
						eventDay = startDateEventsDialogDatePicker.getDayOfMonth();
						// Builds the string that the parser above reads back: day,
						// monthArray[month], year and a fixed midnight time.
						preferences.setString(context, "startDateAbsoluteEvents", eventDay + " " + monthArray[eventMonth] + " " + eventYear + " 00:00:00");
						preferences.setInt(context, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_ABSOLUTE);
						
						startDateText.setVisibility(View.VISIBLE);
						startDateText.setText(eventDay + " " + monthArray[eventMonth] + " " + eventYear);
					}
					
					// The box stays checked after Save, matching the stored type.
					startDateEventsDialog.dismiss();
				}
			});
			
			// Unchecking the box runs startDate's listener with fromResume false, which stores
			// type NONE and hides the label.
			startDateEventsDialogCancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startDateEventsDialog.dismiss(); 
					// The dialog opens only as the box is checked; Cancel stores no date, so it unchecks it.
					startDate.setChecked(false);
				}
			});
			
			startDateEventsDialog.show();
		}
	}
	
	/**
	 * This function will show a dialog for selecting the starting date of the tasks to be synced.
	 */
	private void showStartDateTasksSelectDailog() {
		// Mirrors the events dialog with the same layout, but bound to the task fields and the
		// Tasks preference keys.
		if(startDateTasksDialog == null || !startDateTasksDialog.isShowing()) {
			startDateTasksDialog = null;
			startDateTasksDialog = new Dialog(this);
			startDateTasksDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			startDateTasksDialog.setContentView(R.layout.start_date_select_dialog);
			startDateTasksDialog.setCancelable(false);
			startDateTasksDialogSeekbar = (SeekBar) startDateTasksDialog.findViewById(R.id.startDateDialog_seekBar);
			startDateTasksDialogRadioGroup = (RadioGroup) startDateTasksDialog.findViewById(R.id.startDateDialog_radioGroup);
			startDateTasksDialogRadioBtn1 = (RadioButton) startDateTasksDialog.findViewById(R.id.startDateDialog_radio1);
			startDateTasksDialogRadioBtn2 = (RadioButton) startDateTasksDialog.findViewById(R.id.startDateDialog_radio2);
			startDateTasksDialogTextview = (TextView) startDateTasksDialog.findViewById(R.id.startDateDialog_textView);
			startDateTasksDialogDatePicker = (DatePicker) startDateTasksDialog.findViewById(R.id.startDateDialog_datePicker);
			startDateTasksDialogSaveBtn = (ImageButton) startDateTasksDialog.findViewById(R.id.startDateDialog_okBtn);
			startDateTasksDialogCancelBtn = (ImageButton) startDateTasksDialog.findViewById(R.id.startDateDialog_cancelBtn);
			startDateTasksCheckedType = preferences.getInt(context, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE);
			
			// type 2: relative (weeks back), type 1: absolute date, type 0: none
			if(startDateTasksCheckedType == Constants.START_DATE_CHECKED_TASKS_TYPE_RELATIVE || startDateTasksCheckedType == Constants.START_DATE_CHECKED_TASKS_TYPE_NONE) {
				startDateTasksDialogRadioBtn1.setChecked(true);
				// Same whole-week conversion as for events, read from startDateRelativeTasks.
				startDateTasksSeekBarProgress = (int) (preferences.getLong(context, "startDateRelativeTasks", 0L) / Constants.WEEK_IN_MILLIS);
				startDateTasksDialogSeekbar.setProgress(startDateTasksSeekBarProgress);
				startDateTasksDialogSeekbar.setEnabled(true);
				startDateTasksDialogDatePicker.setEnabled(false);
				String str = startDateTasksSeekBarProgress + " " + getString(R.string.weeks_back_sync_text);
				startDateTasksDialogTextview.setText(str);
				// NONE is treated as RELATIVE here as well, so a plain Save stores an offset.
				startDateTasksCheckedType = Constants.START_DATE_CHECKED_TASKS_TYPE_RELATIVE;
			} else {
				startDateTasksDialogRadioBtn2.setChecked(true);
				// Same day, month-name, year and time layout as the events date, read from
				// startDateAbsoluteTasks.
				String[] date = preferences.getString(context, "startDateAbsoluteTasks", "1 Jan 1950 00:00:00").split(" ");
				taskDay = Integer.parseInt(date[0]);
				int i = 0;
				
				for(;i<monthArray.length;i++) {
					if(monthArray[i].equalsIgnoreCase(date[1])) {
						break;
					}
				}
				
				taskMonth = i;
				taskYear = Integer.parseInt(date[2]);
				startDateTasksDialogDatePicker.init(taskYear, taskMonth, taskDay, null);
				startDateTasksDialogSeekbar.setEnabled(false);
				startDateTasksDialogDatePicker.setEnabled(true);
			}
			
			// As for events, the radios only pick the enabled control and the type to save.
			startDateTasksDialogRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    	@Override
		    	public void onCheckedChanged(RadioGroup group, int checkedId) {
		    		if(checkedId == R.id.startDateDialog_radio1) {
		    			startDateTasksDialogSeekbar.setEnabled(true);
		    			startDateTasksDialogDatePicker.setEnabled(false);
		    			startDateTasksCheckedType = Constants.START_DATE_CHECKED_TASKS_TYPE_RELATIVE;
		    		} else {
		    			startDateTasksDialogSeekbar.setEnabled(false);
		    			startDateTasksDialogDatePicker.setEnabled(true);
		    			startDateTasksCheckedType = Constants.START_DATE_CHECKED_TASKS_TYPE_ABSOLUTE;
		    		}
		    	}
		    });
			
			startDateTasksDialogSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					String str = progress + " " + getString(R.string.weeks_back_sync_text);
					startDateTasksDialogTextview.setText(str);
					startDateTasksSeekBarProgress = progress;
				}
			});
			
			startDateTasksDialogSaveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stores only the tasks value of the active type, under the Tasks keys.
					if(startDateTasksCheckedType == Constants.START_DATE_CHECKED_TASKS_TYPE_RELATIVE) {
						String str = startDateTasksSeekBarProgress + " " + getString(R.string.weeks_back_sync_text);
						preferences.setInt(context, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_RELATIVE);
						preferences.setLong(context, "startDateRelativeTasks", startDateTasksSeekBarProgress * Constants.WEEK_IN_MILLIS);
						
						taskStartDateText.setVisibility(View.VISIBLE);
						taskStartDateText.setText(str);
					} else if(startDateTasksCheckedType == Constants.START_DATE_CHECKED_TASKS_TYPE_ABSOLUTE) {
						taskYear = startDateTasksDialogDatePicker.getYear();
						taskMonth = startDateTasksDialogDatePicker.getMonth();
						taskDay = startDateTasksDialogDatePicker.getDayOfMonth();
						// Written in the layout that onResume and the parser above split on
						// spaces.
						preferences.setString(context, "startDateAbsoluteTasks", taskDay + " " + monthArray[taskMonth] + " " + taskYear + " 00:00:00");
						preferences.setInt(context, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_ABSOLUTE);
						
						taskStartDateText.setVisibility(View.VISIBLE);
						taskStartDateText.setText(taskDay + " " + monthArray[taskMonth] + " " + taskYear);
					}
					
					startDateTasksDialog.dismiss();
				}
			});
			
			// Unchecking the box runs taskStartDateCheck's listener, which stores the tasks type
			// NONE and hides its label.
			startDateTasksDialogCancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startDateTasksDialog.dismiss(); 
					// The dialog opens only as the box is checked; Cancel stores no date, so it unchecks it.
					taskStartDateCheck.setChecked(false);
				}
			});
			
			startDateTasksDialog.show();
		}
	}
	
	/**
	 * this function will check whether the internet connection is available or not.
	 * @return returns true if connection is availble or returns false.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when no network is active, which counts as offline; a
	    // connection still being set up counts as online.
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	private void actionStatusPost(final String message) {
		// The delegate is set before login starts, so the success callback of this login reaches
		// it. On success the feed dialog opens with the app name and the message; errors and
		// logout have no handling here.
		FacebookHelper.getInstance().setFacebookSessionDelegate(new SRFacebookSessionCallback() {
			@Override
			public void onLoginSuccess() {
				// Feed parameters: the name comes from the app-name resource, the description from
				// the caller's message, plus a fixed link.
				Bundle params = new Bundle();
				params.putString("name", getString(R.string.app_name));
				params.putString("description", message);
				params.putString("link", "https://www.vendor.example");
				FacebookHelper.getInstance().showFBDialog(FacebookHelper.FBDialogType.FEED_DIALOG, params);
			}

			@Override
			public void onError(Exception exception) {

			}

			@Override
			public void onLogoutSuccess() {

			}
		});

		FacebookHelper.getInstance().login();
	}
	
	/**
	 * Function will be called on the resumption of the activity which will set the value of views from
	 * the settings saved in shared preferences.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The history callbacks write through currentContext, so it points to this screen while
		// the screen is in front.
		ApplicationSession.currentContext = this;

		// Raised before the start-date boxes are set below, so their listeners neither open a
		// dialog nor wipe stored dates; each branch lowers them again.
		fromResume = true;
		taskFromResume = true;

		// A setChecked that changes a box runs its listener. If autoSync was checked, unchecking
		// it here also clears the AUTO_CONTENT flags.
		if(preferences.getBol(context, "AUTO_SYNC", false)) {
			autoSync.setChecked(true);
		} else {
			autoSync.setChecked(false);
		}

		// NOTIFICATION counts as on when it was never stored.
		if(preferences.getBol(context, "NOTIFICATION", true)) {
			notification.setChecked(true);
		} else {
			notification.setChecked(false);
		}

		if(preferences.getBol(context, "deleteRemainingContacts", false)) {
			deleteRemainingContactsCheck.setChecked(true);
		} else {
			deleteRemainingContactsCheck.setChecked(false);
		}

		if(preferences.getBol(context, "deleteRemainingEvents", false)) {
			deleteRemainingEventsCheck.setChecked(true);
		} else {
			deleteRemainingEventsCheck.setChecked(false);
		}

		if(preferences.getBol(context, "deleteRemainingTasks", false)) {
			deleteRemainingTasksCheck.setChecked(true);
		} else {
			deleteRemainingTasksCheck.setChecked(false);
		}

		// Absolute type: the box is checked and the label shows the parsed day, month name and
		// year without the time.
		if(preferences.getInt(context, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE) == Constants.START_DATE_CHECKED_EVENTS_TYPE_ABSOLUTE) {
			startDate.setChecked(true);
			// Same tokens and month lookup as in the events dialog.
			String[] date = preferences.getString(context, "startDateAbsoluteEvents", "1 Jan 1950 00:00:00").split(" ");
			eventDay = Integer.parseInt(date[0]);
			int i =0;
			for(;i<monthArray.length;i++) {
				if(monthArray[i].equalsIgnoreCase(date[1])) {
					break;
				}
			}
			eventMonth = i;
			eventYear = Integer.parseInt(date[2]);
			startDateText.setVisibility(View.VISIBLE);
			startDateText.setText(eventDay + " " + monthArray[eventMonth] + " " + eventYear);
			fromResume = false;
		} else if(preferences.getInt(context, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE) == Constants.START_DATE_CHECKED_EVENTS_TYPE_RELATIVE){
			// Relative type: today's date goes into the event day fields, and the label shows the
			// stored offset in whole weeks.
			startDate.setChecked(true);
			Calendar cal = Calendar.getInstance();
			eventDay = cal.get(Calendar.DAY_OF_MONTH);
			eventMonth = cal.get(Calendar.MONTH);
			eventYear = cal.get(Calendar.YEAR);
			startDateEventsSeekBarProgress = (int) (preferences.getLong(context, "startDateRelativeEvents", 0L) / Constants.WEEK_IN_MILLIS);
			startDateText.setVisibility(View.VISIBLE);
			String str = startDateEventsSeekBarProgress + " " + getString(R.string.weeks_back_sync_text);
			startDateText.setText(str);
			fromResume = false;
		} else {
			// No start date: the box is unchecked and the label hidden.
			startDate.setChecked(false);
			Calendar cal = Calendar.getInstance();
			eventDay = cal.get(Calendar.DAY_OF_MONTH);
			eventMonth = cal.get(Calendar.MONTH);
			eventYear = cal.get(Calendar.YEAR);
			startDateText.setVisibility(View.GONE);
			startDateText.setText("");
			fromResume = false;
		}

		// Same three cases for tasks, read from the Tasks keys and lowering taskFromResume.
		if(preferences.getInt(context, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE) == Constants.START_DATE_CHECKED_TASKS_TYPE_ABSOLUTE) {
			taskStartDateCheck.setChecked(true);
			String[] date = preferences.getString(context, "startDateAbsoluteTasks", "1 Jan 1950 00:00:00").split(" ");
			taskDay = Integer.parseInt(date[0]);
			int i = 0;
			for(;i<monthArray.length;i++) {
				if(monthArray[i].equalsIgnoreCase(date[1])) {
					break;
				}
			}
			taskMonth = i;
			taskYear = Integer.parseInt(date[2]);
			taskStartDateText.setVisibility(View.VISIBLE);
			taskStartDateText.setText(taskDay + " " + monthArray[taskMonth] + " " + taskYear );
			taskFromResume = false;
		} else if(preferences.getInt(context, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE) == Constants.START_DATE_CHECKED_TASKS_TYPE_RELATIVE){
			taskStartDateCheck.setChecked(true);
			Calendar cal = Calendar.getInstance();
			taskDay = cal.get(Calendar.DAY_OF_MONTH);
			taskMonth = cal.get(Calendar.MONTH);
			taskYear = cal.get(Calendar.YEAR);
			// Whole weeks again; a partial week is dropped by the integer division.
			startDateTasksSeekBarProgress = (int) (preferences.getLong(context, "startDateRelativeTasks", 0L) / Constants.WEEK_IN_MILLIS);
			taskStartDateText.setVisibility(View.VISIBLE);
			String str = startDateTasksSeekBarProgress + " " + getString(R.string.weeks_back_sync_text);
			taskStartDateText.setText(str);
			taskFromResume = false;
		} else {
			taskStartDateCheck.setChecked(false);
			Calendar cal = Calendar.getInstance();
			taskDay = cal.get(Calendar.DAY_OF_MONTH);
			taskMonth = cal.get(Calendar.MONTH);
			taskYear = cal.get(Calendar.YEAR);
			taskStartDateText.setVisibility(View.GONE);
			taskStartDateText.setText("");
			taskFromResume = false;
		}

		// The priority keys default to PRIORITY_ANDROID, and any other stored value selects the
		// other button. A change of checked button fires the group listener, which writes the
		// value back.
		if(preferences.getInt(context, "priorityContacts", Constants.PRIORITY_ANDROID) == Constants.PRIORITY_ANDROID) {
			contactsPhone.setChecked(true);
		} else {
			contactsOutlook.setChecked(true);
		}

		if(preferences.getInt(context, "priorityEvents", Constants.PRIORITY_ANDROID) == Constants.PRIORITY_ANDROID) {
			eventsPhone.setChecked(true);
		} else {
			eventsOutlook.setChecked(true);
		}

		if(preferences.getInt(context, "priorityTasks", Constants.PRIORITY_ANDROID) == Constants.PRIORITY_ANDROID) {
			tasksPhone.setChecked(true);
		} else {
			tasksOutlook.setChecked(true);
		}
	}
	
	/**
	* @param id.
	* method to create various dialogs when called to create.
	* called when showDialog() will be called and dialog with id = passed argument will be created.
	*/
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 0 to 4 each build a non-cancelable AlertDialog, and any other id returns null. The
		// platform keeps a managed dialog after it is first built; removeDialog drops that copy so
		// the next showDialog builds it again.
		Dialog dialog = null;
		switch(id) {
		
		case 0: {
			dialog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle("Contents to Sync")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Writes one AUTO_CONTENTi flag per item from itemsChecked. The
						// multi-choice list updates that array itself, so its click listener has
						// nothing to do.
						for(int i=0;i<items.length;i++) {
							preferences.setBol(settings.this, "AUTO_CONTENT"+i, itemsChecked[i]);
						}
						settings.this.removeDialog(0);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						settings.this.removeDialog(0);
					}
				})
				.setMultiChoiceItems(items, itemsChecked, new DialogInterface.OnMultiChoiceClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					}
				})
				
				.create();
			break;
		}
		case 1: {
			// The item shown as selected comes from AUTO_DIRECTION, defaulting to 0.
			dialog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle("Sync Direction")	
				
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// If the previous showing ended in Cancel, selected stays -1 until an item
						// is tapped, and OK then stores nothing.
						if(selected > -1) {
							preferences.setInt(settings.this, "AUTO_DIRECTION", selected);
						}
						settings.this.removeDialog(1);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selected = -1;
						settings.this.removeDialog(1);
					}
				})
				.setSingleChoiceItems(direction, preferences.getInt(context, "AUTO_DIRECTION", 0), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selected = which;
					}
				})
				
				.create();
			
			break;
		}
		case 2: {
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle(getString(R.string.confirmation))					
			.setMessage(getString(R.string.default_settings_confirmation))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// Resets the widgets, whose listeners write the default values.
				defaultSettings();
				}
			})

			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					settings.this.removeDialog(2);
				}
			})

			.create();
			
			break;
		}
		
		case 3: {
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle(getString(R.string.confirmation))					
			.setMessage(getString(R.string.reset_sync_confirmation))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {	

				public void onClick(DialogInterface dialog, int whichButton) {
					// Starts rebuilding the history files; the HistoryManager callbacks then set
					// the getHistory and reset_history flags.
					resetSyncHistory();
				}
			})

			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					settings.this.removeDialog(3);
				}
			})

			.create();
			
			break;
		}
		
		case 4: {
			dialog = new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle(getString(R.string.limited_edition))					
			.setMessage(getString(R.string.full_version_feature_msg))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.buy_full), new DialogInterface.OnClickListener() {	

				public void onClick(DialogInterface dialog, int whichButton) {
					 Intent i = new Intent(Intent.ACTION_VIEW);
				     // Opens the store page for the package id given in the URI.
				     i.setData(Uri.parse("market://details?id=com.gp.syncroid.full"));
				     startActivity(i);
				}
			})

			.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					settings.this.removeDialog(4);
				}
			})

			.create();
			
			break;
		}
		
		}
		
		return dialog;
	}

	@Override
	public void onHistoryCreationStarted() {
		// getHistory is true while the history files are being created.
		preferences.setBol(ApplicationSession.currentContext, "getHistory", true);
	}

	@Override
	public void onHistoryCreationEnded() {
		// Clears getHistory and raises reset_history once creation ends.
		preferences.setBol(ApplicationSession.currentContext, "getHistory", false);
		preferences.setBol(ApplicationSession.currentContext, "reset_history", true);
	}
    
    /**
     * Any open instance is dismissed first and a new dialog is built, so at most one auto-sync
     * dialog shows. Save starts disabled and turns on only when a content box and a direction are
     * both chosen.
     */
    public void showAutoSyncSettingsDialog() {
    	
    	if(autoSyncDialog != null && autoSyncDialog.isShowing()) {
    		autoSyncDialog.dismiss();
    	}
    	
    	autoSyncDialog = null;
    	autoSyncDialog = new Dialog(this);
		autoSyncDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		autoSyncDialog.setContentView(R.layout.autosync_dialog);
		autoSyncDialog.setCancelable(false);
		
		aytosyncDialogLayout = (RelativeLayout) autoSyncDialog.findViewById(R.id.mainLayout);
		try {
			// As in onCreate, a scaling error leaves the dialog unscaled.
			ViewFactory.getInstance().scaleView(aytosyncDialogLayout);
		} catch(Exception e) {
		}
		
		_contacts = (CheckBox) autoSyncDialog.findViewById(R.id.checkBox_contacts);
		_calenders = (CheckBox) autoSyncDialog.findViewById(R.id.checkBox_calenders);
		_tasks = (CheckBox) autoSyncDialog.findViewById(R.id.checkBox_tasks);
		
		twoWaySyncRadio = (RadioButton) autoSyncDialog.findViewById(R.id.main_RadioBtn_2Way);
		phoneToOutlookRadio = (RadioButton) autoSyncDialog.findViewById(R.id.main_RadioBtn_P2O);
    	OutlookToPhoneRadio = (RadioButton) autoSyncDialog.findViewById(R.id.main_RadioBtn_O2P);
    	
    	save = (ImageButton) autoSyncDialog.findViewById(R.id.saveBtn);
    	save.setEnabled(false);
    	cancel = (ImageButton) autoSyncDialog.findViewById(R.id.cancelBtn);
    	syncWith = (TextView) autoSyncDialog.findViewById(R.id.syncWith);
    	// Shows DEVICE_NAME, or the "none" string when no device name is stored.
    	syncWith.setText(getString(R.string.sync_with) + " " + preferences.getString(context, "DEVICE_NAME", getString(R.string.none)));
    	
		save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Only checked boxes are written, as true; unchecked ones keep their stored value.
				// For example, with contacts checked and two-way chosen, Save stores AUTO_CONTENT0
				// true and DIRECTION_AUTOSYNC 3. It then checks autoSync, whose listener stores
				// AUTO_SYNC true.
				if(_contacts.isChecked()) {
					preferences.setBol(context, "AUTO_CONTENT0", true);
				}
				
				if(_calenders.isChecked()) {
					preferences.setBol(context, "AUTO_CONTENT1", true);
				}
				
				if(_tasks.isChecked()) {
					preferences.setBol(context, "AUTO_CONTENT2", true);
				}
				
				// syncDirection is 1, 2 or 3 here, because Save is enabled only after a direction
				// radio has set it.
				preferences.setInt(context, "DIRECTION_AUTOSYNC", syncDirection);
				autoSync.setChecked(true);
				autoSyncDialog.dismiss();
				// Resetting the flags makes the next dialog start with no content and no direction
				// chosen.
				contentFlag = false;
				wayFlag = false;
				syncDirection = -1;
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel stores nothing; only the shared flags are reset.
				autoSyncDialog.cancel();
				contentFlag = false;
				wayFlag = false;
				syncDirection = -1;				
			}
		});
		
		// Checking any content box sets contentFlag and enables Save if a direction exists.
		// Unchecking one disables Save only when the other two are unchecked as well.
		_contacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					if(wayFlag) {
						save.setEnabled(true);
					}
						contentFlag = true;
				} else if(!_calenders.isChecked() && !_tasks.isChecked()) {
					contentFlag = false;
					save.setEnabled(false);
				}
			}
		});
		
		_calenders.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					if(wayFlag) {
						save.setEnabled(true);
					}
					contentFlag = true;
				} else if(!_contacts.isChecked() && !_tasks.isChecked()) {
					contentFlag = false;
					save.setEnabled(false);
				}
			}
		});
		
		_tasks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					if(wayFlag) {
						save.setEnabled(true);
					}
					contentFlag = true;
				} else if(!_calenders.isChecked() && !_contacts.isChecked()) {
					contentFlag = false;
					save.setEnabled(false);
				}
			}
		});
		
		// sync direction: 3 = two way, 1 = phone to Outlook, 2 = Outlook to phone
		twoWaySyncRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// These radios are cleared by hand, so each listener acts only when isChecked is
				// true; the unchecks it causes in the other two are ignored.
				if(isChecked) {
					syncDirection = 3;
					phoneToOutlookRadio.setChecked(false);
					OutlookToPhoneRadio.setChecked(false);
					wayFlag = true;
					if(contentFlag) {
						save.setEnabled(true);
					}
				}
			}
		});
		
		phoneToOutlookRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					syncDirection = 1;
					twoWaySyncRadio.setChecked(false);
					OutlookToPhoneRadio.setChecked(false);
					wayFlag = true;
					if(contentFlag) {
						save.setEnabled(true);
					}
				}
			}
		});
		
		OutlookToPhoneRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					syncDirection = 2;
					phoneToOutlookRadio.setChecked(false);
					twoWaySyncRadio.setChecked(false);
					wayFlag = true;
					if(contentFlag) {
						save.setEnabled(true);
					}
				}
			}
		});
		
		autoSyncDialog.show();
    }
    
}
