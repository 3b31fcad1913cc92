/*
 * Stand-in for the YouTube player API's YouTubeInitializationResult (not served by any
 * registry here).
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

public enum YouTubeInitializationResult {
	SUCCESS, SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED, NETWORK_ERROR, UNKNOWN_ERROR;

	/** A missing, old or disabled YouTube app can be put right by the user. */
	public boolean isUserRecoverableError() {
		return this == SERVICE_MISSING || this == SERVICE_VERSION_UPDATE_REQUIRED || this == SERVICE_DISABLED;
	}

	/** A dialog that offers the YouTube app's store page. */
	public Dialog getErrorDialog(final Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("YouTube: " + name())
				.setPositiveButton("OK", (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + YouTubeApiServiceUtil.YOUTUBE_PACKAGE))))
				.create();
	}
}
