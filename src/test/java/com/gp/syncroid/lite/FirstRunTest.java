/*
 * Walks the app's launch path: the splash screen, the terms dialog, the tutorial, the reminder
 * dialog and the main screen, along with account and calendar setup and the first history build.
 * startApp boots a device, launches it and runs past the splash. press clicks a button of the
 * dialog on top, and showing looks for a text on screen. Preferences set before startApp
 * (eula.accepted, isTutorialOn, isReminderOn) skip earlier first-run steps so a test can reach a
 * later one. A second startApp in the same test relaunches on the stored state, which is how tests
 * check that a choice sticks.
 */
package com.gp.syncroid.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Typeface;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gp.syncroid.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * The application context, used for preferences, strings and the account manager.
     */
    private final android.content.Context context = RuntimeEnvironment.getApplication();

    /** Starts the app from the launcher and waits out the splash. */
    static Device startApp() {
        Device device = Device.boot();
        device.launch();
        // The splash test shows the main screen arrives between 2900 and 3200 ms, so 3200 ms is
        // just past it.
        device.run(3200);
        return device;
    }

    /**
     * Holds only while the top dialog is an AlertDialog. The 200 ms run lets the click's handlers
     * finish before the test reads state.
     */
    static void press(Device device, int which) {
        ((AlertDialog) device.dialog()).getButton(which).performClick();
        device.run(200);
    }

    static boolean showing(Device device, String text) {
        return device.texts().contains(text);
    }

    @Test
    public void splashShowsItsTextInTheAssetFontThenOpensTheMainScreen() {
        Device device = Device.boot();
        Splash splash = (Splash) device.launch();
        // The rights text must carry a loaded typeface that differs from Typeface.DEFAULT.
        Typeface font = ((TextView) splash.findViewById(R.id.splash_rights_text)).getTypeface();
        assertNotNull(font);
        assertNotEquals(Typeface.DEFAULT, font);
        // At 2900 ms the splash is still on top; 300 ms later the main screen has replaced it and
        // the splash is destroyed.
        device.run(2900);
        assertTrue(device.top() instanceof Splash);
        device.run(300);
        assertTrue(device.top() instanceof BlueSync1Activity);
        assertTrue(splash.isDestroyed());
    }

    @Test
    public void leavingTheSplashEarlyOpensNothing() {
        Device device = Device.boot();
        // Backing out of the splash at once must cancel the delayed start: after 3500 ms no
        // activity is on top.
        device.launch().onBackPressed();
        device.run(3500);
        assertNull(device.top());
    }

    @Test
    public void acceptedTermsOpenTheTutorialAndAreNotAskedAgain() {
        Device device = startApp();
        assertTrue(showing(device, context.getString(R.string.eula_title)));
        press(device, DialogInterface.BUTTON_POSITIVE);
        assertTrue(device.top() instanceof IntroTutorial);

        // The relaunch reads the stored acceptance, so the terms dialog is not shown again.
        device = startApp();
        assertFalse(showing(device, context.getString(R.string.eula_title)));
    }

    @Test
    public void refusedTermsCloseTheApp() {
        Device device = startApp();
        // Refusing the terms plus a further 200 ms must end with the app exited.
        press(device, DialogInterface.BUTTON_NEGATIVE);
        device.run(200);
        assertTrue(device.exited());
    }

    @Test
    public void accountSetupAddsTheAccountAndOnlyTheMissingCalendars() {
        // The first launch alone must create the named account and one calendar of each own kind.
        startApp();
        assertEquals(context.getString(R.string.account_name), AccountManager.get(context).getAccounts()[0].name);
        assertEquals(1, PhoneData.count(PhoneData.CALENDARS, "calendar_displayName = ?", PhoneData.ownCalendar("Calendar")));
        assertEquals(1, PhoneData.count(PhoneData.CALENDARS, "calendar_displayName = ?", PhoneData.ownCalendar("Tasks")));

        // Only the Tasks calendar is removed. The relaunch must re-add just that calendar, without
        // a second account or a second Calendar, and checkAccount must then pass.
        PhoneData.resolver().delete(PhoneData.CALENDARS, "calendar_displayName = ?", new String[] {PhoneData.ownCalendar("Tasks")});
        Device device = startApp();
        assertEquals(1, AccountManager.get(context).getAccounts().length);
        assertEquals(1, PhoneData.count(PhoneData.CALENDARS, "calendar_displayName = ?", PhoneData.ownCalendar("Calendar")));
        assertEquals(1, PhoneData.count(PhoneData.CALENDARS, "calendar_displayName = ?", PhoneData.ownCalendar("Tasks")));
        assertTrue(((BlueSync1Activity) device.top()).checkAccount());

        // Resolves the account authenticator service by its standard action, limited to this
        // package, and checks its class and metadata resource.
        Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(context.getPackageName());
        ServiceInfo authenticator = context.getPackageManager().resolveService(bind, PackageManager.GET_META_DATA).serviceInfo;
        assertEquals(AuthenticatorService.class.getName(), authenticator.name);
        assertEquals(R.xml.authenticator, authenticator.metaData.getInt("android.accounts.AccountAuthenticator"));
    }

    @Test
    public void skippingTheTutorialBuildsTheHistory() {
        Device device = startApp();
        // Thirty-two contacts are made, but the history is expected to hold only 30.
        for (int i = 0; i < 32; i++) PhoneData.contact("Given" + (100 + i), "Family");
        long work = PhoneData.calendar("Work");
        // One event each in Work, the own Calendar and the own Tasks calendar. History counts the
        // first two as events and the Tasks one as a task.
        PhoneData.event(work, "Meeting", 1_700_000_000_000L, 1_700_003_600_000L);
        PhoneData.event(PhoneData.calendarId(PhoneData.ownCalendar("Calendar")), "Lunch", 1_700_010_000_000L, 1_700_013_600_000L);
        PhoneData.event(PhoneData.calendarId(PhoneData.ownCalendar("Tasks")), "Report", 1_700_020_000_000L, 1_700_023_600_000L);
        press(device, DialogInterface.BUTTON_POSITIVE);

        device.top().findViewById(R.id.intro_skipBtn).performClick();
        device.run(100);
        assertTrue(device.top() instanceof BlueSync1Activity);
        assertFalse(preferences.getBol(context, "isTutorialOn", true));
        // getHistory turns false once the history is built; runUntil polls for up to 10 s.
        assertTrue(device.runUntil(() -> !preferences.getBol(context, "getHistory", true), 10000));
        assertEquals(30, HistoryDatabaseHandler.getInstance().getAllHistoryContactsN().size());
        assertEquals(2, HistoryDatabaseHandler.getInstance().getAllHistoryEventsN().size());
        assertEquals(1, HistoryDatabaseHandler.getInstance().getAllHistoryTasksN().size());
    }

    @Test
    public void theReminderCanBeTurnedOffAndItsOkBuildsTheHistory() {
        // Accepted terms and a closed tutorial make the reminder dialog the first thing shown.
        preferences.setBol(context, "eula.accepted", true);
        preferences.setBol(context, "isTutorialOn", false);
        Device device = startApp();
        Dialog reminder = device.dialog();
        ((CheckBox) reminder.findViewById(R.id.reminder_checkBox)).performClick();
        assertFalse(preferences.getBol(context, "isReminderOn", true));
        reminder.findViewById(R.id.reminder_okBtn).performClick();
        assertTrue(device.runUntil(() -> !preferences.getBol(context, "getHistory", true), 10000));

        // With the reminder turned off, the relaunch shows no dialog at all.
        device = startApp();
        assertNull(device.dialog());
    }

    @Test
    public void theMainScreenShowsTheStoredStateAndLocksTwoWaySync() {
        preferences.setBol(context, "eula.accepted", true);
        preferences.setBol(context, "isTutorialOn", false);
        // With all three first-run steps preset, launching goes straight to the main screen.
        preferences.setBol(context, "isReminderOn", false);
        Device device = Device.boot();
        PhoneData.calendar("Work");
        device.launch();
        device.run(4200);
        // With no stored DATE or TIME, placeholders are shown, and no peer is paired.
        assertTrue(device.texts().contains("Last sync: --:--:--"));
        assertTrue(device.texts().contains("--:--"));
        assertTrue(device.texts().contains("Paired with: None"));
        StringBuilder calendars = new StringBuilder();
        for (CalendarModel calendar : ApplicationSession.allCalendarsList) calendars.append(calendar.calendarName).append(';');
        // The list starts with an "All calendars" entry, then Work and the own Calendar. The own
        // Tasks calendar is left out.
        assertEquals("All calendars;Work;" + PhoneData.ownCalendar("Calendar") + ";", calendars.toString());

        // Stored DATE and TIME values are shown as they are after a relaunch.
        preferences.setString(context, "DATE", "15 Dec 2026");
        preferences.setString(context, "TIME", "09:05");
        device = startApp();
        assertTrue(device.texts().contains("Last sync: 15 Dec 2026"));
        assertTrue(device.texts().contains("09:05"));
        RadioButton twoWay = device.top().findViewById(R.id.main_RadioBtn_2Way);
        // Two-way sync is locked: the radio stays unchecked and the full-version message appears
        // instead.
        twoWay.performClick();
        device.run(100);
        assertFalse(twoWay.isChecked());
        assertTrue(showing(device, context.getString(R.string.full_version_feature_msg)));
    }

    @Test
    public void startingTheServiceOpensTheMainScreen() {
        Device device = Device.boot();
        // Starting the service by itself must bring up the main screen.
        device.startService(MyService.class);
        assertTrue(device.top() instanceof BlueSync1Activity);
    }
}
