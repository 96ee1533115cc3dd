/*
 * Connects automatically to the bonded Bluetooth device whose address is saved under the
 * DEVICE_ADDRESS preference, then closes itself. onCreate either asks the user to turn Bluetooth
 * on, with the answer coming back through onActivityResult, or goes straight to showPairedDevices.
 * showPairedDevices finds the saved device and hands it to performConnection on a background
 * thread. A successful connection fills the static socket and stream fields of BlueSync1Activity,
 * which the rest of the app shares, and starts its connectionCheckThread; a failure turns
 * auto-sync off, disables Bluetooth and finishes. The worker thread reaches the UI only through
 * mHandler messages.
 */
package com.gp.syncroid.lite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

public class BluetoothConnectionAutoSync extends Activity {

    BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Service UUID for the RFCOMM socket opened in performConnection; the remote device must offer
     * a service record with this same UUID or connect() fails.
     */
    private UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    /**
     * Request code that onActivityResult checks to recognise the answer to the enable-Bluetooth
     * prompt.
     */
    public final int REQUEST_ENABLE_BT = 1;
    Context context;
    /**
     * Counts the bonded devices skipped before the saved one in showPairedDevices; the count is
     * passed on as performConnection's pos argument.
     */
    int iter = 0;
    /**
     * Set when showPairedDevices finds the saved address; still false after the loop means no
     * match and selects the cleanup path.
     */
    boolean flagDevice = false;
    ProgressDialog mProgress;

    public static final int SHOW_TOAST = 1;
    public static final int SHOW_PROGRESS = 2;
    public static final int HIDE_PROGRESS = 3;

    /**
     * Created on the main thread, so handleMessage runs there; the connection worker posts its
     * toast and dialog requests here because they must be shown from a Looper (UI) thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case SHOW_TOAST:
                    Toast.makeText(context, getString(R.string.pc_client_error), Toast.LENGTH_LONG).show();
                    break;

                case SHOW_PROGRESS: {
                    mProgress.show();
                    break;
                }

                case HIDE_PROGRESS: {
                    mProgress.cancel();
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // ------------------------->> Checks for Bluetooth adapter on the
        // phone
        // ------------------------->> if not found shows message that Bluetooth is not
        // ------------------------->> supported on this device.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A missing adapter also goes to enableBluetooth, which reports it and finishes instead of
        // prompting.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            enableBluetooth();
        } else {
            showPairedDevices();
        }

        // This runs after showPairedDevices may already have started the worker; that works
        // because the worker's SHOW_PROGRESS message is handled on the main thread only after
        // onCreate returns.
        mProgress = new ProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(getString(R.string.connecting_to_device));
    }

    // ------------------------->> Looks through the paired devices for the saved one
    // ------------------------->> and connects to it.
    public void showPairedDevices() {

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        flagDevice = false;
        if (pairedDevices.size() > 0) {

            for (final BluetoothDevice device : pairedDevices) {

                if (device != null) {

                    // The comparison ignores case, so a saved address in either letter case
                    // matches the adapter's form.
                    if (device.getAddress().equalsIgnoreCase(preferences.getString(context, "DEVICE_ADDRESS", ""))) {
                        flagDevice = true;
                        // BluetoothSocket.connect() blocks until it succeeds or fails, so the
                        // connection runs off the main thread.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {

                                Message msg1 = mHandler.obtainMessage(SHOW_PROGRESS);
                                mHandler.sendMessage(msg1);
                                // ------------------------->> Performs connection to the selected
                                // ------------------------->> Bluetooth device
                                performConnection(iter, device);

                            }
                        }).start();

                        // Only the first matching device is used.
                        break;
                    } else {
                        iter++;
                    }

                }

            }
        }

        // No bonded device carries the saved address, so Bluetooth is switched off, auto-sync and
        // its three content switches are reset in preferences, and the activity closes.
        if (!flagDevice) {
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
            }
            Toast.makeText(context, context.getString(R.string.paired_device_not_found_error), Toast.LENGTH_LONG).show();
            preferences.setBol(context, "AUTO_SYNC", false);
            preferences.setString(context, "DEVICE_NAME", getString(R.string.none));
            preferences.setBol(context, "AUTO_CONTENT0", false);
            preferences.setBol(context, "AUTO_CONTENT1", false);
            preferences.setBol(context, "AUTO_CONTENT2", false);
            BlueSync1Activity.start_Auto_sync = false;

            finish();
        }
    }

    // ------------------------->> Catches the resultant of requesting Bluetooth to be turned on
    // ------------------------->> called when enableBluetooth() is called
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other result, including the user declining, ends auto-sync without connecting.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            showPairedDevices();
        } else {
            BlueSync1Activity.start_Auto_sync = false;
            // ------------------------->> if the user does not enable
            // ------------------------->> Bluetooth then close application
            // ------------------------->> as we cannot perform Bluetooth
            // ------------------------->> synchronization if Bluetooth
            // ------------------------->> is turned off.
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
            }

            finish();
        }
    }

    // ------------------------->> Resets the current connection if it exists. And, sets
    // ------------------------->> the streams and socket to null.
    private void resetConnection() {
        // Each close may throw; the exception is ignored so the remaining resources still get
        // closed and every field ends up null.
        if (BlueSync1Activity.InStream != null) {
            try {
                BlueSync1Activity.InStream.close();
            } catch (Exception e) {
            }
            BlueSync1Activity.InStream = null;
        }

        if (BlueSync1Activity.OutStream != null) {
            try {
                BlueSync1Activity.OutStream.close();
            } catch (Exception e) {
            }
            BlueSync1Activity.OutStream = null;
        }

        if (BlueSync1Activity.socket != null) {
            try {
                BlueSync1Activity.socket.close();
            } catch (Exception e) {
            }
            BlueSync1Activity.socket = null;
        }
    }

    // ------------------------->> Start the connection. A session is run and the
    // streams and socket are initialized.
    public void performConnection(int pos, BluetoothDevice btDivices) {


        final BluetoothDevice btDv = btDivices;

        try {

            // Runs on the worker thread. The socket is stored before connect(), and InStream,
            // OutStream and connected are set only once connect() returns without an exception.
            BlueSync1Activity.socket = btDv.createRfcommSocketToServiceRecord(MY_UUID);
            BlueSync1Activity.socket.connect();

            BlueSync1Activity.InStream = BlueSync1Activity.socket.getInputStream();
            BlueSync1Activity.OutStream = BlueSync1Activity.socket.getOutputStream();
            BlueSync1Activity.connected = true;

            Message msg1 = mHandler.obtainMessage(HIDE_PROGRESS);
            mHandler.sendMessage(msg1);

            // checkFlag and showBluetoothError are set before connectionCheckThread starts, so the
            // thread finds them already true.
            BlueSync1Activity.checkFlag = true;
            BlueSync1Activity.showBluetoothError = true;
            BlueSync1Activity.connectionCheckThread.start();

            ApplicationSession.pairedDevice = btDv.getName();

            finish();
        } catch (IOException e) {
            // Both messages are handled on the main thread in the order sent: first the error
            // toast, then the dialog is dismissed.
            Message msg = mHandler.obtainMessage(SHOW_TOAST);
            mHandler.sendMessage(msg);

            Message msg1 = mHandler.obtainMessage(HIDE_PROGRESS);
            mHandler.sendMessage(msg1);

            BlueSync1Activity.start_Auto_sync = false;
            // ------------------------->> the connection failed, so turn
            // ------------------------->> Bluetooth off and close
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
            }

            finish();
        }
    }

    // ------------------------->> Tries to find devices that lie in range
    public boolean startScan() {
        boolean rtn = false;

        try {
            // A discovery that is already running is cancelled first, so startDiscovery begins a
            // fresh scan.
            if (mBluetoothAdapter.isDiscovering()) {
                stopScan();
            }

            setProgressBarIndeterminateVisibility(true);
            setTitle(getString(R.string.scanning));
            // True only if the adapter accepted the request; an exception is shown as a toast and
            // leaves the result false.
            rtn = mBluetoothAdapter.startDiscovery();
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        return rtn;
    }

    // ------------------------->> Stops searching for closest Bluetooth devices
    public void stopScan() {

        try {
            setProgressBarIndeterminateVisibility(false);
            setTitle(R.string.app_name);
            mBluetoothAdapter.cancelDiscovery();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ------------------------->> Asks for Bluetooth adapter to be enabled
    public void enableBluetooth() {

        // No adapter means the device has no Bluetooth, so auto-sync is switched off and the
        // activity closes without a prompt.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getString(R.string.bluetooth_unavailable), Toast.LENGTH_LONG).show();

            BlueSync1Activity.start_Auto_sync = false;
            finish();
        } else {

            // ------------------------->> Now, that Bluetooth is available
            // ------------------------->> Resets the connection with any device
            // ------------------------->> with which it was connected
            resetConnection();

            // Any old connection has already been torn down above; the user's answer arrives in
            // onActivityResult with REQUEST_ENABLE_BT.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }

    }
}
