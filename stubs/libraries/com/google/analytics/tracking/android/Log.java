/*
 * Stand-in for the analytics SDK's Log: writes to the Android log under the tag GAV2.
 */
package com.google.analytics.tracking.android;

public class Log {
	private static final String TAG = "GAV2";

	public static void i(String message) {
		android.util.Log.i(TAG, String.valueOf(message));
	}

	public static void e(String message) {
		android.util.Log.e(TAG, String.valueOf(message));
	}
}
