/*
 * Stores and reads single string values in a named private SharedPreferences file, one call per
 * value.
 */
package com.reyun.utils;

import android.content.Context;

/**
 * String values in named SharedPreferences.
 */
public class Mysp {

	public static void AddString(Context context, String spName, String key, String value) {
		// commit writes synchronously before returning.
		context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static String GetString(Context context, String spName, String key) {
		// Gives null for a missing key, which callers treat as unset.
		return context.getSharedPreferences(spName, Context.MODE_PRIVATE).getString(key, null);
	}
}
