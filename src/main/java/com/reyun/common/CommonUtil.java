/*
 * Null-or-empty string check and thin wrappers over Log.d and Log.e.
 */
package com.reyun.common;

import android.util.Log;

public class CommonUtil {

	public static boolean isNullOrEmpty(String str) {
		// Whitespace-only text such as " " does not count as empty.
		return str == null || str.length() == 0;
	}

	public static void printLog(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void printErrLog(String tag, String msg) {
		Log.e(tag, msg);
	}
}
