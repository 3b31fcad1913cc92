/*
 * Robolectric tests for three news screens: the topic pages of ActivityInfo, the article view of
 * ActivityMediaDetails with its related items, and the tag search of ActivitySearch. Each test
 * builds an activity with Robolectric and calls Host.idle so the queued loading work runs. It then
 * checks adapters, views, the intents the shadows record and database rows read through
 * MainScreenTest.count. The fixed counts and titles in the assertions are tied to the content the
 * app loads during these runs.
 */
package eklo.tvtrwam;

import static eklo.tvtrwam.MainScreenTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsScreensTest {

	/**
	 * Host.start comes before Host.launchMain, so the main screen is up before any screen under
	 * test is built.
	 */
	@Before
	public void setUp() throws Exception {
		Host.start();
		Host.launchMain();
	}

	/**
	 * The cast means a missing id or a view that is not a TextView fails with an exception rather
	 * than an assertion.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void infoPanelShowsOneTopicAPageAtATime() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityInfo.class).putExtra("setId", 1);
		ActivityInfo info = Robolectric.buildActivity(ActivityInfo.class, intent).setup().get();
		// Runs the queued load so that the adapter holds the loaded items before they are counted.
		Host.idle();
		ListView lv = (ListView) info.findViewById(R.id.lvInfo);
		assertEquals(12, lv.getAdapter().getCount());
		assertEquals("Polska", text(info, R.id.tvTitle));

		// Switching topic replaces the adapter content: 4 items for this topic against 12 on the
		// first.
		info.findViewById(R.id.btnSwiat).performClick();
		Host.idle();
		assertEquals(4, lv.getAdapter().getCount());
		assertEquals("Audiencja generalna w Watykanie", ((InfoData) lv.getAdapter().getItem(0)).title);

		// Back to the first topic, then one page back. That page holds 2 items, the title gains
		// the page suffix and the current-page button becomes visible.
		info.findViewById(R.id.btnPolska).performClick();
		info.findViewById(R.id.btnPrevPage).performClick();
		Host.idle();
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Polska - str. 2", text(info, R.id.tvTitle));
		assertEquals(View.VISIBLE, info.findViewById(R.id.btnCurrentPage).getVisibility());

		// The shadow only records the intent: the first row's link arrives as the url extra of
		// ActivityMediaDetails.
		lv.performItemClick(null, 0, 0);
		Intent details = shadowOf(info).getNextStartedActivity();
		assertEquals(ActivityMediaDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("wiadomosci/polska/lekarze-rodzinni", details.getStringExtra("url"));

		// The delete item empties the list at once, with no idle. The query shows that the topic
		// shown here is stored as topic 0 in infodb.
		shadowOf(info).clickMenuItem(R.id.action_delete);
		assertEquals(0, count("SELECT count(*) FROM infodb where topic=0"));
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void detailsLoadTheContentAndTheRelatedItems() throws Exception {
		// The content extra is empty and refresh is true, so the text asserted below comes from
		// the screen's own load; none of it is in the extras.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMediaDetails.class)
				.putExtra("title", "Sejm przyjął ustawę o wsparciu rodzin").putExtra("time", "2026-12-16 08:00")
				.putExtra("imgLink", "2026/12/sejm-ustawa-rodzinna.jpg").putExtra("content", "")
				.putExtra("url", "wiadomosci/polska/sejm-ustawa-rodzinna").putExtra("refresh", true);
		ActivityMediaDetails details = Robolectric.buildActivity(ActivityMediaDetails.class, intent).setup().get();
		Host.idle();

		// Reads the HTML last passed to loadDataWithBaseURL. The image path is expected joined to
		// MyFun.URL_UPLOAD, with no track() call left in.
		String html = shadowOf((WebView) details.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Posłowie zdecydowali"));
		assertTrue(html.contains(MyFun.URL_UPLOAD + "2026/12/sejm-ustawa-rodzinna.jpg"));
		assertFalse(html.contains("track()"));
		// Two related items give two child views in the panel and two rows in relatedb.
		LinearLayout related = (LinearLayout) details.findViewById(R.id.llRelatedPanel);
		assertEquals(2, related.getChildCount());
		assertEquals(2, count("SELECT count(*) FROM relatedb"));

		// A click on a related view starts a new details screen with that item's url. The close
		// button then finishes this one.
		related.getChildAt(0).performClick();
		Intent next = shadowOf(details).getNextStartedActivity();
		assertEquals("wiadomosci/polska/zima-drogi", next.getStringExtra("url"));
		details.findViewById(R.id.btnClose).performClick();
		assertTrue(details.isFinishing());
	}

	@Test
	public void searchSavesTagsAndKeepsATagsNewsOffline() throws Exception {
		ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class).setup().get();
		((EditText) search.findViewById(R.id.textSearch)).setText("pielgrz");
		// The online search stores the query once in searchdb, lists one tag result and adds the
		// found tag to lvTags.
		search.findViewById(R.id.btnSearchOnline).performClick();
		Host.idle();
		ListView lvSearch = (ListView) search.findViewById(R.id.lvSearch);
		ListView lvTags = (ListView) search.findViewById(R.id.lvTags);
		assertEquals(1, count("SELECT count(*) FROM searchdb where query='pielgrz'"));
		assertEquals(1, lvSearch.getAdapter().getCount());
		assertEquals("Pielgrzymki", ((SearchData) lvSearch.getAdapter().getItem(0)).tagName);
		// the tags above id 25: the seeded "informacje-dnia" and the one found
		assertEquals(2, lvTags.getAdapter().getCount());
		// Index 1 is the found tag, after the seeded one at index 0.
		assertEquals("pielgrzymka", ((TagData) lvTags.getAdapter().getItem(1)).tagLink);

		// Picking the tag loads its news into the hidden lvInfo and stamps the tag with a nonzero
		// updatetime.
		lvTags.performItemClick(null, 1, 1);
		Host.idle();
		ListView lvInfo = (ListView) search.findViewById(R.id.lvInfo);
		assertEquals(View.VISIBLE, lvInfo.getVisibility());
		assertEquals(3, lvInfo.getAdapter().getCount());
		assertEquals(1, count("SELECT count(*) FROM tagdb where taglink='pielgrzymka' and updatetime>0"));
		lvInfo.performItemClick(null, 0, 0);
		assertEquals(ActivityMediaDetails.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());

		// Closing only hides the news list; the data stays until the long press below.
		search.findViewById(R.id.btnClose).performClick();
		assertEquals(View.GONE, lvInfo.getVisibility());
		// The long-click listener is called directly for the found tag. It removes the tag's news
		// links, the topic -1 rows in infodb and every saved search.
		lvTags.getOnItemLongClickListener().onItemLongClick(lvTags, null, 1, 1);
		assertEquals(0, count("SELECT count(*) FROM tagdatadb"));
		assertEquals(0, count("SELECT count(*) FROM infodb where topic=-1"));
		assertEquals(0, count("SELECT count(*) FROM searchdb"));
	}
}
