/*
 * Tests the app's rules that need little or no screen: MyFun's date, time and text helpers; update
 * bookkeeping per kind and topic; TagData lookups; Article parsing and saving; the JSON list
 * parsers of InfoData and ActivityAudio; AudioData's offline file paths; and UserPrefData's
 * reading of preferences. Most checks call static helpers directly. Tests that touch the database
 * call Host.launchMain first and open it with MyFun.openDB. Private fields of ActivityAudio are
 * set by reflection to choose which page a parsed list counts as.
 */
package eklo.tvtrwam;

import static eklo.tvtrwam.MainScreenTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.start();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void datesDifferencesAndRefreshText() throws Exception {
		// Parses minute-precision text in the default time zone and returns seconds, hence the
		// division by 1000.
		long t = MyFun.getTimestampFromRMString("2026-12-17 08:30");
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-17 08:30").getTime() / 1000, t);
		// Any other layout, and null, give 0 rather than an exception.
		assertEquals(0, MyFun.getTimestampFromRMString("17.12.2026"));
		assertEquals(0, MyFun.getTimestampFromRMString(null));

		Calendar cal = Calendar.getInstance();
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()), MyFun.getShortDate());
		// getNextDay(2) is today plus two calendar days, in the same yyyy-MM-dd form as
		// getShortDate.
		cal.add(Calendar.DAY_OF_MONTH, 2);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()), MyFun.getNextDay(2));
		// formatDate turns yyyy-MM-dd into dd.MM.yyyy and returns other text, such as jutro,
		// unchanged.
		assertEquals("17.12.2026", MyFun.formatDate("2026-12-17"));
		assertEquals("jutro", MyFun.formatDate("jutro"));

		long now = System.currentTimeMillis() / 1000;
		// getDiffTime truncates: 3 min 30 s ago gives 3 minutes, and 119 minutes ago gives 1 hour.
		assertEquals(3, MyFun.getDiffTime(now - 3 * 60 - 30, MyFun.UnitTime.min));
		assertEquals(1, MyFun.getDiffTime(now - 119 * 60, MyFun.UnitTime.godz));
		// Under an hour reads Aktualne. Three hours are given in hours, while 50 hours give 2 days
		// (50/24 truncated). A zero timestamp is never current.
		assertEquals("Aktualne", MyFun.getRefreshInfo(now - 59 * 60));
		assertTrue(MyFun.getRefreshInfo(now - 3 * 3600).startsWith("Aktualizacja 3 godz. temu"));
		assertTrue(MyFun.getRefreshInfo(now - 50 * 3600).startsWith("Aktualizacja 2 dni temu"));
		assertFalse(MyFun.getRefreshInfo(0).equals("Aktualne"));

		// 75 s gives 01:15, with minutes padded. 3675 s gives 1:01:15, where the hour is unpadded
		// and appears only when there is one.
		assertEquals("01:15", MyFun.showTimeFromSec(75));
		assertEquals("1:01:15", MyFun.showTimeFromSec(3675));
		// prepareText decodes the quote, dash and ampersand entities and trims the outer spaces.
		assertEquals("\"Rok\" – 2026 & więcej", MyFun.prepareText(" &quot;Rok&quot; &#8211; 2026 &amp; więcej "));
	}

	@Test
	public void updateBookkeepingPerKindAndTopic() {
		// Before any save, the pair info/3 reads 0 as its last update and -1 as its offline max.
		assertEquals(0, MyFun.getLastUpdateDate(app, "info", 3));
		assertEquals(-1, MyFun.getMaxOffline(app, "info", 3));
		// false stores the current time and true resets it to 0. Values are kept per kind, so
		// audio/3 stays 0.
		MyFun.saveLastUpdateDate(app, "info", 3, false);
		MyFun.saveMaxOffline(app, "info", 3, 2);
		assertEquals(0, MyFun.getDiffTime(MyFun.getLastUpdateDate(app, "info", 3), MyFun.UnitTime.min));
		assertEquals(0, MyFun.getLastUpdateDate(app, "audio", 3));
		assertEquals(2, MyFun.getMaxOffline(app, "info", 3));
		MyFun.saveLastUpdateDate(app, "info", 3, true);
		assertEquals(0, MyFun.getLastUpdateDate(app, "info", 3));
	}

	@Test
	public void tagsAreFoundOrCreatedByTheirLink() throws Exception {
		Host.launchMain();
		SQLiteDatabase db = MyFun.openDB(app);
		// Existing links keep their ids, 11 and 10. Quotes and spaces around a link are stripped
		// before the lookup.
		assertEquals(11, TagData.getTagIdOrCreate(db, "aktualnosci-dnia", "Aktualności dnia"));
		assertEquals(10, TagData.getTagIdOrCreate(db, "\"serwis-informacyjny-radia-maryja\" ", "Serwis"));
		// An unknown link gets a new row, id 27 here. Asking again with other quotes and another
		// name returns that id instead of adding a duplicate.
		int created = TagData.getTagIdOrCreate(db, "msza-swieta", "Msza Święta");
		assertEquals(27, created);
		assertEquals(created, TagData.getTagIdOrCreate(db, " 'msza-swieta'", "x"));
		db.close();
		// getTagName lowercases, turns each space into a dash and drops Polish accents, so the two
		// spaces in the second name give two dashes.
		assertEquals("msza-swieta", TagData.getTagName("Msza Święta"));
		assertEquals("aa--zolc", TagData.getTagName("Aa  Żółć"));
	}

	@Test
	public void articleHelpers() throws Exception {
		Article article = new Article();
		// The first img src becomes the image link and the tag is cut out of the text, leaving
		// both spaces around it.
		article.setDescription("Tekst <img src='http://radio.example/a.jpg' alt=''> dalej");
		assertEquals("http://radio.example/a.jpg", article.getImgLink());
		assertEquals("Tekst  dalej", article.getDescription());
		// Double quotes around src work as well as single quotes.
		article.setDescription("<img src=\"http://radio.example/b.jpg\">Rok 'wiary'");
		assertEquals("http://radio.example/b.jpg", article.getImgLink());

		String html = "<div><p>Pierwszy &amp; <b>akapit</b></p>\n<script>x()</script><p><i>Drugi</i></p></div>";
		// Each paragraph ends in two br tags and entities are decoded. The b tag is dropped, i is
		// kept and the script is removed.
		assertEquals("Pierwszy & akapit<br><br> <i>Drugi</i><br><br>", Article.getContentFromHtml(html));

		Host.launchMain();
		// Content holding an mp3 link, two 94x94 thumbnails, a cover, a large image and a YouTube
		// embed, to check what saving extracts.
		String content = "<img src=\"" + MyFun.URL_UPLOAD + "2026/12/okladka.jpg\"><p>Audycja</p><a href='" + MyFun.URL_UPLOAD + "2026/12/audycja.mp3'>mp3</a>"
				+ "<img src=\"" + MyFun.URL_UPLOAD + "2026/12/foto1-94x94.jpg\"><img src=\"" + MyFun.URL_UPLOAD + "2026/12/foto2-94x94.jpg\">"
				+ "<img src=\"" + MyFun.URL_UPLOAD + "2026/12/duze.jpg\"><iframe src=\"https://www.youtube.com/embed/aB3dE5fG7hJ?rel=0\">";
		Article rss = new Article(0, 0, "Wed, 16 Dec 2026 08:00:00 +0100", "Tytuł", "Opis; krótki", content, "http://radio.example/a.jpg", "wiadomosci/x", 0, -1, "Katechezy;msza-swieta");
		SQLiteDatabase db = MyFun.openDB(app);
		// Saving returns the new row id, which existsArticle then finds by page link. It also
		// fills audioLink, galeryLink, galeryCount and videoCode on the object.
		long id = rss.saveHTMLContentToRssDB(db);
		assertTrue(id > 0);
		assertEquals(id, Article.existsArticle(db, "wiadomosci/x"));
		db.close();
		assertEquals(1, count("SELECT count(*) FROM articles where imgLink='http://radio.example/a.jpg'"));
		assertEquals("2026/12/audycja.mp3", rss.audioLink);
		// Only the -94x94 images enter the gallery. Each is stored without that suffix and
		// extension and followed by a semicolon; the cover and the large image are left out.
		assertEquals("2026/12/foto1;2026/12/foto2;", rss.galeryLink);
		assertEquals(2, rss.galeryCount);
		// The video code is the embed path segment without its query string.
		assertEquals("aB3dE5fG7hJ", rss.videoCode);
		assertEquals(6, rss.getTopicId());
	}

	@Test
	public void listParsersKeepPagesAndOfflineCounts() throws Exception {
		Host.launchMain();
		StringBuilder links = new StringBuilder(), texts = new StringBuilder();
		// Builds 12 links and 12 date strings, and the date strings fill time, title, image and
		// description alike.
		for (int i = 0; i < 12; i++) {
			links.append(i == 0 ? "" : ",").append("\"wiadomosci/test/").append(i).append("\"");
			// 1 + i % 9 keeps the day between 1 and 9, so with the 0 prefix each date stays valid.
			texts.append(i == 0 ? "" : ",").append("\"2026-12-0").append(1 + i % 9).append(" 10:00\"");
		}
		String page = "{\"count\":\"12\",\"tag_count\":\"0\",\"tag\":\"zdrowie\",\"tagname\":\"Zdrowie\",\"link\":[" + links
				+ "],\"time\":[" + texts + "],\"title\":[" + texts + "],\"image\":[" + texts + "],\"description\":[" + texts + "]}";
		// A full page for tag zdrowie under info topic 5 links all 12 items to the tag and sets
		// that topic's offline max to 0.
		assertTrue(InfoData.getJSONInfoListData(app, page, 5));
		assertEquals(0, MyFun.getMaxOffline(app, "info", 5));
		assertEquals(12, count("SELECT count(*) FROM tagdatadb t join tagdb g on g._id=t.idtag where g.taglink='zdrowie'"));
		// the same page again brings nothing new, so the offline count stays
		assertTrue(InfoData.getJSONInfoListData(app, page, 5));
		assertEquals(0, MyFun.getMaxOffline(app, "info", 5));
		// A count that is not a number makes the parser return false.
		assertFalse(InfoData.getJSONInfoListData(app, "{\"count\":\"x\"}", 5));

		// Audio pages are parsed by an ActivityAudio instance, and its private page field sets
		// which page number is saved as the offline max.
		ActivityAudio audio = Robolectric.buildActivity(ActivityAudio.class).setup().get();
		String empty = "{\"count\":\"0\",\"topic\":\"9\",\"link\":[],\"time\":[],\"title\":[],\"description\":[]}";
		String one = "{\"count\":\"1\",\"topic\":\"9\",\"link\":[\"audycje/a\"],\"time\":[\"2026-12-01 10:00\"],\"title\":[\"A\"],\"description\":[\"\"]}";
		Field page2 = ActivityAudio.class.getDeclaredField("page");
		page2.setAccessible(true);
		page2.set(audio, 3);
		Field shown = ActivityAudio.class.getDeclaredField("audio");
		shown.setAccessible(true);
		Object before = shown.get(audio);
		assertTrue(audio.getJSONAudioListData(one));
		// the list being shown is not replaced off the main thread
		assertSame(before, shown.get(audio));
		// A page with one item saves 3 for audio topic 0, not for the JSON's topic 9. An empty
		// page 4 leaves it at 3.
		assertEquals(3, MyFun.getMaxOffline(app, "audio", 0));
		page2.set(audio, 4);
		assertTrue(audio.getJSONAudioListData(empty));
		assertEquals(3, MyFun.getMaxOffline(app, "audio", 0));
		// The item is stored once, under the JSON's topic 9.
		assertEquals(1, count("SELECT count(*) FROM audiodb where topic=9 and pagelink='audycje/a'"));
	}

	@Test
	public void audioMp3PathsOffline() throws Exception {
		AudioData data = new AudioData();
		// setAudioMp3 splits the path at its last slash into dirpath and filename, and sets status
		// 1.
		data.setAudioMp3("2026/12/rozmowy.mp3", "");
		assertEquals("2026/12", data.dirpath);
		assertEquals("rozmowy.mp3", data.filename);
		assertEquals(1, data.status);

		// Files live under base/audio/dirpath. Nothing is there yet, so the file is null, the path
		// is empty and delete returns 1.
		String base = app.getExternalFilesDir(null) + "/sd";
		assertNull(data.getOfflineFile(base));
		assertEquals("", data.getOfflineMp3Path(base));
		assertEquals(1, data.deleteFileFromSD(base));
		// getDestinationDir must leave the directory in place, because the file is written into it
		// straight after.
		File file = new File(data.getDestinationDir(base), data.filename);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(1);
		}
		assertEquals(file, data.getOfflineFile(base));
		assertEquals(base + "/audio/2026/12/rozmowy.mp3", data.getOfflineMp3Path(base));
		// Delete returns 0 once the file was there and removed.
		assertEquals(0, data.deleteFileFromSD(base));
		assertFalse(file.exists());
	}

	@Test
	public void userSettingsAreReadWithTheirDefaults() {
		// Defaults on an empty store: font 16, list refresh 12, and both flags on.
		UserPrefData pref = UserPrefData.getUserSettings(app);
		assertEquals(16, pref.fontSize);
		assertEquals(12, pref.infoListRefresh);
		assertTrue(pref.keepScreenDetails);
		assertTrue(pref.closePrevWindow);

		// Numbers are stored as strings, the way list preferences save them, and are parsed on
		// reading.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "Jan").putString("prefFontSize", "18")
				.putString("prefMaxItemsCount", "24").putBoolean("prefShowFullVideoScreen", true).commit();
		pref = UserPrefData.getUserSettings(app);
		assertEquals("Jan", pref.username);
		assertEquals(18, pref.fontSize);
		assertEquals(24, pref.maxItemsCount);
		assertTrue(pref.showFullVideoScreen);

		// a value that is no number stops the reading there: later settings keep their defaults
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefInfoListRefresh", "abc").putBoolean("prefNightMode", true).commit();
		// prefInfoListRefresh is read after prefMaxItemsCount and before prefNightMode, so 24
		// survives while night mode stays false.
		pref = UserPrefData.getUserSettings(app);
		assertEquals(24, pref.maxItemsCount);
		assertEquals(12, pref.infoListRefresh);
		assertFalse(pref.nightMode);
	}
}
