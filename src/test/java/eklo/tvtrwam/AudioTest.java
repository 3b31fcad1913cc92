/*
 * Robolectric tests of ActivityAudio. Each test runs Host.start and launches the main screen,
 * which creates the tables, and then opens the audio screen with a setId extra. The test drives
 * its views and checks the shown texts, the adapter contents and rows counted through
 * MainScreenTest.count. Host.idle after an action waits for worker threads and the main looper, so
 * asserts see finished loads. Playback relies on Host's media info, which gives every readable
 * source a 60 000 ms length. The live radio relies on Host.runAudioService to run the work the
 * activity enqueued.
 */
package eklo.tvtrwam;

import static eklo.tvtrwam.MainScreenTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.mpatric.mp3agic.Mp3File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	private ActivityAudio audio;

	@Before
	public void setUp() throws Exception {
		Host.start();
		Host.launchMain();
	}

	/**
	 * Stores the new activity in the field that text, seconds and list read, so it must run before
	 * them.
	 */
	private ActivityAudio open(int setId, boolean autoRadio) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAudio.class).putExtra("setId", setId).putExtra("autoRadio", autoRadio);
		audio = Robolectric.buildActivity(ActivityAudio.class, intent).setup().get();
		Host.idle();
		return audio;
	}

	private String text(int id) {
		return ((TextView) audio.findViewById(id)).getText().toString();
	}

	private int seconds() {
		// Takes the part after "mm:", e.g. "00:07" gives 7. That reads the position only while it
		// is under a minute, which holds for 60 000 ms recordings.
		return Integer.parseInt(text(R.id.tvStartTime).substring(3));
	}

	private ListView list(int id) {
		return (ListView) audio.findViewById(id);
	}

	/** Opens the audio panel and the news service topic, whose first page comes from audio.php. */
	private ListView openTopic() throws Exception {
		// Row 0 of the topic list is the news service, whose first page lands in audiodb under
		// topic 0.
		open(1, false);
		ListView topics = list(R.id.lvAudioTopic);
		topics.performItemClick(null, 0, 0);
		Host.idle();
		return list(R.id.lvAudio);
	}

	private void playFirst() throws Exception {
		ListView lv = list(R.id.lvAudio);
		lv.performItemClick(null, 0, 0);
		Host.idle();
	}

	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Only the main looper is idled here, not the worker threads, so callers whose
		// confirmation starts a load call Host.idle afterwards.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void topicsAndATopicsRecordingsWithPagesAndClearing() throws Exception {
		open(1, false);
		// Fifteen topics are listed before any is chosen.
		assertEquals(15, list(R.id.lvAudioTopic).getAdapter().getCount());

		ListView lv = openTopic();
		assertEquals(12, lv.getAdapter().getCount());
		assertEquals("16.12.2026", ((AudioData) lv.getAdapter().getItem(0)).audioTitle);
		assertEquals(12, count("SELECT count(*) FROM audiodb where topic=0"));

		// The previous-page button loads the older page of two recordings. The database then holds
		// 12 + 2 = 14 rows for the topic.
		audio.findViewById(R.id.btnPrevPage).performClick();
		Host.idle();
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Serwis informacyjny - str. 2/2", text(R.id.tvTitle));
		assertEquals(14, count("SELECT count(*) FROM audiodb where topic=0"));

		// clearing the archive drops both pages; the first is fetched again at once
		shadowOf(audio).clickMenuItem(R.id.action_delete);
		confirm();
		Host.idle();
		// Clearing drops all 14 rows, and reloading the first page brings the count back to 12.
		assertEquals(12, count("SELECT count(*) FROM audiodb where topic=0"));
	}

	@Test
	public void playPauseForwardRewindAndStop() throws Exception {
		openTopic();
		playFirst();
		assertEquals("Odtwarzam on-line...", text(R.id.tvStatus));
		assertEquals("2026/12/serwis-2026-12-16.mp3", ((AudioData) list(R.id.lvAudio).getAdapter().getItem(0)).audioMp3Link);
		// Starting playback marks the recording's row with status 1.
		assertEquals(1, count("SELECT count(*) FROM audiodb where mp3link='2026/12/serwis-2026-12-16.mp3' and status=1"));

		// Idling 1.5 s lets the position updates run; the end time 01:00 comes from the 60 000 ms
		// length.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("01:00", text(R.id.tvEndTime));
		int start = seconds();
		audio.findViewById(R.id.btnImgFf).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int forward = seconds();
		// Fast forward jumps 5 s, and the extra second allows for playback advancing during the
		// 500 ms idle.
		assertTrue(forward >= start + 5 && forward <= start + 6);
		audio.findViewById(R.id.btnImgRew).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Rewind is checked the same way, 5 s back with a second of slack.
		assertTrue(seconds() >= forward - 5 && seconds() <= forward - 4);

		audio.findViewById(R.id.btnImgPause).performClick();
		assertEquals("Nagranie wstrzymane - wciśnij Play, aby kontynuować...", text(R.id.tvStatus));
		audio.findViewById(R.id.btnImgStop).performClick();
		assertEquals("Odtwarzanie zatrzymane", text(R.id.tvStatus));
	}

	@Test
	public void favouriteStarAndTheFavouritesList() throws Exception {
		ListView lv = openTopic();
		View row = lv.getAdapter().getView(1, null, lv);
		// The star on row 1, dated 15.12.2026, marks it as a favourite. The favourites list then
		// holds just that row, and a second tap clears it, leaving no fav=1 rows.
		row.findViewById(R.id.fav_audio).performClick();
		assertEquals("DODAŁEM NAGRANIE DO WYBRANYCH", ShadowToast.getTextOfLatestToast());
		audio.findViewById(R.id.btnFavour).performClick();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("15.12.2026", ((AudioData) lv.getAdapter().getItem(0)).audioTitle);

		lv.getAdapter().getView(0, null, lv).findViewById(R.id.fav_audio).performClick();
		assertEquals(0, count("SELECT count(*) FROM audiodb where fav=1"));
	}

	@Test
	public void downloadForOfflineAndDelete() throws Exception {
		ListView lv = openTopic();
		playFirst();
		audio.findViewById(R.id.btnImgDwnl).performClick();
		// Host fetches the queued file and broadcasts completion; the row then has status 3 and an
		// offline file exists in the app's storage.
		Host.completeDownloads(audio);
		assertEquals("Pobrałem serwis-2026-12-16.mp3", text(R.id.tvStatus));
		AudioData item = AudioData.getAudioData(MyFun.openDB(audio), ((AudioData) lv.getAdapter().getItem(0)).audioId);
		assertEquals(3, item.status);
		String storage = audio.getExternalFilesDir(null) + "";
		assertNotNull(item.getOfflineFile(storage));

		audio.findViewById(R.id.btnDwnl).performClick();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Pobrane nagrania MP3 (dostępne offline)", text(R.id.tvTitle));

		// Deleting the offline copy removes the file, and the row's status reads 1 again.
		audio.findViewById(R.id.btnImgDelete).performClick();
		confirm();
		assertNull(item.getOfflineFile(storage));
		assertEquals(1, count("SELECT status FROM audiodb where _id=" + item.audioId));
	}

	@Test
	public void radioProgrammeForTodayAndTomorrow() throws Exception {
		open(1, false);
		audio.findViewById(R.id.btnRadio).performClick();
		Host.idle();
		// Today's programme has 12 entries. The tomorrow button stores 12 more under the date of
		// getNextDay(1).
		assertEquals(12, list(R.id.lvProgram).getAdapter().getCount());
		assertEquals("Program Radia Maryja na dziś [" + MyFun.formatDate(MyFun.getShortDate()) + "]", text(R.id.tvTitle));
		assertFalse(text(R.id.tvProgramNow).isEmpty());

		audio.findViewById(R.id.btnTomorrow).performClick();
		Host.idle();
		assertEquals("Program Radia Maryja na jutro [" + MyFun.formatDate(MyFun.getNextDay(1)) + "]", text(R.id.tvTitle));
		assertEquals(12, count("SELECT count(*) FROM progdb where date='" + MyFun.getNextDay(1) + "'"));
	}

	@Test
	public void liveRadioStartsWithNotificationTimerAndStops() throws Exception {
		open(4, false);
		// The first run handles the status request the activity enqueues when it opens, so the
		// label still offers to listen.
		Host.runAudioService();  // the status asked for on start
		assertEquals("SŁUCHAJ", text(R.id.labCommand));
		audio.findViewById(R.id.llStartStopRadio).performClick();
		assertEquals("ŁĄCZĘ...", text(R.id.labCommand));
		Host.runAudioService();
		assertEquals(1, AudioService.status);
		assertEquals("ZATRZYMAJ", text(R.id.labCommand));
		// a second start replaces the player and releases the one that played
		Field player = AudioService.class.getDeclaredField("mediaPlayer");
		player.setAccessible(true);
		MediaPlayer first = (MediaPlayer) player.get(null);
		Host.runAudioService();
		// The first player reaches END, while the status stays 1 for the new one.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertEquals(1, AudioService.status);
		NotificationManager nm = (NotificationManager) audio.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification is shown while the radio plays, and stopping removes it.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());

		audio.findViewById(R.id.imgTimer).performClick();
		// The timer button confirms with a toast about switching off in 10 minutes.
		assertEquals("WYŁĄCZENIE RADIA ZA 10 MIN.", ShadowToast.getTextOfLatestToast());

		audio.findViewById(R.id.llStartStopRadio).performClick();
		Host.runAudioService();
		assertEquals(0, AudioService.status);
		assertEquals("SŁUCHAJ", text(R.id.labCommand));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void audioItemWithAVideoCodeShowsAndPlaysTheVideo() throws Exception {
		// the main screen opens an audio item whose mp3 link is known
		long audioId = ((AudioData) openTopic().getAdapter().getItem(0)).audioId;
		playFirst();
		// setId 9 with an audio id, a video code and topic 10 opens that recording directly. It
		// starts playing online and shows the video button.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAudio.class).putExtra("setId", 9)
				.putExtra("setAudioId", audioId).putExtra("setVideoCode", "aB3dE5fG7hJ").putExtra("setTopicId", 10);
		audio = Robolectric.buildActivity(ActivityAudio.class, intent).setup().get();
		Host.idle();
		assertEquals(View.VISIBLE, audio.findViewById(R.id.btnVideo).getVisibility());
		assertEquals("Odtwarzam on-line...", text(R.id.tvStatus));

		PackageInfo youtube = new PackageInfo();
		// Registering a package under MyFun.YOUTUBE_COM makes the video button launch the
		// standalone player for a result, carrying the video code.
		youtube.packageName = MyFun.YOUTUBE_COM;
		shadowOf(audio.getPackageManager()).installPackage(youtube);
		audio.findViewById(R.id.btnVideo).performClick();
		Intent player = shadowOf(audio).getNextStartedActivityForResult().intent;
		assertEquals("aB3dE5fG7hJ", player.getStringExtra(YouTubeStandalonePlayer.EXTRA_VIDEO_ID));
	}

	@Test
	public void topicNameIsWrittenIntoTheMp3Tags() throws Exception {
		String storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "";
		AudioData data = new AudioData();
		data.setAudioMp3("2026/12/katecheza-2026-12-16.mp3", "");
		data.audioTopicName = "Katechezy";
		File file = new File(data.getDestinationDir(storage), data.filename);
		// The recording is fetched from MP3_URL_DIR into the destination folder without the
		// download manager. Then changeMp3TagData writes the topic name into artist, album and
		// title.
		try (InputStream in = new URL(MyFun.MP3_URL_DIR + data.audioMp3Link).openStream(); FileOutputStream out = new FileOutputStream(file)) {
			in.transferTo(out);
		}
		data.changeMp3TagData(storage);
		Mp3File mp3 = new Mp3File(file);
		assertEquals("Katechezy", mp3.getId3v2Tag().getArtist());
		assertEquals("Katechezy", mp3.getId3v2Tag().getAlbum());
		assertEquals("Katechezy", mp3.getId3v2Tag().getTitle());
	}
}
