/*
 * Runs whole sync sessions between a booted device and a Desktop helper that each test starts and
 * closes with try-with-resources. Phone data is seeded through PhoneData and desktop rows through
 * desktop.seed; then the user flow either drives the main screen by hand or calls User.syncOnce
 * with a direction radio button and content checkboxes. Results are checked from three sides: the
 * desktop's command log from output(), desktop rows, and phone provider rows or preferences. Log
 * checks go by substring position, count or exact newline-joined sequences, so they depend on the
 * exact command text the desktop prints.
 */
package com.gp.syncroid.lite;

import static com.gp.syncroid.lite.EventsSyncTest.DAY;
import static com.gp.syncroid.lite.EventsSyncTest.HOUR;
import static com.gp.syncroid.lite.EventsSyncTest.T0;
import static com.gp.syncroid.lite.EventsSyncTest.desktopDate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gp.syncroid.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SyncRunTest {
    /**
     * Counts the literal occurrences of part: quoting turns off regex meaning, and the -1 limit
     * keeps trailing empty pieces, so "a0 / 1b0 / 1" splits into "a", "b", "" and gives 2, and an
     * empty text gives 0.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void severalContentsRunInOrderInOneProgressAndOneSummary() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = Device.boot();
            PhoneData.account();
            PhoneData.contact("Ann", "Lee");
            PhoneData.event(PhoneData.calendarId(PhoneData.ownCalendar("Calendar")), "Meeting", T0, T0 + HOUR);
            PhoneData.event(PhoneData.calendarId(PhoneData.ownCalendar("Tasks")), "Report", T0, T0 + HOUR);
            User.open(device);
            // The Wifi connection has to succeed before the sync controls are used.
            User.connectWifi(device, "127", "0", "0", "1");
            assertTrue(User.connected(device));
            // Contacts, calendars and tasks are all checked so that one run covers the three
            // content kinds.
            for (int id : new int[] {R.id.checkBox_contacts, R.id.checkBox_calenders, R.id.checkBox_tasks}) {
                ((android.widget.CheckBox) device.top().findViewById(id)).setChecked(true);
            }
            ((android.widget.RadioButton) device.top().findViewById(R.id.main_RadioBtn_P2O)).setChecked(true);
            User.click(device, R.id.main_syncBtn);
            // syncFile is looked up only once stop_syncBtn exists, since both belong to the
            // progress view shown during the run.
            assertTrue(device.runUntil(() -> User.view(device, R.id.stop_syncBtn) != null, 10000));
            Set<String> seen = new HashSet<>();
            ((android.widget.TextView) User.view(device, R.id.syncFile)).addTextChangedListener(new android.text.TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                // Progress text changes quickly, so every value is recorded rather than read at
                // the end; the set must hold the processing line for both the event and the task.
                public void afterTextChanged(android.text.Editable s) {
                    seen.add(s.toString());
                }
            });
            assertTrue(device.runUntil(() -> device.top() instanceof SyncSummary, 90000));
            String processing = User.context().getString(R.string.processing);
            assertTrue(seen.toString(), seen.contains(processing + " Meeting") && seen.contains(processing + " Report"));
            String log = desktop.output();
            // The positions of the first occurrences prove contacts, events and tasks were sent in
            // that order within one run, and a single sync_summary shows they shared one summary.
            assertTrue(log.indexOf("got phoneToOutlook") < log.indexOf("got sendEventToOutlook"));
            assertTrue(log.indexOf("got sendEventToOutlook") < log.indexOf("got sendTaskToOutlook"));
            assertEquals(1, count(log, "got sync_summary"));
            // The summary shows "0 / 1" once for each content kind, three in all.
            assertEquals(3, count(device.texts().toString(), "0 / 1"));
        }
    }

    @Test
    public void aBuiltHistoryIsResetOnTheDesktopFirst() throws Exception {
        // The same device is reused against three Desktop instances, so the phone state left by
        // one run decides what the next run sends.
        Device device = Device.boot();
        PhoneData.account();
        PhoneData.contact("Ann", "Lee");
        User.open(device);
        try (Desktop desktop = new Desktop().start()) {
            User.syncOnce(device, R.id.main_RadioBtn_P2O, R.id.checkBox_contacts);
            // The first sync resets the desktop history before deleting; the second skips the
            // reset; with --rebuild-history the desktop reports verified_1_1 and the reset happens
            // again.
            assertTrue(desktop.output().contains("got reset_history\nsent reset_done\ngot deleteChecked_0\n"));
        }
        try (Desktop desktop = new Desktop().start()) {
            User.syncOnce(device, R.id.main_RadioBtn_P2O, R.id.checkBox_contacts);
            assertFalse(desktop.output().contains("reset_history"));
        }
        try (Desktop desktop = new Desktop().start("--rebuild-history")) {
            User.syncOnce(device, R.id.main_RadioBtn_P2O, R.id.checkBox_contacts);
            assertTrue(desktop.output().contains("sent verified_1_1\ngot reset_history\nsent reset_done\n"));
        }
    }

    /**
     * Shared body for events and tasks: kind, file and table choose the preference key suffix, the
     * desktop database and its table. Phone items at T0 and T0+400 days, and desktop items at T0,
     * T0+400 days, now-21 days and now-5 days, are placed on either side of the limits set below.
     */
    private static void startDatesLimitBothSides(boolean tasks) throws Exception {
        String kind = tasks ? "Tasks" : "Events", file = tasks ? "tasks.db" : "events.db", table = tasks ? "TaskSyncTable" : "EventSyncTable";
        int box = tasks ? R.id.checkBox_tasks : R.id.checkBox_calenders;
        long now = System.currentTimeMillis();
        try (Desktop desktop = new Desktop().start()) {
            Device device = Device.boot();
            PhoneData.account();
            long calendar = PhoneData.calendarId(PhoneData.ownCalendar(tasks ? "Tasks" : "Calendar"));
            PhoneData.event(calendar, "Old", T0, T0 + HOUR);
            PhoneData.event(calendar, "New", T0 + 400 * DAY, T0 + 400 * DAY + HOUR);
            desktop.seed(file, table, "outlook_id", "D1", "title", "OldD", "dtstart", desktopDate(T0), "flag", 1);
            desktop.seed(file, table, "outlook_id", "D2", "title", "NewD", "dtstart", desktopDate(T0 + 400 * DAY), "flag", 1);
            desktop.seed(file, table, "outlook_id", "D3", "title", "WeeksAgo", "dtstart", desktopDate(now - 21 * DAY), "flag", 1);
            desktop.seed(file, table, "outlook_id", "D4", "title", "DaysAgo", "dtstart", desktopDate(now - 5 * DAY), "flag", 1);
            preferences.setInt(User.context(), "startDateChecked" + kind + "Type", 1);
            // The absolute date is written as day, short month, year and midnight, for example "5
            // Mar 2031 00:00:00", and that same string must appear in the StartDate command sent
            // to the desktop.
            String from = new java.text.SimpleDateFormat("d MMM yyyy").format(T0 + 200 * DAY) + " 00:00:00";
            preferences.setString(User.context(), "startDateAbsolute" + kind, from);
            User.open(device);

            // Type 1 (absolute) at T0+200 days lets only New go to the desktop; in the other
            // direction only NewD arrives, with the two recent desktop items also cut off.
            User.syncOnce(device, R.id.main_RadioBtn_P2O, box);
            assertEquals(1, desktop.rows(file, table, "title = 'New'").size());
            assertEquals(0, desktop.rows(file, table, "title = 'Old'").size());

            User.syncOnce(device, R.id.main_RadioBtn_O2P, box);
            // The command's prefix is the kind's first letter, E or T.
            assertTrue(desktop.output().contains("got " + kind.charAt(0) + "StartDate|||" + from));
            // Tasks are stored in PhoneData.EVENTS too, so both kinds are counted in that table.
            assertEquals(1, PhoneData.count(PhoneData.EVENTS, "title = 'NewD'"));
            assertEquals(0, PhoneData.count(PhoneData.EVENTS, "title IN ('OldD', 'WeeksAgo', 'DaysAgo')"));

            // Type 2 with two weeks moves the limit to now-14 days, which lies well between the
            // 21-day and 5-day items, since now is taken before seeding; only DaysAgo then comes
            // across.
            preferences.setInt(User.context(), "startDateChecked" + kind + "Type", 2);
            preferences.setLong(User.context(), "startDateRelative" + kind, 2 * Constants.WEEK_IN_MILLIS);
            User.syncOnce(device, R.id.main_RadioBtn_O2P, box);
            assertEquals(1, PhoneData.count(PhoneData.EVENTS, "title = 'DaysAgo'"));
            assertEquals(0, PhoneData.count(PhoneData.EVENTS, "title = 'WeeksAgo'"));
        }
    }

    @Test
    public void anEventsStartDateLimitsBothSides() throws Exception {
        startDatesLimitBothSides(false);
    }

    @Test
    public void aTasksStartDateLimitsBothSides() throws Exception {
        startDatesLimitBothSides(true);
    }
}
