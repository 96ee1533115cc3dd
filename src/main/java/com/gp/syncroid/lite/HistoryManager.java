/*
 * Rebuilds the history tables from the phone's current contacts, events and tasks on a background
 * AsyncTask while a progress dialog that cannot be cancelled is shown. createHistoryFiles starts
 * the task. onPreExecute shows the dialog and notifies the delegate. doInBackground clears the
 * history and then bulk-inserts contacts, events and tasks in that order. onPostExecute dismisses
 * the dialog and reports the end. The delegate field is read at each callback, so whichever
 * listener is set at that moment hears it. The three insert steps share currentTime for their
 * timing logs.
 */
package com.gp.syncroid.lite;

import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;

import java.util.ArrayList;

public class HistoryManager {

  /**
   * Created on the first getInstance call and reused after that.
   */
  private static HistoryManager instance;
  HistoryManagerDelegate delegate;
  /**
   * Start timestamp for logging only; each create step overwrites it before its insert.
   */
  long currentTime = 0;

  public HistoryManager() {
    super();
  }

  public static HistoryManager getInstance() {
    if (instance == null) {
      instance = new HistoryManager();
    }
    return instance;
  }

  public void setOnHistoryListener(HistoryManagerDelegate d) {
    delegate = d;
  }

  public void createHistoryFiles() {
      CreateHistoryFilesAsync createFilesAsync = new CreateHistoryFilesAsync();
      // AsyncTask.execute must be called on the main thread; the single null argument is ignored
      // by doInBackground.
      createFilesAsync.execute((String) null);
  }

  private void createContactHistoryFile() {
    currentTime = System.currentTimeMillis();
    ArrayList<ContactModel> contactsArray = ContactsHelper.getInstance().getAllPhoneContactsForHistory();
    HistoryDatabaseHandler.getInstance().bulkAddInHistoryContactsTable(contactsArray);
    Log.d("time taken", "time taken for Multi insert contacts: " + (System.currentTimeMillis() - currentTime) + " : contacts count" + contactsArray.size());
    // Empties the returned list once its rows have been written, so it holds nothing after the
    // insert.
    contactsArray.clear();
  }

  public void createEventHistoryFile() {
    currentTime = System.currentTimeMillis();
    ArrayList<EventModel> eventsArray = EventsHelper.getInstance().getAllEventsForHistory();
    HistoryDatabaseHandler.getInstance().bulkAddInHistoryEventsTable(eventsArray);
    Log.d("time taken", "time taken for Multi insert events: " + (System.currentTimeMillis() - currentTime) + " : events count" + eventsArray.size());
    eventsArray.clear();
  }

  private void createTaskHistoryFile() {
    currentTime = System.currentTimeMillis();
    ArrayList<TaskModel> tasksArray = TasksHelper.getInstance().getAllTasksForHistory();
    HistoryDatabaseHandler.getInstance().bulkAddInHistoryTasksTable(tasksArray);
    Log.d("time taken", "time taken for Multi insert tasks: " + (System.currentTimeMillis() - currentTime) + " : tasks count" + tasksArray.size());
    tasksArray.clear();
  }

  class CreateHistoryFilesAsync extends AsyncTask<String, String, String> {
    Dialog historyProgressDialog;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Built on ApplicationSession.currentContext, which must be a live Activity when the task
      // starts, or showing the dialog fails.
      historyProgressDialog = new Dialog(ApplicationSession.currentContext);
      historyProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      historyProgressDialog.setContentView(R.layout.progress_dialog);
      // Keeps the user from dismissing the dialog before all three inserts finish.
      historyProgressDialog.setCancelable(false);
      historyProgressDialog.show();
      if (delegate != null) {
        delegate.onHistoryCreationStarted();
      }
    }

    @Override
    protected String doInBackground(String... params) {
      // Clears history first, so the new rows replace the previous snapshot instead of adding to
      // it.
      HistoryDatabaseHandler.getInstance().resetHistory();
      createContactHistoryFile();
      createEventHistoryFile();
      createTaskHistoryFile();
      // The result is unused; onPostExecute only needs to know that the work finished.
      return null;
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      historyProgressDialog.dismiss();
      if (delegate != null) {
        delegate.onHistoryCreationEnded();
      }
    }
  }
}
