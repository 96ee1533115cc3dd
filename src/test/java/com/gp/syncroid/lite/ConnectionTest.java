/*
 * Robolectric scenarios for linking the phone to the desktop program over Bluetooth and Wi-Fi,
 * driven through User helpers on a simulated Device. Most tests start a Desktop process listening
 * on WifiConnectionHelper.PORT; some first try with none running to reach the error path. They
 * check the toasts, dialogs, preferences and button images the app shows, and the lines the
 * desktop logs. try-with-resources stops the desktop at the end, and some tests close it early to
 * cut the link during a sync.
 */
package com.gp.syncroid.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.gp.syncroid.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Resolves a string resource through the app context, so assertions compare against the same
     * localised text the screens show.
     */
    private static String text(int id) {
        return User.context().getString(id);
    }

    @Test
    public void bluetoothConnectsToTheBondedDesktopOrSaysItCannot() throws Exception {
        Device device = User.open(Device.boot());
        User.connectBluetooth(device);
        // With no desktop running yet, a second of run time lets the attempt fail and show the PC
        // client error.
        device.run(1000);
        assertEquals(text(R.string.pc_client_error), ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof BluetoothConnection);

        try (Desktop desktop = new Desktop().start()) {
            ListView list = device.top().findViewById(R.id.listView_bluetooth);
            // The bonded-device list shows the desktop's name first; clicking it starts the
            // Bluetooth link.
            assertEquals(Device.DESKTOP_NAME, list.getAdapter().getItem(0));
            list.performItemClick(list.getChildAt(0), 0, 0);
            // The version check text appears once the link is up, and the test waits up to 5000 ms
            // for it.
            assertTrue(device.runUntil(() -> device.texts().contains(text(R.string.checking_version_comaptibility)), 5000));
            assertTrue(User.connected(device));
            // A Bluetooth link saves the peer's name and address under DEVICE_NAME and
            // DEVICE_ADDRESS.
            assertEquals(Device.DESKTOP_NAME, preferences.getString(User.context(), "DEVICE_NAME", ""));
            assertEquals(Device.DESKTOP_ADDRESS, preferences.getString(User.context(), "DEVICE_ADDRESS", ""));
            assertTrue(device.texts().contains(text(R.string.paired_with) + " " + Device.DESKTOP_NAME));
            assertEquals(R.drawable.sync, User.image(device, R.id.main_syncBtn));
            // The desktop logs each message it receives, so the version exchange appears as got
            // version_2.0.
            assertTrue(desktop.output().contains("got version_2.0"));
        }
    }

    @Test
    public void wifiConnectsToTheTypedAddressOnly() throws Exception {
        Device device = User.open(Device.boot());
        User.connectWifi(device, "127", "0", "0", "1");
        device.run(1000);
        assertEquals(text(R.string.pc_client_error), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.connect, User.image(device, R.id.main_syncBtn));

        // An empty second field fails readAddress, so a toast appears and the dialog stays up
        // until Cancel.
        User.connectWifi(device, "127", "", "0", "1");
        assertEquals(text(R.string.invalid_ip_address), ShadowToast.getTextOfLatestToast());
        // Cleared so the next assertion can't pass on the toast left by the previous bad entry.
        ShadowToast.reset();
        User.click(device, R.id.manual_ip_cancelBtn);
        // 300 is outside 0 to 255, which readAddress also rejects.
        User.connectWifi(device, "300", "1", "1", "1");
        assertEquals(text(R.string.invalid_ip_address), ShadowToast.getTextOfLatestToast());
        User.click(device, R.id.manual_ip_cancelBtn);

        try (Desktop desktop = new Desktop().start()) {
            User.connectWifi(device, "127", "0", "0", "1");
            assertTrue(User.connected(device));
            String log = desktop.output();
            // A missing model line would have index -1 and still pass this order check, so the
            // next line asserts its presence separately.
            assertTrue(log.indexOf("phone is Android Phone") < log.indexOf("got version_2.0"));
            assertTrue(log.contains("phone is Android Phone"));
        }
    }

    @Test
    public void aRefusedVersionSendsTheUserToTheStore() throws Exception {
        // --refuse-version makes the desktop reject the phone's version, which should bring up the
        // mismatch dialog.
        try (Desktop desktop = new Desktop().start("--refuse-version")) {
            Device device = User.open(Device.boot());
            User.connectWifi(device, "127", "0", "0", "1");
            assertTrue(device.runUntil(() -> device.texts().contains(text(R.string.version_mismatch_msg)), 10000));
            FirstRunTest.press(device, DialogInterface.BUTTON_POSITIVE);
            // Accepting records a market: intent for the app's package in device.outside, and then
            // the app exits.
            assertEquals("market://details?id=com.gp.syncroid.lite", device.outside.get(0).getData().toString());
            assertTrue(device.exited());
        }
    }

    @Test
    public void syncingWithoutContentOrDirectionAsksForThem() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = User.open(Device.boot());
            User.connectWifi(device, "127", "0", "0", "1");
            assertTrue(User.connected(device));
            User.click(device, R.id.main_syncBtn);
            // A sync with nothing ticked asks for content first; with contacts ticked but no
            // direction, it asks for the sync mode.
            assertTrue(device.texts().contains(text(R.string.sync_contents_msg)));
            FirstRunTest.press(device, DialogInterface.BUTTON_POSITIVE);
            ((android.widget.CheckBox) device.top().findViewById(R.id.checkBox_contacts)).setChecked(true);
            User.click(device, R.id.main_syncBtn);
            assertTrue(device.texts().contains(text(R.string.sync_mode_msg)));
        }
    }

    @Test
    public void stopDropsTheLinkQuietlyAndALaterLossStillAlerts() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = User.open(Device.boot());
            // Thirty contacts are on the phone, so there is a sync in progress when the stop
            // button is waited for.
            for (int n = 0; n < 30; n++) PhoneData.contact("Given" + (100 + n), "Family");
            User.connectWifi(device, "127", "0", "0", "1");
            assertTrue(User.connected(device));
            ((android.widget.CheckBox) device.top().findViewById(R.id.checkBox_contacts)).setChecked(true);
            ((android.widget.RadioButton) device.top().findViewById(R.id.main_RadioBtn_P2O)).setChecked(true);
            User.click(device, R.id.main_syncBtn);
            assertTrue(device.runUntil(() -> User.view(device, R.id.stop_syncBtn) != null, 10000));
            User.click(device, R.id.stop_syncBtn);
            // Confirming stop ends the link without the interrupted alert: no dialog is left and
            // BlueSync1Activity.connected is false.
            FirstRunTest.press(device, DialogInterface.BUTTON_POSITIVE);
            device.run(3000);
            assertFalse(BlueSync1Activity.connected);
            assertNull(device.dialog());
            assertEquals(R.drawable.connect, User.image(device, R.id.main_syncBtn));

            User.connectWifi(device, "127", "0", "0", "1");
            assertTrue(User.connected(device));
            User.click(device, R.id.main_syncBtn);
            assertTrue(device.runUntil(() -> User.view(device, R.id.stop_syncBtn) != null, 10000));
            // Killing the desktop after a fresh connect must still bring the interrupted message,
            // so a stop doesn't silence later losses.
            desktop.close();
            assertTrue(device.runUntil(() -> device.texts().contains(text(R.string.sync_interrupted)), 10000));
        }
    }

    @Test
    public void aLinkLostMidSyncAlertsOnce() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = User.open(Device.boot());
            PhoneData.contact("Ann", "Lee");
            User.connectWifi(device, "127", "0", "0", "1");
            assertTrue(User.connected(device));
            ((android.widget.CheckBox) device.top().findViewById(R.id.checkBox_contacts)).setChecked(true);
            ((android.widget.RadioButton) device.top().findViewById(R.id.main_RadioBtn_P2O)).setChecked(true);
            User.click(device, R.id.main_syncBtn);
            // Waits until the desktop has received the ToOutlook direction, so the link drops
            // during the sync; the result isn't asserted, and read errors count as not yet.
            device.runUntil(() -> { try { return desktop.output().contains("got ToOutlook"); } catch (Exception e) { return false; } }, 10000);
            desktop.close();
            assertTrue(device.runUntil(() -> device.texts().contains(text(R.string.sync_interrupted)), 10000));
            // Two more seconds give a second alert time to appear; after the shown one is
            // dismissed, no dialog remains and the button is back to connect.
            device.run(2000);
            AlertDialog alert = (AlertDialog) device.dialog();
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            device.run(500);
            assertNull(device.dialog());
            assertEquals(R.drawable.connect, User.image(device, R.id.main_syncBtn));
        }
    }

    @Test
    public void quitTellsTheDesktopAndClosesTheApp() throws Exception {
        try (Desktop desktop = new Desktop().start()) {
            Device device = User.open(Device.boot());
            User.connectWifi(device, "127", "0", "0", "1");
            assertTrue(User.connected(device));
            shadowOf(device.top()).clickMenuItem(R.id.quit);
            device.run(500);
            assertTrue(device.exited());
            // The desktop must log the Disconnect message the phone sends on quit.
            assertTrue(device.runUntil(() -> { try { return desktop.output().contains("got Disconnect|||"); } catch (Exception e) { return false; } }, 5000));
        }
    }
}
