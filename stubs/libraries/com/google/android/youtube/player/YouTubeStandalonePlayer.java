/*
 * Stand-in for the YouTube player API's YouTubeStandalonePlayer: the intent names the video for
 * the YouTube app's player, and the player's result carries the initialization result.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

public class YouTubeStandalonePlayer {
	public static final String ACTION_PLAY = "com.google.android.youtube.api.StandalonePlayerActivity.START";
	public static final String EXTRA_VIDEO_ID = "video_id";
	public static final String EXTRA_RESULT = "initialization_result";

	public static Intent createVideoIntent(Activity activity, String developerKey, String videoId, int timeMillis,
			boolean autoplay, boolean lightboxMode) {
		return new Intent(ACTION_PLAY).setPackage(YouTubeApiServiceUtil.YOUTUBE_PACKAGE)
				.putExtra("developer_key", developerKey).putExtra(EXTRA_VIDEO_ID, videoId)
				.putExtra("start_time_millis", timeMillis).putExtra("autoplay", autoplay)
				.putExtra("lightbox_mode", lightboxMode);
	}

	/** The result the player returned, UNKNOWN_ERROR when it gave none. */
	public static YouTubeInitializationResult getReturnedInitializationResult(Intent data) {
		try {
			return YouTubeInitializationResult.valueOf(data.getStringExtra(EXTRA_RESULT));
		} catch (Exception e) {
			return YouTubeInitializationResult.UNKNOWN_ERROR;
		}
	}
}
