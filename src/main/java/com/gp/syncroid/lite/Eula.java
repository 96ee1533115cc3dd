/*
 * Keeps an activity behind end-user terms read from the EULA asset. show returns true at once when
 * the accepted flag is already in the default preferences. Otherwise it puts up a dialog that
 * can't be cancelled and returns false, and the caller has to wait for onEulaAgreedTo before going
 * on. Only the accept button sets the flag and calls back; refuse finishes the activity.
 */
package com.gp.syncroid.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the end-user terms from assets on the first start. Acceptance is stored, so later starts
 * skip them.
 */
public class Eula
{
	private static final String ASSET_EULA = "EULA";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	/**
	 * Callback to let the activity know when the user has accepted the terms.
	 */
	public interface OnEulaAgreedTo
	{
		void onEulaAgreedTo();
	}

	/**
	 * Returns true when the terms were accepted before. Otherwise shows them and returns false:
	 * accept stores the choice and calls the activity's onEulaAgreedTo, refuse finishes it.
	 */
	public static boolean show(final Activity activity)
	{
		// The default is false, so a fresh install, or one with cleared data, shows the dialog.
		if (preferences.getBol(activity, PREFERENCE_EULA_ACCEPTED, false))
		{
			return true;
		}
		new AlertDialog.Builder(activity)
		.setTitle(activity.getString(R.string.eula_title))
		.setCancelable(false)
		.setMessage(readEula(activity))
		.setPositiveButton(activity.getString(R.string.eula_accept), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				preferences.setBol(activity, PREFERENCE_EULA_ACCEPTED, true);
				// An activity that doesn't implement the callback still gets the flag stored, but
				// nothing tells it to go on.
				if (activity instanceof OnEulaAgreedTo) {
					((OnEulaAgreedTo) activity).onEulaAgreedTo();
				}
			}
		})
		.setNegativeButton(activity.getString(R.string.eula_refuse), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		})
		.show();
		return false;
	}

	private static CharSequence readEula(Activity activity)
	{
		try {
			InputStream in = activity.getAssets().open(ASSET_EULA);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			// Any read failure gives an empty message, so the dialog still appears with its
			// buttons.
			return "";
		}
	}
}
