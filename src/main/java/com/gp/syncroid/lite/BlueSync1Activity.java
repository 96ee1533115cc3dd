/*
 * Runs the main screen of a phone-to-desktop sync: it opens a Bluetooth or Wi-Fi link, runs a
 * version handshake over the shared streams, then runs the checked contacts, calendar and task
 * sections one at a time on WorkerThread instances that report back through progressHandler.
 * Static fields (connected, InStream/OutStream, syncNumber, syncCurrentNumber, transactDataFlag,
 * isSyncing, showBluetoothError) are shared across the UI thread, the handler and background
 * threads. The usual path is sync button, then showConnectionSelectDialog, then syncButtonHandler
 * to connect, then onConnection for the handshake; a later tap runs the sections. Each section's
 * HIDE_PROGRESS_BAR_HORIZONTAL message either advances to the next section or, after the last one,
 * swaps summaries with the peer and drops the link. Startup also handles the EULA, the tutorial or
 * reminder, history files, the auto-sync prompt, the account check and the calendar list.
 */
package com.gp.syncroid.lite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syncroid.wifi.WifiConnectionHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class BlueSync1Activity extends Activity implements Eula.OnEulaAgreedTo, HistoryManagerDelegate{
	/**
	 * Message codes for progressHandler. Each has its own value, so one switch can tell apart the
	 * spinner, the horizontal dialog and link-loss messages sent by this class and by worker
	 * threads.
	 */
	public final static int HIDE_PROGRESS_BAR = 1;
	public final static int SHOW_PROGRESS_BAR = 0;
	public final static int START_IMPORT = 2;
	public final static int UPDATE_STATUS = 3;
	public final static int CHANGE_PROGRESS_MSG = 4;
	public final static int SHOW_PROGRESS_BAR_HORIZONTAL = 5;
	public final static int HIDE_PROGRESS_BAR_HORIZONTAL = 6;
	public final static int CHANGE_PROGRESS_MSG_HORIZONTAL = 7;
	public final static int CHANGE_PROGRESS_HORIZONTAL = 8;
	public final static int BLUETOOTH_CONNECTION_LOST = 9;

	/**
	 * A new instance bound to progressHandler replaces this one each time a Bluetooth connection
	 * screen is about to open.
	 */
	public static CheckConnectionThread connectionCheckThread;
	/**
	 * Notification id 12 is posted when a section's horizontal dialog appears. It is cancelled at
	 * the end of a section, on stop, on link loss and on destroy, each time only while the
	 * NOTIFICATION preference is true.
	 */
	public NotificationManager mNM;
	public int curCreated = 0;
	public int curUpdated = 0;
	public String currentAction="";

	/**
	 * Dialog ids for showDialog/onCreateDialog. The literals 5 and 6 used elsewhere are
	 * FULL_VERSION_FEATURES_ALERT and FULL_VERSION_END_SYNC_ALERT.
	 */
	public static final int CONTACTS_ALERT = 1;
	public static final int CALENDERS_ALERT = 2;
	public static final int DIRECTION_ALERT = 3;
	public static final int VERSION_MISMATCH_ALERT = 4;
	public static final int FULL_VERSION_FEATURES_ALERT = 5;
	public static final int FULL_VERSION_END_SYNC_ALERT = 6;

	/**
	 * Request codes that let onActivityResult tell which started screen has returned.
	 */
	private final int TUTORIAL_REQUEST_CODE = 1001;
	private final int AUTOSYNC_REQUEST_CODE = 1002;
	private final int BLUETOOTH_CONNECTION_REQUEST_CODE = 1003;
	private final int SUMMARY_RESULT = 1004;
	
	/**
	 * True once a link is up. The Wi-Fi success callbacks set it here. When the Bluetooth screen
	 * returns, onActivityResult expects it to be true already. Stop, link loss, quit, back and the
	 * end of a full sync clear it.
	 */
	public static boolean connected = false;
	public static TextView syncWith;
	public static BluetoothSocket socket = null;
	public static Context context;
	/**
	 * Reset on entry to syncButtonHandler and autoSyncHandler. Only the two-way section methods
	 * read it, and each runs right after the branch that loaded it from a preference.
	 */
	public static int priority = Constants.PRIORITY_OUTLOOK;
	private Dialog selectionDialog = null;
	private Dialog autoSyncDialog = null;
	String[] dir_values;
	ProgressDialog mprogress;
	public static boolean start_Auto_sync = false;
	/**
	 * Filled at the end of onCreate from Utility.getSyncroidCalenderId, with -1 until then.
	 */
	public static int SR_Calendar_id = -1;
	public static int Task_id = -1;

	CheckBox _contacts, _calenders, _tasks;
	TextView lastSyncTime, lastDate;
	RadioButton twoWaySyncRadio, phoneToOutlookRadio, OutlookToPhoneRadio;
	PowerManager.WakeLock wakeLock;
	Notification notification;

	// horizontal progress dialog views
	ProgressBar horProgress;
	TextView horDialogMsg;
	TextView horDialogTitle;
	TextView horDialogFile;
	ImageButton stopSyncButton;
	public static int currentProgress = 0;
	public static int Maxprogress = 0;
	/**
	 * syncCurrentNumber is the 1-based position of the next section among the checked ones.
	 * syncNumber counts the sections still to run, the current one included. With all three
	 * checked they start at 1 and 3, then go to 2 and 2, then to 3 and 1, and then the summary
	 * runs.
	 */
	public static int syncCurrentNumber = 1;
	public static int syncNumber = 0;
	/**
	 * Set when the horizontal dialog appears, and cleared on stop, on link loss and after the
	 * final summary.
	 */
	public static boolean isSyncing = false;
	/**
	 * While true, a finished section may chain to the next one or start the summary. Stop, link
	 * loss and the end of the summary thread clear it, so a late end message does nothing more.
	 */
	public static boolean transactDataFlag = true;
	public static boolean checkFlag = true;
	/**
	 * False keeps the interrupted alert from showing when the link is dropped on purpose, after
	 * the stop button or the final summary. It turns true again when a section's dialog opens.
	 */
	public static boolean showBluetoothError = true;


	/**
	 * checkAccount only ever sets these to true and never resets them, so a result found once
	 * still holds on later calls.
	 */
	public static boolean flagAcount = false;
	public static boolean flagTask = false;
	public static boolean flagCalendar = false;
	/**
	 * Stays 0 until a radio or the auto-sync preference sets it, and any value but 1 to 3 leads to
	 * DIRECTION_ALERT. The two-way radio's listener never sets 3, so 3 only comes from the
	 * DIRECTION_AUTOSYNC preference.
	 */
	int sync_direction;//1 from phone, 2 from outlook, 3 two way

	private ImageButton sync;

	boolean connectionError = true;

	/**
	 * One pair of streams is shared by the handshake, every worker thread, the summary exchange
	 * and the disconnect message. The Wi-Fi callbacks below assign them.
	 */
	public static InputStream InStream;
	public static OutputStream OutStream;
	private RelativeLayout mainLayout;
	/**
	 * Built once in onCreate and shown or hidden per section, never dismissed, so the views looked
	 * up from it stay valid for the activity's life.
	 */
	private Dialog progressDialog; 
	private Dialog reminderDialog;
	

	@Override
	protected void onDestroy() {
		// The wake lock acquired in onCreate is released first. Any exception in this block skips
		// the cleanup steps after it.
		try {
			wakeLock.release();
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// Puts Bluetooth back as it was at launch: turned on again if it was on then, turned
			// off otherwise.
			if(ApplicationSession.isBlutoothEnableAtStart) {
				if(!mBluetoothAdapter.isEnabled()) {
					mBluetoothAdapter.enable();
				}
			} else {
				mBluetoothAdapter.disable();
			}
			WifiConnectionHelper.getInstance().resetConnection();
			
			if(preferences.getBol(context, "NOTIFICATION", true)) {
				mNM.cancel(12);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// System.exit ends the process, so the static fields above start from their initial values
		// on the next launch.
		System.runFinalization();
		System.exit(0);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_layout);

		// The helpers get this activity before any handler or sync method touches contacts,
		// events, tasks or Wi-Fi.
		ApplicationSession.appContext = this;
		ContactsHelper.getInstance().init(this);
		EventsHelper.getInstance().init(this);
		TasksHelper.getInstance().init(this);
		WifiConnectionHelper.getInstance().init(this);
		
		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		
		// A scaling failure is ignored, and the layout keeps its unscaled sizes.
		try {
			ViewFactory.getInstance().scaleView(mainLayout);
		} catch (Exception ex) {
			
		}
		
		// The flag is only set to true here. onDestroy and the end-of-sync thread read it to
		// decide whether Bluetooth should be turned back on.
		if(BluetoothAdapter.getDefaultAdapter()!=null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			ApplicationSession.isBlutoothEnableAtStart = true;
		}
		
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Tapping the ongoing notification reopens this activity. SINGLE_TOP reuses the instance
		// when it is already on top instead of stacking a new one.
		Intent ii=new Intent(this,BlueSync1Activity.class);
		ii.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, ii, 0);

		notification=new Notification(R.drawable.sync_icon, getString(R.string.app_name),System.currentTimeMillis());
		notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.outlook_sync_in_progress), contentIntent);
		// An ongoing event stays in the shade until code cancels id 12.
		notification.flags = Notification.FLAG_ONGOING_EVENT;

		//checks for EULA 
		if (Eula.show(this)) {
			onEulaAgreedTo();
		}

		// The index equals the direction number: 1, 2 and 3 label the three modes in
		// syncButtonHandler. The auto-sync prompt reads it with a stored index that defaults to 0.
		dir_values = getResources().getStringArray(R.array.direction);
		PowerManager manager=(PowerManager)getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running while the screen is off, so a long section
		// isn't suspended. It is held for the whole life of the activity.
		wakeLock=manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
		wakeLock.acquire();


		context=this;


		sync =(ImageButton)findViewById(R.id.main_syncBtn);
		twoWaySyncRadio = (RadioButton)findViewById(R.id.main_RadioBtn_2Way);
		phoneToOutlookRadio = (RadioButton)findViewById(R.id.main_RadioBtn_P2O);
		OutlookToPhoneRadio = (RadioButton)findViewById(R.id.main_RadioBtn_O2P);
		_contacts =(CheckBox)findViewById(R.id.checkBox_contacts);
		_calenders =(CheckBox)findViewById(R.id.checkBox_calenders);
		_tasks =(CheckBox)findViewById(R.id.checkBox_tasks);

		syncWith = (TextView) findViewById(R.id.main_syncDevice);
		lastDate = (TextView)findViewById(R.id.main_lastSyncDate);
		lastSyncTime = (TextView)findViewById(R.id.main_lastSyncTime);

		
		// Not cancelable, so the back key can't close it during a section. Only the stop button,
		// the end handler or the loss handler hide it.
		progressDialog = new Dialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.hor_progress_dialog);    	
		progressDialog.setCancelable(false);
		horProgress = (ProgressBar) progressDialog.findViewById(R.id.hor_progressBar);
		horDialogMsg = (TextView) progressDialog.findViewById(R.id.syncDirection);
		horDialogTitle = (TextView) progressDialog.findViewById(R.id.dialogTitle);
		horDialogFile = (TextView) progressDialog.findViewById(R.id.syncFile);
		stopSyncButton = (ImageButton) progressDialog.findViewById(R.id.stop_syncBtn);
		progressImage = (ImageView) progressDialog.findViewById(R.id.hor_progressBlockImage);

		// After confirming, this turns Bluetooth off, resets Wi-Fi and clears every run flag. With
		// transactDataFlag false, no later end message chains to a next section. With
		// showBluetoothError false, a loss message that follows shows no alert.
		stopSyncButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				new AlertDialog.Builder(BlueSync1Activity.this).setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)

				.setTitle(getString(R.string.stop_sync_confirmation))
				.setMessage(getString(R.string.stop_sync_confirmation_msg))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						if(mBluetoothAdapter.isEnabled()) {
							mBluetoothAdapter.disable();
						}	
						WifiConnectionHelper.getInstance().resetConnection();
						ApplicationSession.pairedDevice = getString(R.string.none);
						syncWith.setText(getString(R.string.paired_with) + " " +ApplicationSession.pairedDevice);
						showBluetoothError = false;
						checkFlag=false;				
						isSyncing = false;	
						transactDataFlag = false;
						connected = false;
						if(progressDialog.isShowing()) {
							progressDialog.hide();
							if(preferences.getBol(context, "NOTIFICATION", true)) {
								mNM.cancel(12);
							}
						}
						sync.setImageResource(R.drawable.connect);
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						removeDialog(CONTACTS_ALERT);
					}
				})
				.create().show();
			}
		});

		// Two-way can't be picked by hand. Checking it unchecks it at once and shows the
		// full-version dialog, id 5.
		twoWaySyncRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					twoWaySyncRadio.setChecked(false);
					showDialog(5);
				}
			}
		});

		// The three radios clear each other by hand inside these listeners, and only the one-way
		// listeners store a direction.
		phoneToOutlookRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					sync_direction =1;
					twoWaySyncRadio.setChecked(false);
					OutlookToPhoneRadio.setChecked(false);
				}
			}
		});

		OutlookToPhoneRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked) {
					sync_direction =2;
					phoneToOutlookRadio.setChecked(false);
					twoWaySyncRadio.setChecked(false);
				}
			}
		});


		// When not connected, the button only offers the link choice. When connected, it counts
		// the checked boxes into syncNumber and starts at section 1. For example, contacts and
		// tasks checked gives syncNumber 2.
		sync.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!connected) {
					showConnectionSelectDialog();
				} else {
					ApplicationSession.resetVariables();
					transactDataFlag = true;
					syncCurrentNumber = 1;
					syncNumber = 0;
					if(_calenders.isChecked()) {
						syncNumber++;
					}
					if(_contacts.isChecked()) {
						syncNumber++;
					}
					if(_tasks.isChecked()) {
						syncNumber++;
					}
					syncButtonHandler();
				}
			}
		});

		// The prompt appears on every launch while AUTO_SYNC is on and shows the saved device,
		// mode and contents. OK sets start_Auto_sync, which onActivityResult needs before it goes
		// on after a Bluetooth connect.
		start_Auto_sync = false;
		if(preferences.getBol(context, "AUTO_SYNC", false)) {
			autoSyncDialog = new Dialog(this);
			autoSyncDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			autoSyncDialog.setContentView(R.layout.autosync_start_dialog);
			autoSyncDialog.setCancelable(false);
			TextView syncWithTV = (TextView) autoSyncDialog.findViewById(R.id.syncWith);
			TextView syncModeTV = (TextView) autoSyncDialog.findViewById(R.id.syncMode);
			TextView syncContentTV = (TextView) autoSyncDialog.findViewById(R.id.syncContent);
			ImageButton autoSyncOkBtn = (ImageButton) autoSyncDialog.findViewById(R.id.okBtn);
			ImageButton autoSyncCancelBtn = (ImageButton) autoSyncDialog.findViewById(R.id.cancelBtn);

			syncWithTV.setText(preferences.getString(context, "DEVICE_NAME", getString(R.string.none)));
			syncModeTV.setText(dir_values[preferences.getInt(context, "DIRECTION_AUTOSYNC", 0)]);
			syncContentTV.setText(getContentNames());

			autoSyncOkBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					start_Auto_sync = true;
					autoSyncDialog.dismiss();
					autoSyncHandler();
				}
			});

			autoSyncCancelBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					autoSyncDialog.dismiss();
				}
			});
			autoSyncDialog.show();
		}
		//opens the account setup when the sync account or its calendars are missing
		if (!checkAccount())
		{
			Intent i = new Intent(this, AccountActivity.class);
			startActivity(i);
		}
		// lists the calendars after a short delay
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			
			@Override
			public void run() {
				listAllCalendars();
			}
		}, 1000);
		SR_Calendar_id = Utility.getSyncroidCalenderId(this);

	}
	
	/**
	 * Rebuilds ApplicationSession.allCalendarsList from the calendar provider, leaving out the
	 * calendar whose id Utility.getTaskId returns. Row 0 is a synthetic entry with id -1, checked
	 * only when every real calendar is checked. For example, the preference "3,7," with calendars
	 * 3 and 5 gives 3 checked and 5 unchecked, rewrites the preference to "3," and leaves row 0
	 * unchecked.
	 */
	private void listAllCalendars() {
		String uri;
		String displayName;
		// The preference holds either "all" or a comma list of ids. Empty pieces from a trailing
		// comma are skipped, and a non-numeric piece makes parseInt throw.
		String checkedCalendarsStr = preferences.getString(context, "checkedCalendars", "all");
		boolean isAllChecked = checkedCalendarsStr.equals("all");
		ArrayList<Integer> checkedCalendarIdsArray = null;
		if(!isAllChecked) {
			checkedCalendarIdsArray = new ArrayList<Integer>();
			String[] checkedCalendarIds = checkedCalendarsStr.split(",");
			for(int i=0; i<checkedCalendarIds.length; i++) {
				if(!checkedCalendarIds[i].equals("")) {
					checkedCalendarIdsArray.add(Integer.parseInt(checkedCalendarIds[i]));
				}
			}
		}
		
		ApplicationSession.allCalendarsList.clear();
		
		// The provider authority changed after API 7, so older devices use the short form.
		if(Build.VERSION.SDK_INT <= 7) {
			uri = "content://calendar/";
		} else {
			uri = "content://com.android.calendar/";
		}
		// From API 14 the display-name column is named calendar_displayName.
		if(Build.VERSION.SDK_INT >= 14) {
			displayName = "calendar_displayName";
		} else {
			displayName = "displayName";
		}
		String[] whereArgs=new String[]{String.valueOf(Utility.getTaskId(this))};
		CalendarModel calM = new CalendarModel();
		calM.id = -1;
		calM.calendarName = getString(R.string.selected_Calendar);
		calM.isChecked = false;
		
		ApplicationSession.allCalendarsList.add(calM);
		
		ContentResolver contentResolver = getContentResolver();
		Cursor cursorT = contentResolver.query(Uri.parse(uri+"/calendars"), null, "_id != ?", whereArgs, null);	
		boolean checkedAll = true;
		String validatedCheckedCalendarsStr ="";
		if(cursorT!=null) {

			if(cursorT.getCount()>0){
				cursorT.moveToFirst();
				do {
				CalendarModel calendarM = new CalendarModel();
				calendarM.id=cursorT.getInt(cursorT.getColumnIndex("_id"));
				calendarM.calendarName=cursorT.getString(cursorT.getColumnIndex(displayName));
				calendarM.isChecked = isAllChecked ?true:checkedCalendarIdsArray.contains(calendarM.id);
				
				// checkedAll stays true only while every row so far is checked. An empty cursor
				// leaves it true, so with no calendars row 0 shows as checked.
				if(checkedAll && calendarM.isChecked) {
					checkedAll = true;
				} else {
					checkedAll = false;
				}
				
				ApplicationSession.allCalendarsList.add(calendarM);
				// The hash is keyed by the id string, so a repeat call replaces its entries
				// instead of adding new ones.
				ApplicationSession.allCalendarsHash.put(calendarM.id+"", calendarM);
				
				if(calendarM.isChecked) {
					ApplicationSession.calendarIds.add(calendarM.id+"");
					validatedCheckedCalendarsStr += calendarM.id+",";
				}
			}while(cursorT.moveToNext());
			}	
			cursorT.close();
		}
		
		// Only an explicit list is rewritten, and it keeps just the ids still present. "all" stays
		// "all".
		if(!isAllChecked) {
			preferences.setString(context, "checkedCalendars", validatedCheckedCalendarsStr);
		}
		
		ApplicationSession.allCalendarsList.get(0).isChecked = checkedAll;
	}

	
	
	/**
	 * Returns true only when an account named account_name exists and calendars named with that
	 * name plus " Tasks" and plus " Calendar" both exist. Each test sets its static flag, and the
	 * result ANDs all three.
	 */
	public boolean checkAccount() {
		String uri;
		String whereAs;
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccounts();
		String accName="";
		for (int i=0 ; i < accounts.length; i++) {
			accName=accounts[i].name;
			if(accName.equalsIgnoreCase(getString(R.string.account_name)))
				flagAcount = true;
		}
		// The same API-level switches as in listAllCalendars pick the authority and the name
		// column.
		if(Build.VERSION.SDK_INT <= 7) {
			uri = "content://calendar/";
		} else {
			uri = "content://com.android.calendar/";
		}
		if(Build.VERSION.SDK_INT >= 14) {
			whereAs = "calendar_displayName";
		} else {
			whereAs = "displayName";
		}
		ContentResolver contentResolver = getContentResolver();
		Cursor cursorT = contentResolver.query(Uri.parse(uri+"/calendars") , new String[] { "_id" }, whereAs+"=?", new String[] {getString(R.string.account_name)+" Tasks"}, null);
		if(cursorT!=null) {

			if(cursorT.getCount()>0){
				flagTask = true;
			}
			cursorT.close();
		}
		Cursor cursorC = contentResolver.query(Uri.parse(uri+"/calendars") , new String[] { "_id" }, whereAs+"=?", new String[] {getString(R.string.account_name)+" Calendar"}, null);
		if(cursorC!=null) {

			if(cursorC.getCount()>0){
				flagCalendar = true;
			}
			cursorC.close();
		}
		return flagAcount&&flagTask&&flagCalendar;
	}


	/**
	 * This is the entry point both for the first tap, which connects, and for each section of a
	 * sync. priority is PRIORITY_NONE for one-way runs. For two-way runs it comes from the per-type
	 * preference, default 1.
	 */
	public void syncButtonHandler(){		
		priority = Constants.PRIORITY_NONE;

		if(!connected) {
			if(ApplicationSession.isBluetoothSelected) { //for bluetooth
				if(connectionCheckThread!=null) {
					connectionCheckThread = null;
				}
				// Replaced before the Bluetooth screen opens. The screen's result comes back under
				// BLUETOOTH_CONNECTION_REQUEST_CODE, where onActivityResult calls onConnection on
				// success.
				connectionCheckThread = new CheckConnectionThread(progressHandler);
				
				startActivityForResult(new Intent(context, BluetoothConnection.class), BLUETOOTH_CONNECTION_REQUEST_CODE);
			} else { //for wifi
				// The helper's callbacks are posted to the main looper before any view, dialog or
				// shared field is touched, so the UI updates run on the UI thread.
				final ProgressDialog pDialog = new ProgressDialog(this);
				pDialog.setMessage("Please wait");
				pDialog.setCancelable(false);
				pDialog.show();
				
				WifiConnectionHelper.getInstance().startConnection(new WifiConnectionHelper.ConnectionListenter() {
					
					public void onConnectionSuccess(final InputStream inputStream, final OutputStream outputStream, final String serverName) {
						final Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							
							public void run() {
								InStream = inputStream;
								OutStream = outputStream;
								connected = true;
								ApplicationSession.pairedDevice = serverName;
								syncWith.setText(getString(R.string.paired_with) + " " +ApplicationSession.pairedDevice);
								pDialog.cancel();
								// The Wi-Fi streams are in place at this point, so onConnection
								// can start the handshake.
								onConnection();
							}
						});
					}
					
					public void onConnectionFailure() {
						final Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							
							public void run() {
								connected = false;
								pDialog.cancel();
								sync.setImageResource(R.drawable.connect);
								// On failure the button goes back to the connect icon, and the
								// static flags keep their previous values apart from connected.
								Toast.makeText(BlueSync1Activity.context, BlueSync1Activity.this.getString(R.string.pc_client_error), Toast.LENGTH_LONG).show();
							}
						});
					}
				});
			}
			
		} else {

			// Sections always run in the order contacts, events, tasks, skipping unchecked ones.
			// With contacts and tasks checked, syncCurrentNumber 1 runs contacts and 2 runs tasks.
			// DIRECTION_ALERT is shown when no direction is set.
			if(_contacts.isChecked() && !_calenders.isChecked() && !_tasks.isChecked()) {
				if(sync_direction == 1) { //from phone to outlook
					phoneToOutlookContacts();
				} else if(sync_direction ==2) { //from outlook to phone
					outlookToPhoneContacts();
				} else if(sync_direction ==3) { //two way sync 
					priority = preferences.getInt(context, "priorityContacts",Constants.PRIORITY_ANDROID);
					twowayContactsSync();					
				} else {
					showDialog(DIRECTION_ALERT);
				}

			} else if(!_contacts.isChecked() && _calenders.isChecked() && !_tasks.isChecked()) {

				if(sync_direction == 1) { //from phone to outlook
					phoneToOutlookEvents();
				} else if(sync_direction ==2) { //from outlook to phone
					outlookToPhoneEvents();
				} else if(sync_direction ==3) { //two way sync 
					priority = preferences.getInt(context, "priorityEvents",Constants.PRIORITY_ANDROID);
					twowayEventsSync();
				} else {
					showDialog(DIRECTION_ALERT);
				}

			} else if(!_contacts.isChecked() && !_calenders.isChecked() && _tasks.isChecked()) { //tasks selected
				if(sync_direction == 1) { //from phone to outlook
					phoneToOutlookTasks();
				} else if(sync_direction ==2) { //from outlook to phone
					outlookToPhoneTasks();
				} else if(sync_direction ==3) { //two way sync 
					priority = preferences.getInt(context, "priorityTasks",Constants.PRIORITY_ANDROID);
					twowayTasksSync();
				} else {
					showDialog(DIRECTION_ALERT);
				}
			} else if(_contacts.isChecked() && _calenders.isChecked() && !_tasks.isChecked()) { //contacts & events selected

				if(syncCurrentNumber == 1) {
					if(sync_direction == 1) { //from phone to outlook
						phoneToOutlookContacts(); 
					} else if(sync_direction == 2) { //from outlook to phone
						outlookToPhoneContacts();
					} else if(sync_direction == 3) { //two way sync
						priority = preferences.getInt(context, "priorityContacts",Constants.PRIORITY_ANDROID);
						twowayContactsSync();					
					} else {
						showDialog(DIRECTION_ALERT);
					}
				} else if(syncCurrentNumber == 2) {

					if(sync_direction == 1) { //from phone to outlook
						phoneToOutlookEvents();
					} else if(sync_direction == 2) { //from outlook to phone
						outlookToPhoneEvents();
					} else if(sync_direction ==3) { //two way sync 
						priority = preferences.getInt(context, "priorityEvents",Constants.PRIORITY_ANDROID);
						twowayEventsSync();
					
					} else {
						showDialog(DIRECTION_ALERT);
					}

				}

			} else if(_contacts.isChecked() && !_calenders.isChecked() && _tasks.isChecked()) { //contacts & tasks selected

				if(syncCurrentNumber == 1) {
					if(sync_direction == 1) { //from phone to outlook
						phoneToOutlookContacts(); 
					} else if(sync_direction == 2) { //from outlook to phone
						outlookToPhoneContacts();
						
					} else if(sync_direction == 3) { //two way sync 
						priority = preferences.getInt(context, "priorityContacts",Constants.PRIORITY_ANDROID);
						twowayContactsSync();					
					} else {
						showDialog(DIRECTION_ALERT);
					}
				} else if(syncCurrentNumber == 2) {

					if(sync_direction == 1) { //from phone to outlook
						phoneToOutlookTasks();
					} else if(sync_direction ==2) { //from outlook to phone
						outlookToPhoneTasks();
					} else if(sync_direction ==3) { //two way sync 
						priority = preferences.getInt(context, "priorityTasks",Constants.PRIORITY_ANDROID);
						twowayTasksSync();
					
					} else {
						showDialog(DIRECTION_ALERT);
					}

				}

			} else if(!_contacts.isChecked() && _calenders.isChecked() && _tasks.isChecked()) { //Events & Tasks selected

				if(syncCurrentNumber == 1) {
					if(sync_direction == 1) { //from phone to outlook
						phoneToOutlookEvents();
					} else if(sync_direction == 2) { //from outlook to phone
						outlookToPhoneEvents();
					} else if(sync_direction ==3) { //two way sync 
						priority = preferences.getInt(context, "priorityEvents",Constants.PRIORITY_ANDROID);
						twowayEventsSync();
					} else {
						showDialog(DIRECTION_ALERT);
					}
				} else if(syncCurrentNumber == 2) {

					if(sync_direction == 1) { //from phone to outlook
						phoneToOutlookTasks();
					} else if(sync_direction ==2) { //from outlook to phone
						outlookToPhoneTasks();
					} else if(sync_direction ==3) { //two way sync 
						priority = preferences.getInt(context, "priorityTasks",Constants.PRIORITY_ANDROID);
						twowayTasksSync();
					} else {
						showDialog(DIRECTION_ALERT);
					}

				}

			} else if(_contacts.isChecked() && _calenders.isChecked() && _tasks.isChecked()) { //Contacts, Events, Tasks Selected

				if(syncCurrentNumber == 1) {
					if(sync_direction == 1) { //from phone to outlook
						phoneToOutlookContacts();
					} else if(sync_direction == 2) { //from outlook to phone
						outlookToPhoneContacts();
						
					} else if(sync_direction == 3) { //two way sync 
						priority = preferences.getInt(context, "priorityContacts", Constants.PRIORITY_ANDROID);
						twowayContactsSync();		
					} else {
						showDialog(DIRECTION_ALERT);
					}
				} else if(syncCurrentNumber == 2) {

					if(sync_direction == 1) { //from phone to outlook
						phoneToOutlookEvents();
					} else if(sync_direction == 2) { //from outlook to phone
						outlookToPhoneEvents();
					} else if(sync_direction ==3) { //two way sync 
						priority = preferences.getInt(context, "priorityEvents", Constants.PRIORITY_ANDROID);
						twowayEventsSync();
					} else {
						showDialog(DIRECTION_ALERT);
					}

				} else if(syncCurrentNumber == 3) {

					if(sync_direction == 1) { //from phone to outlook
						phoneToOutlookTasks();

					} else if(sync_direction ==2) { //from outlook to phone
						outlookToPhoneTasks();
					} else if(sync_direction ==3) { //two way sync 
						priority = preferences.getInt(context, "priorityTasks", Constants.PRIORITY_ANDROID);
						twowayTasksSync();
					} else {
						showDialog(DIRECTION_ALERT);
					}

				}

			} else {
				// Nothing is checked, so CONTACTS_ALERT asks for content.
				showDialog(CONTACTS_ALERT);
			}

			// The progress messages from the section just started read SyncMode for the dialog
			// title. Any direction outside 1 to 3 leaves it empty.
			if(sync_direction == 1)
			{
				ApplicationSession.SyncMode = dir_values[1];
			}
			else if(sync_direction == 2)
			{
				ApplicationSession.SyncMode = dir_values[2];
			} else if(sync_direction == 3)
			{
				ApplicationSession.SyncMode = dir_values[3];		
			} else
			{
				ApplicationSession.SyncMode = "";
			}
		}
	}

	/**
	 * When not connected, this first connects. The Bluetooth result returns through
	 * AUTOSYNC_REQUEST_CODE and calls this method again if start_Auto_sync is set and the link was
	 * made. Once connected,
	 * it restores the saved content and direction and runs the version handshake before the first
	 * section.
	 */
	public void autoSyncHandler() {
		priority = Constants.PRIORITY_OUTLOOK;
		if(!connected) {
			if(ApplicationSession.isBluetoothSelected) { //for bluetooth
				if(connectionCheckThread!=null) {
					connectionCheckThread = null;
				}
				connectionCheckThread = new CheckConnectionThread(progressHandler);
				
				startActivityForResult(new Intent(context, BluetoothConnection.class), AUTOSYNC_REQUEST_CODE);
			} else { //for wifi
				final ProgressDialog pDialog = new ProgressDialog(this);
				pDialog.setMessage("Please wait");
				pDialog.show();
				// On success this path calls autoSyncHandler again, now connected, instead of
				// onConnection, so no device-name message is sent over Wi-Fi here.
				WifiConnectionHelper.getInstance().startConnection(new WifiConnectionHelper.ConnectionListenter() {
					
					public void onConnectionSuccess(final InputStream inputStream, final OutputStream outputStream, final String serverName) {
						final Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							
							public void run() {
								InStream = inputStream;
								OutStream = outputStream;
								connected = true;
								ApplicationSession.pairedDevice = serverName;
								syncWith.setText(getString(R.string.paired_with) + " " +ApplicationSession.pairedDevice);
								pDialog.cancel();
								autoSyncHandler();
							}
						});
					}
					
					public void onConnectionFailure() {
						final Handler handler = new Handler(Looper.getMainLooper());
						handler.post(new Runnable() {
							
							public void run() {
								connected = false;
								pDialog.cancel();
								sync.setImageResource(R.drawable.connect);
								Toast.makeText(BlueSync1Activity.context, BlueSync1Activity.this.getString(R.string.pc_client_error), Toast.LENGTH_LONG).show();
							}
						});
					}
				});
			}
		} else {

			// The three keys match the index order of the contents array that getContentNames
			// walks.
			_contacts.setChecked(preferences.getBol(context, "AUTO_CONTENT0", false));
			_calenders.setChecked(preferences.getBol(context, "AUTO_CONTENT1", false));
			_tasks.setChecked(preferences.getBol(context, "AUTO_CONTENT2", false));

			sync_direction = preferences.getInt(context, "DIRECTION_AUTOSYNC", -1);

			// Setting a radio fires its listener. For 1 and 2 that stores the same direction. For
			// 3 the two-way listener unchecks the radio and shows the full-version dialog, but
			// sync_direction stays 3.
			if(sync_direction == 1)
			{
				phoneToOutlookRadio.setChecked(true);
			}
			else if(sync_direction == 2)
			{
				OutlookToPhoneRadio.setChecked(true);
			} else if(sync_direction == 3){
				twoWaySyncRadio.setChecked(true);
			}

			// The sleeps and the blocking read below run on their own thread, off the main thread.
			new Thread(new Runnable() {
				public void run() {
					Message msg = progressHandler.obtainMessage(BlueSync1Activity.SHOW_PROGRESS_BAR);
					Bundle dataMsg = new Bundle();
					dataMsg.putCharSequence("horProgMsg", getString(R.string.checking_version_comaptibility));
					msg.setData(dataMsg);
					progressHandler.sendMessage(msg);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// version handshake with the desktop client
					byte[] send = "version_2.0".getBytes();
					try {
						OutStream.write(send);
						OutStream.flush();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						byte[] buffer = new byte[1024];  
						String data = "";
						try {
							// One read of at most 1024 bytes after a one-second wait. The ping
							// marker is removed, and a read failure leaves data empty, which leads
							// to the mismatch dialog.
							int bytes = InStream.read(buffer);
							String tmp = new String(buffer, 0, bytes, "UTF-8");
							if(tmp.contains("<<PingSyncRoid>>")) {
								tmp = tmp.replace("<<PingSyncRoid>>", "");
							}
							data = data.concat(tmp);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The spinner is hidden before the reply is judged, whatever the outcome.
						msg = progressHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR);
						progressHandler.sendMessage(msg);
						// Split on "_", a reply such as "verified_1_1" gives split[1] "1" and
						// split[2] "1": reset_history is set and the first section runs. A
						// split[1] of "0" shows the mismatch dialog instead. Here the reset flag
						// is stored before the mismatch test.
						if(data.contains("verified_")) {
							String[] split = data.split("_");
							if(split[2].equals("1")) {
								preferences.setBol(ApplicationSession.currentContext, "reset_history", true);
							}
							if(split[1].equals("0")) {
								runOnUiThread(new Runnable() {
									public void run() {
										showDialog(VERSION_MISMATCH_ALERT);
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									public void run() {
										syncButtonHandler();
									}
								});
							}
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									showDialog(VERSION_MISMATCH_ALERT);
								}
							});
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * The labels are refreshed every time the screen returns, because the summary or other screens
	 * may have changed the pairing or the saved time. currentContext set here is the context that
	 * createHistoryFiles and the handshake use for preferences.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ApplicationSession.currentContext = this;
		syncWith.setText(getString(R.string.paired_with) +" " +ApplicationSession.pairedDevice);
		lastDate.setText(getString(R.string.last_sync)+ " " + preferences.getString(context, "DATE", "--:--:--"));
		lastSyncTime.setText(preferences.getString(context, "TIME", "--:--"));

		if(connected) {
			sync.setImageResource(R.drawable.sync);
		}else {	
			sync.setImageResource(R.drawable.connect);
		}
	}

	/**
	 * showDialog calls this only the first time an id is shown, so each dialog is built once per
	 * activity and then reused.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case CONTACTS_ALERT:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.sync_contents_msg))
			.setCancelable(true).setTitle(getString(R.string.sync_contents))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertContact = builder.create();
			return alertContact;

		case DIRECTION_ALERT:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
			builder1.setMessage(getString(R.string.sync_mode_msg))
			.setCancelable(true).setTitle(getString(R.string.sync_mode))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertDirection = builder1.create();
			return alertDirection;

		// Not cancelable: its only button opens this package's details page and finishes the
		// activity, and onDestroy then ends the process.
		case VERSION_MISMATCH_ALERT:
			AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
			builder3.setMessage(getString(R.string.version_mismatch_msg))
			.setCancelable(false).setTitle(getString(R.string.version_mismatch))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.confirm_latest_version), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://details?id=com.gp.syncroid.lite"));
					startActivity(i);
					BlueSync1Activity.this.finish();
				}
			});
			AlertDialog alertVersion = builder3.create();
			return alertVersion;

		// Shown when the two-way radio is tapped.
		case FULL_VERSION_FEATURES_ALERT:
			AlertDialog.Builder featureBuilder = new AlertDialog.Builder(this);
			featureBuilder.setMessage(getString(R.string.full_version_feature_msg))
			.setCancelable(true).setTitle(getString(R.string.limited_edition))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.buy_full), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent1 =new Intent(android.content.Intent.ACTION_VIEW);
					intent1.setData(Uri.parse("market://details?id=com.gp.syncroid.full"));						
					startActivity(intent1);
					dialog.cancel();
				}
			})
			.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertFeature = featureBuilder.create();
			return alertFeature;

		// Shown after the summary screen returns under SUMMARY_RESULT.
		case FULL_VERSION_END_SYNC_ALERT:
			AlertDialog.Builder endSyncBuilder = new AlertDialog.Builder(this);
			endSyncBuilder.setMessage(getString(R.string.full_version_sync_cycle_msg))
			.setCancelable(true).setTitle(getString(R.string.limited_edition))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(getString(R.string.buy_full), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent intent1 =new Intent(android.content.Intent.ACTION_VIEW);
					intent1.setData(Uri.parse("market://details?id=com.gp.syncroid.full"));						
					startActivity(intent1);
					dialog.cancel();
				}
			})
			.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertEndSync = endSyncBuilder.create();
			return alertEndSync;

		default:
			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The Wi-Fi helper sees every result first, whatever the request code.
		WifiConnectionHelper.getInstance().onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == AUTOSYNC_REQUEST_CODE) {
			// Only a made connection goes on; otherwise autoSyncHandler would open the screen again.
			if(start_Auto_sync && connected) {
				autoSyncHandler();
			}
		} else if(requestCode == TUTORIAL_REQUEST_CODE) {
			// Returning from the tutorial, started with TUTORIAL_REQUEST_CODE from onEulaAgreedTo and
			// the menu, builds the history files.
			createHistoryFiles();
		} else if(requestCode == BLUETOOTH_CONNECTION_REQUEST_CODE) {
			// Both checks must pass. A cancelled screen, or one that returns OK without a link,
			// only resets the button icon.
			if(resultCode == RESULT_OK && connected) {
				onConnection();
			} else {
				sync.setImageResource(R.drawable.connect);
			}
		} else if(requestCode == SUMMARY_RESULT) {
			showDialog(6);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi=getMenuInflater();
		mi.inflate(R.menu.main_menu, menu);
		return true;
	}

	/**
	 * Joins the names of the contents whose AUTO_CONTENT<i> flag is true, one per line. The
	 * newline is left out only after the array's last item, so with three items and only the first
	 * two on, the result is the first name, newline, the second name, newline.
	 */
	public String getContentNames() {
		CharSequence[] items=getResources().getStringArray(R.array.contents);
		String name = "";
		for (int i = 0; i < items.length; i++) {
			if(preferences.getBol(context, "AUTO_CONTENT" + i, false)) {
				name+=items[i];
				if (i!=items.length-1) {
					name+="\n";
				}
			}
		}
		return name;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.website:
			startActivityForResult(new Intent(BlueSync1Activity.this, IntroTutorial.class), TUTORIAL_REQUEST_CODE);		
			break;

		case R.id.aboutus:
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("market://details?id=com.gp.syncroid.lite"));
			startActivity(i);
			break;

		case R.id.buyfull:
			Intent intent1 =new Intent(android.content.Intent.ACTION_VIEW);
			intent1.setData(Uri.parse("market://details?id=com.gp.syncroid.full"));						
			startActivity(intent1);
			break;

		case R.id.settings:
			Intent intent = new Intent(context, settings.class);
			startActivity(intent);
			break;

		case R.id.support:
			intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/contact"));
			startActivity(intent);
			break;

		// The disconnect message is written on the shared stream before finishing, and connected
		// is cleared only when a stream exists. finish leads to onDestroy, which ends the process.
		case R.id.quit:
			if(connected) {
				final String message = "Disconnect|||";
				final byte[] buffer = message.getBytes(); 
				if(OutStream!=null) {
					sendMessage(OutStream, buffer);					
					connected = false;
				}
			}
			finish();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	//syncing functions start -----------------------
	public void outlookToPhoneContacts(){
		if(!connected)
			startActivity(new Intent(context, BluetoothConnection.class));
		else {
			// Each section runs in its own WorkerThread, given the shared streams and a command
			// string. One-way commands pass PRIORITY_NONE as priority. When not connected, the
			// Bluetooth connection screen opens instead.
			WorkerThread wThread = new WorkerThread(this.progressHandler,this, OutStream, InStream, "outlookToPhone", Constants.PRIORITY_NONE);
			wThread.start();
		}

	}

	public void outlookToPhoneEvents() {
		if(!connected)
			startActivity(new Intent(context, BluetoothConnection.class));
		else {
			WorkerThread wThread = new WorkerThread(this.progressHandler,this, OutStream, InStream, "getEventFromOutlook", Constants.PRIORITY_NONE);
			wThread.start();
		}

	}

	public void outlookToPhoneTasks() {
		if(!connected)
			startActivity(new Intent(context, BluetoothConnection.class));
		else {
			WorkerThread wThread = new WorkerThread(this.progressHandler,this, OutStream, InStream, "getTaskFromOutlook", Constants.PRIORITY_NONE);
			wThread.start();
		}

	}

	/**
	 * One-way section. Its command string tells the worker which direction and content to handle,
	 * with PRIORITY_NONE as the priority.
	 */
	public void phoneToOutlookContacts(){
		if(!connected)
			startActivity(new Intent(context, BluetoothConnection.class));
		else {
			WorkerThread wThread = new WorkerThread(this.progressHandler,this, OutStream, InStream, "phoneToOutlook", Constants.PRIORITY_NONE);
			wThread.start();
		}

	}

	public void phoneToOutlookEvents() {
		if(!connected)
			startActivity(new Intent(context, BluetoothConnection.class));
		else {
			WorkerThread wThread = new WorkerThread(this.progressHandler,this, OutStream, InStream, "sendEventToOutlook", Constants.PRIORITY_NONE);
			wThread.start();
		}

	}

	public void phoneToOutlookTasks() {
		if(!connected)
			startActivity(new Intent(context, BluetoothConnection.class));
		else {
			WorkerThread wThread = new WorkerThread(this.progressHandler,this, OutStream, InStream, "sendTaskToOutlook", Constants.PRIORITY_NONE);
			wThread.start();
		}

	}

	/**
	 * Two-way sections pass the priority field, which syncButtonHandler loads from the matching
	 * per-type preference just before calling this.
	 */
	public void twowayContactsSync(){
		if(!connected)
			startActivity(new Intent(context, BluetoothConnection.class));
		else {
			WorkerThread wThread = new WorkerThread(this.progressHandler,this, OutStream, InStream, "twoWayContacts", priority);
			wThread.start();
		}

	}

	public void twowayEventsSync() {
		if(!connected)
			startActivity(new Intent(context, BluetoothConnection.class));
		else {
			WorkerThread wThread = new WorkerThread(this.progressHandler,this, OutStream, InStream, "twoWaySyncEvents", priority);
			wThread.start();
		}

	}

	public void twowayTasksSync() {
		if(!connected)
			startActivity(new Intent(context, BluetoothConnection.class));
		else {
			WorkerThread wThread = new WorkerThread(this.progressHandler,this, OutStream, InStream, "twoWaySyncTasks", priority);
			wThread.start();
		}

	}
	
	//syncing functions finish-----------------------

	//client server connection
	public void sendMessage(OutputStream outstr, byte[] buffer) {
		try {
			outstr.write(buffer);
			outstr.flush();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * super finishes the activity first, and the disconnect message still goes out after it.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(connected) {
			final String message = "Disconnect|||";
			final byte[] buffer = message.getBytes(); 
			if(OutStream!=null) {				
				sendMessage(OutStream, buffer);
				connected = false;
			}
		}	
	}

	/**
	 * Built with the no-argument Handler while the activity is being constructed, so it is bound
	 * to the main looper and handleMessage runs on the UI thread. Workers and the handshake
	 * threads post their messages here.
	 */
	public Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Each show makes a new spinner and replaces mprogress. The text comes from the
			// "horProgMsg" key.
			case SHOW_PROGRESS_BAR:
			    
				mprogress = new ProgressDialog(BlueSync1Activity.this);
				mprogress.setCancelable(false);
				mprogress.setMessage(msg.getData().getCharSequence("horProgMsg"));
				mprogress.show(); 
				break;

			// Only the most recent spinner is cancelled.
			case HIDE_PROGRESS_BAR:
				if(mprogress.isShowing()) {
						mprogress.cancel();
			            
				}
				
				break;

			// Sleeps 500 ms on the UI thread before filling the dialog. The bar starts hidden with
			// the frame animation running until a progress message gives a maximum above the
			// current value.
			case SHOW_PROGRESS_BAR_HORIZONTAL:
				checkFlag = false;
				if(preferences.getBol(context, "NOTIFICATION", true)) {
					mNM.notify(12, notification);
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				BlueSync1Activity.this.horDialogTitle.setText(ApplicationSession.SyncMode + " "+ getString(R.string.sync));
				BlueSync1Activity.this.horDialogMsg.setText(msg.getData().getCharSequence("horProgMsg"));
				BlueSync1Activity.this.horDialogFile.setText("");
				horProgress.setProgress(0);
				horProgress.setMax(100);
				horProgress.setVisibility(View.INVISIBLE);
				horDialogFile.setVisibility(View.INVISIBLE);
				progressDialog.show();
				startHorProgressAnimation();
				isSyncing = true;
				showBluetoothError = true;
				break;

			case CHANGE_PROGRESS_MSG_HORIZONTAL:
				horDialogMsg.setText(msg.getData().getCharSequence("horProgMsg"));
				break;

			// Values arrive as strings, and a missing or empty key leaves 0. Max "40" with
			// progress "10" shows the bar and stops the animation. Progress "40" of 40 hides the
			// bar and restarts it. Progress alone, with max 0, also restarts it.
			case CHANGE_PROGRESS_HORIZONTAL:
				String MaxVal = (String) msg.getData().getCharSequence("horProgMax");
				int MaxProgress = 0;
				int ProgressVal = 0;
				if(MaxVal != null && !MaxVal.equals("")) { 
					MaxProgress = Integer.parseInt(MaxVal);
					horProgress.setMax(MaxProgress);
				}
				String ProgVal = (String) msg.getData().getCharSequence("horProg");
				if(ProgVal != null && !ProgVal.equals("")) {
					ProgressVal = Integer.parseInt(ProgVal);
					horProgress.setProgress(Integer.parseInt(ProgVal));
				}
				if(MaxProgress > ProgressVal) {
					horProgress.setVisibility(View.VISIBLE);
					cancelHorProgressAnimation();
				} else {
					horProgress.setVisibility(View.INVISIBLE);
					startHorProgressAnimation();
				}
				horDialogFile.setVisibility(View.VISIBLE);
				horDialogFile.setText( getString(R.string.processing) + " "+msg.getData().getCharSequence("horProgFile"));
				break;

			// With more than one section left, the dialog stays up so the next section reuses it.
			// With all three checked, the first end moves to section 2 with syncNumber 2, the
			// second to section 3 with syncNumber 1, and the third hides the dialog and starts the
			// summary.
			case HIDE_PROGRESS_BAR_HORIZONTAL:
				if(preferences.getBol(context, "NOTIFICATION", true)) {
					mNM.cancel(12);
				}
				if(progressDialog.isShowing()) {
					if (syncNumber<=1) {
						cancelHorProgressAnimation();
						progressDialog.hide();
					}
				}
				if(transactDataFlag) {
					if(syncNumber>1) {
						syncCurrentNumber++;
						syncNumber--;
						syncButtonHandler();
					} else {
						// The exchange runs off the UI thread because it writes to the stream,
						// sleeps and blocks on a read.
						new Thread(new Runnable() {
							
							public void run() {
								// exchanges the sync summary with the desktop client
								String response = "sync_summary_" + ApplicationSession.ContactsAdded + "_" + ApplicationSession.ContactsUpdated + "_" + ApplicationSession.ContactsDeleted + "_" + ApplicationSession.CalendersAdded + "_" + ApplicationSession.CalendarsUpdated + "_" + ApplicationSession.CalendarsDeleted + "_" + ApplicationSession.TasksAdded + "_" + ApplicationSession.TasksUpdated + "_" + ApplicationSession.TasksDeleted;
								byte[] send = response.getBytes();
								try {
									OutStream.write(send);
									OutStream.flush();
								} catch (IOException e) {
									e.printStackTrace();
								}
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								byte[] buffer = new byte[1024];  
								String data = "";
								try {
									int bytes = InStream.read(buffer);
									String tmp = new String(buffer, 0, bytes, "UTF-8");
									if(tmp.contains("<<PingSyncRoid>>")) {
										tmp = tmp.replace("<<PingSyncRoid>>", "");
									}
									data = data.concat(tmp);
								} catch (Exception e) {
									e.printStackTrace();
								}
								// The reply is split on "_", so "sync" and "summary" take slots 0
								// and 1 and the nine desktop counts sit in slots 2 to 10, in the
								// same order as the counts sent.
								if(data.contains("sync_summary")) {
									String[] split = data.split("_");
									ApplicationSession.OutlookContactsAdded = Integer.parseInt(split[2]);
									ApplicationSession.OutlookContactsUpdated = Integer.parseInt(split[3]);
									ApplicationSession.OutlookContactsDeleted = Integer.parseInt(split[4]);
									ApplicationSession.OutlookCalendersAdded = Integer.parseInt(split[5]);
									ApplicationSession.OutlookCalendarsUpdated = Integer.parseInt(split[6]);
									ApplicationSession.OutlookCalendarsDeleted = Integer.parseInt(split[7]);
									ApplicationSession.OutlookTasksAdded = Integer.parseInt(split[8]);
									ApplicationSession.OutlookTasksUpdated = Integer.parseInt(split[9]);
									ApplicationSession.OutlookTasksDeleted = Integer.parseInt(split[10]);
								}
								startActivityForResult(new Intent(BlueSync1Activity.this, SyncSummary.class), SUMMARY_RESULT);
								showBluetoothError = false;
								// For Bluetooth, the adapter is turned off only if it is on, and
								// it is turned back on after 5 s if it was on at launch. For
								// Wi-Fi, the helper's link is reset instead. Either way the
								// pairing label is updated on the UI thread.
								if(ApplicationSession.isBluetoothSelected) {
									final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
									checkFlag = false;
									if(mBluetoothAdapter.isEnabled()) {
										isSyncing = false;
										mBluetoothAdapter.disable();
										connected = false;
										ApplicationSession.pairedDevice = getString(R.string.none);
										runOnUiThread(new Runnable() {
											
											public void run() {
												syncWith.setText(getString(R.string.paired_with) + " " +ApplicationSession.pairedDevice);
											}
										});
									}
									if(ApplicationSession.isBlutoothEnableAtStart) {
										final Handler handler = new Handler(Looper.getMainLooper());
										handler.postDelayed(new Runnable() {
											
											public void run() {
												mBluetoothAdapter.enable();
											}
										}, 5000);
									}
								} else {
									isSyncing = false;
									connected = false;
									WifiConnectionHelper.getInstance().resetConnection();
									ApplicationSession.pairedDevice = getString(R.string.none);
									runOnUiThread(new Runnable() {
										
										public void run() {
											syncWith.setText(getString(R.string.paired_with) + " " +ApplicationSession.pairedDevice);
										}
									});
								}
								// Cleared last, so an end message that arrives later neither
								// chains nor repeats the summary.
								transactDataFlag = false;
							}
						}).start();
					}
				}		
				// The last-sync time is stored at every section end that reaches here, not only
				// after the final one. The day is followed by the month name from EventParser's
				// map, keyed "1" to "12" since getMonth is 0-based, and then getYear plus 1900.
				// Hours and minutes are zero-padded, so 9:05 becomes "09:05".
				Date dat = new Date(System.currentTimeMillis());
				String dt1=dat.getDate()+" "+EventParser.getMonthsHash().get((dat.getMonth()+1)+"")+" "+(dat.getYear()+1900);
				int hours = dat.getHours();
				int mins = dat.getMinutes();
				String tm1 = ((hours<10)?("0"+hours):hours)+":"+((mins<10)?("0"+mins):mins);
				preferences.setString(context, "TIME", tm1);
				preferences.setString(context, "DATE", dt1);
				lastDate.setText(getString(R.string.last_sync)+ " " + preferences.getString(context, "DATE", "--:--:--"));
				lastSyncTime.setText(preferences.getString(context, "TIME", "--:--"));
				break;

			case BLUETOOTH_CONNECTION_LOST:
				// connectionError lets only the first loss of a link through. It returns to true
				// when the user dismisses the interrupted alert or a new link is made.
				if(connectionError) {
					connectionError = false;
					checkFlag = false;				
					isSyncing = false;	
					transactDataFlag = false;
					connected = false;
					if(ApplicationSession.isBluetoothSelected) {
						final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						if(mBluetoothAdapter.isEnabled()) {
							mBluetoothAdapter.disable();
							ApplicationSession.pairedDevice = getString(R.string.none);
							syncWith.setText(getString(R.string.paired_with) + " " +ApplicationSession.pairedDevice);
						}
					} else {
						WifiConnectionHelper.getInstance().resetConnection();
						ApplicationSession.pairedDevice = getString(R.string.none);
						syncWith.setText(getString(R.string.paired_with) + " " +ApplicationSession.pairedDevice);
					}
					if(progressDialog.isShowing()) {
						cancelHorProgressAnimation();
						progressDialog.hide();
						if(preferences.getBol(context, "NOTIFICATION", true)) {
							mNM.cancel(12);
						}
					}
					if(BlueSync1Activity.this.mprogress!=null) {
						if (BlueSync1Activity.this.mprogress.isShowing()) {
							mprogress.cancel();
						}
					}
					// The middle line of the alert depends on the link type. Clearing
					// connectionError happens only when the user presses OK.
					if(showBluetoothError) {
						String errorMsg2 = getString(R.string.sync_interrupted_msg2_1);
						if(ApplicationSession.isBluetoothSelected) {
							errorMsg2 = getString(R.string.sync_interrupted_msg2);
						}
						AlertDialog.Builder alert = new AlertDialog.Builder(context);

						alert.setTitle(getString(R.string.sync_interrupted));
						alert.setIcon(android.R.drawable.ic_dialog_alert);
						alert.setMessage(getString(R.string.sync_interrupted_msg1)+"\n\n"+errorMsg2+"\n"+getString(R.string.sync_interrupted_msg3));
						alert.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {  
								connectionError = true;
								sync.setImageResource(R.drawable.connect);
								
							}
						});
						alert.show();
					}
				}
				break;
			}
		}
	};

	/**
	 * The dialog is built on first use and reused, and its listeners are attached again on each
	 * call. Both buttons reset the session counters, count the checked sections and call
	 * syncButtonHandler, which, still not connected, opens the chosen link.
	 */
	private void showConnectionSelectDialog() {
		if(selectionDialog == null) {
			selectionDialog = new Dialog(this);
			selectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			selectionDialog.setContentView(R.layout.connection_select_dialog);
			selectionDialog.setCancelable(true);
		}
		
		ImageButton wifiButton = (ImageButton) selectionDialog.findViewById(R.id.selection_wifiBtn);
		wifiButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectionDialog.dismiss();
				ApplicationSession.resetVariables();
				ApplicationSession.isBluetoothSelected = false;
				transactDataFlag = true;
				syncCurrentNumber = 1;
				syncNumber = 0;
				if(_calenders.isChecked()) {
					syncNumber++;
				}
				if(_contacts.isChecked()) {
					syncNumber++;
				}
				if(_tasks.isChecked()) {
					syncNumber++;
				}
				syncButtonHandler();
			}
		});
		
		ImageButton btButton = (ImageButton) selectionDialog.findViewById(R.id.selection_btBtn);
		btButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectionDialog.dismiss();
				ApplicationSession.resetVariables();
				ApplicationSession.isBluetoothSelected = true;
				transactDataFlag = true;
				syncCurrentNumber = 1;
				syncNumber = 0;
				if(_calenders.isChecked()) {
					syncNumber++;
				}
				if(_contacts.isChecked()) {
					syncNumber++;
				}
				if(_tasks.isChecked()) {
					syncNumber++;
				}
				syncButtonHandler();
			}
		});
		selectionDialog.show();
	}
	
	/**
	 * Every path ends in createHistoryFiles: directly, after the reminder dialog, or when the
	 * tutorial returns through TUTORIAL_REQUEST_CODE.
	 */
	public void onEulaAgreedTo() {
		if(preferences.getBol(this, "isTutorialOn", true)) {
			startActivityForResult(new Intent(BlueSync1Activity.this, IntroTutorial.class), TUTORIAL_REQUEST_CODE);
		}  else if(preferences.getBol(this, "isReminderOn", true)) {
			reminderDialog = new Dialog(this);
			reminderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			reminderDialog.setContentView(R.layout.reminder);
			reminderDialog.setCancelable(false);
			
			TextView website = (TextView) reminderDialog.findViewById(R.id.reminder_website);
			website.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Uri uri = Uri.parse(Constants.WEBSITE_LINK);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					reminderDialog.dismiss();
					createHistoryFiles();
				}
			});
			CheckBox checkBox = (CheckBox) reminderDialog.findViewById(R.id.reminder_checkBox);
			// A checked box stores isReminderOn false, so later launches skip the reminder and go
			// straight to createHistoryFiles.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked) {
						preferences.setBol(BlueSync1Activity.this, "isReminderOn", false);
					} else {
						preferences.setBol(BlueSync1Activity.this, "isReminderOn", true);
					}
				}
			});
			ImageButton okButton = (ImageButton) reminderDialog.findViewById(R.id.reminder_okBtn);
			okButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					reminderDialog.dismiss();
					createHistoryFiles();
				}
			});
			reminderDialog.show();
		} else {
			createHistoryFiles();
		}
	}

	/**
	 * Resets connectionError so a later loss can alert again, then runs the handshake on its own
	 * thread. Over Wi-Fi it first sends "mobilename" followed by the Bluetooth adapter's name. A
	 * split[1] of "0" in the reply shows the mismatch dialog; otherwise a split[2] of "1" builds
	 * history files now. Sections don't start here: the user taps sync again.
	 */
	private void onConnection() {
		connectionError = true;
		sync.setImageResource(R.drawable.sync);
		new Thread(new Runnable() {
			
			public void run() {
				Message msg = progressHandler.obtainMessage(BlueSync1Activity.SHOW_PROGRESS_BAR);
				Bundle dataMsg = new Bundle();
				dataMsg.putCharSequence("horProgMsg", getString(R.string.checking_version_comaptibility));
				msg.setData(dataMsg);
				progressHandler.sendMessage(msg);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(!ApplicationSession.isBluetoothSelected) {
					BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
					String deviceName = myDevice.getName();
					String mobileName = "mobilename"+deviceName;
					byte[] send = mobileName.getBytes();
					try {
						OutStream.write(send);
						OutStream.flush();
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				byte[] send = "version_2.0".getBytes();
				try {
					OutStream.write(send);
					OutStream.flush();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					byte[] buffer = new byte[1024];  
					String data = "";
					try {
						// The same single 1024-byte read and ping-marker removal as the auto-sync
						// handshake. An empty or unmatched reply shows the mismatch dialog.
						int bytes = InStream.read(buffer);
						String tmp = new String(buffer, 0, bytes, "UTF-8");
						if(tmp.contains("<<PingSyncRoid>>")) {
							tmp = tmp.replace("<<PingSyncRoid>>", "");
						}
						data = data.concat(tmp);
					} catch (Exception e) {
						e.printStackTrace();
					}
					msg = progressHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR);
					progressHandler.sendMessage(msg);
					if(data.contains("verified_")) {
						String[] split = data.split("_");
						if(split[1].equals("0")) {
							runOnUiThread(new Runnable() {
								public void run() {
									showDialog(VERSION_MISMATCH_ALERT);
								}
							});
						} else if(split[2].equals("1")) {
							runOnUiThread(new Runnable() {
								public void run() {
									HistoryManager historyManager = HistoryManager.getInstance();
									historyManager.setOnHistoryListener(BlueSync1Activity.this);
									historyManager.createHistoryFiles();
								}
							});
						}
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								showDialog(VERSION_MISMATCH_ALERT);
							}
						});
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// frames of the sync progress animation
	int[] progressImagesArray = {R.drawable.progress1, R.drawable.progress2, R.drawable.progress3, R.drawable.progress4, R.drawable.progress5, R.drawable.progress6};
	ImageView progressImage;
	int progressPosition = 0;
	boolean isTimerAnimationStarted = false;
	Timer timer;

	/**
	 * The flag keeps a second timer from starting. Frame changes are posted to the UI thread
	 * because TimerTask runs on the timer's own thread. progressPosition wraps from 6 back to 0.
	 * When the dialog is no longer showing, the task stops its own timer.
	 */
	public void startHorProgressAnimation() {
		if(!isTimerAnimationStarted) {
			isTimerAnimationStarted = true;
			try {
				progressImage.setVisibility(View.VISIBLE);		
				timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {		
					
					public void run() {
						if(progressDialog.isShowing()) {
							runOnUiThread(new Runnable() {		
								
								public void run() {
									progressImage.setImageResource(progressImagesArray[progressPosition++]);
									if(progressPosition == progressImagesArray.length) {
										progressPosition = 0;
									}
								}
							});
						} else {
							cancelHorProgressAnimation();				
						}
					}
				}, new Date(), 300);
			} catch (Exception e) {}
		}
	}

	/**
	 * A cancelled java.util.Timer can't take new tasks, so the reference is dropped and the flag
	 * cleared, letting the next start create a fresh Timer. Errors from cancelling or from the
	 * view are swallowed.
	 */
	public void cancelHorProgressAnimation(){
		try {
			if(timer!=null) {
				timer.cancel();
			}					
		} catch (Exception e) {			
		}finally{		
			try {
				// Cleared first: the timer's own thread may not touch the view, and throws.
				isTimerAnimationStarted = false;
				timer = null;  
				progressImage.setVisibility(View.INVISIBLE);
			}catch (Exception e) {
			}
		}
	}

	/**
	 * Runs only while getHistory is true. HistoryManager reports back to this activity, and
	 * onHistoryCreationEnded turns getHistory off, so later calls do nothing.
	 */
	public void createHistoryFiles() {
		if(preferences.getBol(ApplicationSession.currentContext, "getHistory", true)) {
			HistoryManager historyManager = HistoryManager.getInstance();
			historyManager.setOnHistoryListener(this);
			historyManager.createHistoryFiles();
		}
	}

	
	public void onHistoryCreationStarted() {
		
	}

	
	/**
	 * Stops later history builds and sets reset_history, the same flag the auto-sync handshake
	 * sets when its reply asks for a reset.
	 */
	public void onHistoryCreationEnded() {
		preferences.setBol(ApplicationSession.currentContext, "getHistory", false);
		preferences.setBol(ApplicationSession.currentContext, "reset_history", true);
	}
	
	
}
