/*
 * Robolectric tests of ActivityMain. Before each test Host starts the backend and mail server and
 * launches the main screen from the launcher, which creates and seeds the tables and loads news
 * topics 0, 1 and 2. Tests click views and menu items and check the rows in the database and the
 * intents the screen starts. The static count helper is shared with AudioTest. Host.idle after
 * each load waits for the worker threads and the main looper.
 */
package eklo.tvtrwam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private ActivityMain main;

	@Before
	public void launch() throws Exception {
		Host.start();
		main = Host.launchMain();
	}

	/**
	 * Opens a fresh connection and reads the first column of the first row, so the query must
	 * return a row, as count(*) always does. It closes the cursor and database on each call.
	 */
	static int count(String sql) {
		SQLiteDatabase db = MyFun.openDB(RuntimeEnvironment.getApplication());
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.lvInfoRSS);
	}

	private String status() {
		return ((TextView) main.findViewById(R.id.tvStatus)).getText().toString();
	}

	@Test
	public void startCreatesTablesSeedsTagsAndShowsTheNews() {
		// Launch seeds 26 tags and leaves the search table empty.
		assertEquals(26, count("SELECT count(*) FROM tagdb"));
		assertEquals(0, count("SELECT count(*) FROM searchdb"));
		// the first start is older than a minute, so topics 0, 1 and 2 are fetched: 12 + 4 + 3
		assertEquals(19, list().getAdapter().getCount());
		assertEquals("Sejm przyjął ustawę o wsparciu rodzin", ((InfoData) list().getAdapter().getItem(0)).title);
		assertEquals("Wersja 3.0", ((TextView) main.findViewById(R.id.tvVersion)).getText().toString());
		assertEquals("Aktualne", status());

		// turning the device keeps the list on the new views
		main.onConfigurationChanged(main.getResources().getConfiguration());
		assertEquals(19, list().getAdapter().getCount());
	}

	@Test
	public void statusTapAndMenuRefreshLoadTheTopicsAgain() throws Exception {
		// Clearing all three topics empties infodb, so the status tap must fetch 12, 4 and 3 rows
		// again.
		for (int topic = 0; topic <= 2; topic++)
			InfoData.deleteOffline(main, topic);
		assertEquals(0, count("SELECT count(*) FROM infodb"));

		main.findViewById(R.id.llStatus).performClick();
		Host.idle();
		assertEquals(12, count("SELECT count(*) FROM infodb where topic=0"));
		assertEquals(4, count("SELECT count(*) FROM infodb where topic=1"));
		assertEquals(3, count("SELECT count(*) FROM infodb where topic=2"));
		assertEquals("Aktualne", status());

		// Only topic 1 is cleared, and the menu refresh restores its 4 rows; the list again shows
		// 19.
		InfoData.deleteOffline(main, 1);
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		Host.idle();
		assertEquals(4, count("SELECT count(*) FROM infodb where topic=1"));
		assertEquals(19, list().getAdapter().getCount());
	}

	@Test
	public void tapOpensTheDetailsAndLongPressAsksToReload() {
		ListView lv = list();
		// A tap opens details with the item's url and refresh false, while a long press on row 1
		// asks for a reload with refresh true.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityMediaDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("wiadomosci/polska/sejm-ustawa-rodzinna", details.getStringExtra("url"));
		assertFalse(details.getBooleanExtra("refresh", true));

		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		details = shadowOf(main).getNextStartedActivity();
		assertEquals("Audiencja generalna w Watykanie", details.getStringExtra("title"));
		assertTrue(details.getBooleanExtra("refresh", false));
	}

	@Test
	public void buttonsOpenThePanels() {
		// Pairs of button id and the setId expected in the intent; radio uses 4 and the TV button
		// 5, with the target screen at the same index.
		int[][] buttons = { { R.id.btnInfo, 1 }, { R.id.btnAudio, 1 }, { R.id.btnRadio, 4 }, { R.id.btnVideo, 1 }, { R.id.btnTrwam, 5 } };
		Class<?>[] screens = { ActivityInfo.class, ActivityAudio.class, ActivityAudio.class, ActivityVideo.class, ActivityVideo.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i][0]).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertEquals(buttons[i][1], intent.getIntExtra("setId", 0));
		}
		// A long press on the audio button also asks for the radio to start at once.
		main.findViewById(R.id.btnAudio).performLongClick();
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("autoRadio", false));
		shadowOf(main).clickMenuItem(R.id.action_tv);
		assertEquals(5, shadowOf(main).getNextStartedActivity().getIntExtra("setId", 0));
		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertEquals(ActivitySetting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.llKontakt).performClick();
		assertEquals(SendMail.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rateOpensTheStorePage() {
		main.findViewById(R.id.imgGlosuj).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=eklo.tvtrwam", intent.getDataString());
	}

	@Test
	public void optionsMenuAndCloseAndBack() throws Exception {
		main.findViewById(R.id.btnOption).performClick();
		assertEquals(6, shadowOf(main).getOptionsMenu().size());
		main.findViewById(R.id.btnClose).performClick();
		assertTrue(main.isFinishing());

		// A second main screen built without the launcher intent checks that the back key is
		// consumed and finishes it.
		ActivityMain other = Robolectric.buildActivity(ActivityMain.class).setup().get();
		Host.idle();
		assertTrue(other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(other.isFinishing());
	}
}
