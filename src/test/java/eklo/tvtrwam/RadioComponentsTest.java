/*
 * Robolectric tests for the parts that play and control the radio without a screen of their own:
 * MusicService, MyForeGroundService, AudioJobService, the radio broadcast receiver and the widget
 * receiver. Services are built with Robolectric and their start methods are called by hand.
 * Host.idle lets the work they post off the main thread finish before state is read. Private
 * static state such as radioStatus and the job's mediaPlayer is read by reflection through
 * staticField, so renaming those fields breaks these tests at run time, not at compile time.
 * Player, wake lock, notification and telephony state come from Robolectric's shadows.
 */
package eklo.tvtrwam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioComponentsTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * field.get(null) reads static fields only. A wrong name throws NoSuchFieldException, and an
	 * instance field throws NullPointerException.
	 */
	private static Object staticField(Class<?> cls, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	@Test
	public void musicServicePlaysOnStartPlay() throws Exception {
		// The same START_PLAY intent is sent twice: once at the start and again after the call
		// interruption.
		Intent play = new Intent(app, MusicService.class).putExtra(MusicService.START_PLAY, true);
		MusicService music = Robolectric.buildService(MusicService.class).create().get();
		// The status values 9, 1, 0 and 8 are compared exactly as MusicService stores them in
		// radioStatus.
		music.onStartCommand(play, 0, 1);
		// the stream is prepared off the main thread
		assertEquals(9, staticField(MusicService.class, "radioStatus"));
		Host.idle();
		assertEquals(1, staticField(MusicService.class, "radioStatus"));
		// a call stops the radio, and the next start plays again
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "");
		assertEquals(0, staticField(MusicService.class, "radioStatus"));
		music.onStartCommand(play, 0, 2);
		Host.idle();
		assertEquals(1, staticField(MusicService.class, "radioStatus"));
		// The first service is destroyed before a second one is built for the failing case.
		music.onDestroy();

		// addException makes setDataSource for this URL throw IOException. The new service then
		// reports 8 straight away, with no idle.
		ShadowMediaPlayer.addException(DataSource.toDataSource(MyFun.RADIO_MARYJA_URL), new IOException("no stream"));
		Robolectric.buildService(MusicService.class).create().get().onStartCommand(play, 0, 1);
		assertEquals(8, staticField(MusicService.class, "radioStatus"));
	}

	@Test
	public void foregroundServiceStartsAndStopsReportingItsStatus() throws Exception {
		// Collects each BUNDLED_LISTENER value the service reports, in the order it arrives.
		final List<Integer> statuses = new ArrayList<Integer>();
		// The receiver's Handler is on the main looper, so results come in only when that looper
		// runs, here at Host.idle.
		ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				statuses.add(resultData.getInt(MyForeGroundService.BUNDLED_LISTENER));
			}
		};
		MyForeGroundService service = Robolectric.buildService(MyForeGroundService.class).create().get();
		// ACTION_START plays the stream, posts the one foreground notification and reports 1.
		service.onStartCommand(new Intent(MyForeGroundService.ACTION_START).putExtra(MyForeGroundService.BUNDLED_LISTENER, receiver), 0, 1);
		assertTrue(service.mediaPlayer.isPlaying());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// a second start while playing keeps the radio playing
		service.onStartCommand(new Intent(MyForeGroundService.ACTION_START).putExtra(MyForeGroundService.BUNDLED_LISTENER, receiver), 0, 2);
		assertTrue(service.mediaPlayer.isPlaying());

		// the stream has dropped: closing still lets the wake lock go
		service.mediaPlayer.pause();

		// ACTION_CLOSE removes the notification and releases the wake lock even though the player
		// is already paused. It reports 0, so the three commands give 1, 1, 0.
		service.onStartCommand(new Intent(MyForeGroundService.ACTION_CLOSE).putExtra(MyForeGroundService.BUNDLED_LISTENER, receiver), 0, 2);
		Host.idle();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(List.of(1, 1, 0), statuses);
	}

	@Test
	public void scheduledJobPlaysTheStream() throws Exception {
		// scheduleJob registers the job under UNIQUE_JOB_ID for a service in the app's own
		// package; isScheduled finds it there.
		AudioJobService.scheduleJob(app);
		assertTrue(AudioJobService.isScheduled(app));
		JobScheduler scheduler = app.getSystemService(JobScheduler.class);
		assertEquals(app.getPackageName(), scheduler.getPendingJob(AudioJobService.UNIQUE_JOB_ID).getService().getPackageName());

		AudioJobService job = Robolectric.buildService(AudioJobService.class).create().get();
		// The job parameters passed here are null.
		job.onStartJob(null);
		// The player sits in a static field, so every AudioJobService instance shares it.
		MediaPlayer first = (MediaPlayer) staticField(AudioJobService.class, "mediaPlayer");
		// the stream is prepared off the main thread
		assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(first).getState());
		Host.idle();
		assertTrue(first.isPlaying());
		// the job runs again: the earlier player is released
		job.onStartJob(null);
		// END means the first player was released before its replacement was made.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		Host.idle();
		assertTrue(((MediaPlayer) staticField(AudioJobService.class, "mediaPlayer")).isPlaying());
	}

	@Test
	public void radioStartBroadcastReachesItsReceiver() {
		// setPackage limits the broadcast to this app, and exactly one receiver must match the
		// action.
		Intent intent = new Intent(MusicBroadcastReceiver.ACTION_RADIO_START).setPackage(app.getPackageName());
		assertEquals(1, shadowOf(app).getReceiversForIntent(intent).size());
		app.sendBroadcast(intent);
		// Broadcasts are delivered on the main looper, so it is idled before the log is read. The
		// receiver logs the action under the tag MusicBroadcastReceiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("MusicBroadcastReceiver").stream().anyMatch(l -> l.msg.equals(MusicBroadcastReceiver.ACTION_RADIO_START)));
	}

	@Test
	public void widgetShowsTheRadioStateAndOpensTheRadioPanel() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		// createWidget inflates R.layout.widget for a new id. getViewFor is read again after each
		// update, because each update yields a new view.
		int id = shadowOf(manager).createWidget(MyWidgetIntentReceiver.class, R.layout.widget);

		// ACTION_START and ACTION_CLOSE sent to the widget receiver switch the status text between
		// the live and off states.
		app.sendBroadcast(new Intent(app, MyWidgetIntentReceiver.class).setAction("ACTION_START"));
		shadowOf(Looper.getMainLooper()).idle();
		View widget = shadowOf(manager).getViewFor(id);
		assertEquals("Radio Maryja na żywo", ((TextView) widget.findViewById(R.id.tvStatus)).getText().toString());

		app.sendBroadcast(new Intent(app, MyWidgetIntentReceiver.class).setAction("ACTION_CLOSE"));
		shadowOf(Looper.getMainLooper()).idle();
		widget = shadowOf(manager).getViewFor(id);
		assertEquals("Radio wyłączone", ((TextView) widget.findViewById(R.id.tvStatus)).getText().toString());

		// The radio row opens ActivityAudio with setId 4, the set for which StartApp also turns on
		// autoRadio.
		widget.findViewById(R.id.llRadio).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ActivityAudio.class.getName(), open.getComponent().getClassName());
		assertEquals(4, open.getIntExtra("setId", 0));
	}
}
