/*
 * Drives the app's calendar sync end to end: each test boots a Device, starts a Desktop, seeds
 * phone events through PhoneData or desktop rows through desktop.seed, and runs one sync with
 * User.syncOnce in a chosen direction. The tests then read both sides back to check the result.
 * Desktop rows are matched by substring on their "|column=value|" text, and phone rows are read
 * through PhoneData.events and PhoneData.count. PhoneData.account must run before any ownCalendar
 * lookup, or calendarId finds nothing and returns -1. desktopDate and phoneTime share one pattern
 * and the JVM's default zone, so a time converts both ways without drift.
 */
package com.gp.syncroid.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gp.syncroid.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventsSyncTest {
    /**
     * A fixed base instant in milliseconds. Every event time here is T0 plus whole multiples of
     * HOUR and DAY, so expected strings can be built from the same sums.
     */
    static final long T0 = 1_900_000_000_000L;
    /**
     * Milliseconds in one hour and in one day.
     */
    static final long HOUR = 3_600_000L, DAY = 86_400_000L;

    /** A time as the desktop keeps it, on the phone's clock. */
    static String desktopDate(long millis) {
        // The pattern has no zero padding for day, month or hour and formats in the default time
        // zone. The assertions expect the desktop's date text in exactly this form.
        return new SimpleDateFormat("d M yyyy H:mm:ss").format(millis);
    }

    /**
     * The inverse of desktopDate: it turns desktop text back into epoch milliseconds in the same
     * zone. parse throws ParseException on text that does not fit the pattern, hence throws
     * Exception.
     */
    static long phoneTime(String desktopDate) throws Exception {
        return new SimpleDateFormat("d M yyyy H:mm:ss").parse(desktopDate).getTime();
    }

    @Test
    public void phoneEventsOfTheChosenCalendarsGoToTheDesktopTenAtMost() throws Exception {
        // Try-with-resources closes the Desktop even when an assertion fails, so the next test
        // starts a fresh one.
        try (Desktop desktop = new Desktop().start()) {
            Device device = Device.boot();
            PhoneData.account();
            // Both own calendars exist only because account() just created them. The Tasks
            // calendar is left out of the chosen list on purpose.
            long mine = PhoneData.calendarId(PhoneData.ownCalendar("Calendar")), tasks = PhoneData.calendarId(PhoneData.ownCalendar("Tasks"));
            long work = PhoneData.calendar("Work"), other = PhoneData.calendar("Other");
            // The chosen calendars are stored as comma-terminated ids. Only mine and work are
            // listed, so the Hidden event in other and the Task event in tasks must never reach
            // the desktop, as the last assertion checks.
            preferences.setString(User.context(), "checkedCalendars", mine + "," + work + ",");
            // Timezone Asia/Tokyo overrides PhoneData's UTC default. It is expected on the desktop
            // under the zone name asserted further down.
            long meeting = PhoneData.event(work, "Meeting", T0, T0 + HOUR, "eventLocation", "Room 1", "description", "Plan",
                    "eventTimezone", "Asia/Tokyo");
            // One reminder of 15 minutes and two attendees. The desktop row is expected to join
            // the attendees with commas in insertion order.
            PhoneData.row("reminders", meeting, "minutes", 15, "method", 1);
            PhoneData.row("attendees", meeting, "attendeeEmail", "a@x.com");
            PhoneData.row("attendees", meeting, "attendeeEmail", "b@x.com");
            // A recurring event: the null dtend pair replaces the 0 end, and rrule and duration
            // carry the length instead of an end time.
            PhoneData.event(mine, "Weekly", T0 + DAY, 0, "dtend", null, "rrule", "FREQ=WEEKLY", "duration", "P1H");
            PhoneData.event(other, "Hidden", T0, T0 + HOUR);
            PhoneData.event(tasks, "Task", T0, T0 + HOUR);
            // Ten extra events on days 2 through 11 bring the chosen calendars to twelve events.
            // The assertion just below expects only ten rows, the cap named in the test.
            for (int n = 0; n < 10; n++) PhoneData.event(mine, "Extra" + n, T0 + (2 + n) * DAY, T0 + (2 + n) * DAY + HOUR);
            User.open(device);
            User.syncOnce(device, R.id.main_RadioBtn_P2O, R.id.checkBox_calenders);

            List<String> rows = desktop.rows("events.db", "EventSyncTable", null);
            assertEquals(10, rows.size());
            // The first two rows are expected to be Meeting and Weekly, so the ten rows sent are
            // not simply the last-added ones.
            String first = rows.get(0);
            // One exact substring pins both the values and the column order: title, dtstart,
            // dtend, description, eventLocation.
            assertTrue(first, first.contains("|android_id=" + meeting + "|title=Meeting|dtstart=" + desktopDate(T0) + "|dtend="
                    + desktopDate(T0 + HOUR) + "|description=Plan|eventLocation=Room 1|"));
            assertTrue(first, first.contains("|eventTimezone=Tokyo Standard Time|"));
            assertTrue(first, first.contains("|reminders=15|attendees=a@x.com,b@x.com|"));
            assertTrue(rows.get(1), rows.get(1).contains("|title=Weekly|") && rows.get(1).contains("|rrule=FREQ=WEEKLY|duration=P1H|"));
            assertEquals(0, desktop.rows("events.db", "EventSyncTable", "title IN ('Hidden', 'Task')").size());
        }
    }

    @Test
    public void desktopEventsComeToThePhoneTenAtMostUpdatingTheOneItHas() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = Device.boot();
            PhoneData.account();
            long mine = PhoneData.calendarId(PhoneData.ownCalendar("Calendar"));
            // The phone already holds Standup at the same start, with a 15-minute length and Old
            // room. The desktop row below carries the same title and start, and the assertions
            // expect this event to be updated rather than copied.
            PhoneData.event(mine, "Standup", phoneTime("1 3 2031 9:00:00"), phoneTime("1 3 2031 9:15:00"), "eventLocation", "Old room");
            desktop.seed("events.db", "EventSyncTable", "outlook_id", "OL1", "title", "Standup", "dtstart", "1 3 2031 9:00:00",
                    "dtend", "1 3 2031 9:30:00", "eventLocation", "Room 9", "description", "Daily", "eventTimezone", "Tokyo Standard Time",
                    "reminders", "30", "attendees", "x@y.com,z@y.com", "allDay", "1", "flag", 1);
            // h runs from 8 to 18, adding eleven rows, twelve in all with flag 1. At h == 10 the
            // title is empty and allDay is 1; that event is expected on the phone with a null
            // title.
            for (int h = 8; h < 19; h++) {
                desktop.seed("events.db", "EventSyncTable", "outlook_id", "OL" + h, "title", h == 10 ? "" : "Talk" + h, "dtstart", "2 3 2031 " + h + ":00:00",
                        "dtend", "2 3 2031 " + h + ":45:00", "eventTimezone", "Tokyo Standard Time", "allDay", h == 10 ? "1" : "0", "flag", 1);
            }
            User.open(device);
            User.syncOnce(device, R.id.main_RadioBtn_O2P, R.id.checkBox_calenders);

            // Ten events in total in the own calendar, the updated Standup included.
            assertEquals(10, PhoneData.count(PhoneData.EVENTS, "calendar_id = ?", "" + mine));
            assertEquals("1;", PhoneData.events("allDay", "title IS NULL"));
            assertEquals("1;", PhoneData.events("allDay", "title = 'Standup'"));
            // The end moves to the desktop's 9:30, location and description come from the desktop
            // row, and the desktop zone name maps back to Asia/Tokyo.
            assertEquals(phoneTime("1 3 2031 9:00:00") + "|" + phoneTime("1 3 2031 9:30:00") + "|Room 9|Daily|Asia/Tokyo;",
                    PhoneData.events("dtstart,dtend,eventLocation,description,eventTimezone", "title = 'Standup'"));
            // events returns "id;", so the semicolon is stripped to leave the bare id for the
            // child-table selections.
            String id = PhoneData.events("_id", "title = 'Standup'").replace(";", "");
            // The desktop's reminders "30" becomes one 30-minute reminder row, and its two
            // comma-separated addresses become two attendee rows.
            assertEquals(1, PhoneData.count(android.net.Uri.parse("content://com.android.calendar/reminders"), "event_id = ? AND minutes = 30", id));
            assertEquals(2, PhoneData.count(android.net.Uri.parse("content://com.android.calendar/attendees"), "event_id = ?", id));
        }
    }

    @Test
    public void laterSyncsCarryEditsBothWaysWithoutDoubling() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = Device.boot();
            PhoneData.account();
            long mine = PhoneData.calendarId(PhoneData.ownCalendar("Calendar"));
            User.open(device);
            long review = PhoneData.event(mine, "Review", T0, T0 + HOUR);
            User.syncOnce(device, R.id.main_RadioBtn_P2O, R.id.checkBox_calenders);

            // The event moves by one hour between syncs. The second phone-to-desktop sync must
            // rewrite the existing desktop row, not add another.
            android.content.ContentValues moved = new android.content.ContentValues();
            moved.put("dtstart", T0 + HOUR);
            moved.put("dtend", T0 + 2 * HOUR);
            PhoneData.resolver().update(PhoneData.EVENTS, moved, "_id = ?", new String[] {"" + review});
            PhoneData.event(mine, "Fresh", T0 + DAY, T0 + DAY + HOUR);
            User.syncOnce(device, R.id.main_RadioBtn_P2O, R.id.checkBox_calenders);
            List<String> rows = desktop.rows("events.db", "EventSyncTable", "title = 'Review'");
            assertEquals(1, rows.size());
            assertTrue(rows.get(0), rows.get(0).contains("|dtstart=" + desktopDate(T0 + HOUR) + "|"));
            // History holds each event once, in insertion order: Review from the first sync and
            // Fresh from the second.
            StringBuilder history = new StringBuilder();
            for (EventModel event : HistoryDatabaseHandler.getInstance().getAllHistoryEventsN()) history.append(event.title).append(';');
            assertEquals("Review;Fresh;", history.toString());

            // An edit made on the desktop side only. The desktop-to-phone sync must bring it back
            // to the same phone event.
            desktop.exec("events.db", "UPDATE EventSyncTable SET eventLocation = ? WHERE title = 'Review'", "Room 7");
            User.syncOnce(device, R.id.main_RadioBtn_O2P, R.id.checkBox_calenders);
            // deleted = 0 leaves out phone rows only marked deleted, so exactly one live Review
            // must carry the new location.
            assertEquals("Room 7;", PhoneData.events("eventLocation", "title = 'Review' AND deleted = 0"));
        }
    }

    @Test
    public void withItsChosenCalendarGoneASyncFromADateCarriesNoEvents() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = Device.boot();
            PhoneData.account();
            PhoneData.event(PhoneData.calendarId(PhoneData.ownCalendar("Calendar")), "Review", T0, T0 + HOUR);
            // "999," names a calendar id that no calendar here has. Together with start type 1 and
            // an absolute date, the phone-to-desktop sync sends nothing.
            preferences.setString(User.context(), "checkedCalendars", "999,");
            preferences.setInt(User.context(), "startDateCheckedEventsType", 1);
            preferences.setString(User.context(), "startDateAbsoluteEvents", "1 Jan 2000 00:00:00");
            User.open(device);
            User.syncOnce(device, R.id.main_RadioBtn_P2O, R.id.checkBox_calenders);
            assertEquals(0, desktop.rows("events.db", "EventSyncTable", null).size());
            // With the desktop table still empty, the reverse sync must leave Review as the
            // phone's only live event.
            User.syncOnce(device, R.id.main_RadioBtn_O2P, R.id.checkBox_calenders);
            assertEquals("Review;", PhoneData.events("title", "deleted = 0"));
        }
    }
}
