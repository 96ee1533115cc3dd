// Stand-in for the phone's Bluetooth RFCOMM link: a socket to the bonded desktop reaches the
// desktop client stand-in over TCP on this machine (port DesktopLinkSocket.port).
package com.gp.syncroid.device;

import android.bluetooth.BluetoothSocket;

import com.syncroid.wifi.WifiConnectionHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

@Implements(BluetoothSocket.class)
public class DesktopLinkSocket extends ShadowBluetoothSocket {
    public static volatile int port = WifiConnectionHelper.PORT;
    private volatile Socket link;

    @Implementation
    @Override
    protected void connect() throws IOException {
        link = new Socket(InetAddress.getLoopbackAddress(), port);
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        try {
            return link.getInputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        try {
            return link.getOutputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return link != null && !link.isClosed();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (link != null) link.close();
    }
}
