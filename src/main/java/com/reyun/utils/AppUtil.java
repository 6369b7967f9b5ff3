/*
 * Keeps a device-to-server clock offset in preferences and applies it to event times.
 */
package com.reyun.utils;

import android.content.Context;

import org.json.JSONObject;

public class AppUtil {

	/**
	 * Keeps the difference between the server's time ("ts", in milliseconds) and this device's
	 * clock.
	 */
	public static void GetTime(JSONObject response, Context context) {
		if (response != null && response.has("ts")) {
			// Example: a server ts of 1000500 while the device reads 1000000 stores "500"; a
			// device clock ahead of the server stores a negative value.
			long diff = response.optLong("ts") - System.currentTimeMillis();
			Mysp.AddString(context, "trackTime", "timeDiff", String.valueOf(diff));
		}
	}

	/**
	 * The device's clock corrected by the kept difference, in milliseconds.
	 */
	public static long GetEventTime(Context context) {
		String diff = Mysp.GetString(context, "trackTime", "timeDiff");
		// With no stored offset the plain device clock is used.
		return System.currentTimeMillis() + (diff == null ? 0 : Long.parseLong(diff));
	}
}
