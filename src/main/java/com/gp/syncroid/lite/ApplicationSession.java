/*
 * Process-wide static state shared by the sync screens: contexts, flags for what Outlook
 * requested, counters of added, updated and deleted items, connection details and cached calendar
 * data. Fields are plain statics read and written directly from other classes, with no
 * synchronization. resetVariables clears the per-run counters and sync state before a new run,
 * while the contexts, request flags, device, logging and calendar-cache fields keep their values.
 */
package com.gp.syncroid.lite;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

public class ApplicationSession
{
	public static Context appContext = null;
	public static Context currentContext = null;
	
	public static boolean isAllContactsRequestedByOutlook = false;
	public static boolean isAllEventsRequestedByOutlook = false;
	public static boolean isAllTasksRequestedByOutlook = false;

	/**
	 * Unprefixed and Outlook-prefixed counters are kept as separate sets for the same three item
	 * kinds, and resetVariables zeroes both sets.
	 */
	public static int ContactsAdded = 0;
	public static int TasksAdded = 0;
	public static int CalendersAdded = 0;
	public static int ContactsUpdated = 0;
	public static int TasksUpdated = 0;
	public static int CalendarsUpdated = 0;
	public static int ContactsDeleted = 0;
	public static int TasksDeleted = 0;
	public static int CalendarsDeleted = 0;	
	
	public static int OutlookContactsAdded = 0;
	public static int OutlookTasksAdded = 0;
	public static int OutlookCalendersAdded = 0;
	public static int OutlookContactsUpdated = 0;
	public static int OutlookTasksUpdated = 0;
	public static int OutlookCalendarsUpdated = 0;
	public static int OutlookContactsDeleted = 0;
	public static int OutlookTasksDeleted = 0;
	public static int OutlookCalendarsDeleted = 0;	
	
	public static boolean isBluetoothSelected = true;
	
	public static String SyncMode = "";
	
	public static int pimContacts = 0;
	public static int pimTasks = 0;
	public static int pimCalenders = 0;
	public static boolean waitFlag = true;
	
	/**
	 * Holds "None" until BluetoothConnection stores the list name of the device it connected to.
	 */
	public static String pairedDevice="None";
	/**
	 * Gates debug logging, such as the calendar insert result logged in AccountActivity.
	 */
	public static boolean isLogging = false;
	public static boolean isBlutoothEnableAtStart = false;
	
	/**
	 * These three calendar collections are not cleared by resetVariables, so their contents carry
	 * over from one run to the next.
	 */
	public static ArrayList<com.gp.syncroid.lite.CalendarModel> allCalendarsList = new ArrayList<CalendarModel>();
	public static ArrayList<String> calendarIds = new ArrayList<String>();
	public static HashMap<String, com.gp.syncroid.lite.CalendarModel> allCalendarsHash = new HashMap<String, com.gp.syncroid.lite.CalendarModel>();
	public static String checkData = "";
	
	
	/**
	 * Besides zeroing every counter, puts waitFlag back to true and empties SyncMode and
	 * checkData.
	 */
	public static void resetVariables()
	{
		ContactsAdded = 0;
		TasksAdded = 0;
		CalendersAdded = 0;
		ContactsUpdated = 0;
		TasksUpdated = 0;
		CalendarsUpdated = 0;
		ContactsDeleted = 0;
		TasksDeleted = 0;
		CalendarsDeleted = 0;			
		OutlookContactsAdded = 0;
		OutlookTasksAdded = 0;
		OutlookCalendersAdded = 0;
		OutlookContactsUpdated = 0;
		OutlookTasksUpdated = 0;
		OutlookCalendarsUpdated = 0;
		OutlookContactsDeleted = 0;
		OutlookTasksDeleted = 0;
		OutlookCalendarsDeleted = 0;
		SyncMode = "";
		pimContacts = 0;
		pimTasks = 0;
		pimCalenders = 0;
		waitFlag = true;
		checkData = "";
	}
	
	
	
}
