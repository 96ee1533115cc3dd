/*
 * Tests task sync in both directions, with tasks kept as phone events in the calendar named Tasks
 * and as desktop rows in TaskSyncTable of tasks.db. Each test seeds both sides, runs User.syncOnce
 * with a direction and the tasks checkbox, then compares desktop rows, read as pipe-joined
 * field=value strings, with phone provider rows. The first two tests show that at most ten tasks
 * move and that time zones are renamed between the phone's zone id and the desktop's zone name.
 * The third chains three syncs on one device to show that edits update the matching rows rather
 * than adding copies.
 */
package com.gp.syncroid.lite;

import static com.gp.syncroid.lite.EventsSyncTest.DAY;
import static com.gp.syncroid.lite.EventsSyncTest.HOUR;
import static com.gp.syncroid.lite.EventsSyncTest.T0;
import static com.gp.syncroid.lite.EventsSyncTest.desktopDate;
import static com.gp.syncroid.lite.EventsSyncTest.phoneTime;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gp.syncroid.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TasksSyncTest {
    @Test
    public void phoneTasksGoToTheDesktopTenAtMost() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = Device.boot();
            PhoneData.account();
            long tasks = PhoneData.calendarId(PhoneData.ownCalendar("Tasks"));
            long report = PhoneData.event(tasks, "Report", T0, T0 + HOUR, "description", "Quarterly", "eventTimezone", "Asia/Tokyo");
            PhoneData.row("reminders", report, "minutes", 20, "method", 1);
            // Eleven tasks (Report plus Chore1 to Chore10) and one Meeting in the ordinary
            // calendar are seeded, so exactly ten desktop rows proves both the cap and that
            // calendar events are left out.
            for (int n = 1; n <= 10; n++) PhoneData.event(tasks, "Chore" + n, T0 + n * DAY, T0 + n * DAY + HOUR);
            PhoneData.event(PhoneData.calendarId(PhoneData.ownCalendar("Calendar")), "Meeting", T0, T0 + HOUR);
            User.open(device);
            User.syncOnce(device, R.id.main_RadioBtn_P2O, R.id.checkBox_tasks);

            List<String> rows = desktop.rows("tasks.db", "TaskSyncTable", null);
            assertEquals(10, rows.size());
            // Report must be the first row, with its phone id, desktop-format dates and
            // description, plus Asia/Tokyo renamed to Tokyo Standard Time and its 20-minute
            // reminder.
            assertTrue(rows.get(0), rows.get(0).contains("|android_id=" + report + "|title=Report|dtstart=" + desktopDate(T0)
                    + "|dtend=" + desktopDate(T0 + HOUR) + "|description=Quarterly|"));
            assertTrue(rows.get(0), rows.get(0).contains("|eventTimezone=Tokyo Standard Time|") && rows.get(0).contains("|reminders=20|"));
        }
    }

    @Test
    public void desktopTasksComeToThePhoneTenAtMostUpdatingTheOneItHas() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = Device.boot();
            PhoneData.account();
            long tasks = PhoneData.calendarId(PhoneData.ownCalendar("Tasks"));
            // The phone already holds Report at the same start, so desktop row T1 updates it: end
            // time, description and zone change, and no second copy is added.
            PhoneData.event(tasks, "Report", phoneTime("1 3 2031 9:00:00"), phoneTime("1 3 2031 10:00:00"), "description", "old");
            desktop.seed("tasks.db", "TaskSyncTable", "outlook_id", "T1", "title", "Report", "dtstart", "1 3 2031 9:00:00",
                    "dtend", "1 3 2031 11:00:00", "description", "Quarterly", "eventTimezone", "Tokyo Standard Time", "reminders", "20", "flag", 1);
            // Hours 8 to 18 add eleven chores, twelve desktop rows in all, yet the phone ends with
            // ten tasks.
            for (int h = 8; h < 19; h++) {
                desktop.seed("tasks.db", "TaskSyncTable", "outlook_id", "T" + h, "title", "Chore" + h, "dtstart", "2 3 2031 " + h + ":00:00",
                        "dtend", "2 3 2031 " + h + ":30:00", "flag", 1);
            }
            User.open(device);
            User.syncOnce(device, R.id.main_RadioBtn_O2P, R.id.checkBox_tasks);

            assertEquals(10, PhoneData.count(PhoneData.EVENTS, "calendar_id = ?", "" + tasks));
            assertEquals(phoneTime("1 3 2031 11:00:00") + "|Quarterly|Asia/Tokyo;",
                    PhoneData.events("dtend,description,eventTimezone", "title = 'Report'"));
            // After deleteChecked_0 the phone must request ToPhone and then getTaskFromOutlook.
            assertTrue(desktop.output().contains("got deleteChecked_0\ngot ToPhone\ngot getTaskFromOutlook\n"));
        }
    }

    @Test
    public void laterTaskSyncsCarryEditsBothWaysAndKeepOneHistoryRowEach() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = Device.boot();
            PhoneData.account();
            long tasks = PhoneData.calendarId(PhoneData.ownCalendar("Tasks"));
            User.open(device);
            // Report is created after the app opens and before the first sync, so it is new to
            // both sides.
            long report = PhoneData.event(tasks, "Report", T0, T0 + HOUR);
            User.syncOnce(device, R.id.main_RadioBtn_P2O, R.id.checkBox_tasks);

            android.content.ContentValues moved = new android.content.ContentValues();
            moved.put("dtstart", T0 + HOUR);
            // Moving Report's start by an hour and adding Fresh checks that the next sync updates
            // the existing desktop row rather than adding one.
            PhoneData.resolver().update(PhoneData.EVENTS, moved, "_id = ?", new String[] {"" + report});
            PhoneData.event(tasks, "Fresh", T0 + DAY, T0 + DAY + HOUR);
            User.syncOnce(device, R.id.main_RadioBtn_P2O, R.id.checkBox_tasks);
            List<String> rows = desktop.rows("tasks.db", "TaskSyncTable", "title = 'Report'");
            assertEquals(1, rows.size());
            assertTrue(rows.get(0), rows.get(0).contains("|dtstart=" + desktopDate(T0 + HOUR) + "|"));
            StringBuilder history = new StringBuilder();
            // History is read in list order; ';' marks a positive dtstart and '?' any other, so
            // "Report;Fresh;" rules out duplicates and missing starts.
            for (TaskModel task : HistoryDatabaseHandler.getInstance().getAllHistoryTasksN()) {
                history.append(task.title).append(Long.parseLong(task.dtstart) > 0 ? ";" : "?");
            }
            assertEquals("Report;Fresh;", history.toString());

            // A desktop edit then flows back; the deleted = 0 filter means exactly one live Report
            // must carry the new description.
            desktop.exec("tasks.db", "UPDATE TaskSyncTable SET description = ? WHERE title = 'Report'", "Edited");
            User.syncOnce(device, R.id.main_RadioBtn_O2P, R.id.checkBox_tasks);
            assertEquals("Edited;", PhoneData.events("description", "title = 'Report' AND deleted = 0"));
        }
    }
}
