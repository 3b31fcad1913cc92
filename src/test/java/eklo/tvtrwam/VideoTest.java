/*
 * Tests ActivityVideo for the video list (setId 1), the TV programme (setId 4) and the start of
 * live TV when the screen opens (setId 5). open builds the screen and idles, so the loaded lists
 * are in place before any check. Private fields and methods are reached by reflection to replace
 * the programme, call showProgramNow and read the update handler. Download failures are produced
 * by setting the test thread's interrupt flag just before the download call, which then returns -1
 * and shows a dialog.
 */
package eklo.tvtrwam;

import static eklo.tvtrwam.MainScreenTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeStandalonePlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
		Host.launchMain();
	}

	/**
	 * Builds the screen for one set id and idles so the background loads have filled the lists.
	 */
	private ActivityVideo open(int setId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityVideo.class).putExtra("setId", setId);
		ActivityVideo video = Robolectric.buildActivity(ActivityVideo.class, intent).setup().get();
		Host.idle();
		return video;
	}

	/**
	 * Reads a private instance field of ActivityVideo by reflection.
	 */
	private static Object field(ActivityVideo video, String name) throws Exception {
		Field field = ActivityVideo.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(video);
	}

	@Test
	public void videoListPlaysThroughYouTubeAndHandlesItsResult() throws Exception {
		ActivityVideo video = open(1);
		ListView lv = (ListView) video.findViewById(R.id.lvVideo);
		assertEquals(5, lv.getAdapter().getCount());
		assertEquals("Relacja z pielgrzymki", ((VideoData) lv.getAdapter().getItem(0)).videoTitle);

		// without the YouTube app the store is offered
		lv.performItemClick(null, 0, 0);
		assertEquals("SERWIS YOUTUBE NIEDOSTĘPNY", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());

		// Installing a package named MyFun.YOUTUBE_COM lets the next click start the player for a
		// result, carrying the row's video id.
		PackageInfo youtube = new PackageInfo();
		youtube.packageName = MyFun.YOUTUBE_COM;
		shadowOf(video.getPackageManager()).installPackage(youtube);
		lv.performItemClick(null, 1, 1);
		Intent player = shadowOf(video).getNextStartedActivityForResult().intent;
		assertEquals("kL9mN1pQ3rS", player.getStringExtra(YouTubeStandalonePlayer.EXTRA_VIDEO_ID));

		// A cancel with SERVICE_VERSION_UPDATE_REQUIRED as the result shows an error dialog.
		shadowOf(video).receiveResult(player, Activity.RESULT_CANCELED,
				new Intent().putExtra(YouTubeStandalonePlayer.EXTRA_RESULT, "SERVICE_VERSION_UPDATE_REQUIRED"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// a failed download is reported and the refresh stops turning
		ShadowDialog.reset();
		// With the interrupt flag set, the download returns -1, reports the failure and clears the
		// refresh animation.
		Thread.currentThread().interrupt();
		assertEquals(-1, video.getVideoListFromNet());
		Host.idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(video.findViewById(R.id.imgRefresh).getAnimation());
	}

	@Test
	public void favouriteStarAndTheFavouritesList() throws Exception {
		ActivityVideo video = open(1);
		ListView lv = (ListView) video.findViewById(R.id.lvVideo);
		// getView builds row 2 and clicks its star, which stores fav=1 for that row's link.
		lv.getAdapter().getView(2, null, lv).findViewById(R.id.fav).performClick();
		assertEquals(1, count("SELECT count(*) FROM videodb where fav=1 and link='tU5vW7xY9zA'"));

		// The favourites button lists only starred videos, one here, under its own title.
		video.findViewById(R.id.btnFavourites).performClick();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Wybrane materiały wideo", ((TextView) video.findViewById(R.id.tvTitle)).getText().toString());
	}

	@Test
	public void tvProgrammeAndLiveTv() throws Exception {
		ActivityVideo video = open(4);
		// Set 4 shows the TV panel with today's 10 programmes, under a title that carries today's
		// date as dd.MM.yyyy.
		assertEquals(View.VISIBLE, video.findViewById(R.id.llTV).getVisibility());
		assertEquals(10, ((ListView) video.findViewById(R.id.lvProgram)).getAdapter().getCount());
		assertEquals("Program Telewizji TRWAM na dziś [" + MyFun.formatDate(MyFun.getShortDate()) + "]",
				((TextView) video.findViewById(R.id.tvTitle)).getText().toString());
		assertFalse(((TextView) video.findViewById(R.id.tvProgramNow)).getText().toString().isEmpty());

		// after the day's last start its last programme is on until midnight
		ArrayList<ProgramTVData> late = new ArrayList<ProgramTVData>();
		// With one programme starting at 00:00, the current time is always after the day's last
		// start.
		late.add(new ProgramTVData(0, MyFun.getShortDate(), "00:00", "Apel Jasnogórski", ""));
		Field prog0 = ActivityVideo.class.getDeclaredField("prog0");
		prog0.setAccessible(true);
		prog0.set(video, late);
		// showProgramNow is private, so it is called by reflection after prog0 has been replaced.
		Method now = ActivityVideo.class.getDeclaredMethod("showProgramNow");
		now.setAccessible(true);
		now.invoke(video);
		assertEquals("Apel Jasnogórski", ((TextView) video.findViewById(R.id.tvProgramNow)).getText().toString());
		assertEquals("24:00", ((TextView) video.findViewById(R.id.tvTimeTo)).getText().toString());

		// a failed programme download is reported
		ShadowDialog.reset();
		Thread.currentThread().interrupt();
		assertEquals(-1, video.getProgramListFromNet());
		Host.idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The failed download leaves today's 10 stored rows in place.
		assertEquals(10, count("SELECT count(*) FROM progtvdb where date='" + MyFun.getShortDate() + "'"));

		// The day-after-tomorrow button loads and stores that day's 10 programmes.
		video.findViewById(R.id.btnAfterTomorrow).performClick();
		Host.idle();
		assertEquals(10, count("SELECT count(*) FROM progtvdb where date='" + MyFun.getNextDay(2) + "'"));

		video.findViewById(R.id.llStartStopRadio).performClick();
		Intent tv = shadowOf(video).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, tv.getAction());
		assertEquals(MyFun.TV_TRWAM_URL, tv.getDataString());
		assertEquals("video/*", tv.getType());

		// the long press on the video button starts the live TV at once
		ActivityVideo auto = open(5);
		// Set 5 starts an activity as soon as the screen opens.
		assertNotNull(shadowOf(auto).getNextStartedActivity());

		// today's programme shown again keeps one update, and a finished screen none
		ActivityController<ActivityVideo> today = Robolectric.buildActivity(ActivityVideo.class, new Intent(video, ActivityVideo.class).putExtra("setId", 4)).setup();
		Host.idle();
		today.get().findViewById(R.id.btnToday).performClick();
		today.destroy();
		assertFalse(((Handler) field(today.get(), "progHandler")).hasCallbacks((Runnable) field(today.get(), "UpdateProgramNow")));
	}
}
