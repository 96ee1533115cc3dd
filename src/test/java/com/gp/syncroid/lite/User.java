package com.gp.syncroid.lite;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.gp.syncroid.device.Device;

import org.robolectric.RuntimeEnvironment;

/** What a user does with the app, step by step, on the phone stand-in. */
final class User {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the app as someone who accepted the terms and left the tutorial and reminder behind before. */
    static Device open(Device device) {
        // Written before device.launch() so they are already in place when the app first reads its
        // preferences.
        preferences.setBol(context(), "eula.accepted", true);
        preferences.setBol(context(), "isTutorialOn", false);
        preferences.setBol(context(), "isReminderOn", false);
        device.launch();
        device.run(3200);
        // Waits, for at most 10000, until the getHistory flag reads false and no dialog is open;
        // true is passed as the fallback, so an unset flag keeps the wait going.
        device.runUntil(() -> !preferences.getBol(context(), "getHistory", true) && device.dialog() == null, 10000);
        device.run(1000);
        return device;
    }

    /** Whether any dialog shown since the phone started showed the text. */
    static boolean shown(String text) {
        for (Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (Device.texts(dialog.getWindow().getDecorView()).contains(text)) return true;
        }
        return false;
    }

    /**
     * Looks in the open dialog first and falls back to the top activity, so an id found in both
     * gives the dialog's view; null comes back when neither holds it.
     */
    static View view(Device device, int id) {
        Dialog dialog = device.dialog();
        View view = dialog == null ? null : dialog.findViewById(id);
        return view != null ? view : device.top().findViewById(id);
    }

    /** The resource the image button shows. */
    static int image(Device device, int id) {
        // Robolectric records the resource each drawable was created from; the view must be an
        // ImageView or the cast throws.
        return org.robolectric.Shadows.shadowOf(((android.widget.ImageView) view(device, id)).getDrawable()).getCreatedFromResId();
    }

    static void click(Device device, int id) {
        view(device, id).performClick();
        // Every tap is followed by device.run(200), so helpers that chain clicks leave the same
        // gap after each one.
        device.run(200);
    }

    /** The sync button, then Wi-Fi, then the address typed into the four fields and OK. */
    static void connectWifi(Device device, String... octets) {
        click(device, R.id.main_syncBtn);
        click(device, R.id.selection_wifiBtn);
        int[] fields = {R.id.manual_ip_edtTxt1, R.id.manual_ip_edtTxt2, R.id.manual_ip_edtTxt3, R.id.manual_ip_edtTxt4};
        // octets needs at least four entries or this throws ArrayIndexOutOfBoundsException;
        // entries past the fourth are ignored.
        for (int i = 0; i < 4; i++) ((EditText) view(device, fields[i])).setText(octets[i]);
        click(device, R.id.manual_ip_okBtn);
    }

    /** The sync button, then Bluetooth, then the first device in the list. */
    static void connectBluetooth(Device device) {
        click(device, R.id.main_syncBtn);
        click(device, R.id.selection_btBtn);
        android.widget.ListView list = device.top().findViewById(R.id.listView_bluetooth);
        // Taps position 0 through the list's first laid-out child, so the list must already show
        // at least one device.
        list.performItemClick(list.getChildAt(0), 0, 0);
        device.run(200);
    }

    /** Waits until the link is up and the version check is over. */
    static boolean connected(Device device) {
        // Reads the static BlueSync1Activity.connected flag; false comes back if the link is not
        // up with no dialog open within 15000.
        return device.runUntil(() -> BlueSync1Activity.connected && device.dialog() == null, 15000);
    }

    /** Connects over Wi-Fi, syncs, and closes the summary and the full-version alert after it. */
    static void syncOnce(Device device, int direction, int... contents) {
        connectWifi(device, "127", "0", "0", "1");
        // The assertion message carries device.texts(), so a failed run shows what was on screen.
        if (!connected(device) || !sync(device, direction, contents)) throw new AssertionError("no sync: " + device.texts());
        click(device, R.id.okBtn);
        ((android.app.AlertDialog) device.dialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        device.run(500);
    }

    /** Checks the given content boxes and direction, taps sync and waits for the summary screen. */
    static boolean sync(Device device, int direction, int... contents) {
        // All three boxes are cleared first, so boxes left checked by an earlier sync don't join
        // this one; only the ids in contents end up checked.
        for (int id : new int[] {R.id.checkBox_contacts, R.id.checkBox_calenders, R.id.checkBox_tasks}) {
            ((CompoundButton) device.top().findViewById(id)).setChecked(false);
        }
        for (int id : contents) ((CompoundButton) device.top().findViewById(id)).setChecked(true);
        ((CompoundButton) device.top().findViewById(direction)).setChecked(true);
        click(device, R.id.main_syncBtn);
        // True once a SyncSummary activity is on top, false if that takes longer than 90000.
        return device.runUntil(() -> device.top() instanceof SyncSummary, 90000);
    }
}
