/*
 * Runs a ten-step full-screen setup walkthrough in one activity, showing or hiding a fixed set of
 * views for each step and filling them with that step's text and image. The Next and Back buttons
 * move currentStep through displayTutorialStep. Skip, Finish, or leaving either end clears the
 * "isTutorialOn" flag and closes the screen. Steps 5, 6 and 8 (tutorialStep4, tutorialStep5,
 * tutorialStep7) read and write sync settings through the preferences helper: priority, deletion,
 * and optional start dates for events and tasks. The start-date step shares the d, m and y fields
 * with the two date-picker listeners.
 */
package com.gp.syncroid.lite;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

/**
 * The activity is its own click listener for every button and its own touch listener for the two
 * start-date rows, so onClick and onTouch dispatch on the view id.
 */
public class IntroTutorial extends Activity implements View.OnClickListener, View.OnTouchListener {
	
	ImageButton next,back, skip, finish;
	/**
	 * The current step, from 1 to 10. It is changed only by nextTutorialStep and
	 * previousTutorialStep, and each tutorialStep method reads it for the page label.
	 */
	int currentStep = 1;
	RelativeLayout buttonsLayout, mainLayout;
	ImageButton web,fb,gp,twitter;
	ImageView image;
	TextView title,desc1,desc2, pageNo, startDateText, taskStartDateText;
	/**
	 * Month names from R.array.months. They are indexed by zero-based month number when a date is
	 * written, and searched by name when a stored date is read back.
	 */
	String[] monthArray;

	ListView listView;
	
	/**
	 * Built once in onCreate and attached to listView each time the calendars step is shown.
	 */
	CalendarsListAdapter listAdapter;
	
	/**
	 * Day, zero-based month index and year. The date pickers open at this date, and their
	 * listeners overwrite it with whatever date is chosen.
	 */
	int d, m, y;
	LinearLayout syncDateLayout, calendarStartDateLayout, taskStartDateLayout;
	CheckBox calendarStartDateCheck, taskStartDateCheck;
	RadioGroup radioGroup;
	RadioButton radioBtn1, radioBtn2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this and the
		// fullscreen flag come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.intro_tutorial);
		
		mainLayout = (RelativeLayout) findViewById(R.id.intro_mainLayout);
		// If scaling throws, the exception is dropped and the screen still opens with the layout
		// as inflated.
		try {
			ViewFactory.getInstance().scaleView(mainLayout);
		} catch(Exception e) {}
		
		monthArray = getResources().getStringArray(R.array.months);

		buttonsLayout = (RelativeLayout) findViewById(R.id.intro_ButtonsLayout);
		next = (ImageButton) findViewById(R.id.intro_nextBtn);
		back = (ImageButton) findViewById(R.id.intro_backBtn);
		skip = (ImageButton) findViewById(R.id.intro_skipBtn);
		finish = (ImageButton) findViewById(R.id.intro_finishBtn);
		web = (ImageButton) findViewById(R.id.intro_webBtn);
		fb = (ImageButton) findViewById(R.id.intro_fbBtn);
		gp = (ImageButton) findViewById(R.id.intro_gpBtn);
		twitter = (ImageButton) findViewById(R.id.intro_twitterBtn);
		
		next.setOnClickListener(this);
		back.setOnClickListener(this);
		skip.setOnClickListener(this);
		finish.setOnClickListener(this);
		web.setOnClickListener(this);
		fb.setOnClickListener(this);
		gp.setOnClickListener(this);
		twitter.setOnClickListener(this);
		
		image = (ImageView) findViewById(R.id.intro_image);
		title = (TextView) findViewById(R.id.intro_title);
		desc1 = (TextView) findViewById(R.id.intro_description1);
		desc2 = (TextView) findViewById(R.id.intro_description2);
		pageNo = (TextView) findViewById(R.id.intro_pageNumber);
		startDateText = (TextView) findViewById(R.id.intro_startDate_TextView);
		taskStartDateText = (TextView) findViewById(R.id.intro_taskStartDate_TextView);		
		
		listView = (ListView) findViewById(R.id.intro_listViewCalendars);
		radioGroup = (RadioGroup) findViewById(R.id.intro_radioGroup);
		radioBtn1 = (RadioButton) findViewById(R.id.intro_radio_outlook);
		radioBtn2 = (RadioButton) findViewById(R.id.intro_radio_android);
		calendarStartDateCheck = (CheckBox) findViewById(R.id.intro_checkBox_startDate);
		taskStartDateCheck = (CheckBox) findViewById(R.id.intro_taskCheckBox_startDate);
		
		syncDateLayout = (LinearLayout) findViewById(R.id.intro_syncDateLayout);
		calendarStartDateLayout = (LinearLayout) findViewById(R.id.intro_calendarStartLayout);
		taskStartDateLayout = (LinearLayout) findViewById(R.id.intro_taskStartLayout);
		
		// Tapping anywhere on these rows toggles their checkbox through onTouch, not only tapping
		// the box itself.
		calendarStartDateLayout.setOnTouchListener(this);
		taskStartDateLayout.setOnTouchListener(this);
		
		listAdapter = new CalendarsListAdapter(this, next, back, true);
		
		// The first visit shows step 1. There is no restore from savedInstanceState, so
		// currentStep always starts at 1 here.
		displayTutorialStep(currentStep);
	}
	
	/**
	 * Maps the 1-based step number to a layout method whose names are offset from the numbers: 3
	 * goes to tutorialStep_2, 4 to tutorialStep3, and so on up to 10 going to tutorialStep9. A
	 * number outside 1 to 10 changes nothing.
	 */
	private void displayTutorialStep(int number) 
	{
		switch(number) 
		{
			case 1:	tutorialStep1();
			break;
			
			case 2:	tutorialStep2();
			break;
			
			case 3:	tutorialStep_2();
			break;
			
			case 4:	tutorialStep3();
			break;
			
			case 5:	tutorialStep4();
			break;

			case 6:	tutorialStep5();
			break;

			case 7:	tutorialStep6();
			break;

			case 8:	tutorialStep7();
			break;

			case 9:	tutorialStep8();
			break;
			
			case 10: tutorialStep9();
			break;
			
		}
	}
		
	private void tutorialStep1()
	{
		// Every step sets each toggled view explicitly to visible or gone, because the views are
		// shared and a step must undo whatever the previous step showed. For example, currentStep
		// 3 gives "Step 3 of 10".
		pageNo.setText("Step " + currentStep + " of 10");
		skip.setVisibility(View.VISIBLE);
		title.setVisibility(View.VISIBLE);
		desc1.setVisibility(View.VISIBLE);
		desc2.setVisibility(View.VISIBLE);
		next.setVisibility(View.VISIBLE);
		// There is no earlier step, so Back is hidden and Skip is offered instead.
		back.setVisibility(View.GONE);
		
		buttonsLayout.setVisibility(View.GONE);
		finish.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		radioGroup.setVisibility(View.GONE);
		syncDateLayout.setVisibility(View.GONE);
		
		title.setText(R.string.syncroid_setup_guide);
		desc1.setText(R.string.t1_desc1);
		desc2.setText(R.string.t1_desc2);
		
		image.setBackgroundResource(R.drawable.tutorial1);
	}
	
	private void tutorialStep2()
	{
		pageNo.setText("Step " + currentStep + " of 10");
		back.setVisibility(View.VISIBLE);
		desc1.setVisibility(View.VISIBLE);
		desc2.setVisibility(View.VISIBLE);
		next.setVisibility(View.VISIBLE);
		title.setVisibility(View.VISIBLE);
		
		skip.setVisibility(View.GONE);
		buttonsLayout.setVisibility(View.GONE);
		finish.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		radioGroup.setVisibility(View.GONE);
		syncDateLayout.setVisibility(View.GONE);
		title.setText(R.string.syncroid_pc_client);		
		desc1.setText(R.string.t2_desc1);
		// A LinkMovementMethod is needed for the anchor built below to react to taps, and
		// Html.fromHtml turns the string into a Spanned with a clickable URL span.
		desc2.setClickable(true);
		desc2.setMovementMethod(LinkMovementMethod.getInstance());
		String text2 = getString(R.string.t2_desc2) + "<br /><a href='" + Constants.WEBSITE_LINK + "'>" + Constants.WEBSITE + "</a>";
		desc2.setLinkTextColor(Color.parseColor("#7dba54"));
		desc2.setText(Html.fromHtml(text2));
		image.setBackgroundResource(R.drawable.tutorial2);
	}
	
	private void tutorialStep_2()
	{
		pageNo.setText("Step " + currentStep + " of 10");
		back.setVisibility(View.VISIBLE);
		title.setVisibility(View.VISIBLE);
		desc1.setVisibility(View.VISIBLE);
		desc2.setVisibility(View.VISIBLE);
		next.setVisibility(View.VISIBLE);
		
		skip.setVisibility(View.GONE);
		buttonsLayout.setVisibility(View.GONE);
		finish.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		radioGroup.setVisibility(View.GONE);
		syncDateLayout.setVisibility(View.GONE);
		title.setText(R.string.wifi_and_bt_sync_mode);		
		desc1.setText(R.string.t_2_desc1);
		desc2.setText(R.string.t_2_desc2);
		image.setBackgroundResource(R.drawable.tutorial_3);
	}
	
	private void tutorialStep3()
	{
		pageNo.setText("Step " + currentStep + " of 10");
		back.setVisibility(View.VISIBLE);
		title.setVisibility(View.VISIBLE);
		desc1.setVisibility(View.VISIBLE);
		desc2.setVisibility(View.VISIBLE);
		next.setVisibility(View.VISIBLE);
		
		skip.setVisibility(View.GONE);
		buttonsLayout.setVisibility(View.GONE);
		finish.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		radioGroup.setVisibility(View.GONE);
		syncDateLayout.setVisibility(View.GONE);
		title.setText(R.string.wireless_connection);
		desc1.setText(R.string.t3_desc1);
		desc2.setClickable(true);
		desc2.setMovementMethod(LinkMovementMethod.getInstance());
		// Places an inline link to the site's "/faq" path between the two description strings.
		final String text2 = getString(R.string.t3_desc2) + " <a href='" + Constants.WEBSITE_LINK + "/faq'>FAQ</a> " + getString(R.string.t3_desc3);		
		desc2.setLinkTextColor(Color.parseColor("#7dba54"));
		desc2.setText(Html.fromHtml(text2));
		image.setBackgroundResource(R.drawable.tutorial3);
	}
	
	private void tutorialStep4()
	{
		pageNo.setText("Step " + currentStep + " of 10");
		back.setVisibility(View.VISIBLE);
		title.setVisibility(View.VISIBLE);
		desc1.setVisibility(View.VISIBLE);
		radioGroup.setVisibility(View.VISIBLE);
		next.setVisibility(View.VISIBLE);
		
		desc2.setVisibility(View.GONE);
		skip.setVisibility(View.GONE);
		buttonsLayout.setVisibility(View.GONE);
		finish.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		syncDateLayout.setVisibility(View.GONE);
		
		title.setText(R.string.two_way_sync_priority_caps);		
		desc1.setText(R.string.t4_desc1);
		// The same two radio buttons are reused with other labels in the next step, but their ids
		// stay intro_radio_outlook and intro_radio_android whichever labels they show.
		radioBtn1.setText(R.string.outlook);
		radioBtn2.setText(R.string.phone);
		
		image.setBackgroundResource(R.drawable.tutorial4);
		
		// The listener is removed before the checks are restored. Otherwise setChecked would fire
		// it, rewrite all three priorities and show the toast just from opening the step.
		radioGroup.setOnCheckedChangeListener(null);
		// Only the contacts priority is read to pick the button. It defaults to PRIORITY_ANDROID,
		// which selects the second button.
		if(preferences.getInt(this, "priorityContacts", Constants.PRIORITY_ANDROID) == Constants.PRIORITY_ANDROID) {
			radioBtn1.setChecked(false);
			radioBtn2.setChecked(true);
		} else {
			radioBtn1.setChecked(true);
			radioBtn2.setChecked(false);	
		}
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Either choice writes the same value to the contacts, events and tasks priority
				// keys and then shows the full-version toast.
				if (checkedId == R.id.intro_radio_android) {
					preferences.setInt(IntroTutorial.this, "priorityContacts", Constants.PRIORITY_ANDROID);
					preferences.setInt(IntroTutorial.this, "priorityEvents", Constants.PRIORITY_ANDROID);
					preferences.setInt(IntroTutorial.this, "priorityTasks", Constants.PRIORITY_ANDROID);
					Toast.makeText(IntroTutorial.this, getString(R.string.full_version_feature_toast_msg), Toast.LENGTH_LONG).show();
				} else {
					preferences.setInt(IntroTutorial.this, "priorityContacts", Constants.PRIORITY_OUTLOOK);
					preferences.setInt(IntroTutorial.this, "priorityEvents", Constants.PRIORITY_OUTLOOK);
					preferences.setInt(IntroTutorial.this, "priorityTasks", Constants.PRIORITY_OUTLOOK);
					Toast.makeText(IntroTutorial.this, getString(R.string.full_version_feature_toast_msg), Toast.LENGTH_LONG).show();		
				}
			}
		});
	}
	
	private void tutorialStep5()
	{
		pageNo.setText("Step " + currentStep + " of 10");
		back.setVisibility(View.VISIBLE);
		title.setVisibility(View.VISIBLE);
		desc1.setVisibility(View.VISIBLE);
		desc2.setVisibility(View.VISIBLE);
		radioGroup.setVisibility(View.VISIBLE);
		next.setVisibility(View.VISIBLE);
		
		skip.setVisibility(View.GONE);
		buttonsLayout.setVisibility(View.GONE);
		finish.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		syncDateLayout.setVisibility(View.GONE);
		
		title.setText(R.string.deletion_management);		
		desc1.setText(R.string.t5_desc1);
		desc2.setText(R.string.t5_desc2);
		radioBtn1.setText(R.string.yes);
		radioBtn2.setText(R.string.no);
		
		image.setBackgroundResource(R.drawable.tutorial5);
		
		// As in the priority step, the listener is removed before the stored state is restored, so
		// the restore writes nothing.
		radioGroup.setOnCheckedChangeListener(null);
		if(preferences.getBol(this, "deleteRemainingContacts", false) == true) {
			radioBtn1.setChecked(true);
			radioBtn2.setChecked(false);
		} else {
			radioBtn1.setChecked(false);
			radioBtn2.setChecked(true);	
		}
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The second button ("No") clears all three deletion flags. Choosing the first
				// button forces the second back on, which fires this listener again with the
				// second id. So "Yes" ends with the three flags written as false and a toast
				// shown.
				if (checkedId == R.id.intro_radio_android) {
					preferences.setBol(IntroTutorial.this, "deleteRemainingContacts", false);
					preferences.setBol(IntroTutorial.this, "deleteRemainingEvents", false);
					preferences.setBol(IntroTutorial.this, "deleteRemainingTasks", false);
				} else {
					radioBtn1.setChecked(false);
					radioBtn2.setChecked(true);	
					Toast.makeText(IntroTutorial.this, getString(R.string.full_version_feature_toast_msg), Toast.LENGTH_LONG).show();	
				}
			}
		});
	}
	
	private void tutorialStep6()
	{
		pageNo.setText("Step " + currentStep + " of 10");
		back.setVisibility(View.VISIBLE);
		title.setVisibility(View.VISIBLE);
		desc1.setVisibility(View.VISIBLE);				
		listView.setVisibility(View.VISIBLE);
		next.setVisibility(View.VISIBLE);
		
		desc2.setVisibility(View.GONE);
		skip.setVisibility(View.GONE);
		buttonsLayout.setVisibility(View.GONE);
		finish.setVisibility(View.GONE);
		radioGroup.setVisibility(View.GONE);
		syncDateLayout.setVisibility(View.GONE);
		
		title.setText(R.string.calendars_to_sync);		
		desc1.setText(R.string.t6_desc1);
		
		image.setBackgroundResource(R.drawable.tutorial6);
		
		// Removing the checkbox listeners here matters because step 7 restores its checkboxes
		// before attaching them. Returning to step 7 from this step then does not open a date
		// picker just by restoring a checked box.
		calendarStartDateCheck.setOnCheckedChangeListener(null);
		taskStartDateCheck.setOnCheckedChangeListener(null);
		
		listView.setAdapter(listAdapter);
		
	}
	
	private void tutorialStep7()
	{
		pageNo.setText("Step " + currentStep + " of 10");
		back.setVisibility(View.VISIBLE);
		title.setVisibility(View.VISIBLE);
		desc1.setVisibility(View.VISIBLE);		
		next.setVisibility(View.VISIBLE);
		syncDateLayout.setVisibility(View.VISIBLE);
		
		desc2.setVisibility(View.GONE);
		skip.setVisibility(View.GONE);
		buttonsLayout.setVisibility(View.GONE);
		finish.setVisibility(View.GONE);
		radioGroup.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);

		
		title.setText(R.string.sync_start_date);		
		desc1.setText(R.string.t7_desc1);
		
		image.setBackgroundResource(R.drawable.tutorial7);

		// stored dates have the form "day month year 00:00:00"; the month is looked up by name
		if(preferences.getInt(IntroTutorial.this, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE) == Constants.START_DATE_CHECKED_EVENTS_TYPE_ABSOLUTE) {
			calendarStartDateCheck.setChecked(true);
			// The stored text is split on spaces. The day is field 0, the month name is field 1
			// and the year is field 2, and the time part is ignored. If nothing is stored, the
			// default gives d = 1 and a lookup of "Jan".
			String text = preferences.getString(IntroTutorial.this, "startDateAbsoluteEvents", "1 Jan 1950 00:00:00");
			String[] arr = text.split(" ");
			d = Integer.parseInt(arr[0]); int i = 0;
			// Finds the month index by a case-insensitive name match. For example, with "3 March
			// 2021" and a month array starting at January, the match is at i = 2, so the label
			// reads "3 March 2021".
			while (i < monthArray.length && !monthArray[i].equalsIgnoreCase(arr[1])) {
				i++;
			}
			m = i;
			y = Integer.parseInt(arr[2]);	
			startDateText.setVisibility(View.VISIBLE);
			startDateText.setText(d+" "+monthArray[m]+" "+y);			
		} else {
			// For the relative type the box is also checked, and the date shown is read from the
			// same absolute-events key.
			if(preferences.getInt(IntroTutorial.this, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE) == Constants.START_DATE_CHECKED_EVENTS_TYPE_RELATIVE) {
				calendarStartDateCheck.setChecked(true);
				String text = preferences.getString(IntroTutorial.this, "startDateAbsoluteEvents", "1 Jan 1950 00:00:00");
				String[] arr = text.split(" ");
				d = Integer.parseInt(arr[0]); int i = 0;
				while (i < monthArray.length && !monthArray[i].equalsIgnoreCase(arr[1])) {
					i++;
				}
				m = i;
				y = Integer.parseInt(arr[2]);	
				startDateText.setVisibility(View.VISIBLE);
				startDateText.setText(d+" "+monthArray[m]+" "+y);								
			} else {
				calendarStartDateCheck.setChecked(false);
				startDateText.setVisibility(View.GONE);
				startDateText.setText("");
			}
		}
		
		if(preferences.getInt(IntroTutorial.this, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE) == Constants.START_DATE_CHECKED_TASKS_TYPE_ABSOLUTE) {
			taskStartDateCheck.setChecked(true);
			String text = preferences.getString(IntroTutorial.this, "startDateAbsoluteTasks", "1 Jan 1950 00:00:00");
			String[] arr = text.split(" ");
			d = Integer.parseInt(arr[0]); int i = 0;
			while (i < monthArray.length && !monthArray[i].equalsIgnoreCase(arr[1])) {
				i++;
			}
			m = i;
			y = Integer.parseInt(arr[2]);	
			taskStartDateText.setVisibility(View.VISIBLE);
			taskStartDateText.setText(d+" "+monthArray[m]+" "+y);			
		} else {
			taskStartDateCheck.setChecked(false);
			taskStartDateText.setVisibility(View.GONE);
			taskStartDateText.setText("");
		}
		
		// Once the stored dates have been displayed, d, m and y are reset to today. A newly opened
		// picker therefore starts at today's date, or at the last date picked while staying on
		// this step.
		Calendar cal = Calendar.getInstance();
		d = cal.get(Calendar.DATE);
		m = cal.get(Calendar.MONTH);
		y = cal.get(Calendar.YEAR);
		
		// These listeners are attached only after the checks above are restored, so the restore
		// does not trigger them. Steps 6 and 8 remove them again when the user leaves.
		calendarStartDateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					// Checking the box opens a picker, and the start date is saved only when a
					// date is confirmed in datelistener.
					DatePickerDialog datePicker = new DatePickerDialog(IntroTutorial.this, datelistener, y, m, d);
					
					// Cancelling, including a tap outside (enabled below), unchecks the box. That
					// fires the else branch, which resets the events type to NONE and hides the
					// date.
					datePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							calendarStartDateCheck.setChecked(false);		
						}
					});
										
					datePicker.setCanceledOnTouchOutside(true);
					datePicker.show();	
				} else {
					// Unchecking only resets the type to NONE. The last absolute date string stays
					// stored.
					preferences.setInt(IntroTutorial.this, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE);
					startDateText.setText("");
					startDateText.setVisibility(View.GONE);
				}
			}
		});
		
		// Works like the events checkbox above, but on the tasks keys and with taskDatelistener.
		taskStartDateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked) {
					DatePickerDialog datePicker = new DatePickerDialog(IntroTutorial.this, taskDatelistener, y, m, d);					
					
					datePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {						
						@Override
						public void onCancel(DialogInterface dialog) {
							taskStartDateCheck.setChecked(false);							
						}
					});
					
					datePicker.setCanceledOnTouchOutside(true);
					datePicker.show();	
				} else {
					preferences.setInt(IntroTutorial.this, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE);	
					taskStartDateText.setText("");
					taskStartDateText.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Called when a date is confirmed for events. It stores the date in the same "day month year
	 * 00:00:00" shape that step 7 parses, and marks the type ABSOLUTE.
	 */
	private DatePickerDialog.OnDateSetListener datelistener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			
			y = year;
			m = monthOfYear;
			d = dayOfMonth;
			
			// DatePicker months are zero-based, so monthOfYear indexes monthArray directly. For
			// example, picking 9 Feb 2022 gives monthOfYear 1 and stores "9 " + monthArray[1] + "
			// 2022 00:00:00".
			preferences.setString(IntroTutorial.this, 
					"startDateAbsoluteEvents", 
					d+" "+monthArray[m]+" "+y+" 00:00:00");
			preferences.setInt(IntroTutorial.this, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_ABSOLUTE);
			
			
			startDateText.setVisibility(View.VISIBLE);
			startDateText.setText(d+" "+monthArray[m]+" "+y);
			
		}
	};
	
	/**
	 * The tasks twin of datelistener. It writes startDateAbsoluteTasks and the tasks type, and
	 * also updates the shared d, m and y.
	 */
	private DatePickerDialog.OnDateSetListener taskDatelistener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			
			y = year;
			m = monthOfYear;
			d = dayOfMonth;
			
			preferences.setString(IntroTutorial.this, 
					"startDateAbsoluteTasks", 
					d+" "+monthArray[m]+" "+y+" 00:00:00");
			preferences.setInt(IntroTutorial.this, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_ABSOLUTE);
			
			taskStartDateText.setVisibility(View.VISIBLE);
			taskStartDateText.setText(d+" "+monthArray[m]+" "+y);
		}		
	};
	
	private void tutorialStep8()
	{
		pageNo.setText("Step " + currentStep + " of 10");
		back.setVisibility(View.VISIBLE);
		desc1.setVisibility(View.VISIBLE);
		desc2.setVisibility(View.VISIBLE);
		title.setVisibility(View.VISIBLE);
		next.setVisibility(View.VISIBLE);
		
		skip.setVisibility(View.GONE);
		buttonsLayout.setVisibility(View.GONE);
		finish.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		radioGroup.setVisibility(View.GONE);
		syncDateLayout.setVisibility(View.GONE);
		
		title.setText(R.string.auto_sync);		
		desc1.setText(R.string.t8_desc1);
		desc2.setText(R.string.t8_desc2);
		
		// Removes the step 7 checkbox listeners when moving forward, the same way step 6 does when
		// moving back.
		calendarStartDateCheck.setOnCheckedChangeListener(null);
		taskStartDateCheck.setOnCheckedChangeListener(null);
		
		image.setBackgroundResource(R.drawable.tutorial8);
	}
	
	private void tutorialStep9()
	{
		pageNo.setText("Step " + currentStep + " of 10");
		back.setVisibility(View.VISIBLE);
		desc1.setVisibility(View.VISIBLE);
		desc2.setVisibility(View.VISIBLE);
		title.setVisibility(View.VISIBLE);
		// The last step hides Next and shows Finish along with the row of external link buttons.
		buttonsLayout.setVisibility(View.VISIBLE);
		finish.setVisibility(View.VISIBLE);
		
		skip.setVisibility(View.GONE);
		next.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		radioGroup.setVisibility(View.GONE);
		syncDateLayout.setVisibility(View.GONE);
		
		title.setText(R.string.syncroid_is_ready_to_use);		
		desc1.setText(R.string.t9_desc1);
		desc2.setText(R.string.t9_desc2);
		
		image.setBackgroundResource(R.drawable.tutorial9);
	}
	
	@Override
    public void onBackPressed() {
        // Besides closing this screen, this also finishes the activity held in
        // BlueSync1Activity.context, so Back here leaves both.
        super.onBackPressed();
        ((BlueSync1Activity) BlueSync1Activity.context).finish();
    }
	
	private void nextTutorialStep()
	{
		// Stepping past 10 ends the walkthrough the same way Finish does.
		if(currentStep < 10){
			displayTutorialStep(++currentStep);
		}else{
			skipAllTutorialSteps();
		}
	}

	private void previousTutorialStep()
	{
		// Back is hidden on step 1, so the skip branch here only runs if this is called while
		// currentStep is 1.
		if(currentStep > 1) displayTutorialStep(--currentStep);
		else skipAllTutorialSteps();
	}
	
	private void skipAllTutorialSteps()
	{
		// Clears the flag before closing so the walkthrough is marked done. Skip, Finish, and
		// running off either end all come through here.
		preferences.setBol(this, "isTutorialOn", false);
		this.finish();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		
			case R.id.intro_nextBtn		: nextTutorialStep(); break;
			case R.id.intro_backBtn   	: previousTutorialStep(); break;
			// Skip falls through to Finish, because both end the walkthrough the same way.
			case R.id.intro_skipBtn   	:
			case R.id.intro_finishBtn 	:		
					skipAllTutorialSteps(); break;
			case R.id.intro_webBtn		: 
										// Each link button opens its URL with a generic
										// ACTION_VIEW intent, letting the system choose the
										// handling app.
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse(Constants.WEBSITE_LINK));
										startActivity(intent);
										break;
										
			case R.id.intro_fbBtn		: 
										Intent intent1 = new Intent(Intent.ACTION_VIEW);
										intent1.setData(Uri.parse("https://www.facebook.com/VendorApp"));
										startActivity(intent1);
										break;
										
			case R.id.intro_twitterBtn	: 
										Intent intent2 = new Intent(Intent.ACTION_VIEW);
										intent2.setData(Uri.parse("https://twitter.com/VendorApp"));
										startActivity(intent2);
										break;
										
			case R.id.intro_gpBtn		: 
										Intent intent3 = new Intent(Intent.ACTION_VIEW);
										intent3.setData(Uri.parse(Constants.GP_LINK));
										startActivity(intent3);
										break;
		
			default						: ;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {			
		    case R.id.intro_calendarStartLayout: {
		    		// Returning true on ACTION_DOWN claims the gesture, which is what lets the
		    		// matching ACTION_UP reach this listener.
		    		if(event.getAction() == MotionEvent.ACTION_DOWN) {
		    			calendarStartDateLayout.setBackgroundResource(R.drawable.row_hover);
		    			return true;
		    		} else if(event.getAction() == MotionEvent.ACTION_UP) {
		    			calendarStartDateLayout.setBackgroundResource(R.drawable.transparent);
		    			// Toggling the box here runs its checked-change listener just like a
		    			// direct tap would. While step 7 is shown, that opens the date picker or
		    			// clears the saved type.
		    			if(calendarStartDateCheck.isChecked()) {		    				
		    				calendarStartDateCheck.setChecked(false);
		    				return true;
		    			} else {		    				
		    				calendarStartDateCheck.setChecked(true);
		    				return true;
		    			}
		    		} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
		    			calendarStartDateLayout.setBackgroundResource(R.drawable.transparent);
		    			return true;
		    		}
		    		break;
		    	}
		    case R.id.intro_taskStartLayout: {
		    		if(event.getAction() == MotionEvent.ACTION_DOWN) {
		    			taskStartDateLayout.setBackgroundResource(R.drawable.row_hover);		    		
		    			return true;
		    		} else if(event.getAction() == MotionEvent.ACTION_UP) {
		    			taskStartDateLayout.setBackgroundResource(R.drawable.transparent);
		    			if(taskStartDateCheck.isChecked()) {
		    				taskStartDateCheck.setChecked(false);
		    				return true;
		    			} else {		    				
		    				taskStartDateCheck.setChecked(true);
		    				return true;
		    			}
		    		} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
		    			taskStartDateLayout.setBackgroundResource(R.drawable.transparent);		    		
		    			return true;
		    		}
		    		break;
		    	}
		}
		// Events that are not handled above, such as ACTION_MOVE, and views with other ids return
		// false.
		return false;
	}
}
