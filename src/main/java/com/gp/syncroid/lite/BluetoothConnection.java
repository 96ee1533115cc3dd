/*
 * Lets the user pick a Bluetooth device, from bonded devices plus ones found by discovery, and
 * opens an RFCOMM socket to it, storing the socket and its streams in BlueSync1Activity's static
 * fields. onCreate makes sure an adapter exists and is enabled, asking the user if not, fills the
 * list, registers a discovery receiver and, on a tap, stops discovery and connects on a worker
 * thread. That thread reports to the UI through mHandler, which runs on the main thread. On
 * success the device name and address are saved to preferences, a connection-check thread is
 * started and the activity finishes with RESULT_OK; on failure it shows a toast and stays open.
 */
package com.gp.syncroid.lite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BluetoothConnection extends Activity {
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * btDevices and mArrayAdapter are kept in step: list row i shows mArrayAdapter.get(i) and
	 * connects to btDevices.get(i), which performConnection relies on. mArrayAdapter is a plain
	 * list of names, not an Adapter.
	 */
	private ArrayList<BluetoothDevice> btDevices = new ArrayList<BluetoothDevice>();
	private ProgressDialog mProgress;
	private ArrayList<String> mArrayAdapter;

	/**
	 * Service record UUID passed to createRfcommSocketToServiceRecord when connecting.
	 */
	private UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	private Context context;
	private ListView lv_bt;
	BroadcastReceiver rcvr;

	public final int REQUEST_ENABLE_BT = 1;

	private final int SHOW_TOAST = 1;
	private final int SHOW_PROGRESS = 2;
	private final int HIDE_PROGRESS = 3;

	/**
	 * Created on the main thread, so the worker thread in onItemClick posts these codes here
	 * instead of touching the toast or dialog itself.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case SHOW_TOAST:
					Toast.makeText(context, getString(R.string.pc_client_error), Toast.LENGTH_LONG).show();
					break;

				case SHOW_PROGRESS:
					mProgress.show();
					break;

				case HIDE_PROGRESS:
					mProgress.cancel();
					break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.bluetooth_connection);
		context = this;
		lv_bt = (ListView) findViewById(R.id.listView_bluetooth);

		mArrayAdapter = new ArrayList<String>();

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// No Bluetooth on this device: report it and close
		if (mBluetoothAdapter == null)
		{
			// With no adapter, enableBluetooth shows a toast and finishes, and the return skips
			// the rest of the setup.
			enableBluetooth();
			return;
		}

		// When Bluetooth is off, the user is asked to enable it, and scanning starts from
		// onActivityResult once they agree.
		if (!mBluetoothAdapter.isEnabled())
		{
			enableBluetooth();
		}
		else
		{
			startScan();
		}

		// The dialog must exist before a row can be tapped, because SHOW_PROGRESS and
		// HIDE_PROGRESS use it.
		mProgress = new ProgressDialog(this);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setMessage(getString(R.string.connecting_to_device));
		showPairedDevices();
		addNewDevice();

		lv_bt.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
				{
					try
					{
						// Discovery is stopped so it is not running while the socket connects.
						stopScan();
						// connect() blocks, so the connection runs off the main thread; position
						// is final so the runnable can capture it.
						new Thread(new Runnable() {

							public void run()
							{
								try
								{
									Message msg1 = mHandler.obtainMessage(SHOW_PROGRESS);
									mHandler.sendMessage(msg1);
									performConnection(position);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}).start();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
	}

	public void showPairedDevices()
	{
		// Bonded devices are added first, so their rows come before any found by discovery.
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		// If there are paired devices
		if (pairedDevices.size() > 0)
		{
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices)
			{
				if (device != null)
				{
					btDevices.add(device);
					mArrayAdapter.add(device.getName());
				}
			}
		}
		lv_bt.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mArrayAdapter));
		lv_bt.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	/**
	 * A declined enable request, or any other request code, ends the activity with
	 * RESULT_CANCELED.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Check which request we're responding to
		if (requestCode == REQUEST_ENABLE_BT)
		{

			// Make sure the request was successful
			if (resultCode == RESULT_OK)
			{
				showPairedDevices();
				startScan();
			}
			else
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		else
		{
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Closes and nulls the shared input stream, output stream and socket one by one; close errors
	 * are ignored so that one failure does not leave the others open.
	 */
	private void resetConnection()
	{
		if (BlueSync1Activity.InStream != null)
		{
			try
			{
				BlueSync1Activity.InStream.close();
			}
			catch (Exception e)
			{
			}
			BlueSync1Activity.InStream = null;
		}

		if (BlueSync1Activity.OutStream != null)
		{
			try
			{
				BlueSync1Activity.OutStream.close();
			}
			catch (Exception e)
			{
			}
			BlueSync1Activity.OutStream = null;
		}

		if (BlueSync1Activity.socket != null)
		{
			try
			{
				BlueSync1Activity.socket.close();
			}
			catch (Exception e)
			{
			}
			BlueSync1Activity.socket = null;
		}

	}

	/**
	 * Runs on the worker thread. An IOException from connecting or opening streams posts an error
	 * toast and hides the progress dialog, leaving the list open for another choice; other
	 * exceptions reach the catch in the runnable.
	 */
	public void performConnection(int pos)
	{
		try
		{
			BluetoothDevice btDv = btDevices.get(pos);
			BlueSync1Activity.socket = btDv.createRfcommSocketToServiceRecord(MY_UUID);
			BlueSync1Activity.socket.connect();
			BlueSync1Activity.InStream = BlueSync1Activity.socket.getInputStream();
			BlueSync1Activity.OutStream = BlueSync1Activity.socket.getOutputStream();
			BlueSync1Activity.connected = true;
			// Saves the name shown in the list and the device's hardware address.
			preferences.setString(this, "DEVICE_NAME", mArrayAdapter.get(pos));
			preferences.setString(this, "DEVICE_ADDRESS", btDv.getAddress());

			Message msg1 = mHandler.obtainMessage(HIDE_PROGRESS);
			mHandler.sendMessage(msg1);
			
			BlueSync1Activity.checkFlag = true;
			BlueSync1Activity.showBluetoothError = true;
			// The check flags are set before the connection-check thread is started.
			BlueSync1Activity.connectionCheckThread.start();
			
			ApplicationSession.pairedDevice = mArrayAdapter.get(pos);
			setResult(RESULT_OK);
			finish();
		}
		catch (IOException e)
		{
			Message msg = mHandler.obtainMessage(SHOW_TOAST);
			mHandler.sendMessage(msg);
			Message msg1 = mHandler.obtainMessage(HIDE_PROGRESS);
			mHandler.sendMessage(msg1);
		}
	}

	// The BroadcastReceiver that listens for discovered devices
	public void addNewDevice()
	{
		// Found devices are deduplicated by name, so a device whose name is already listed is
		// skipped; the list adapter is rebuilt after each addition.
		rcvr = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				// When discovery finds a device
				if (BluetoothDevice.ACTION_FOUND.equals(action))
				{
					// Get the BluetoothDevice object from the Intent

					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Add the name to an array adapter to show in
					// a ListView
					if (!mArrayAdapter.contains(device.getName()))
					{
						btDevices.add(device);
						mArrayAdapter.add(device.getName());
						lv_bt.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mArrayAdapter));
						lv_bt.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					}
				}
			}
		};
		// Register the BroadcastReceiver
		try
		{
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			// Unregistered in onDestroy.
			context.registerReceiver(rcvr, filter); // Don't forget to
													// unregister during
													// onDestroy
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Restarts discovery if it is already running and returns what startDiscovery reports; it
	 * returns false if discovery could not start or an exception was shown as a toast.
	 */
	public boolean startScan()
	{
		boolean rtn = false;
		try
		{
			if (mBluetoothAdapter.isDiscovering())
			{
				stopScan();
			}
			setProgressBarIndeterminateVisibility(true);
			setTitle(getString(R.string.scanning));
			rtn = mBluetoothAdapter.startDiscovery();
		}
		catch (Exception e)
		{
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
		}
		return rtn;
	}

	public void stopScan()
	{
		try
		{
			setProgressBarIndeterminateVisibility(false);
			setTitle(R.string.app_name);
			mBluetoothAdapter.cancelDiscovery();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Before asking the user to turn Bluetooth on, any connection held in BlueSync1Activity's
	 * static fields is closed.
	 */
	public void enableBluetooth()
	{
		if (mBluetoothAdapter == null)
		{
			Toast.makeText(this, getString(R.string.bluetooth_unavailable), Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}
		else
		{
			resetConnection();
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Wrapped in try because the receiver may never have been registered, for instance
			// when onCreate returned early with no adapter.
			context.unregisterReceiver(rcvr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
}
