/*
 * Stand-in for the YouTube player API's YouTubeApiServiceUtil: the service counts as available
 * when the YouTube app is installed and enabled.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class YouTubeApiServiceUtil {
	static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

	public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(YOUTUBE_PACKAGE, 0);
			return info.enabled ? YouTubeInitializationResult.SUCCESS : YouTubeInitializationResult.SERVICE_DISABLED;
		} catch (Exception e) {
			return YouTubeInitializationResult.SERVICE_MISSING;
		}
	}
}
