/*
 * Sets up the Wi-Fi link to the desktop client. init must be given an activity before
 * startConnection, which shows the manual IP dialog. OK checks the four fields with readAddress
 * and, when they are valid, dismisses the dialog and connects on a new thread; Cancel reports a
 * failure at once. The singleton keeps the last connected socket so resetConnection can close it.
 * Success and connect failures reach the listener on the connecting thread, while Cancel calls it
 * on the UI thread.
 */
package com.syncroid.wifi;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.gp.syncroid.lite.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens the Wi-Fi link to the desktop client: the user types the PC's address in the manual IP
 * dialog, and a TCP socket to that address on PORT is opened off the UI thread.
 */
public class WifiConnectionHelper
{
	/** The port the desktop client listens on. */
	public static final int PORT = 7613;
	/**
	 * In milliseconds, so an address that doesn't answer gives up after 10 seconds.
	 */
	private static final int CONNECT_TIMEOUT = 10000;

	/**
	 * Created lazily under the class lock in getInstance; the context and socket it holds are
	 * shared by every caller.
	 */
	private static WifiConnectionHelper instance;
	private Context context;
	private Socket socket;

	/**
	 * Told the streams and the server's name once the socket is open, or the failure. The calls
	 * come from the connecting thread.
	 */
	public interface ConnectionListenter
	{
		public void onConnectionSuccess(InputStream inputStream, OutputStream outputStream, String serverName);

		public void onConnectionFailure();
	}

	public static synchronized WifiConnectionHelper getInstance()
	{
		if (instance == null)
		{
			instance = new WifiConnectionHelper();
		}
		return instance;
	}

	/** The context must be an activity: the address dialog is shown on it. */
	public void init(Context context)
	{
		this.context = context;
	}

	public void startConnection(final ConnectionListenter listener)
	{
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.manual_ip_dialog);
		// Because the dialog can't be cancelled, the user leaves it only through OK with a valid
		// address or through Cancel.
		dialog.setCancelable(false);
		final EditText[] octets = {
				(EditText) dialog.findViewById(R.id.manual_ip_edtTxt1), (EditText) dialog.findViewById(R.id.manual_ip_edtTxt2),
				(EditText) dialog.findViewById(R.id.manual_ip_edtTxt3), (EditText) dialog.findViewById(R.id.manual_ip_edtTxt4) };
		dialog.findViewById(R.id.manual_ip_okBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String address = readAddress(octets);
				// An invalid entry keeps the dialog open and shows a toast, so the user can
				// correct it.
				if (address == null) {
					Toast.makeText(context, context.getString(R.string.invalid_ip_address), Toast.LENGTH_SHORT).show();
					return;
				}
				dialog.dismiss();
				connect(address, listener);
			}
		});
		dialog.findViewById(R.id.manual_ip_cancelBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				listener.onConnectionFailure();
			}
		});
		dialog.show();
	}

	/** Returns the dotted address, or null when a field is empty or not a number from 0 to 255. */
	private String readAddress(EditText[] octets)
	{
		StringBuilder address = new StringBuilder();
		for (EditText octet : octets)
		{
			String text = octet.getText().toString().trim();
			try
			{
				// parseInt accepts a leading sign, so "+7" reads as 7 and "-0" as 0; an empty
				// field throws, which gives null.
				int value = Integer.parseInt(text);
				if (value < 0 || value > 255)
				{
					return null;
				}
				// Dots go only between octets, and leading zeros drop: "010" becomes 10, and
				// fields 127, 0, 0, 1 give 127.0.0.1.
				address.append(address.length() == 0 ? "" : ".").append(value);
			}
			catch (NumberFormatException e)
			{
				return null;
			}
		}
		return address.toString();
	}

	private void connect(final String address, final ConnectionListenter listener)
	{
		new Thread(new Runnable() {
			public void run() {
				Socket s = new Socket();
				try {
					// A numeric address needs no name lookup, so the wait is bounded by
					// CONNECT_TIMEOUT.
					s.connect(new InetSocketAddress(address, PORT), CONNECT_TIMEOUT);
					// The field is set only after connect succeeds, so resetConnection sees only
					// sockets that connected.
					socket = s;
					// getHostName may do a reverse DNS lookup, which runs here on the connecting
					// thread.
					listener.onConnectionSuccess(s.getInputStream(), s.getOutputStream(), s.getInetAddress().getHostName());
				} catch (IOException e) {
					try {
						// The socket that failed to connect is closed before the failure is
						// reported, so it holds no descriptor.
						s.close();
					} catch (IOException ignored) {
					}
					listener.onConnectionFailure();
				}
			}
		}).start();
	}

	/** Closes the open link, if any, and forgets it. */
	public void resetConnection()
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// The field is cleared even when close fails, so a later reset does nothing.
			socket = null;
		}
	}

	/** The helper starts no activity of its own, so no result is meant for it. */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
}
