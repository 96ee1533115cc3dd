/*
 * Exercises the settings screen's sharing rows and the main menu under Robolectric, checking the
 * intents, dialogs and toasts each one produces. Each test gets a device sitting on settings from
 * settingsOpen, then taps rows through tap, which lets simulated time pass so the effect has
 * happened before anything is asserted. Intents that leave the app pile up in device.outside in
 * tap order, so the tests index that list by the order of their taps. The Twitter test also starts
 * a local TwitterService and flips its refuse flag between steps to steer its answers.
 */
package com.gp.syncroid.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.gp.syncroid.device.Device;
import com.gp.syncroid.device.TwitterService;
import com.gp.syncroid.lite.twitter.ConstantValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * Shortcut to the context from User, used only to read the string resources the assertions
     * compare against.
     */
    private static Context context() {
        return User.context();
    }

    /**
     * The app is opened first and settings is entered from it, so every caller starts with
     * settings as the top activity.
     */
    private static Device settingsOpen() {
        Device device = User.open(Device.boot());
        SettingsTest.openSettings(device);
        return device;
    }

    /**
     * The row is looked up on whichever activity is on top, and the 200 ms run lets the click
     * handler start its intent or show its dialog before the caller reads device.outside,
     * device.dialog() or the toast.
     */
    private static void tap(Device device, int row) {
        device.tap(device.top().findViewById(row));
        device.run(200);
    }

    @Test
    public void smsAndMailRowsOpenTheirComposersWithTheMessage() {
        Device device = settingsOpen();
        // SMS is the first outside intent (index 0) and goes out directly as a VIEW with the
        // sms_body extra; mail, tapped second, is index 1.
        tap(device, R.id.sms);
        Intent sms = device.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(context().getString(R.string.sms_share_msg), sms.getStringExtra("sms_body"));

        tap(device, R.id.mail);
        Intent chooser = device.outside.get(1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(context().getString(R.string.share_by_mail), chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The mail row sends a chooser, so the SEND intent with the rfc822 type, subject and text
        // has to be unwrapped from EXTRA_INTENT before it can be checked.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(context().getString(R.string.email_share_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(context().getString(R.string.email_share_msg), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void facebookShowsTheFeedDialogOnlineAndTheNetworkErrorOffline() {
        Device device = settingsOpen();
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be put back later; setting null makes the app
        // see no active network.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap(device, R.id.facebook);
        assertEquals(context().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        // Offline, the tap shows only the network toast and opens no dialog.
        assertNull(device.dialog());

        // Restoring the saved info brings the device back online, so the same tap now opens the
        // feed dialog, whose visible texts must include the app name, the share message and the
        // link.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        tap(device, R.id.facebook);
        List<String> texts = device.texts();
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(context().getString(R.string.app_name),
                context().getString(R.string.facebook_share_msg), "https://www.vendor.example")));
    }

    @Test
    public void twitterSignsInThroughItsPageThenTweetsAndLaterTweetsDirectly() throws Exception {
        Device device = settingsOpen();
        // This first tap comes before the TwitterService is started, and the attempt must end with
        // no dialog left open within 10 s.
        tap(device, R.id.twitter);
        assertTrue(device.runUntil(() -> device.dialog() == null, 10000));
        TwitterService twitter = TwitterService.start();
        try {
            // While refuse is set, the tap shows "Loading..." and then opens the sign-in page in a
            // TwitterDialog.
            twitter.refuse = true;
            tap(device, R.id.twitter);
            assertTrue(User.shown("Loading..."));
            assertTrue(device.runUntil(() -> device.dialog() instanceof com.gp.syncroid.lite.twitter.TwitterDialog, 10000));
            android.app.Dialog refused = device.dialog();
            // Browsing the refused page has to produce a different TwitterDialog; comparing
            // against refused proves the dialog was replaced and did not just stay open.
            device.browse();
            assertTrue(device.runUntil(() -> device.dialog() instanceof com.gp.syncroid.lite.twitter.TwitterDialog
                    && device.dialog() != refused, 10000));
            // Once the service accepts, browsing finishes sign-in: the token lands in default
            // preferences and the share message is the only status posted.
            twitter.refuse = false;
            device.browse();
            assertTrue(device.runUntil(() -> "Tweet successfully".equals(ShadowToast.getTextOfLatestToast()), 10000));
            assertEquals("42-access", android.preference.PreferenceManager.getDefaultSharedPreferences(context())
                    .getString(ConstantValues.PREFERENCE_TWITTER_OAUTH_TOKEN, ""));
            assertEquals(Arrays.asList(context().getString(R.string.twitter_share_msg)), twitter.statuses);

            // Toasts are reset so the wait sees only this tap's toast; with the token already
            // stored, the second tweet is posted without any TwitterDialog, which makes two
            // statuses.
            ShadowToast.reset();
            tap(device, R.id.twitter);
            assertTrue(device.runUntil(() -> "Tweet successfully".equals(ShadowToast.getTextOfLatestToast()), 10000));
            assertEquals(2, twitter.statuses.size());
            assertFalse(device.dialog() instanceof com.gp.syncroid.lite.twitter.TwitterDialog);

            // Refusing again while the token is still saved makes the direct tweet fail, and that
            // shows the failure toast.
            twitter.refuse = true;
            tap(device, R.id.twitter);
            assertTrue(device.runUntil(() -> "Tweet failed".equals(ShadowToast.getTextOfLatestToast()), 10000));
        } finally {
            // Placed in finally so the service is stopped even when an assertion throws.
            twitter.stop();
        }
    }

    @Test
    public void websiteAndPrivacyRowsOpenTheirPages() {
        Device device = settingsOpen();
        tap(device, R.id.textView_website);
        tap(device, R.id.privacyPolicy);
        // The two rows open view intents in tap order; for the privacy page only the start of its
        // address is checked.
        assertEquals("http://www.vendor.example", device.outside.get(0).getData().toString());
        assertTrue(device.outside.get(1).getData().toString().startsWith("http://www.privacychoice.org/policy/mobile"));
    }

    @Test
    public void theMainMenuOpensTheTutorialSettingsAndPages() {
        Device device = User.open(Device.boot());
        // On this screen the website menu item opens IntroTutorial, which has to be skipped before
        // the other items can be tried.
        shadowOf(device.top()).clickMenuItem(R.id.website);
        device.run(300);
        assertTrue(device.top() instanceof IntroTutorial);
        User.click(device, R.id.intro_skipBtn);
        // All three link items are clicked before a single run, so their intents are collected
        // together in click order and then compared as one joined string.
        for (int item : new int[] {R.id.aboutus, R.id.buyfull, R.id.support}) shadowOf(device.top()).clickMenuItem(item);
        device.run(100);
        List<String> pages = new ArrayList<>();
        for (Intent intent : device.outside) pages.add(intent.getData().toString());
        assertEquals("[market://details?id=com.gp.syncroid.lite, market://details?id=com.gp.syncroid.full, http://www.vendor.example/contact]",
                pages.toString());
        // Settings must open as an activity; finishing it returns to the main screen, whose quit
        // item then exits the app.
        shadowOf(device.top()).clickMenuItem(R.id.settings);
        device.run(300);
        assertTrue(device.top() instanceof settings);
        device.top().finish();
        device.run(300);
        shadowOf(device.top()).clickMenuItem(R.id.quit);
        device.run(300);
        assertTrue(device.exited());
    }
}
