/*
 * An unbound service whose creation only opens BlueSync1Activity; every other lifecycle hook just
 * logs when ApplicationSession.isLogging is set.
 */
package com.gp.syncroid.lite;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service
{
	private final static String TAG = "MyService";
	public static Context service_context;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means no client can bind.
		return null;
	}

	@Override
	public void onCreate()
	{
		if(ApplicationSession.isLogging)Log.d(TAG, "onCreate");
		Intent in = new Intent();
		// NEW_TASK is required when an activity is started from a non-Activity context such as
		// this service.
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		in.setClass(getApplicationContext(), BlueSync1Activity.class);
		startActivity(in);
	}
	@Override
	public void onDestroy()
	{
		if(ApplicationSession.isLogging)Log.d(TAG, "onDestroy");
	}

	@Override
	public void onStart(Intent intent, int startid)
	{
		if(ApplicationSession.isLogging)Log.d(TAG, "onStart");
	}
}
