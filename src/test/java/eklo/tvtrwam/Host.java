package eklo.tvtrwam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import tvtrwam.stub.Backend;

/**
 * The host's part of a device under Robolectric: it starts the backend stand-in and GreenMail,
 * lets the worker threads and the main looper finish, prepares media that can be reached, fetches
 * and completes downloads and runs the work enqueued for AudioService.
 */
public class Host {
	public static GreenMail mail;

	public static void start() throws Exception {
		Backend.start();
		if (mail == null) {
			mail = new GreenMail(new ServerSetup(25, null, ServerSetup.PROTOCOL_SMTP));
			mail.start();
		}
		mail.purgeEmailFromAllMailboxes();
		ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
		// a device's DownloadManager hands out ids from 1 up, never 0
		Field counter = ShadowDownloadManager.class.getDeclaredField("queueCounter");
		counter.setAccessible(true);
		counter.set(null, 100L);
	}

	/** Starts the app from the launcher, as every session does; it creates the tables. */
	public static ActivityMain launchMain() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(org.robolectric.RuntimeEnvironment.getApplication(), ActivityMain.class);
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
		idle();
		return main;
	}

	/** A data source that can be read prepares in no time and lasts a minute. */
	static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			String path = (String) field.get(source);
			if (path.startsWith("http")) {
				HttpURLConnection c = (HttpURLConnection) new URL(path).openConnection();
				boolean ok = c.getResponseCode() == 200 && c.getInputStream().read() >= 0;
				c.disconnect();
				if (!ok) return null;
			} else if (new File(path).length() == 0) return null;
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		} catch (Exception e) {
			return null;
		}
	}

	/** Runs the main looper until the app's worker threads have ended and nothing is queued. */
	public static void idle() throws InterruptedException {
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			List<Thread> workers = workers();
			for (Thread t : workers)
				t.join(20000);
			// a worker may have ended after posting its answer
			if (workers.isEmpty() && shadowOf(Looper.getMainLooper()).isIdle())
				return;
		}
	}

	private static List<Thread> workers() {
		List<Thread> list = new ArrayList<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			String name = t.getName();
			if (t.isAlive() && (name.startsWith("thread") || name.equals("startThread") || name.startsWith("Thread-")))
				list.add(t);
		}
		return list;
	}

	/** Fetches each pending download from the stand-in into its destination and reports it complete. */
	public static void completeDownloads(Context context) throws Exception {
		idle();
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager sdm = shadowOf(dm);
		for (long id = 101; id <= 100 + sdm.getRequestCount(); id++) {
			if (sdm.getRequest(id) == null) continue;
			ShadowDownloadManager.ShadowRequest request = shadowOf(sdm.getRequest(id));
			if (request.getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
			try (InputStream in = new URL(request.getUri().toString()).openStream();
					FileOutputStream out = new FileOutputStream(request.getDestination().getPath())) {
				in.transferTo(out);
			}
			request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		}
		idle();
	}

	/** Runs the work last enqueued for AudioService, as the job scheduler would. */
	public static AudioService runAudioService() throws Exception {
		Field field = ActivityAudio.class.getDeclaredField("serviceIntent");
		field.setAccessible(true);
		Intent work = new Intent((Intent) field.get(null));
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.onHandleWork(work);
		idle();
		return service;
	}

	/** The texts that a screen shows: its visible text views and the rows of its visible lists. */
	public static List<String> screen(Activity activity) {
		List<String> lines = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), lines);
		return lines;
	}

	private static void collect(View view, List<String> lines) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof ListView) {
			ListView lv = (ListView) view;
			ListAdapter adapter = lv.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				List<String> row = new ArrayList<String>();
				collect(adapter.getView(i, null, lv), row);
				lines.add("  - " + String.join(" | ", row));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), lines);
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			lines.add(((TextView) view).getText().toString());
		}
	}
}
