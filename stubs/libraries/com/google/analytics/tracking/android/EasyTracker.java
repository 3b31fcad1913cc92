/*
 * Stand-in for the analytics SDK's EasyTracker (not served by any registry here): it keeps the
 * context it is given and hands out the one Tracker, which only logs the screens it is sent.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();
	private Context context;

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return TRACKER;
	}

	public void setContext(Context context) {
		this.context = context.getApplicationContext();
	}
}
