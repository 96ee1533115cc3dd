/*
 * Thin static wrappers over the default SharedPreferences of whatever context is passed, so every
 * caller in the app reads and writes one shared key space. Getters return the given default when
 * the key is absent. Setters use commit, which writes to disk synchronously and blocks the calling
 * thread until the write is done.
 */
package com.gp.syncroid.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the app's default SharedPreferences. Each setter writes at once.
 */
public class preferences
{
	private static SharedPreferences get(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * SharedPreferences throws ClassCastException when a key was stored under a different type.
	 */
	public static boolean getBol(Context context, String key, boolean defValue)
	{
		return get(context).getBoolean(key, defValue);
	}

	public static void setBol(Context context, String key, boolean value)
	{
		get(context).edit().putBoolean(key, value).commit();
	}

	public static int getInt(Context context, String key, int defValue)
	{
		return get(context).getInt(key, defValue);
	}

	public static void setInt(Context context, String key, int value)
	{
		get(context).edit().putInt(key, value).commit();
	}

	public static long getLong(Context context, String key, long defValue)
	{
		return get(context).getLong(key, defValue);
	}

	public static void setLong(Context context, String key, long value)
	{
		get(context).edit().putLong(key, value).commit();
	}

	public static String getString(Context context, String key, String defValue)
	{
		return get(context).getString(key, defValue);
	}

	public static void setString(Context context, String key, String value)
	{
		get(context).edit().putString(key, value).commit();
	}
}
