/*
 * Walks the ten-step intro tutorial and checks what each page writes to preferences and shows on
 * screen. tutorialAt boots a device with an account and a Work calendar, opens the tutorial, and
 * clicks Next until the wanted step is showing. Pages are judged by visible texts, view visibility
 * and enabled state, the preferences helper, and intents gathered in device.outside. On several
 * pages one choice is turned down with the full-version toast, and the default stays in place.
 */
package com.gp.syncroid.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.gp.syncroid.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    private static Context context() {
        return User.context();
    }

    /** Opens the tutorial from the main menu and goes to the given step. */
    private static Device tutorialAt(int step) {
        Device device = Device.boot();
        PhoneData.account();
        PhoneData.calendar("Work");
        User.open(device);
        // The website menu item opens the tutorial; the 300 ms run lets it start before Next is
        // clicked.
        shadowOf(device.top()).clickMenuItem(R.id.website);
        device.run(300);
        // Step 1 is the first page, so reaching step n takes n-1 clicks, for example three for
        // step 4.
        for (int i = 1; i < step; i++) User.click(device, R.id.intro_nextBtn);
        return device;
    }

    private static boolean visible(Device device, int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
        return device.top().findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void nextAndBackWalkTenStepsAndFinishReturnsToBuildTheHistory() {
        Device device = tutorialAt(1);
        assertTrue(device.texts().contains("Step 1 of 10"));
        // Skip shows and Back hides on the first step; on the last, Finish takes the place of
        // Next.
        assertTrue(visible(device, R.id.intro_skipBtn) && !visible(device, R.id.intro_backBtn));
        for (int step = 2; step <= 10; step++) {
            User.click(device, R.id.intro_nextBtn);
            assertTrue(device.texts().contains("Step " + step + " of 10"));
        }
        assertTrue(visible(device, R.id.intro_finishBtn) && !visible(device, R.id.intro_nextBtn));
        User.click(device, R.id.intro_backBtn);
        assertTrue(device.texts().contains("Step 9 of 10"));
        User.click(device, R.id.intro_nextBtn);
        // Both flags are forced true just before Finish so the test can see Finish clear
        // isTutorialOn at once; getHistory is only required to clear within the 10 s wait.
        preferences.setBol(context(), "isTutorialOn", true);
        preferences.setBol(context(), "getHistory", true);
        User.click(device, R.id.intro_finishBtn);
        assertTrue(device.top() instanceof BlueSync1Activity);
        assertFalse(preferences.getBol(context(), "isTutorialOn", true));
        assertTrue(device.runUntil(() -> !preferences.getBol(context(), "getHistory", true), 10000));
    }

    @Test
    public void theBackKeyLeavesTheTutorialAndClosesTheApp() {
        Device device = tutorialAt(3);
        // Back on a middle step closes the app instead of going to the previous step.
        device.top().onBackPressed();
        device.run(300);
        assertTrue(device.exited());
    }

    @Test
    public void thePriorityPageSetsAllThreeAndTheDeletionPageStaysNo() {
        Device device = tutorialAt(5);
        // Choosing outlook on the priority page must store 0 under all three keys (the default 1
        // passed to getInt would expose a missing write) and must show the full-version toast.
        User.click(device, R.id.intro_radio_outlook);
        for (String key : new String[] {"priorityContacts", "priorityEvents", "priorityTasks"}) {
            assertEquals(0, preferences.getInt(context(), key, 1));
        }
        assertEquals(context().getString(R.string.full_version_feature_toast_msg), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        User.click(device, R.id.intro_nextBtn);
        // The deletion page's Yes box is unchecked; clicking outlook there snaps back to android
        // with the toast, and deleteRemainingEvents stays false.
        assertTrue(device.texts().contains("[ ] " + context().getString(R.string.yes)));
        User.click(device, R.id.intro_radio_outlook);
        assertTrue(((android.widget.RadioButton) device.top().findViewById(R.id.intro_radio_android)).isChecked());
        assertEquals(context().getString(R.string.full_version_feature_toast_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.getBol(context(), "deleteRemainingEvents", false));
    }

    @Test
    public void theCalendarsPageListsThePhonesCalendarsAndNeedsOne() {
        Device device = tutorialAt(7);
        ListView list = device.top().findViewById(R.id.intro_listViewCalendars);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((CalendarModel) list.getAdapter().getItem(i)).calendarName);
        // The list starts with an All calendars entry, then the account's own calendar, then Work.
        assertEquals("[All calendars, " + PhoneData.ownCalendar("Calendar") + ", Work]", names.toString());
        // After clicking the first row's box no calendar counts as chosen, so Next and Back are
        // disabled; checking Work at row 2 enables Next again and stores only its id followed by a
        // comma.
        list.getChildAt(0).findViewById(R.id.calendarsList_checkBox).performClick();
        device.run(100);
        assertFalse(device.top().findViewById(R.id.intro_nextBtn).isEnabled());
        assertFalse(device.top().findViewById(R.id.intro_backBtn).isEnabled());
        list.getChildAt(2).findViewById(R.id.calendarsList_checkBox).performClick();
        device.run(100);
        assertTrue(device.top().findViewById(R.id.intro_nextBtn).isEnabled());
        assertEquals(PhoneData.calendarId("Work") + ",", preferences.getString(context(), "checkedCalendars", ""));
    }

    @Test
    public void theStartDatePageStoresAPickedDateAndACancelUnchecks() {
        Device device = tutorialAt(8);
        device.tap(device.top().findViewById(R.id.intro_calendarStartLayout));
        DatePickerDialog picker = (DatePickerDialog) device.dialog();
        // DatePicker months start at zero, so 2 is March: the stored value becomes "5 Mar 2031
        // 00:00:00" with type 1.
        picker.updateDate(2031, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(100);
        assertEquals(1, preferences.getInt(context(), "startDateCheckedEventsType", 0));
        assertEquals("5 Mar 2031 00:00:00", preferences.getString(context(), "startDateAbsoluteEvents", ""));
        assertTrue(device.texts().contains("5 Mar 2031"));

        device.tap(device.top().findViewById(R.id.intro_taskStartLayout));
        // Cancelling the task picker leaves its type at 0 and its box unchecked.
        device.dialog().cancel();
        device.run(100);
        assertTrue(device.texts().contains("[ ] " + context().getString(R.string.task_sync_start_date)));
        assertEquals(0, preferences.getInt(context(), "startDateCheckedTasksType", 0));
    }

    @Test
    public void theLastPageLinksOpenTheirPages() {
        Device device = tutorialAt(10);
        // Each link button fires a VIEW intent; they are gathered in click order and compared as
        // one joined string.
        for (int id : new int[] {R.id.intro_webBtn, R.id.intro_fbBtn, R.id.intro_twitterBtn, R.id.intro_gpBtn}) User.click(device, id);
        List<String> pages = new ArrayList<>();
        for (android.content.Intent intent : device.outside) pages.add(intent.getAction() + " " + intent.getData());
        assertEquals("[android.intent.action.VIEW http://www.vendor.example, android.intent.action.VIEW https://www.facebook.com/VendorApp, "
                + "android.intent.action.VIEW https://twitter.com/VendorApp, "
                + "android.intent.action.VIEW https://plus.google.com/u/0/000000000000000000000/posts]", pages.toString());
    }
}
