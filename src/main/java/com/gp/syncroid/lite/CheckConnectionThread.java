/*
 * Holds a Handler and offers connectionLost, which clears BlueSync1Activity's checkFlag and
 * connected flags and posts BLUETOOTH_CONNECTION_LOST to that handler. run does nothing beyond
 * Thread's default.
 */
package com.gp.syncroid.lite;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class CheckConnectionThread extends Thread {
    // ------------------------->> Handler for this Thread
    Handler progressHandler;

    public CheckConnectionThread(Handler pHandler) {
        progressHandler = pHandler;
    }

    @Override
    public void run() {
        super.run();

    }// end run

    /**
     * The UI notice goes through progressHandler, so this can be called from a thread other than
     * the one that owns the views.
     */
    public void connectionLost() {
        if (ApplicationSession.isLogging)
            Log.d("connection lost thread sync", "connection lost thread sync");
        BlueSync1Activity.checkFlag = false;
        BlueSync1Activity.connected = false;
        // ------------------------->> shows the message on the top saying connection lost
        Message msg = progressHandler.obtainMessage(BlueSync1Activity.BLUETOOTH_CONNECTION_LOST);
        progressHandler.sendMessage(msg);
    }
}
