/*
 * Drives one sync session between the phone and an Outlook peer over an output and input stream
 * that are already open, for contacts, events or tasks. run() first sends an optional history
 * reset. It then sends a short header of text commands chosen by the action name and hands off to
 * an upload, download or two-way method. Uploads read Outlook's request (the word all or a request
 * database), let a helper build the outgoing database asynchronously, send it as
 * "startfile_<length>" plus raw bytes, wait for done and then update the history tables. Downloads
 * send the phone's request, receive a database file and import its rows through a parser before
 * replying done. Every read or write failure goes through connectionLost, which clears
 * BlueSync1Activity.transactDataFlag, and most later steps test that flag before touching the
 * link.
 */
package com.gp.syncroid.lite;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Runs one sync action over an open stream pair: it writes text commands and database files, reads
 * replies, and reports to the UI through mHandler. SHOW_PROGRESS_BAR_HORIZONTAL carries horProgTitle
 * and horProgMsg, CHANGE_PROGRESS_MSG_HORIZONTAL and SHOW_PROGRESS_BAR carry horProgMsg,
 * CHANGE_PROGRESS_HORIZONTAL carries horProgMax, horProg and horProgFile, and
 * BLUETOOTH_CONNECTION_LOST comes only from connectionLost. Shared state lives in static fields
 * of BlueSync1Activity and ApplicationSession.
 */
public class WorkerThread extends Thread{
	private ProgressDialog mprogress;
	/**
	 * outstr and instr carry every command and reply, while the raw bytes of a received file are
	 * read from BlueSync1Activity.InStream instead of instr.
	 */
	private OutputStream outstr;
	private InputStream instr;
	private BlueSync1Activity mainObject;
	/**
	 * Action name given by the caller; run() and processMessage() pick their branch by exact,
	 * case-sensitive comparison with it, and most branches also send it to the peer as a command.
	 */
	private String actiontype = "";
	/**
	 * Decides the two-way order: PRIORITY_ANDROID and PRIORITY_OUTLOOK each select a branch in the
	 * syncTwoway methods, and any other value makes those methods send nothing after their
	 * progress message. The import methods also use it to decide whether to post the hide message
	 * and delete remaining items.
	 */
	private int priority = Constants.PRIORITY_NONE;
	/**
	 * Contacts Outlook asked for, or that the phone will upload; null means no usable request was
	 * parsed. It is set before the helper call, then cleared and set back to null at the end of
	 * the upload callback.
	 */
	private ArrayList<ContactModel> requestedContacts = null;
	/**
	 * Same lifecycle as requestedContacts, for events.
	 */
	private ArrayList<EventModel> requestedEvents = null;
	/**
	 * Same lifecycle as requestedContacts, for tasks.
	 */
	private ArrayList<TaskModel> requestedTasks = null;
	private Handler mHandler;
	/**
	 * Outlook-to-Android id map shared within one events or tasks flow: each flow clears it,
	 * Utility or the helper receives it, and importEvents and importTasks pass it to their
	 * parsers. The contact flows never touch it.
	 */
	HashMap<String, String> historyOutlookAndroidHash = new HashMap<String, String>();
	
	/**
	 * Only stores the arguments and clears BlueSync1Activity.checkFlag; nothing is written until
	 * the caller starts the thread. transactDataFlag is not set here, so it must already be true
	 * for the flag-gated steps to run.
	 */
	public WorkerThread(Handler _mHandler, BlueSync1Activity _main, OutputStream _outstr, InputStream _instr, String _actionType, int priority){
		BlueSync1Activity.checkFlag = false;
		mHandler = _mHandler;
		outstr = _outstr;
		instr = _instr;
		mainObject = _main;
		actiontype = _actionType;
		this.priority = priority;
	}
	
	/**
	 * An action name that matches no branch makes run() send at most the history reset and return
	 * without any other write.
	 */
	@Override
	public void run(){
		// The history reset goes out before any sync command. The preference is cleared before the
		// reply is read, so a missing "reset_done" is not retried on a later run. HIDE_PROGRESS_BAR is
		// posted only when that reply arrives.
		if(preferences.getBol(mainObject, "reset_history",false)){
			// The reset uses the plain SHOW_PROGRESS_BAR, a separate message family from the
			// horizontal bar that the sync methods show and hide.
			Message msg = mHandler.obtainMessage(BlueSync1Activity.SHOW_PROGRESS_BAR);
    		Bundle dataMsg = new Bundle();
    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.reset_outlook_history_msg));
    		msg.setData(dataMsg);
    		mHandler.sendMessage(msg);
    		
			String message = "reset_history";
			byte[] send = message.getBytes();
			sendMessage(outstr, send);
			try {
				// Each command in run() is followed by a 500 ms pause, so commands go out as
				// separate writes; a header of four commands takes at least two seconds before any
				// transfer starts.
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			preferences.setBol(mainObject, "reset_history",false);
			// contains() rather than equals() accepts the marker with other text in the same read,
			// but a marker split across two reads is not found here because only one read is made.
			String data = receiveMessage(instr);
			if(data.contains("reset_done")){
				msg = mHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR);
				mHandler.sendMessage(msg);				
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Each branch writes, in order: the deletion flag, a direction word, optional start-date
		// filters, then the action name. phoneToOutlook sends its action name later, only when
		// there are contacts to upload.
		if(actiontype.compareTo("phoneToOutlook") == 0){
			//phone to Outlook
			String deletionFlagStr = "deleteChecked_";  
			if(preferences.getBol(mainObject, "deleteRemainingContacts",false)){
				deletionFlagStr = deletionFlagStr + "1";
			}else{
				deletionFlagStr = deletionFlagStr + "0";
			}				
			sendMessage(outstr, deletionFlagStr.getBytes());
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}			
			boolean isLogging = ApplicationSession.isLogging;
			
			// Direction word: ToOutlook for uploads, ToPhone for downloads and TwoWay for the
			// two-way actions.
			String message = "ToOutlook";
			byte[] send = message.getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			// With no contacts on the phone the peer therefore receives only the flag and
			// ToOutlook, and no request reply is awaited.
			sendContactsToOutlook();
						
		}
		else if(actiontype.compareTo("outlookToPhone") == 0){
			//outlook to phone
			
			String deletionFlagStr = "deleteChecked_";  
			if(preferences.getBol(mainObject, "deleteRemainingContacts",false)){
				deletionFlagStr = deletionFlagStr + "1";
			}else{
				deletionFlagStr = deletionFlagStr + "0";
			}				
			sendMessage(outstr, deletionFlagStr.getBytes());
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			String message = "ToPhone";
			byte[] send = message.getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			// Unlike phoneToOutlook, the action name goes out here, before getContactsFromOutlook
			// builds and sends the phone's own request.
			send = actiontype.getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			getContactsFromOutlook();
			
		} 
		else if(actiontype.compareTo("twoWayContacts") == 0){
			String deletionFlagStr = "deleteChecked_";  
			if(preferences.getBol(mainObject, "deleteRemainingContacts",false)){
				deletionFlagStr = deletionFlagStr + "1";
			}else{
				deletionFlagStr = deletionFlagStr + "0";
			}				
			sendMessage(outstr, deletionFlagStr.getBytes());
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			String message = "TwoWay";
			byte[] send = message.getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			send = actiontype.getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// syncTwowayContacts follows this header with a priority command,
			// priorityPhoneContacts or priorityOutlookContacts, depending on the priority field.
			syncTwowayContacts();
			
		}
		else if(actiontype.compareTo("getEventFromOutlook") == 0){
			//outlook to phone
			
			String deletionFlagStr = "deleteChecked_";  
			// Event branches take the deletion flag from deleteRemainingEvents instead of the
			// contacts preference.
			if(preferences.getBol(mainObject, "deleteRemainingEvents",false)){
				deletionFlagStr = deletionFlagStr + "1";
			}else{
				deletionFlagStr = deletionFlagStr + "0";
			}				
			sendMessage(outstr, deletionFlagStr.getBytes());
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			String message = "ToPhone";
			byte[] send = message.getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			// The start-date filter goes between the direction word and the action name. The type
			// preference is read again in the else-if, and a stored NONE or any other value sends
			// no filter at all.
			if(preferences.getInt(mainObject, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE) == Constants.START_DATE_CHECKED_EVENTS_TYPE_ABSOLUTE){
				// Absolute mode sends the stored text as it is after the EStartDate||| prefix;
				// when nothing is stored the fallback "1 Jan 1950 00:00:00" is sent.
				send = ("EStartDate|||" + preferences.getString(mainObject, "startDateAbsoluteEvents", "1 Jan 1950 00:00:00")).getBytes();
				sendMessage(outstr, send);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}else if(preferences.getInt(mainObject, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE) == Constants.START_DATE_CHECKED_EVENTS_TYPE_RELATIVE){
				// Relative mode stores an offset in milliseconds: 604800000 gives the instant
				// seven days before now, and an offset of 0 gives today. The pattern keeps day,
				// month name and year and emits 00:00:00 as literal text, since digits and colons
				// are not pattern letters. The month name follows the device's default locale.
				long time = System.currentTimeMillis() - preferences.getLong(mainObject, "startDateRelativeEvents", 0);
				SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy 00:00:00");
				String date = sdf.format(new Date(time));							
				send = ("EStartDate|||" + date).getBytes();
				sendMessage(outstr, send);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			
			send = actiontype.getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			getEventsFromOutlook();
			
		}
		else if(actiontype.compareTo("sendEventToOutlook") == 0){
			String deletionFlagStr = "deleteChecked_";  
			if(preferences.getBol(mainObject, "deleteRemainingEvents",false)){
				deletionFlagStr = deletionFlagStr + "1";
			}else{
				deletionFlagStr = deletionFlagStr + "0";
			}				
			sendMessage(outstr, deletionFlagStr.getBytes());
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			String message = "ToOutlook";
			byte[] send = message.getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			// For uploads the event filter is sent only when remaining events are to be deleted,
			// whereas the download and two-way branches send it whenever an absolute or relative
			// type is stored.
			if(preferences.getBol(mainObject, "deleteRemainingEvents", false)){
				if(preferences.getInt(mainObject, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE) == Constants.START_DATE_CHECKED_EVENTS_TYPE_ABSOLUTE){
					send = ("EStartDate|||" + preferences.getString(mainObject, "startDateAbsoluteEvents", "1 Jan 1950 00:00:00")).getBytes();
					sendMessage(outstr, send);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}else if(preferences.getInt(mainObject, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE) == Constants.START_DATE_CHECKED_EVENTS_TYPE_RELATIVE){
					long time = System.currentTimeMillis() - preferences.getLong(mainObject, "startDateRelativeEvents", 0);
					SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy 00:00:00");
					String date = sdf.format(new Date(time));							
					send = ("EStartDate|||" + date).getBytes();
					sendMessage(outstr, send);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
			
			// The action name is not written here; sendEventsToOutlook writes it only when the
			// phone has events.
			sendEventsToOutlook();			
		}
		else if(actiontype.compareTo("twoWaySyncEvents") == 0){			
			String deletionFlagStr = "deleteChecked_";  
			if(preferences.getBol(mainObject, "deleteRemainingEvents",false)){
				deletionFlagStr = deletionFlagStr + "1";
			}else{
				deletionFlagStr = deletionFlagStr + "0";
			}				
			sendMessage(outstr, deletionFlagStr.getBytes());
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			String message = "TwoWay";
			byte[] send = message.getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			if(preferences.getInt(mainObject, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE) == Constants.START_DATE_CHECKED_EVENTS_TYPE_ABSOLUTE){
				send = ("EStartDate|||" + preferences.getString(mainObject, "startDateAbsoluteEvents", "1 Jan 1950 00:00:00")).getBytes();
				sendMessage(outstr, send);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}else if(preferences.getInt(mainObject, "startDateCheckedEventsType", Constants.START_DATE_CHECKED_EVENTS_TYPE_NONE) == Constants.START_DATE_CHECKED_EVENTS_TYPE_RELATIVE){
				long time = System.currentTimeMillis() - preferences.getLong(mainObject, "startDateRelativeEvents", 0);
				SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy 00:00:00");
				String date = sdf.format(new Date(time));							
				send = ("EStartDate|||" + date).getBytes();
				sendMessage(outstr, send);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			
			// Same bytes as actiontype, since this branch matched exactly that name.
			send = "twoWaySyncEvents".getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			syncTwowayEvents();
		}
		else if(actiontype.compareTo("getTaskFromOutlook") == 0){
			//outlook to phone
			
			String deletionFlagStr = "deleteChecked_";  
			// Task branches take the deletion flag from deleteRemainingTasks.
			if(preferences.getBol(mainObject, "deleteRemainingTasks",false)){
				deletionFlagStr = deletionFlagStr + "1";
			}else{
				deletionFlagStr = deletionFlagStr + "0";
			}				
			sendMessage(outstr, deletionFlagStr.getBytes());
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			sendMessage(outstr, "ToPhone".getBytes());
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			// Tasks read startDateCheckedTasksType and use a TStartDate||| prefix, but the text is
			// otherwise built exactly like the event filter above.
			if(preferences.getInt(mainObject, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE) == Constants.START_DATE_CHECKED_TASKS_TYPE_ABSOLUTE){
				byte[] send = ("TStartDate|||" + preferences.getString(mainObject, "startDateAbsoluteTasks", "1 Jan 1950 00:00:00")).getBytes();
				sendMessage(outstr, send);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}else if(preferences.getInt(mainObject, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE) == Constants.START_DATE_CHECKED_TASKS_TYPE_RELATIVE){
				long time = System.currentTimeMillis() - preferences.getLong(mainObject, "startDateRelativeTasks", 0);
				SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy 00:00:00");
				String date = sdf.format(new Date(time));
				byte[] send = ("TStartDate|||" + date).getBytes();
				sendMessage(outstr, send);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			
			byte[] send = actiontype.getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			getTasksFromOutlook();
			
		}
		else if(actiontype.compareTo("sendTaskToOutlook") == 0){
			String deletionFlagStr = "deleteChecked_";  
			if(preferences.getBol(mainObject, "deleteRemainingTasks",false)){
				deletionFlagStr = deletionFlagStr + "1";
			}else{
				deletionFlagStr = deletionFlagStr + "0";
			}				
			sendMessage(outstr, deletionFlagStr.getBytes());
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			String message = "ToOutlook";
			byte[] send = message.getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}		
			
			// As for events, the task filter on upload depends on the deletion preference being
			// on.
			if(preferences.getBol(mainObject, "deleteRemainingTasks", false)){
				if(preferences.getInt(mainObject, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE) == Constants.START_DATE_CHECKED_TASKS_TYPE_ABSOLUTE){
					send = ("TStartDate|||" + preferences.getString(mainObject, "startDateAbsoluteTasks", "1 Jan 1950 00:00:00")).getBytes();
					sendMessage(outstr, send);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}else if(preferences.getInt(mainObject, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE) == Constants.START_DATE_CHECKED_TASKS_TYPE_RELATIVE){
					long time = System.currentTimeMillis() - preferences.getLong(mainObject, "startDateRelativeTasks", 0);
					SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy 00:00:00");
					String date = sdf.format(new Date(time));
					send = ("TStartDate|||" + date).getBytes();
					sendMessage(outstr, send);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
			
			// sendTasksToOutlook writes the action name itself, and only when the phone has tasks.
			sendTasksToOutlook();			
		}
		else if(actiontype.compareTo("twoWaySyncTasks") == 0){
			String deletionFlagStr = "deleteChecked_";  
			if(preferences.getBol(mainObject, "deleteRemainingTasks",false)){
				deletionFlagStr = deletionFlagStr + "1";
			}else{
				deletionFlagStr = deletionFlagStr + "0";
			}				
			sendMessage(outstr, deletionFlagStr.getBytes());
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			String message = "TwoWay";
			byte[] send = message.getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
					
			if(preferences.getInt(mainObject, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE) == Constants.START_DATE_CHECKED_TASKS_TYPE_ABSOLUTE){
				send = ("TStartDate|||" + preferences.getString(mainObject, "startDateAbsoluteTasks", "1 Jan 1950 00:00:00")).getBytes();
				sendMessage(outstr, send);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}else if(preferences.getInt(mainObject, "startDateCheckedTasksType", Constants.START_DATE_CHECKED_TASKS_TYPE_NONE) == Constants.START_DATE_CHECKED_TASKS_TYPE_RELATIVE){
				long time = System.currentTimeMillis() - preferences.getLong(mainObject, "startDateRelativeTasks", 0);
				SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy 00:00:00");
				String date = sdf.format(new Date(time));
				send = ("TStartDate|||" + date).getBytes();
				sendMessage(outstr, send);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			
			send = "twoWaySyncTasks".getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			syncTwowayTasks();
		}	
	}

	/**
	 * Answers Outlook's request for phone contacts. After the action name it reads one reply,
	 * turns it into requestedContacts and lets ContactsHelper produce the outgoing data. The
	 * callback then uploads syncroidSyncContacts, waits for done and records the upload in
	 * history. Paths that never reach the callback post HIDE_PROGRESS_BAR_HORIZONTAL, apart from
	 * the no-contacts case noted below.
	 */
	public void sendContactsToOutlook(){
		Utility ut = new Utility();
		Message msg = null;
		if(!ut.hasContacts(mainObject)){
			// With no contacts on the phone nothing is sent to Outlook. HIDE_PROGRESS_BAR_HORIZONTAL is still posted,
			// except for the two-way contacts action with a priority other than 1.
			if(actiontype.compareTo("twoWayContacts") != 0 || priority == Constants.PRIORITY_ANDROID){
				msg = mHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR_HORIZONTAL);
				mHandler.sendMessage(msg);
			}
		} 
		else{
			// This write is what makes the peer answer with its request, so it has to come before
			// the blocking read below.
			byte[] send = actiontype.getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			msg = mHandler.obtainMessage(BlueSync1Activity.SHOW_PROGRESS_BAR_HORIZONTAL);
    		Bundle dataMsg = new Bundle();
    		dataMsg.putCharSequence("horProgTitle", mainObject.getString(R.string.syncing_contacts));
    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.getting_contacts_request));
    		msg.setData(dataMsg);
    		mHandler.sendMessage(msg);
			// Blocks until the peer writes; a read failure returns an empty string, which matches
			// neither case below and ends in the hide message.
			String dataRecv = receiveMessage(instr);
			
			// Outlook answers either "all", case ignored, which sets the all-requested flag and
			// uses an empty request list with no file following, or "startfile_<bytes>", after
			// which a request database arrives. Any other reply leaves the list unset and ends
			// with HIDE_PROGRESS_BAR_HORIZONTAL.
			if(dataRecv.equalsIgnoreCase("all")){			
				// The static flag is set true here and false in the file branch, so it records the
				// kind of the latest request; a reply matching neither case leaves it as it was.
				ApplicationSession.isAllContactsRequestedByOutlook = true;
				requestedContacts = new ArrayList<ContactModel>();
				
			}
			else if(dataRecv.startsWith("startfile")){
				// For example, "startfile_2048" splits into startfile and 2048, and 2048 bytes are
				// then written to requestSyncContacts in the databases folder.
				String[] splitData = dataRecv.split("_");
				if(splitData.length > 0){
					String filePath = getDatabaseFolderPath();
					HashMap<String, String> filePaths = recieveFile(BlueSync1Activity.InStream, filePath, "requestSyncContacts", Integer.parseInt(splitData[1]));
					if(filePaths != null){
						String fileName = filePaths.get("fileName");
						// Opens the database just written, using the same name that recieveFile
						// returned under fileName.
						SyncContactsDatabaseHandler syncDb = new SyncContactsDatabaseHandler(ApplicationSession.appContext, fileName);
						ApplicationSession.isAllContactsRequestedByOutlook = false;						
						requestedContacts = syncDb.getAllContactsN();
					}					
				}
			}
			
			if(requestedContacts != null){
				ArrayList<ContactModel> toDeleteContactsFromHistory = new ArrayList<ContactModel>();
				
				ContactsHelper helper = ContactsHelper.getInstance();
				// The rest of the upload runs in onProcessEnded, after the helper is done with
				// requestedContacts and toDeleteContactsFromHistory; that list reaches history
				// only after Outlook confirms with done.
				helper.pimRequestedContactsAsync(actiontype, priority, mainObject, mHandler, requestedContacts, 
						toDeleteContactsFromHistory, new WorkerCallback(){

							@Override
							public void onProcessStarted() {}

							@Override
							public void onProcessEnded(Object result) {
								Message msg;
						
								msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		Bundle dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.sending_contacts));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
					    		
								File file = ApplicationSession.appContext.getDatabasePath("syncroidSyncContacts");
							    // Over Bluetooth a <<<ping>>> write, with its own pause, goes
							    // ahead of the file header.
							    if(ApplicationSession.isBluetoothSelected){
							    	String message = "<<<ping>>>";
									byte[] send = message.getBytes();
									sendMessage(outstr, send);
									try {
										Thread.sleep(500);
									} catch (InterruptedException e2) {
										e2.printStackTrace();
									}
							    }
							    
								// The header carries the exact file size so the peer knows how
								// many raw bytes follow; a 40960-byte database sends
								// "startfile_40960".
								String message = "startfile_" + file.length();
								byte[] send = message.getBytes();
								sendMessage(outstr, send);
								try {
									Thread.sleep(500);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								
								try {
									// Failures inside sendSycnDatabaseFile are already routed to
									// connectionLost there; this catch only guards the call
									// itself.
									sendSycnDatabaseFile(outstr, file);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.adding_at_outlook));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
								
								// Collects replies until one contains done. Reads are appended, so
								// a marker split as "do" and "ne" across two reads still matches.
								// A non-empty ApplicationSession.checkData replaces the collected
								// text instead and is then emptied, so that value is used only
								// once. A lost connection clears transactDataFlag and ends the
								// loop without done.
								String resp = "";
								if(BlueSync1Activity.transactDataFlag){
									while (true) {
										if(resp.contains("done"))
											break;
										if (ApplicationSession.checkData.equals("")) {
											String tmp = receiveMessage(instr);
											resp = resp + tmp;
										} else {
											resp = ApplicationSession.checkData;
											ApplicationSession.checkData = "";
										}
										if(!BlueSync1Activity.transactDataFlag)
											break;
									}
								}
								// History is written and HIDE_PROGRESS_BAR_HORIZONTAL posted only if the connection
								// survived the wait for "done".
								if(BlueSync1Activity.transactDataFlag){
									msg = mHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR_HORIZONTAL);
									updateHistoryOnContactsSent(toDeleteContactsFromHistory);
									mHandler.sendMessage(msg);
								}
								
								// Emptied whether or not the upload finished, so the field is null
								// again for any later request.
								requestedContacts.clear();
								requestedContacts = null;
							}						
						});
			}
			else{
				// Reached when the reply was neither all nor a file that could be written, so
				// nothing is uploaded.
				msg = mHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR_HORIZONTAL);
				mHandler.sendMessage(msg);
			}
		}
		
	}
	
	/**
	 * Events counterpart of sendContactsToOutlook, with the same request handling and upload
	 * callback. The helper also gets historyOutlookAndroidHash and three lists (add, update,
	 * delete), and the callback applies all three to history only once Outlook has answered done.
	 */
	public void sendEventsToOutlook(){
		Utility ut = new Utility();
		Message msg = null;
		if(!ut.hasEvents(mainObject)){
			// With no events nothing is sent. HIDE_PROGRESS_BAR_HORIZONTAL is posted except for two-way events with a
			// priority other than 1.
			if(actiontype.compareTo("twoWaySyncEvents") != 0 || priority == Constants.PRIORITY_ANDROID){
				msg = mHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR_HORIZONTAL);
				mHandler.sendMessage(msg);
			}
		}else{
			byte[] send = actiontype.getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			msg = mHandler.obtainMessage(BlueSync1Activity.SHOW_PROGRESS_BAR_HORIZONTAL);
    		Bundle dataMsg = new Bundle();							
    		dataMsg.putCharSequence("horProgTitle", mainObject.getString(R.string.syncing_events));
    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.getting_events_request));
    		msg.setData(dataMsg);
    		mHandler.sendMessage(msg);
			String dataRecv = receiveMessage(instr);
			if(dataRecv.equalsIgnoreCase("all")){			
				ApplicationSession.isAllEventsRequestedByOutlook = true;
				requestedEvents = new ArrayList<EventModel>();
			}else if(dataRecv.startsWith("startfile")){
				String[] splitData = dataRecv.split("_");
				if(splitData.length > 0){
					String filePath = getDatabaseFolderPath();
					HashMap<String, String> filePaths = recieveFile(BlueSync1Activity.InStream, filePath, "requestSyncEvents", Integer.parseInt(splitData[1]));
					if(filePaths != null){
						String fileName = filePaths.get("fileName");
						SyncEventsDatabaseHandler syncDb = new SyncEventsDatabaseHandler(ApplicationSession.appContext, fileName);
						ApplicationSession.isAllEventsRequestedByOutlook = false;
						requestedEvents = syncDb.getAllEventsN();
					}					
				}
			}
			
			// Cleared after the request is read and before the helper runs, so the map holds only
			// pairs from this run.
			historyOutlookAndroidHash.clear();
			
			if(requestedEvents != null){
				ArrayList<EventModel> toAddEventsFromHistory = new ArrayList<EventModel>();
				ArrayList<EventModel> toUpdateEventsFromHistory = new ArrayList<EventModel>();
				ArrayList<EventModel> toDeleteEventsFromHistory = new ArrayList<EventModel>();
				
				EventsHelper helper = EventsHelper.getInstance();
				// The map and the three lists are handed to the helper empty and read back in the
				// callback through updateHistoryOnEventsSent.
				helper.pimRequestedEventsAsync(actiontype, priority, mainObject, mHandler, requestedEvents, historyOutlookAndroidHash, toAddEventsFromHistory, toUpdateEventsFromHistory, toDeleteEventsFromHistory, 
						new WorkerCallback(){

							@Override
							public void onProcessStarted() {}

							@Override
							public void onProcessEnded(Object result) {
								Message msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		Bundle dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.sending_events));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
					    		
								File file = ApplicationSession.appContext.getDatabasePath("syncroidSyncEvents");
								if(ApplicationSession.isBluetoothSelected){
							    	String message = "<<<ping>>>";
									byte[] send = message.getBytes();
									sendMessage(outstr, send);
									try {
										Thread.sleep(500);
									} catch (InterruptedException e2) {
										e2.printStackTrace();
									}
							    }
					    		
								String message = "startfile_" + file.length();
								byte[] send = message.getBytes();
								sendMessage(outstr, send);
								try {
									Thread.sleep(500);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								
								try {
									sendSycnDatabaseFile(outstr, file);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.adding_at_outlook));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
								
								String resp = "";
								
								if(BlueSync1Activity.transactDataFlag){
									while (true) {
										if(resp.contains("done"))
											break;
										if (ApplicationSession.checkData.equals("")) {
											String tmp = receiveMessage(instr);
											resp = resp + tmp;
										} else {
											resp = ApplicationSession.checkData;
											ApplicationSession.checkData = "";
										}
										if(!BlueSync1Activity.transactDataFlag)
											break;
									}
								}
								// History is written before the hide message is posted, so the bar
								// stays up while the bulk database updates run.
								if(BlueSync1Activity.transactDataFlag){
									msg = mHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR_HORIZONTAL);
									updateHistoryOnEventsSent(toAddEventsFromHistory, toUpdateEventsFromHistory, toDeleteEventsFromHistory);
									mHandler.sendMessage(msg);
								}
								
								requestedEvents.clear();
								requestedEvents = null;
							}						
						});
			}
			else{
				msg = mHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR_HORIZONTAL);
				mHandler.sendMessage(msg);
			}			
		}
	}
	
	/**
	 * Tasks counterpart of sendEventsToOutlook, reading the request into requestSyncTasks,
	 * uploading syncroidSyncTasks and applying the three task lists to history after done.
	 */
	public void sendTasksToOutlook(){
		Utility ut = new Utility();
		Message msg;
		if(!ut.hasTasks(mainObject)){
			// With no tasks nothing is sent. HIDE_PROGRESS_BAR_HORIZONTAL is posted except for two-way tasks with a
			// priority other than 1.
			if(actiontype.compareTo("twoWaySyncTasks") != 0 || priority == Constants.PRIORITY_ANDROID){
				msg = mHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR_HORIZONTAL);
				mHandler.sendMessage(msg);
			}
		}else{
			byte[] send = actiontype.getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			msg = mHandler.obtainMessage(BlueSync1Activity.SHOW_PROGRESS_BAR_HORIZONTAL);
    		Bundle dataMsg = new Bundle();							
    		dataMsg.putCharSequence("horProgTitle", mainObject.getString(R.string.syncing_tasks));
    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.getting_tasks_request));
    		msg.setData(dataMsg);
    		mHandler.sendMessage(msg);
			String dataRecv = receiveMessage(instr);
			if(dataRecv.equalsIgnoreCase("all")){			
				ApplicationSession.isAllTasksRequestedByOutlook = true;
				// Same all-or-startfile handling as contacts and events; a file request is written
				// to requestSyncTasks and opened through SyncTasksDatabaseHandler.
				requestedTasks = new ArrayList<TaskModel>();
			}else if(dataRecv.startsWith("startfile")){
				String[] splitData = dataRecv.split("_");
				if(splitData.length > 0){
					String filePath = getDatabaseFolderPath();
					HashMap<String, String> filePaths = recieveFile(BlueSync1Activity.InStream, filePath, "requestSyncTasks", Integer.parseInt(splitData[1]));
					if(filePaths != null){
						String fileName = filePaths.get("fileName");
						SyncTasksDatabaseHandler syncDb = new SyncTasksDatabaseHandler(ApplicationSession.appContext, fileName);
						ApplicationSession.isAllTasksRequestedByOutlook = false;
						requestedTasks = syncDb.getAllTasksN();
					}					
				}
			}
			
			// Cleared here so that TasksHelper starts from an empty map for this run.
			historyOutlookAndroidHash.clear();
			
			if(requestedTasks != null){
				ArrayList<TaskModel> toAddTasksFromHistory = new ArrayList<TaskModel>();
				ArrayList<TaskModel> toUpdateTasksFromHistory = new ArrayList<TaskModel>();
				ArrayList<TaskModel> toDeleteTasksFromHistory = new ArrayList<TaskModel>();
				
				TasksHelper helper = TasksHelper.getInstance();
				helper.pimRequestedTasksAsync(actiontype, priority, mainObject, mHandler, requestedTasks, historyOutlookAndroidHash, toAddTasksFromHistory, toUpdateTasksFromHistory, toDeleteTasksFromHistory, 
						new WorkerCallback(){

							@Override
							public void onProcessStarted() {}

							@Override
							public void onProcessEnded(Object result) {
								Message msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		Bundle dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.sending_tasks));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
					    		
								File file = ApplicationSession.appContext.getDatabasePath("syncroidSyncTasks");
								if(ApplicationSession.isBluetoothSelected){
							    	String message = "<<<ping>>>";
									byte[] send = message.getBytes();
									sendMessage(outstr, send);
									try {
										Thread.sleep(500);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
							    }
					    		
								String message = "startfile_" + file.length();
								byte[] send = message.getBytes();
								sendMessage(outstr, send);
								try {
									Thread.sleep(500);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								
								try {
									sendSycnDatabaseFile(outstr, file);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.adding_at_outlook));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
									
								String resp = "";
								
								if(BlueSync1Activity.transactDataFlag){
									while (true) {
										if(resp.contains("done"))
											break;
										if (ApplicationSession.checkData.equals("")) {
											String tmp = receiveMessage(instr);
											resp = resp + tmp;
										} else {
											resp = ApplicationSession.checkData;
											ApplicationSession.checkData = "";
										}
										if(!BlueSync1Activity.transactDataFlag)
											break;
									}
								}
								if(BlueSync1Activity.transactDataFlag){
									msg = mHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR_HORIZONTAL);
									updateHistoryOnTasksSent(toAddTasksFromHistory, toUpdateTasksFromHistory, toDeleteTasksFromHistory);
									mHandler.sendMessage(msg);
								}							
								
								requestedTasks.clear();
								requestedTasks = null;
							}						
						});			
			}
			else{
				msg = mHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR_HORIZONTAL);
				mHandler.sendMessage(msg);
			}			
		}
	}
	
	/**
	 * Downloads contacts from Outlook. The phone first sends its own request, either the word all
	 * or the requestSyncContacts database written by Utility.requestContactsPIM. It then reads
	 * Outlook's reply, receives syncroidSyncContacts and imports it through processMessage. The
	 * progress counters are reset just before the file arrives.
	 */
	public void getContactsFromOutlook(){
		Message msg;
		Bundle dataMsg;
		if(BlueSync1Activity.transactDataFlag){
			msg = mHandler.obtainMessage(BlueSync1Activity.SHOW_PROGRESS_BAR_HORIZONTAL);
    		dataMsg = new Bundle();
    		dataMsg.putCharSequence("horProgTitle", mainObject.getString(R.string.syncing_contacts));
    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.prepairing_to_sync));
    		msg.setData(dataMsg);
    		mHandler.sendMessage(msg);
		}
		
		if(BlueSync1Activity.transactDataFlag){
			Utility utils = new Utility();
			// A return of all, in any case, sends the short request; any other return is taken to
			// mean the requestSyncContacts database is ready to be sent as a file.
			String fetchAll = utils.requestContactsPIM(actiontype, priority);
			
			if(fetchAll.equalsIgnoreCase("all")){
				String message = "all";
				byte[] send = message.getBytes();
				sendMessage(outstr, send);
			}
			else{
				File file = ApplicationSession.appContext.getDatabasePath("requestSyncContacts");
				if(ApplicationSession.isBluetoothSelected){
			    	String message = "<<<ping>>>";
					byte[] send = message.getBytes();
					sendMessage(outstr, send);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
			    }
				
				String message = "startfile_" + file.length();
				byte[] send = message.getBytes();
				sendMessage(outstr, send);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				try {
					sendSycnDatabaseFile(outstr, file);
				} catch (Exception e) {
					e.printStackTrace();
				}		
			}
		}
		
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(BlueSync1Activity.transactDataFlag){
			msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
    		dataMsg = new Bundle();
    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.requesting_contacts));
    		msg.setData(dataMsg);
    		mHandler.sendMessage(msg);
		}
		
		dataMsg = new Bundle();
		
		String data = receiveMessage(instr);
		if (data.startsWith("startfile")) {
			msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
    		dataMsg = new Bundle();
    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.getting_contacts));
    		msg.setData(dataMsg);
    		mHandler.sendMessage(msg);
			
			String[] parts = data.split("_");
			// The reply has the form startfile_<bytes>_<count>. For "startfile_8192_45", 8192
			// bytes are read and the bar maximum becomes 30, since importContacts reads at most 30
			// rows; for a count of 12 the maximum is 12.
			int filesize = Integer.parseInt(parts[1]);
			BlueSync1Activity.currentProgress = 0;
			if(Integer.parseInt(parts[2]) > 30)
				BlueSync1Activity.Maxprogress = 30;
			else
				BlueSync1Activity.Maxprogress = Integer.parseInt(parts[2]);
			recieveFile(BlueSync1Activity.InStream, getDatabaseFolderPath(), "syncroidSyncContacts", filesize);
		}
		
		if(BlueSync1Activity.transactDataFlag){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// processMessage picks the import by action name, which for outlookToPhone is
		// importContacts.
		if(BlueSync1Activity.transactDataFlag)
			processMessage();
	}
	
	/**
	 * Takes the app's files directory, drops its last path segment and appends /databases, so
	 * "/x/app/files" becomes "/x/app/databases". Every received file is written under this folder.
	 */
	public String getDatabaseFolderPath(){
		String destPath = ApplicationSession.appContext.getFilesDir().getPath();
		return destPath.substring(0, destPath.lastIndexOf("/"))+"/databases";
	}
	
	/**
	 * Events version of getContactsFromOutlook. Its request is built by Utility.requestEventsPIM
	 * into requestSyncEvents, and the received syncroidSyncEvents is imported through
	 * processMessage.
	 */
	public void getEventsFromOutlook(){
		Message msg;
				
		if(BlueSync1Activity.transactDataFlag){
			msg = mHandler.obtainMessage(BlueSync1Activity.SHOW_PROGRESS_BAR_HORIZONTAL);
    		Bundle dataMsg = new Bundle();
    		dataMsg.putCharSequence("horProgTitle", mainObject.getString(R.string.syncing_events));
    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.prepairing_to_sync));
    		msg.setData(dataMsg);
    		mHandler.sendMessage(msg);
		}
				
		historyOutlookAndroidHash.clear();
		
		if(BlueSync1Activity.transactDataFlag){
			String fetchAll;
			Utility utils = new Utility();
			// requestEventsPIM receives historyOutlookAndroidHash, cleared just above, and
			// importEvents later passes the same map to EventParser.
			fetchAll = utils.requestEventsPIM(actiontype, priority, historyOutlookAndroidHash);
			
			if(fetchAll.equalsIgnoreCase("all")){
				String message = "all";
				byte[] send = message.getBytes();
				sendMessage(outstr, send);
			}
			else{
				File file = ApplicationSession.appContext.getDatabasePath("requestSyncEvents");
				if(ApplicationSession.isBluetoothSelected){
			    	String message = "<<<ping>>>";
					byte[] send = message.getBytes();
					sendMessage(outstr, send);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
			    }
				
				String message = "startfile_" + file.length();
				byte[] send = message.getBytes();
				sendMessage(outstr, send);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				try {
					sendSycnDatabaseFile(outstr, file);
				} catch (Exception e) {
					e.printStackTrace();
				}		
			}
		}
		
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(BlueSync1Activity.transactDataFlag){
			msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
    		Bundle dataMsg = new Bundle();
    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.requesting_events));
    		msg.setData(dataMsg);
    		mHandler.sendMessage(msg);
		}
		Bundle dataMsg = new Bundle();
		
		String data = receiveMessage(instr);
				
		if (data.startsWith("startfile")) {
			msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
    		dataMsg = new Bundle();
    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.getting_events));
    		msg.setData(dataMsg);
    		mHandler.sendMessage(msg);
			
			String[] parts = data.split("_");
			int filesize = Integer.parseInt(parts[1]);
			BlueSync1Activity.currentProgress = 0;
			// Capped at 10 to match importEvents, which reads at most 10 rows when
			// BlueSync1Activity.priority is not PRIORITY_ANDROID.
			if(Integer.parseInt(parts[2]) > 10)
				BlueSync1Activity.Maxprogress = 10;
			else
				BlueSync1Activity.Maxprogress = Integer.parseInt(parts[2]);
			recieveFile(BlueSync1Activity.InStream, getDatabaseFolderPath(), "syncroidSyncEvents", filesize);
		}
		
		if(BlueSync1Activity.transactDataFlag){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(BlueSync1Activity.transactDataFlag)
			processMessage();
	}
	
	/**
	 * Tasks version of getEventsFromOutlook, with the request built by Utility.requestTasksPIM
	 * into requestSyncTasks and the reply imported from syncroidSyncTasks.
	 */
	public void getTasksFromOutlook(){
		Message msg;
				
		if(BlueSync1Activity.transactDataFlag){
			msg = mHandler.obtainMessage(BlueSync1Activity.SHOW_PROGRESS_BAR_HORIZONTAL);
    		Bundle dataMsg = new Bundle();
    		dataMsg.putCharSequence("horProgTitle", mainObject.getString(R.string.syncing_tasks));
    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.prepairing_to_sync));
    		msg.setData(dataMsg);
    		mHandler.sendMessage(msg);
		}
				
		historyOutlookAndroidHash.clear();
		
		if(BlueSync1Activity.transactDataFlag){
			String fetchAll;
			Utility utils = new Utility();

			// As with events, the request step receives the freshly cleared map that importTasks
			// later hands to TaskParser.
			fetchAll = utils.requestTasksPIM(actiontype, priority, historyOutlookAndroidHash);
			
			if(fetchAll.equalsIgnoreCase("all")){
				String message = "all";
				byte[] send = message.getBytes();
				sendMessage(outstr, send);
			}
			else{
				File file = ApplicationSession.appContext.getDatabasePath("requestSyncTasks");
				if(ApplicationSession.isBluetoothSelected){
			    	String message = "<<<ping>>>";
					byte[] send = message.getBytes();
					sendMessage(outstr, send);
					try {
						Thread.sleep(500);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}
			    }
				
				String message = "startfile_" + file.length();
				byte[] send = message.getBytes();
				sendMessage(outstr, send);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				try {
					sendSycnDatabaseFile(outstr, file);
				} catch (Exception e) {
					e.printStackTrace();
				}		
			}
		}
		
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(BlueSync1Activity.transactDataFlag){
			msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
    		Bundle dataMsg = new Bundle();
    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.requesting_tasks));
    		msg.setData(dataMsg);
    		mHandler.sendMessage(msg);
		}
		Bundle dataMsg = new Bundle();
		
		String data = receiveMessage(instr);
				
		if (data.startsWith("startfile")) {
			msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
    		dataMsg = new Bundle();
    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.getting_tasks));
    		msg.setData(dataMsg);
    		mHandler.sendMessage(msg);
			
			String[] parts = data.split("_");
			int filesize = Integer.parseInt(parts[1]);
			BlueSync1Activity.currentProgress = 0;
			// Same cap of 10 as for events, matching the 10-row limit in importTasks.
			if(Integer.parseInt(parts[2]) > 10)
				BlueSync1Activity.Maxprogress = 10;
			else
				BlueSync1Activity.Maxprogress = Integer.parseInt(parts[2]);
			recieveFile(BlueSync1Activity.InStream, getDatabaseFolderPath(), "syncroidSyncTasks", filesize);
		}
		
		if(BlueSync1Activity.transactDataFlag){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(BlueSync1Activity.transactDataFlag)
			processMessage();
	}
	
	/**
	 * Two-way contact sync whose order depends on priority. With PRIORITY_ANDROID the phone
	 * fetches Outlook's file first, imports it, then uploads its own rows chosen from that same
	 * database. With PRIORITY_OUTLOOK the phone uploads first and only afterwards receives and
	 * imports Outlook's file. Any other priority sends nothing after the progress message.
	 */
	public void syncTwowayContacts(){
		if(BlueSync1Activity.transactDataFlag){
			Message msg = mHandler.obtainMessage(BlueSync1Activity.SHOW_PROGRESS_BAR_HORIZONTAL);
    		Bundle dataMsg = new Bundle();
    		dataMsg.putCharSequence("horProgTitle", mainObject.getString(R.string.syncing_contacts));
    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.prepairing_to_sync));
    		msg.setData(dataMsg);
    		mHandler.sendMessage(msg);
		}
		if (priority == Constants.PRIORITY_ANDROID) {
			// No pause follows this command because the next step is a blocking read of Outlook's
			// reply.
			String  m = "priorityPhoneContacts";
			byte[] send = m.getBytes();
			sendMessage(outstr, send);
			
			// Expected as startfile_<bytes>_<count>; any other reply leaves requestedContacts
			// unset, so the upload step below is skipped.
			String dataRecv = receiveMessage(instr);
			if(dataRecv.startsWith("startfile")){
				String[] splitData = dataRecv.split("_");
				if (splitData.length > 0) {
					String filePath = getDatabaseFolderPath();
					HashMap<String, String> filePaths = recieveFile(BlueSync1Activity.InStream,
							filePath, "syncroidSyncContacts", Integer
							.parseInt(splitData[1]));
					if (filePaths != null) {						
						// Here the bar maximum is the full count from the reply, without the cap
						// of 30 used in getContactsFromOutlook.
						BlueSync1Activity.Maxprogress = Integer.parseInt(splitData[2]);
						BlueSync1Activity.currentProgress = 0;
						// The import runs before the upload list is read, on the same
						// syncroidSyncContacts database that the query below reads.
						importContacts();
						
						String fileName = filePaths.get("fileName");
						SyncContactsDatabaseHandler syncDb = new SyncContactsDatabaseHandler(ApplicationSession.appContext, fileName);
						ApplicationSession.isAllContactsRequestedByOutlook = false;
						
						// With deletion on, only flag=0 rows are uploaded; otherwise flag=-1 rows
						// go too. For a table named T the query reads "SELECT * FROM T WHERE
						// flag=0 OR flag=-1".
						String query = "SELECT * FROM ";
						String syncTableName = syncDb.getSyncTableName();
						if(preferences.getBol(mainObject, "deleteRemainingContacts",false)){							
							query = query + syncTableName + " WHERE flag=0";
						}
						else{
							query = query + syncTableName + " WHERE flag=0 OR flag=-1";
						}
						
						requestedContacts = syncDb.getContactsWithQuery(query);
					}					
				}
			}
			
			if(requestedContacts != null){
				ArrayList<ContactModel> toDeleteContactsFromHistory = new ArrayList<ContactModel>();
				
				ContactsHelper helper = ContactsHelper.getInstance();
				helper.pimRequestedContactsAsync(actiontype, priority, mainObject, mHandler, requestedContacts, 
						toDeleteContactsFromHistory, new WorkerCallback(){

							@Override
							public void onProcessStarted() {}

							@Override
							public void onProcessEnded(Object result) {
								Message msg;
						
								msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		Bundle dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.sending_contacts));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
					    		
								File file = ApplicationSession.appContext.getDatabasePath("syncroidSyncContacts");
								if(ApplicationSession.isBluetoothSelected){
							    	String message = "<<<ping>>>";
									byte[] send = message.getBytes();
									sendMessage(outstr, send);
									try {
										Thread.sleep(500);
									} catch (InterruptedException e2) {
										e2.printStackTrace();
									}
							    }
								
								String message = "startfile_" + file.length();
								byte[] send = message.getBytes();
								sendMessage(outstr, send);
								try {
									Thread.sleep(500);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								
								try {
									sendSycnDatabaseFile(outstr, file);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.adding_at_outlook));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
					    		
								String resp = "";
								if(BlueSync1Activity.transactDataFlag){
									while (true) {
										if(resp.contains("done"))
											break;
										if (ApplicationSession.checkData.equals("")) {
											String tmp = receiveMessage(instr);
											resp = resp + tmp;
										} else {
											resp = ApplicationSession.checkData;
											ApplicationSession.checkData = "";
										}
										if(!BlueSync1Activity.transactDataFlag)
											break;
									}
								}
								if(BlueSync1Activity.transactDataFlag){
									msg = mHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR_HORIZONTAL);
									updateHistoryOnContactsSent(toDeleteContactsFromHistory);
									
									mHandler.sendMessage(msg);
								}
								
								requestedContacts.clear();
								requestedContacts = null;
							}						
						});
			}
			
		} else if (priority == Constants.PRIORITY_OUTLOOK) {
			// The phone uploads first here, starting from an empty requestedContacts, and
			// Outlook's file is received inside the upload callback.
			byte[] send = "priorityOutlookContacts".getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			requestedContacts = new ArrayList<ContactModel>();
			
			if(requestedContacts != null){
				ArrayList<ContactModel> toDeleteContactsFromHistory = new ArrayList<ContactModel>();
				
				ContactsHelper helper = ContactsHelper.getInstance();
				helper.pimRequestedContactsAsync(actiontype, priority, mainObject, mHandler, requestedContacts, 
						toDeleteContactsFromHistory, new WorkerCallback(){

							@Override
							public void onProcessStarted() {}

							@Override
							public void onProcessEnded(Object result) {
								Message msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		Bundle dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.sending_contacts));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
					    		
								File file = ApplicationSession.appContext.getDatabasePath("syncroidSyncContacts");
								if(ApplicationSession.isBluetoothSelected){
							    	String message = "<<<ping>>>";
									byte[] send = message.getBytes();
									sendMessage(outstr, send);
									try {
										Thread.sleep(500);
									} catch (InterruptedException e2) {
										e2.printStackTrace();
									}
							    }
								
								String message = "startfile_" + file.length();
								byte[] send = message.getBytes();
								sendMessage(outstr, send);
								try {
									Thread.sleep(500);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								
								try {
									sendSycnDatabaseFile(outstr, file);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.adding_at_outlook));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);	
					    			
								String resp = "";
								if(BlueSync1Activity.transactDataFlag){
									while (true) {
										if(resp.contains("done"))
											break;
										if (ApplicationSession.checkData.equals("")) {
											String tmp = receiveMessage(instr);
											resp = resp + tmp;
										} else {
											resp = ApplicationSession.checkData;
											ApplicationSession.checkData = "";
										}
										if(!BlueSync1Activity.transactDataFlag)
											break;
									}
								}

								requestedContacts.clear();
								requestedContacts = null;
								
								// the file announcement may arrive in the same read as the completion marker
								String dataRecv;
								if(resp.contains("startfile")){
									// Removes only the marker: "donestartfile_4096_20" becomes
									// "startfile_4096_20", which gives 4096 bytes to read and a
									// bar maximum of 20.
									dataRecv = resp.replace("done", "");
								}
								else
									dataRecv = receiveMessage(instr);			    	
							    	
						    	msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.getting_contacts));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
				    		
								if(dataRecv.startsWith("startfile")){
									String[] splitData = dataRecv.split("_");
									if(splitData.length > 0){
										String filePath = getDatabaseFolderPath();
										HashMap<String, String> filePaths = recieveFile(BlueSync1Activity.InStream, filePath, "syncroidSyncContacts", Integer.parseInt(splitData[1]));
										if(filePaths != null){											
											BlueSync1Activity.Maxprogress = Integer.parseInt(splitData[2]);
											BlueSync1Activity.currentProgress = 0;
											// This import ends the two-way run; importContacts
											// sends done and, because the priority is not
											// PRIORITY_ANDROID, also posts the hide message.
											importContacts();
										}
									}
								}
							}						
						});
			}
		}
	}
	
	/**
	 * Events version of syncTwowayContacts. historyOutlookAndroidHash is cleared first, so the
	 * import and the helper share one map for this run.
	 */
	public void syncTwowayEvents(){				
		Message msg;
		if(BlueSync1Activity.transactDataFlag){
			msg = mHandler.obtainMessage(BlueSync1Activity.SHOW_PROGRESS_BAR_HORIZONTAL);
			Bundle dataMsg = new Bundle();
			dataMsg.putCharSequence("horProgTitle", mainObject.getString(R.string.syncing_events));
			dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.prepairing_to_sync));
			msg.setData(dataMsg);
			mHandler.sendMessage(msg);
		}
		historyOutlookAndroidHash.clear();
		if (priority == Constants.PRIORITY_ANDROID) {
			String  m = "priorityPhoneEvents";
			byte[] send = m.getBytes();
			sendMessage(outstr, send);
			
			String dataRecv = receiveMessage(instr);
			if(dataRecv.startsWith("startfile")){
				String[] splitData = dataRecv.split("_");
				if (splitData.length > 0) {
					String filePath = getDatabaseFolderPath();
					HashMap<String, String> filePaths = recieveFile(BlueSync1Activity.InStream,
							filePath, "syncroidSyncEvents", Integer
							.parseInt(splitData[1]));
					if (filePaths != null) {
						
						// This branch imports without setting Maxprogress or currentProgress, so
						// the bar keeps the counters left by earlier steps.
						importEvents();
						
						String fileName = filePaths.get("fileName");
						SyncEventsDatabaseHandler syncDb = new SyncEventsDatabaseHandler(ApplicationSession.appContext, fileName);
						ApplicationSession.isAllEventsRequestedByOutlook = false;
						
						String query = "SELECT * FROM ";
						String syncTableName = syncDb.getSyncTableName();
						if(preferences.getBol(mainObject, "deleteRemainingEvents",false)){							
							query = query + syncTableName + " WHERE flag=0";
						}
						else{
							query = query + syncTableName + " WHERE flag=0 OR flag=-1";
						}
						
						requestedEvents = syncDb.getEventsWithQuery(query);
					}					
				}
			}
			
			if(requestedEvents != null){
				ArrayList<EventModel> toAddEventsFromHistory = new ArrayList<EventModel>();
				ArrayList<EventModel> toUpdateEventsFromHistory = new ArrayList<EventModel>();
				ArrayList<EventModel> toDeleteEventsFromHistory = new ArrayList<EventModel>();
				
				EventsHelper helper = EventsHelper.getInstance();
				helper.pimRequestedEventsAsync(actiontype, priority, mainObject, mHandler, requestedEvents, historyOutlookAndroidHash, toAddEventsFromHistory, toUpdateEventsFromHistory, toDeleteEventsFromHistory, 
						new WorkerCallback(){

							@Override
							public void onProcessStarted() {}

							@Override
							public void onProcessEnded(Object result) {
								Message msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		Bundle dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.sending_events));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
					    		
								File file = ApplicationSession.appContext.getDatabasePath("syncroidSyncEvents");
								if(ApplicationSession.isBluetoothSelected){
							    	String message = "<<<ping>>>";
									byte[] send = message.getBytes();
									sendMessage(outstr, send);
									try {
										Thread.sleep(500);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
							    }
								
								String message = "startfile_" + file.length();
								byte[] send = message.getBytes();
								sendMessage(outstr, send);
								try {
									Thread.sleep(500);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								
								try {
									sendSycnDatabaseFile(outstr, file);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.adding_at_outlook));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
					    			
								String resp = "";
								if(BlueSync1Activity.transactDataFlag){
									while (true) {
										if(resp.contains("done"))
											break;
										if (ApplicationSession.checkData.equals("")) {
											String tmp = receiveMessage(instr);
											resp = resp + tmp;
										} else {
											resp = ApplicationSession.checkData;
											ApplicationSession.checkData = "";
										}
										if(!BlueSync1Activity.transactDataFlag)
											break;
									}
								}
								if(BlueSync1Activity.transactDataFlag){
									msg = mHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR_HORIZONTAL);
									updateHistoryOnEventsSent(toAddEventsFromHistory, toUpdateEventsFromHistory, toDeleteEventsFromHistory);
									
									mHandler.sendMessage(msg);
								}
								
								requestedEvents.clear();
								requestedEvents = null;
							}						
						});
				
			}	
		} else if (priority == Constants.PRIORITY_OUTLOOK) {
			// Outlook wins for events: the phone uploads first against an empty request list and
			// imports Outlook's answer afterwards.
			byte[] send = "priorityOutlookEvents".getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			requestedEvents = new ArrayList<EventModel>();
			
			if(requestedEvents != null){
				ArrayList<EventModel> toAddEventsFromHistory = new ArrayList<EventModel>();
				ArrayList<EventModel> toUpdateEventsFromHistory = new ArrayList<EventModel>();
				ArrayList<EventModel> toDeleteEventsFromHistory = new ArrayList<EventModel>();
				
				EventsHelper helper = EventsHelper.getInstance();
				helper.pimRequestedEventsAsync(actiontype, priority, mainObject, mHandler, requestedEvents, historyOutlookAndroidHash, toAddEventsFromHistory, toUpdateEventsFromHistory, toDeleteEventsFromHistory, 
						new WorkerCallback(){

							@Override
							public void onProcessStarted() {}

							@Override
							public void onProcessEnded(Object result) {
								Message msg;
						
								msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		Bundle dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.sending_events));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
					    		
								File file = ApplicationSession.appContext.getDatabasePath("syncroidSyncEvents");
								if(ApplicationSession.isBluetoothSelected){
							    	String message = "<<<ping>>>";
									byte[] send = message.getBytes();
									sendMessage(outstr, send);
									try {
										Thread.sleep(500);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
							    }
								
								String message = "startfile_" + file.length();
								byte[] send = message.getBytes();
								sendMessage(outstr, send);
								try {
									Thread.sleep(500);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								
								try {
									sendSycnDatabaseFile(outstr, file);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.adding_at_outlook));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
					    			
								String resp = "";
								if(BlueSync1Activity.transactDataFlag){
									while (true) {
										if(resp.contains("done"))
											break;
										if (ApplicationSession.checkData.equals("")) {
											String tmp = receiveMessage(instr);
											resp = resp + tmp;
										} else {
											resp = ApplicationSession.checkData;
											ApplicationSession.checkData = "";
										}
										if(!BlueSync1Activity.transactDataFlag)
											break;
									}
								}

								// A lost link leaves the history as it was, so these go again next time.
								if(BlueSync1Activity.transactDataFlag)
									updateHistoryOnEventsSent(toAddEventsFromHistory, toUpdateEventsFromHistory, toDeleteEventsFromHistory);

								// requestedEvents is emptied before Outlook's file is read, so the
								// import below works only from syncroidSyncEvents.
								requestedEvents.clear();
								requestedEvents = null;
								
								String dataRecv;
								if(resp.contains("startfile")){
									dataRecv = resp.replace("done", "");
								}
								else
									dataRecv = receiveMessage(instr);			    	
						    	
						    	msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.getting_events));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
				    		
								if(dataRecv.startsWith("startfile")){
									String[] splitData = dataRecv.split("_");
									if(splitData.length > 0){
										String filePath = getDatabaseFolderPath();
										HashMap<String, String> filePaths = recieveFile(BlueSync1Activity.InStream, filePath, "syncroidSyncEvents", Integer.parseInt(splitData[1]));
										if(filePaths != null){
											BlueSync1Activity.Maxprogress = Integer.parseInt(splitData[2]);
											BlueSync1Activity.currentProgress = 0;
											importEvents();
										}
									}
								}															
							}						
						});			
			}
		}
	}
	
	/**
	 * Tasks version of syncTwowayEvents, with priorityPhoneTasks or priorityOutlookTasks as the
	 * command and syncroidSyncTasks as both the received and the uploaded database.
	 */
	public void syncTwowayTasks(){				
		Message msg;
		if(BlueSync1Activity.transactDataFlag){
			msg = mHandler.obtainMessage(BlueSync1Activity.SHOW_PROGRESS_BAR_HORIZONTAL);
			Bundle dataMsg = new Bundle();
			dataMsg.putCharSequence("horProgTitle", mainObject.getString(R.string.syncing_tasks));
			dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.prepairing_to_sync));
			msg.setData(dataMsg);
			mHandler.sendMessage(msg);
		}
		historyOutlookAndroidHash.clear();
		if (priority == Constants.PRIORITY_ANDROID) {
			String  m = "priorityPhoneTasks";
			byte[] send = m.getBytes();
			sendMessage(outstr, send);
			
			String dataRecv = receiveMessage(instr);			
			
			if(dataRecv.startsWith("startfile")){
				String[] splitData = dataRecv.split("_");
				if (splitData.length > 0) {
					String filePath = getDatabaseFolderPath();
					HashMap<String, String> filePaths = recieveFile(BlueSync1Activity.InStream,
							filePath, "syncroidSyncTasks", Integer
							.parseInt(splitData[1]));
					if (filePaths != null) {
						
						importTasks();
						
						String fileName = filePaths.get("fileName");
						SyncTasksDatabaseHandler syncDb = new SyncTasksDatabaseHandler(ApplicationSession.appContext, fileName);
						ApplicationSession.isAllTasksRequestedByOutlook = false;
						
						String query = "SELECT * FROM ";
						String syncTableName = syncDb.getSyncTableName();
						if(preferences.getBol(mainObject, "deleteRemainingTasks",false)){							
							query = query + syncTableName + " WHERE flag=0";
						}
						else{
							query = query + syncTableName + " WHERE flag=0 OR flag=-1";
						}
						
						requestedTasks = syncDb.getTasksWithQuery(query);
					}					
				}
			}
			
			// Reached with requestedTasks set only when the reply carried a file that was written;
			// otherwise nothing is uploaded in this branch.
			if(requestedTasks != null){
				ArrayList<TaskModel> toDeleteTasksFromHistory = new ArrayList<TaskModel>();
				ArrayList<TaskModel> toUpdateTasksFromHistory = new ArrayList<TaskModel>();
				ArrayList<TaskModel> toAddTasksFromHistory = new ArrayList<TaskModel>();
				
				TasksHelper helper = TasksHelper.getInstance();
				helper.pimRequestedTasksAsync(actiontype, priority, mainObject, mHandler, requestedTasks, historyOutlookAndroidHash, toAddTasksFromHistory, toUpdateTasksFromHistory, toDeleteTasksFromHistory, 
						new WorkerCallback(){

							@Override
							public void onProcessStarted() {}

							@Override
							public void onProcessEnded(Object result) {
								Message msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		Bundle dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.sending_tasks));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
					    		
								File file = ApplicationSession.appContext.getDatabasePath("syncroidSyncTasks");
								if(ApplicationSession.isBluetoothSelected){
							    	String message = "<<<ping>>>";
									byte[] send = message.getBytes();
									sendMessage(outstr, send);
									try {
										Thread.sleep(500);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
							    }
								
								String message = "startfile_" + file.length();
								byte[] send = message.getBytes();
								sendMessage(outstr, send);
								try {
									Thread.sleep(500);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								
								try {
									sendSycnDatabaseFile(outstr, file);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.adding_at_outlook));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
					    			
								String resp = "";
								if(BlueSync1Activity.transactDataFlag){
									while (true) {
										if(resp.contains("done"))
											break;
										if (ApplicationSession.checkData.equals("")) {
											String tmp = receiveMessage(instr);
											resp = resp + tmp;
										} else {
											resp = ApplicationSession.checkData;
											ApplicationSession.checkData = "";
										}
										if(!BlueSync1Activity.transactDataFlag)
											break;
									}
								}
								if(BlueSync1Activity.transactDataFlag){
									msg = mHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR_HORIZONTAL);
									updateHistoryOnTasksSent(toAddTasksFromHistory, toUpdateTasksFromHistory, toDeleteTasksFromHistory);
									
									mHandler.sendMessage(msg);
								}
								
								requestedTasks.clear();
								requestedTasks = null;
							}						
						});				
			}	
		} else if (priority == Constants.PRIORITY_OUTLOOK) {
			// The phone uploads its tasks first and receives Outlook's file only inside the
			// callback, after done.
			byte[] send = "priorityOutlookTasks".getBytes();
			sendMessage(outstr, send);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			requestedTasks = new ArrayList<TaskModel>();
			
			if(requestedTasks != null){
				ArrayList<TaskModel> toDeleteTasksFromHistory = new ArrayList<TaskModel>();
				ArrayList<TaskModel> toUpdateTasksFromHistory = new ArrayList<TaskModel>();
				ArrayList<TaskModel> toAddTasksFromHistory = new ArrayList<TaskModel>();
				
				TasksHelper helper = TasksHelper.getInstance();
				helper.pimRequestedTasksAsync(actiontype, priority, mainObject, mHandler, requestedTasks, historyOutlookAndroidHash, toAddTasksFromHistory, toUpdateTasksFromHistory, toDeleteTasksFromHistory, 
						new WorkerCallback(){

							@Override
							public void onProcessStarted() {}

							@Override
							public void onProcessEnded(Object result) {
								Message msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		Bundle dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.sending_tasks));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
					    		
								File file = ApplicationSession.appContext.getDatabasePath("syncroidSyncTasks");
								if(ApplicationSession.isBluetoothSelected){
							    	String message = "<<<ping>>>";
									byte[] send = message.getBytes();
									sendMessage(outstr, send);
									try {
										Thread.sleep(500);
									} catch (InterruptedException e1) {
										e1.printStackTrace();
									}
							    }
								
								String message = "startfile_" + file.length();
								byte[] send = message.getBytes();
								sendMessage(outstr, send);
								try {
									Thread.sleep(300);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								
								try {
									sendSycnDatabaseFile(outstr, file);
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.adding_at_outlook));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
					    			
								String resp = "";
								if(BlueSync1Activity.transactDataFlag){
									while (true) {
										if(resp.contains("done"))
											break;
										if (ApplicationSession.checkData.equals("")) {
											String tmp = receiveMessage(instr);
											resp = resp + tmp;
										} else {
											resp = ApplicationSession.checkData;
											ApplicationSession.checkData = "";
										}
										if(!BlueSync1Activity.transactDataFlag)
											break;
									}
								}

								// A lost link leaves the history as it was, so these go again next time.
								if(BlueSync1Activity.transactDataFlag)
									updateHistoryOnTasksSent(toAddTasksFromHistory, toUpdateTasksFromHistory, toDeleteTasksFromHistory);

								requestedTasks.clear();
								requestedTasks = null;
								
								String dataRecv;
								if(resp.contains("startfile")){
									dataRecv = resp.replace("done", "");
								}
								else
									dataRecv = receiveMessage(instr);
						    	
						    	msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
					    		dataMsg = new Bundle();
					    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.getting_tasks));
					    		msg.setData(dataMsg);
					    		mHandler.sendMessage(msg);
				    		
								if(dataRecv.startsWith("startfile")){
									String[] splitData = dataRecv.split("_");
									if(splitData.length > 0){
										String filePath = getDatabaseFolderPath();
										HashMap<String, String> filePaths = recieveFile(BlueSync1Activity.InStream, filePath, "syncroidSyncTasks", Integer.parseInt(splitData[1]));
										if(filePaths != null){
											BlueSync1Activity.Maxprogress = Integer.parseInt(splitData[2]);
											BlueSync1Activity.currentProgress = 0;
											importTasks();
										}
									}
								}
							}						
						});
			}
		}
	}
	
	/**
	 * Writes and flushes one command. Any exception is swallowed after connectionLost, so callers
	 * never see a failure directly and have to check transactDataFlag, which is then false.
	 */
	public void sendMessage(OutputStream outstr, byte[] buffer){
		try{
			outstr.write(buffer);
			outstr.flush();
		} catch (Exception e) {
			connectionLost();
			e.printStackTrace();
		}
	}
		
	
	/**
	 * Chooses the import by action name and is reached after a download has received its file; a
	 * name matching none of the listed ones imports nothing.
	 */
	public void processMessage() {
		if (actiontype.compareTo("getEventFromOutlook") == 0 || actiontype.compareTo("twoWaySyncEvents") == 0){
			importEvents();
		}
		else if (actiontype.compareTo("outlookToPhone") == 0 || actiontype.compareTo("twoway") == 0){
			importContacts();
		}else if (actiontype.compareTo("getTaskFromOutlook") == 0 || actiontype.compareTo("twoWaySyncTasks") == 0){
			importTasks();
		}
	}
	
	/**
	 * Applies the received syncroidSyncContacts database to the phone. Rows to add or update are
	 * chosen by flag, each goes through ContactParser, and a progress message is posted for each
	 * one. flag=-1 rows are deleted afterwards when the deletion preference is on. It then posts
	 * the hide message unless this worker's priority is PRIORITY_ANDROID, sends done and lets the
	 * parser write history.
	 */
	public void importContacts(){
		 ArrayList<ContactModel> deletedEntries = null;
		 ContactParser cp = new ContactParser();
		 Message msg;
		 
		 try{
			if(BlueSync1Activity.transactDataFlag){
				msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
	    		Bundle dataMsg = new Bundle();
	    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.adding_contacts_to_phone));
	    		msg.setData(dataMsg);
	    		mHandler.sendMessage(msg);
	    		SyncContactsDatabaseHandler syncDB = new SyncContactsDatabaseHandler(mainObject, "syncroidSyncContacts");
	    		ArrayList<ContactModel> entries = null;
				// This choice reads the static BlueSync1Activity.priority, while the hide and
				// deletion choices below use this worker's priority field. Any value other than
				// PRIORITY_ANDROID takes flag 1 and flag 0 rows, while PRIORITY_ANDROID takes only
				// flag 1 rows; either way at most 30, in completeName order.
				if(BlueSync1Activity.priority != Constants.PRIORITY_ANDROID)
					entries = syncDB.getContactsWithQuery("SELECT * FROM "+ syncDB.getSyncTableName() + " WHERE flag=1 OR flag=0 ORDER BY completeName LIMIT 30");
				else
					entries = syncDB.getContactsWithQuery("SELECT * FROM "+ syncDB.getSyncTableName() + " WHERE flag=1 ORDER BY completeName LIMIT 30");
				
				if(preferences.getBol(mainObject, "deleteRemainingContacts",false)){
	    			deletedEntries = syncDB.getContactsWithQuery("SELECT * FROM "+ syncDB.getSyncTableName() + " WHERE flag=-1");
	    		}
				boolean isLogging = ApplicationSession.isLogging;
				for(ContactModel ent : entries){
					try { 
						// A row that throws is printed and skipped; its progress message is still
						// posted and the loop goes on.
						cp.processContact(mainObject, ent);
					} catch (Exception e) {						
						e.printStackTrace();
					}
					
					msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_HORIZONTAL);
		    		dataMsg = new Bundle();
		    		dataMsg.putCharSequence("horProgMax", BlueSync1Activity.Maxprogress + "");
		    		// Pre-increment, so the first row reports 1, since the counter was set to 0
		    		// before the file was received or imported.
		    		dataMsg.putCharSequence("horProg", ++BlueSync1Activity.currentProgress + "");
		    		String displayName = "";
		    		if(cp.fname == null)
		    			displayName = "";
		    		else if((cp.fname + " " + cp.mname) == null)
		    			displayName = "";
		    		else if((cp.mname + " " + cp.lname) == null)
		    			displayName = "";
		    		else
		    			displayName = cp.lname + " ";
		    		dataMsg.putCharSequence("horProgFile", displayName);
		    		msg.setData(dataMsg);
		    		mHandler.sendMessage(msg);
					
					// Called after every row so the next row starts from a reset parser; an
					// exception from reset is ignored.
					try {
						cp.reset();
					} catch (Exception e) {
					}
					// A lost connection stops the loop after the current row, but the finalizing
					// steps below still run.
					if(!BlueSync1Activity.transactDataFlag)
							break;
				}
				entries.clear();
				entries = null;
				
				msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
	    		dataMsg = new Bundle();
	    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.finalizing));
	    		msg.setData(dataMsg);
	    		mHandler.sendMessage(msg);
				
	    		// Deletions happen only when the preference fetched flag=-1 rows and at least one
	    		// exists. For a priority other than PRIORITY_ANDROID, history contacts without an
	    		// Outlook tag are then deleted as well.
	    		if(deletedEntries != null && deletedEntries.size() > 0){
	    			cp.processDeletedContacts(mainObject, deletedEntries);
	    			cp.reset();
					deletedEntries.clear();
	    		
					if(priority != Constants.PRIORITY_ANDROID){
						deleteRemainingContacts(cp);
					}
	    		}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		 // With priority 1 no HIDE_PROGRESS_BAR_HORIZONTAL is posted here. In the two-way flow the
		 // later upload callback posts it after Outlook answers.
		 if(BlueSync1Activity.transactDataFlag){
			 if(priority != Constants.PRIORITY_ANDROID){
				msg = mHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR_HORIZONTAL);
				mHandler.sendMessage(msg);
			 }
		 }
		 // done tells the peer the import is over; the parser's history update follows it after a
		 // 300 ms pause, and both are skipped once the connection is lost.
		 if(BlueSync1Activity.transactDataFlag){
			String message = "done";
			byte[] send = message.getBytes();
			sendMessage(outstr, send);
			try{Thread.sleep(300);}catch(Exception e){}
			cp.updateHistoryDatabase();
		 }	 
    }

	
	
	/**
	 * Events counterpart of importContacts, reading syncroidSyncEvents. With a priority other than
	 * PRIORITY_ANDROID it takes flag 1 and flag 0 rows in ascending dtstart order, at most 10.
	 * Otherwise it takes every flag=1 row, with no limit or order. EventParser receives
	 * historyOutlookAndroidHash for each row.
	 */
	public void importEvents(){
		ArrayList<EventModel> deletedEntries = null;
		EventParser eventP = new EventParser();
		Message msg;
		
		try{
			if(BlueSync1Activity.transactDataFlag){
				msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
	    		Bundle dataMsg = new Bundle();
	    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.adding_events_to_phone));
	    		msg.setData(dataMsg);
	    		mHandler.sendMessage(msg);
	    		SyncEventsDatabaseHandler syncDB = new SyncEventsDatabaseHandler(mainObject, "syncroidSyncEvents");
	    		ArrayList<EventModel> entries = null;
				if(BlueSync1Activity.priority != Constants.PRIORITY_ANDROID)
					entries = syncDB.getEventsWithQuery("SELECT * FROM "+ syncDB.getSyncTableName() + " WHERE flag=1 OR flag=0 ORDER BY dtstart asc LIMIT 10");
				else
					entries = syncDB.getEventsWithQuery("SELECT * FROM "+ syncDB.getSyncTableName() + " WHERE flag=1");
				
				if(preferences.getBol(mainObject, "deleteRemainingEvents",false)){
	    			deletedEntries = syncDB.getEventsWithQuery("SELECT * FROM "+ syncDB.getSyncTableName() + " WHERE flag=-1");
	    		}
				boolean isLogging = ApplicationSession.isLogging;
				
				for(EventModel ent : entries){
					try {
						eventP.processEvent(mainObject, ent, historyOutlookAndroidHash);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_HORIZONTAL);
		    		dataMsg = new Bundle();
		    		dataMsg.putCharSequence("horProgMax", BlueSync1Activity.Maxprogress + "");
		    		dataMsg.putCharSequence("horProg", ++BlueSync1Activity.currentProgress + "");
		    		// The bar label is the title the parser holds for the row just processed, read
		    		// before reset is called.
		    		dataMsg.putCharSequence("horProgFile", eventP.title);
		    		msg.setData(dataMsg);
		    		mHandler.sendMessage(msg);
					
					try {
						eventP.reset();
					} catch (Exception e) {
					}
					if(!BlueSync1Activity.transactDataFlag)
							break;
				}
				entries.clear();
				entries = null;
				
				msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
	    		dataMsg = new Bundle();
	    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.finalizing));
	    		msg.setData(dataMsg);
	    		mHandler.sendMessage(msg);
				
	    		if(deletedEntries != null && deletedEntries.size() > 0){
					eventP.processDeletedEvents(mainObject, deletedEntries);
					eventP.reset();
					deletedEntries.clear();
					
					if(priority != Constants.PRIORITY_ANDROID){
						deleteRemainingEvents(eventP);
					}
					
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		 if(BlueSync1Activity.transactDataFlag){
			 if(priority != Constants.PRIORITY_ANDROID){
				msg = mHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR_HORIZONTAL);
				mHandler.sendMessage(msg);
			 }
		 }
		 if(BlueSync1Activity.transactDataFlag){
			 	String message = "done";
				byte[] send = message.getBytes();
				sendMessage(outstr, send);
				try{Thread.sleep(300);}catch(Exception e){}
				eventP.updateHistoryDatabase();
		 }	 
	}
	
	
	/**
	 * Tasks counterpart of importEvents, reading syncroidSyncTasks with the same flag, order and
	 * limit rules and passing historyOutlookAndroidHash to TaskParser for each row.
	 */
	public void importTasks(){
		ArrayList<TaskModel> deletedEntries = null;
		TaskParser taskP = new TaskParser();
		Message msg;
		
		try{
			if(BlueSync1Activity.transactDataFlag){
				msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
	    		Bundle dataMsg = new Bundle();
	    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.adding_tasks_to_phone));
	    		msg.setData(dataMsg);
	    		mHandler.sendMessage(msg);
	    		SyncTasksDatabaseHandler syncDB = new SyncTasksDatabaseHandler(mainObject, "syncroidSyncTasks");
	    		ArrayList<TaskModel> entries = null;
				if(BlueSync1Activity.priority != Constants.PRIORITY_ANDROID)
					entries = syncDB.getTasksWithQuery("SELECT * FROM "+ syncDB.getSyncTableName() + " WHERE flag=1 OR flag=0 ORDER BY dtstart asc LIMIT 10");
				else
					entries = syncDB.getTasksWithQuery("SELECT * FROM "+ syncDB.getSyncTableName() + " WHERE flag=1");
				
				if(preferences.getBol(mainObject, "deleteRemainingTasks",false)){
	    			// flag=-1 rows are fetched only when the task deletion preference is on;
	    			// otherwise deletedEntries stays null and no task is deleted.
	    			deletedEntries = syncDB.getTasksWithQuery("SELECT * FROM "+ syncDB.getSyncTableName() + " WHERE flag=-1");
	    		}
				boolean isLogging = ApplicationSession.isLogging;
				
				for(TaskModel ent : entries){
					try {
						taskP.processTask(mainObject, ent, historyOutlookAndroidHash);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_HORIZONTAL);
		    		dataMsg = new Bundle();
		    		dataMsg.putCharSequence("horProgMax", BlueSync1Activity.Maxprogress + "");
		    		dataMsg.putCharSequence("horProg", ++BlueSync1Activity.currentProgress + "");
		    		dataMsg.putCharSequence("horProgFile", taskP.title);
		    		msg.setData(dataMsg);
		    		mHandler.sendMessage(msg);
					
					try {
						taskP.reset();
					} catch (Exception e) {
					}
					if(!BlueSync1Activity.transactDataFlag)
							break;
				}
				entries.clear();
				entries = null;
				
				msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_MSG_HORIZONTAL);
	    		dataMsg = new Bundle();
	    		dataMsg.putCharSequence("horProgMsg", mainObject.getString(R.string.finalizing));
	    		msg.setData(dataMsg);
	    		mHandler.sendMessage(msg);
				
	    		if(deletedEntries != null && deletedEntries.size() > 0){
					taskP.processDeletedTasks(mainObject, deletedEntries);
					taskP.reset();
					deletedEntries.clear();
					if(priority != Constants.PRIORITY_ANDROID){
						deleteRemainingTasks(taskP);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		 if(BlueSync1Activity.transactDataFlag){
			 if(priority != Constants.PRIORITY_ANDROID){
				msg = mHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR_HORIZONTAL);
				mHandler.sendMessage(msg);
			 }
		 }
		 if(BlueSync1Activity.transactDataFlag){
			 	String message = "done";
				byte[] send = message.getBytes();
				sendMessage(outstr, send);
				try{Thread.sleep(300);}catch(Exception e){}
				taskP.updateHistoryDatabase();
		 }	 
	}

	/**
	 * Called only after Outlook has answered done. It first removes the contacts listed for
	 * deletion from history. It then gives every history contact whose outlookTag is null or empty
	 * the tag "o" and writes them back in one bulk update; with three untagged and two tagged
	 * contacts, three rows are updated.
	 */
	private void updateHistoryOnContactsSent(
			ArrayList<ContactModel> toDeleteContactsFromHistory) {
		if(toDeleteContactsFromHistory != null && toDeleteContactsFromHistory.size() > 0){
			HistoryDatabaseHandler.getInstance().bulkDeleteFromHistoryContactsTable(toDeleteContactsFromHistory);
			toDeleteContactsFromHistory.clear();
		}
		ArrayList<ContactModel> contacts = HistoryDatabaseHandler.getInstance().getAllHistoryContactsN();
		ArrayList<ContactModel> contactsToUpdate = new ArrayList<ContactModel>();
		
		for(ContactModel contact : contacts){
			if(contact.outlookTag == null || (contact.outlookTag != null && contact.outlookTag.equals(""))){
				contact.outlookTag = "o";
				contactsToUpdate.add(contact);
			}
		}
		
		HistoryDatabaseHandler.getInstance().bulkUpdateInHistoryContactsTable(contactsToUpdate);
		contactsToUpdate.clear();
		contacts.clear();
	}
	
	/**
	 * Applies the three lists in the order add, delete, update, then tags every history event that
	 * has no Outlook tag with "o". The update list is reused for that second update. If it held
	 * items, it is cleared, set to null and recreated; if it was empty it is reused as is; if
	 * null, a new list is made. Either way it is filled with the untagged events and bulk-updated
	 * again.
	 */
	private void updateHistoryOnEventsSent(
			ArrayList<EventModel> toAddEventsFromHistory, ArrayList<EventModel> toUpdateEventsFromHistory, ArrayList<EventModel> toDeleteEventsFromHistory) {		
		if(toAddEventsFromHistory != null && toAddEventsFromHistory.size() > 0){
			HistoryDatabaseHandler.getInstance().bulkAddInHistoryEventsTable(toAddEventsFromHistory);
			toAddEventsFromHistory.clear();
		}
		
		if(toDeleteEventsFromHistory != null && toDeleteEventsFromHistory.size() > 0){
			HistoryDatabaseHandler.getInstance().bulkDeleteFromHistoryEventsTable(toDeleteEventsFromHistory);
			toDeleteEventsFromHistory.clear();
		}
		
		if(toUpdateEventsFromHistory != null && toUpdateEventsFromHistory.size() > 0){
			HistoryDatabaseHandler.getInstance().bulkUpdateInHistoryEventsTable(toUpdateEventsFromHistory);
			toUpdateEventsFromHistory.clear();
			toUpdateEventsFromHistory = null;
		}
		
		ArrayList<EventModel> events = HistoryDatabaseHandler.getInstance().getAllHistoryEventsWithoutOutlookTagN();
		if(toUpdateEventsFromHistory == null)
			toUpdateEventsFromHistory = new ArrayList<EventModel>();
		
		for(EventModel event : events){			
			event.outlook_tag = "o";
			toUpdateEventsFromHistory.add(event);
		}
		
		HistoryDatabaseHandler.getInstance().bulkUpdateInHistoryEventsTable(toUpdateEventsFromHistory);
		toUpdateEventsFromHistory.clear();
		events.clear();
	}
	
	/**
	 * Tasks counterpart of updateHistoryOnEventsSent, with the same add, delete, update order and
	 * the same reuse of the update list for tagging untagged tasks with "o".
	 */
	private void updateHistoryOnTasksSent(
			ArrayList<TaskModel> toAddTasksFromHistory, ArrayList<TaskModel> toUpdateTasksFromHistory, ArrayList<TaskModel> toDeleteTasksFromHistory) {		
		if(toAddTasksFromHistory != null && toAddTasksFromHistory.size() > 0){
			HistoryDatabaseHandler.getInstance().bulkAddInHistoryTasksTable(toAddTasksFromHistory);
			toAddTasksFromHistory.clear();
		}
		
		if(toDeleteTasksFromHistory != null && toDeleteTasksFromHistory.size() > 0){
			HistoryDatabaseHandler.getInstance().bulkDeleteFromHistoryTasksTable(toDeleteTasksFromHistory);
			toDeleteTasksFromHistory.clear();
		}
		
		if(toUpdateTasksFromHistory != null && toUpdateTasksFromHistory.size() > 0){
			HistoryDatabaseHandler.getInstance().bulkUpdateInHistoryTasksTable(toUpdateTasksFromHistory);
			toUpdateTasksFromHistory.clear();
			toUpdateTasksFromHistory = null;
		}
		
		ArrayList<TaskModel> tasks = HistoryDatabaseHandler.getInstance().getAllHistoryTasksWithoutOutlookTagN();
		if(toUpdateTasksFromHistory == null)
			toUpdateTasksFromHistory = new ArrayList<TaskModel>();
		
		for(TaskModel task : tasks){			
			task.outlook_tag = "o";
			toUpdateTasksFromHistory.add(task);
		}
		
		HistoryDatabaseHandler.getInstance().bulkUpdateInHistoryTasksTable(toUpdateTasksFromHistory);
		toUpdateTasksFromHistory.clear();
		tasks.clear();
	}
		
	/**
	 * Collects history contacts whose outlookTag is null or empty and asks the parser to delete
	 * them. A lost connection stops the scan early, and the contacts collected up to that point
	 * are still passed on.
	 */
	private void deleteRemainingContacts(ContactParser cp) {
		ArrayList<ContactModel> historyContacts = HistoryDatabaseHandler.getInstance().getAllHistoryContactsN();
		ArrayList<ContactModel> toDeleteContacts = new ArrayList<ContactModel>();
		for(ContactModel contact : historyContacts){
			if(contact.outlookTag == null || (contact.outlookTag != null && contact.outlookTag.equals("")))
				toDeleteContacts.add(contact);
			if(!BlueSync1Activity.transactDataFlag)
				break;
		}
		
		cp.processDeletedContacts(mainObject, toDeleteContacts);
		historyContacts.clear();
		toDeleteContacts.clear();
	}
	
	/**
	 * Events count as remaining when their outlook_id, rather than a tag, is null or empty;
	 * otherwise it works like deleteRemainingContacts.
	 */
	private void deleteRemainingEvents(EventParser ep) {
		ArrayList<EventModel> historyEvents = HistoryDatabaseHandler.getInstance().getAllHistoryEventsN();
		ArrayList<EventModel> toDeleteEvents = new ArrayList<EventModel>();
		for(EventModel event : historyEvents){
			if(event.outlook_id == null || (event.outlook_id != null && event.outlook_id.equals("")))
				toDeleteEvents.add(event);
			if(!BlueSync1Activity.transactDataFlag)
				break;
		}
		
		ep.processDeletedEvents(mainObject, toDeleteEvents);
		historyEvents.clear();
		toDeleteEvents.clear();
	}
	
	/**
	 * Tasks count as remaining when outlook_id is null or empty, with the same early stop on a
	 * lost connection.
	 */
	private void deleteRemainingTasks(TaskParser ep) {
		ArrayList<TaskModel> historyTasks = HistoryDatabaseHandler.getInstance().getAllHistoryTasksN();
		ArrayList<TaskModel> toDeleteTasks = new ArrayList<TaskModel>();
		for(TaskModel task : historyTasks){
			if(task.outlook_id == null || (task.outlook_id != null && task.outlook_id.equals("")))
				toDeleteTasks.add(task);
			if(!BlueSync1Activity.transactDataFlag)
				break;
		}
		
		ep.processDeletedTasks(mainObject, toDeleteTasks);
		historyTasks.clear();
		toDeleteTasks.clear();
	}

	/**
	 * Writes exactly size bytes from the stream to filePath/fileName, creating the folder if
	 * needed, and returns a map holding absolutePath and fileName. Each read asks only for the
	 * bytes still due, so nothing past the file is consumed: for 2500 bytes the reads ask for
	 * 1024, 1024 and then 452. If the stream ends early the shorter file is still reported, and an
	 * IOException returns null.
	 */
	public HashMap<String, String> recieveFile(InputStream instream, String filePath, String fileName, long size){
		HashMap<String, String> myFilePath = null;
		try {
			File dir = new File(filePath);
			
			if(!dir.exists()){
				dir.mkdirs();
			}
			File myFile = new File(dir.getAbsolutePath() + "/" + fileName);
			// createNewFile leaves an existing file in place, and FileOutputStream without append
			// then truncates it, so each transfer replaces the earlier file of that name.
			myFile.createNewFile();
			OutputStream output = new FileOutputStream(myFile.getAbsolutePath());
			final byte data[] = new byte[1024];
	        int count;
	        while (size > 0) {
	            count = instream.read(data, 0, (int) Math.min(data.length, size));
	            if (count == -1)
	                break;
	            output.write(data, 0, count);
	            size -= count;
	        }
	        myFilePath = new HashMap<String, String>();
	        myFilePath.put("absolutePath", myFile.getAbsolutePath());
	        myFilePath.put("fileName", fileName);
	        output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return myFilePath;		
	}

	/**
	 * Streams the file in 4096-byte chunks and posts a progress message after each one, with a 100
	 * ms pause per chunk: a 40960-byte file is 10 chunks and so takes at least one second. The
	 * loop ends when read returns -1. Any failure, including a write error, goes to
	 * connectionLost.
	 */
	public void sendSycnDatabaseFile(OutputStream outstr, File filepath) {
		try {
			Message msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_HORIZONTAL);
    		Bundle dataMsg = new Bundle();
	    	
	    	FileInputStream fileInputStream = new FileInputStream(filepath);
		    byte[]  buffer=new byte[4096];
		    int count;
		    while((count = fileInputStream.read(buffer)) >= 0)
		    {
		      outstr.write(buffer, 0, count);
		      // progress is counted in bytes sent
		      BlueSync1Activity.currentProgress += count;
		      msg = mHandler.obtainMessage(BlueSync1Activity.CHANGE_PROGRESS_HORIZONTAL);
		      dataMsg.putCharSequence("horProgMax", BlueSync1Activity.Maxprogress + "");
		      dataMsg.putCharSequence("horProg", BlueSync1Activity.currentProgress + "");
		      dataMsg.putCharSequence("horProgFile", "");
		      msg.setData(dataMsg);
		      mHandler.sendMessage(msg);
		      try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		    }
		 
		    // flush after upload complete
		    outstr.flush();
		    fileInputStream.close();
		} catch (Exception e) {
			connectionLost();
			e.printStackTrace();
		}
	}
	
	/**
	 * One read of at most 1024 bytes, decoded as UTF-8. A message may arrive split across calls or
	 * joined with the next, which is why callers gather text until done. At end of stream read
	 * returns -1, the String constructor throws, and the catch calls connectionLost and returns an
	 * empty string; any other failure ends the same way.
	 */
	public String receiveMessage(InputStream instr){
		byte[] buffer = new byte[1024];
		String data = "";
		try{
		    int bytes = instr.read(buffer);
		    String tmp = new String(buffer,0,bytes, "UTF-8");
		    // strip keep-alive markers from the payload
		    if(tmp.contains("<<PingSyncRoid>>")){
		    	String piReplaced = "<<PingSyncRoid>>";
				// For example, "<<PingSyncRoid>>all" becomes "all", so a keep-alive does not spoil
				// the equalsIgnoreCase and startsWith checks made by callers.
				tmp = tmp.replace(piReplaced, "");
		    }
			data = data.concat(tmp);	
		}
		catch(Exception e){
		    connectionLost();
		    e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Clears transactDataFlag, which the flag-gated steps and wait loops check, then posts
	 * HIDE_PROGRESS_BAR_HORIZONTAL and BLUETOOTH_CONNECTION_LOST in that order. Each failing read
	 * or write calls it again, so the UI can receive these messages more than once in a run.
	 */
	public void connectionLost(){
		boolean isLogging = ApplicationSession.isLogging;
		BlueSync1Activity.transactDataFlag = false;
		Message msg = mHandler.obtainMessage(BlueSync1Activity.HIDE_PROGRESS_BAR_HORIZONTAL);
		mHandler.sendMessage(msg);
		msg = mHandler.obtainMessage(BlueSync1Activity.BLUETOOTH_CONNECTION_LOST);
		mHandler.sendMessage(msg);
    }
}
