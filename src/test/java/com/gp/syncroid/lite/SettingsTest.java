/*
 * Exercises the settings screen through a booted device. openSettings picks the settings menu item
 * and returns the activity then on top. tap taps a row, back finishes the top activity, and
 * checked reads a compound button found by User.view. Tests preset preferences, open settings, tap
 * rows and dialog buttons, and assert both the stored preferences and the texts on screen. Several
 * tests then sync with a Desktop to show the setting takes effect. Event times reuse
 * EventsSyncTest's T0 and HOUR, and dialog buttons use FirstRunTest.press.
 */
package com.gp.syncroid.lite;

import static com.gp.syncroid.lite.EventsSyncTest.HOUR;
import static com.gp.syncroid.lite.EventsSyncTest.T0;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.gp.syncroid.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static Context context() {
        return User.context();
    }

    static settings openSettings(Device device) {
        // The menu item is clicked through the activity's shadow. After 300 ms the settings
        // activity must be on top, or the cast fails.
        shadowOf(device.top()).clickMenuItem(R.id.settings);
        device.run(300);
        return (settings) device.top();
    }

    private static void tap(Device device, int row) {
        device.tap(device.top().findViewById(row));
        device.run(100);
    }

    private static void back(Device device) {
        // Finishes the activity directly instead of pressing back, then runs 300 ms so the
        // previous screen returns.
        device.top().finish();
        device.run(300);
    }

    private static boolean checked(Device device, int id) {
        return ((android.widget.CompoundButton) User.view(device, id)).isChecked();
    }

    @Test
    public void settingsShowTheVersionAndTheStoredState() {
        Device device = User.open(Device.boot());
        // Notification off; events start type 1 with an absolute date, shown as the date alone;
        // tasks start type 2 with three weeks in milliseconds, shown as "3" plus the weeks text.
        // priorityEvents 0 picks the events radio that differs from the contacts default.
        preferences.setBol(context(), "NOTIFICATION", false);
        preferences.setInt(context(), "startDateCheckedEventsType", 1);
        preferences.setString(context(), "startDateAbsoluteEvents", "5 Mar 2031 00:00:00");
        preferences.setInt(context(), "startDateCheckedTasksType", 2);
        preferences.setLong(context(), "startDateRelativeTasks", 3 * Constants.WEEK_IN_MILLIS);
        preferences.setInt(context(), "priorityEvents", 0);
        openSettings(device);
        assertTrue(device.texts().contains("Version 2.0"));
        // texts shows an unchecked checkbox row as "[ ] " before its label.
        assertTrue(device.texts().contains("[ ] " + context().getString(R.string.show_notification)));
        assertTrue(device.texts().contains("5 Mar 2031"));
        assertTrue(device.texts().contains("3 " + context().getString(R.string.weeks_back_sync_text)));
        assertTrue(checked(device, R.id.events_radio_outlook));
        assertTrue(checked(device, R.id.contacts_radio_android));
    }

    @Test
    public void theNotificationRowTurnsTheSyncNotificationOff() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = Device.boot();
            PhoneData.contact("Ann", "Lee");
            User.open(device);
            openSettings(device);
            // One tap on the row unchecks the box and stores NOTIFICATION false at once.
            tap(device, R.id.seetings_notificationLayout);
            assertFalse(checked(device, R.id.checkBox_notification));
            assertFalse(preferences.getBol(context(), "NOTIFICATION", true));
            back(device);
            NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
            User.connectWifi(device, "127", "0", "0", "1");
            assertTrue(User.connected(device));
            ((CheckBox) device.top().findViewById(R.id.checkBox_contacts)).setChecked(true);
            ((RadioButton) device.top().findViewById(R.id.main_RadioBtn_P2O)).setChecked(true);
            User.click(device, R.id.main_syncBtn);
            // An array so the lambda can write it. Every poll ORs in whether any notification
            // exists, so even a short-lived notification fails the test.
            boolean[] posted = {false};
            assertTrue(device.runUntil(() -> {
                posted[0] |= !shadowOf(notifications).getAllNotifications().isEmpty();
                return device.top() instanceof SyncSummary;
            }, 60000));
            assertFalse(posted[0]);
        }
    }

    @Test
    public void priorityRowsShowTheirChoiceAndKeepThePick() {
        Device device = User.open(Device.boot());
        openSettings(device);
        // The contacts priority radios stay hidden until their row is tapped, and a second tap on
        // the row hides them again.
        View radios = device.top().findViewById(R.id.contactsRadioGroup);
        assertEquals(View.GONE, radios.getVisibility());
        tap(device, R.id.seetings_twoWayContactsSyncLayout);
        assertEquals(View.VISIBLE, radios.getVisibility());
        User.click(device, R.id.contacts_radio_outlook);
        // The contacts_radio_outlook button stores priorityContacts 0. For tasks, the later of two
        // clicks wins, so priorityTasks ends at 1.
        assertEquals(0, preferences.getInt(context(), "priorityContacts", 1));
        tap(device, R.id.seetings_twoWayTasksSyncLayout);
        User.click(device, R.id.tasks_radio_outlook);
        User.click(device, R.id.tasks_radio_android);
        assertEquals(1, preferences.getInt(context(), "priorityTasks", 0));
        tap(device, R.id.seetings_twoWayContactsSyncLayout);
        assertEquals(View.GONE, radios.getVisibility());
        back(device);
        // Reopening settings must show the stored contacts choice checked again.
        openSettings(device);
        assertTrue(checked(device, R.id.contacts_radio_outlook));
    }

    @Test
    public void theChosenCalendarsAreStoredShownAndSynced() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = Device.boot();
            PhoneData.account();
            long work = PhoneData.calendar("Work");
            PhoneData.calendar("Home");
            PhoneData.event(work, "Meeting", T0, T0 + HOUR);
            PhoneData.event(PhoneData.calendarId(PhoneData.ownCalendar("Calendar")), "Lunch", T0, T0 + HOUR);
            User.open(device);
            openSettings(device);
            tap(device, R.id.seetings_calendarSelect);
            ListView list = (ListView) User.view(device, R.id.listView_calendars);
            View ok = User.view(device, R.id.calendarsList_okBtn);
            // Unticking row 0 leaves no calendar chosen, so OK is disabled. Ticking rows 2 and 3
            // then chooses two, which shows the multiple-calendars label.
            list.getChildAt(0).findViewById(R.id.calendarsList_checkBox).performClick();
            device.run(100);
            assertFalse(ok.isEnabled());
            list.getChildAt(2).findViewById(R.id.calendarsList_checkBox).performClick();
            list.getChildAt(3).findViewById(R.id.calendarsList_checkBox).performClick();
            device.run(100);
            ok.performClick();
            device.run(100);
            assertTrue(device.texts().contains(context().getString(R.string.selected_multi_Calendar)));

            tap(device, R.id.seetings_calendarSelect);
            list = (ListView) User.view(device, R.id.listView_calendars);
            // Unticking row 3 leaves Work as the only choice. It is stored as its id plus a
            // trailing comma, so the sync sends Meeting but not Lunch.
            list.getChildAt(3).findViewById(R.id.calendarsList_checkBox).performClick();
            device.run(100);
            User.click(device, R.id.calendarsList_okBtn);
            assertEquals(work + ",", preferences.getString(context(), "checkedCalendars", ""));
            assertTrue(device.texts().contains("Work"));
            back(device);
            User.syncOnce(device, R.id.main_RadioBtn_P2O, R.id.checkBox_calenders);
            assertEquals(1, desktop.rows("events.db", "EventSyncTable", "title = 'Meeting'").size());
            assertEquals(0, desktop.rows("events.db", "EventSyncTable", "title = 'Lunch'").size());
        }
    }

    @Test
    public void startDateRowsStoreWeeksBackOrADateAndClearWhenUnchecked() {
        Device device = User.open(Device.boot());
        openSettings(device);
        tap(device, R.id.seetings_calendarStartLayout);
        ((SeekBar) User.view(device, R.id.startDateDialog_seekBar)).setProgress(3);
        User.click(device, R.id.startDateDialog_okBtn);
        assertEquals(2, preferences.getInt(context(), "startDateCheckedEventsType", 0));
        assertEquals(3 * Constants.WEEK_IN_MILLIS, preferences.getLong(context(), "startDateRelativeEvents", 0));
        assertTrue(device.texts().contains("3 " + context().getString(R.string.weeks_back_sync_text)));

        // Tapping a row that is already set clears it to type 0 instead of opening the dialog. The
        // next tap opens it, and cancel keeps type 0.
        tap(device, R.id.seetings_calendarStartLayout);
        assertEquals(0, preferences.getInt(context(), "startDateCheckedEventsType", 2));
        assertFalse(device.texts().contains("3 " + context().getString(R.string.weeks_back_sync_text)));
        tap(device, R.id.seetings_calendarStartLayout);
        ((SeekBar) User.view(device, R.id.startDateDialog_seekBar)).setProgress(5);
        User.click(device, R.id.startDateDialog_cancelBtn);
        assertEquals(0, preferences.getInt(context(), "startDateCheckedEventsType", 2));

        tap(device, R.id.seetings_taskStartLayout);
        User.click(device, R.id.startDateDialog_radio2);
        ((DatePicker) User.view(device, R.id.startDateDialog_datePicker)).updateDate(2031, 2, 5);
        User.click(device, R.id.startDateDialog_okBtn);
        assertEquals(1, preferences.getInt(context(), "startDateCheckedTasksType", 0));
        assertEquals("5 Mar 2031 00:00:00", preferences.getString(context(), "startDateAbsoluteTasks", ""));
        assertTrue(device.texts().contains("5 Mar 2031"));
    }

    @Test
    public void deletionAndAutoSyncRowsOfferTheFullVersion() {
        Device device = User.open(Device.boot());
        openSettings(device);
        // Each of the four rows offers the full version instead of a setting; the negative button
        // dismisses it.
        for (int row : new int[] {R.id.seetings_contactsDeleteLayout, R.id.seetings_eventsDeleteLayout,
                R.id.seetings_tasksDeleteLayout, R.id.seetings_autoSyncLayout}) {
            tap(device, row);
            assertTrue(device.texts().contains(context().getString(R.string.full_version_feature_msg)));
            FirstRunTest.press(device, DialogInterface.BUTTON_NEGATIVE);
        }
        tap(device, R.id.seetings_autoSyncLayout);
        // Accepting on the auto-sync row sends one intent out of the app, recorded first in
        // device.outside and carrying the store URI asserted here. Neither deleteRemainingContacts
        // nor AUTO_SYNC is set.
        FirstRunTest.press(device, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.gp.syncroid.full", device.outside.get(0).getData().toString());
        assertFalse(preferences.getBol(context(), "deleteRemainingContacts", false) || preferences.getBol(context(), "AUTO_SYNC", false));
    }

    @Test
    public void restoringDefaultsResetsTheSettingsAndSyncsEveryCalendarAgain() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = Device.boot();
            PhoneData.account();
            long work = PhoneData.calendar("Work");
            PhoneData.event(work, "Meeting", T0, T0 + HOUR);
            PhoneData.event(PhoneData.calendarId(PhoneData.ownCalendar("Calendar")), "Lunch", T0, T0 + HOUR);
            // Non-default values that the restore must undo: a single chosen calendar,
            // notification off, events priority 0 and a one-week tasks start.
            preferences.setString(context(), "checkedCalendars", work + ",");
            preferences.setBol(context(), "NOTIFICATION", false);
            preferences.setInt(context(), "priorityEvents", 0);
            preferences.setInt(context(), "startDateCheckedTasksType", 2);
            preferences.setLong(context(), "startDateRelativeTasks", Constants.WEEK_IN_MILLIS);
            User.open(device);
            openSettings(device);
            tap(device, R.id.seetings_default);
            FirstRunTest.press(device, DialogInterface.BUTTON_POSITIVE);
            // After the restore, the defaults read: notification on, priority 1, start type 0, and
            // checkedCalendars "all" with the single-calendar label.
            assertTrue(preferences.getBol(context(), "NOTIFICATION", false));
            assertEquals(1, preferences.getInt(context(), "priorityEvents", 0));
            assertEquals(0, preferences.getInt(context(), "startDateCheckedTasksType", 2));
            assertEquals("all", preferences.getString(context(), "checkedCalendars", ""));
            assertTrue(device.texts().contains(context().getString(R.string.selected_Calendar)));
            back(device);
            User.syncOnce(device, R.id.main_RadioBtn_P2O, R.id.checkBox_calenders);
            // With "all" restored, the sync sends events from both the Work and the own Calendar.
            assertEquals(2, desktop.rows("events.db", "EventSyncTable", "title IN ('Meeting', 'Lunch')").size());
        }
    }

    @Test
    public void resettingTheHistoryRebuildsItAndResetsTheDesktopNext() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = Device.boot();
            PhoneData.contact("Ann", "Lee");
            User.open(device);
            // The first sync sends Ann. Bob is added afterwards, so the rebuilt history must hold
            // both contacts.
            User.syncOnce(device, R.id.main_RadioBtn_P2O, R.id.checkBox_contacts);
            PhoneData.contact("Bob", "Lee");
            openSettings(device);
            tap(device, R.id.seetings_reset_sync);
            FirstRunTest.press(device, DialogInterface.BUTTON_POSITIVE);
            // Waits up to 10 s for the progress dialog to close, then checks that its message was
            // shown at some point.
            assertTrue(device.runUntil(() -> device.dialog() == null, 10000));
            assertTrue(User.shown(context().getString(R.string.history_progress_msg)));
            assertEquals(2, HistoryDatabaseHandler.getInstance().getAllHistoryContactsN().size());
            assertTrue(preferences.getBol(context(), "reset_history", false));
            back(device);
            User.syncOnce(device, R.id.main_RadioBtn_P2O, R.id.checkBox_contacts);
            // split with limit -1 keeps empty trailing parts, so 3 pieces means the desktop output
            // contains "got reset_history" exactly twice.
            assertEquals(3, desktop.output().split("got reset_history", -1).length);
        }
    }
}
