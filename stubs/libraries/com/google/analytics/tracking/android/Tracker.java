/*
 * Stand-in for the analytics SDK's Tracker: a screen view is only written to the log, nothing is
 * sent anywhere.
 */
package com.google.analytics.tracking.android;

public class Tracker {

	public void sendView(String screen) {
		Log.i("view " + screen);
	}
}
