/*
 * Collects static helpers that the screens call directly. The update bookkeeping keeps one value
 * per kind and topic, under keys that join the two, such as "info3". The lastupdate file holds
 * times in seconds, and the maxoffline file holds page counts. Times are stored as seconds since
 * 1970 and compared with the clock by getDiffTime, on which getRefreshInfo builds its status text.
 * The dialogs, toasts, list colours and button states give all the screens one look.
 */
package eklo.tvtrwam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: the app database, the per-topic update bookkeeping,
 * dates, dialogs, images and the addresses of the services.
 */
@SuppressLint("SimpleDateFormat")
public class MyFun {

	public static final String URL_UPLOAD = "http://radio.example/wp-content/uploads/";
	public static final String MP3_URL_DIR = "http://radio.example/wp-content/uploads/";
	public static final String URL_ING_YT_UPLOAD = "http://ytimg.example/vi/";
	public static final String RADIO_MARYJA_URL = "http://stream.example/radiomaryja";
	public static final String RADIO_MARYJA_URL2 = "http://stream2.example/radiomaryja";
	public static final String TV_TRWAM_URL = "http://stream.example/tvtrwam.m3u8";
	public static final String YOUTUBE_COM = "com.google.android.youtube";
	private static final String YOUTUBE_KEY = "tvtrwam";
	/**
	 * The request code that showYouTubeVideo passes to startActivityForResult.
	 */
	public static final int REQ_PLAYER_CODE = 1;

	private static final String DB_NAME = "tvtrwam.db";
	/**
	 * The names of the two preference files of the bookkeeping.
	 */
	private static final String PREFS_UPDATE = "lastupdate";
	private static final String PREFS_OFFLINE = "maxoffline";
	// the date format of the service answers (time of an item, date of a programme)
	private static final String RM_TIME = "yyyy-MM-dd HH:mm";
	private static final String SHORT_DATE = "yyyy-MM-dd";

	/**
	 * Selects whether getDiffTime divides by 60 or by 3600.
	 */
	public enum UnitTime { min, godz }

	// DATABASE

	public static SQLiteDatabase openDB(Context context) {
		// Creates the file on first use; each caller closes the database it gets.
		return context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
	}

	public static boolean existsColumnInTable(SQLiteDatabase db, String table, String column) {
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		try {
			while (cursor.moveToNext()) {
				if (column.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("name"))))
					return true;
			}
			return false;
		} finally {
			cursor.close();
		}
	}

	public static void addColumnToTable(SQLiteDatabase db, String table, String column, String type) {
		// SQLite rejects a column that already exists, so execSQL throws unless
		// existsColumnInTable was checked first.
		db.execSQL("alter table " + table + " add column " + column + " " + type);
	}

	public static long getNextAutonumberId(SQLiteDatabase db, String table) {
		// The next id is max(_id) plus 1: ids 3 and 7 give 8, and an empty table gives 1 through
		// ifnull.
		Cursor cursor = db.rawQuery("SELECT ifnull(max(_id),0)+1 FROM " + table, null);
		long id = 1;
		if (cursor.moveToFirst())
			id = cursor.getLong(0);
		cursor.close();
		return id;
	}

	// UPDATE BOOKKEEPING (per kind: info, audio, video, and per topic)

	/** Seconds since 1970 of the last update of the topic, 0 when never updated. */
	public static long getLastUpdateDate(Context context, String kind, int topic) {
		// The key joins kind and topic: "info" and 2 read "info2".
		return context.getSharedPreferences(PREFS_UPDATE, Context.MODE_PRIVATE).getLong(kind + topic, 0);
	}

	/** Saves now as the last update, or 0 when reset is set. */
	public static void saveLastUpdateDate(Context context, String kind, int topic, boolean reset) {
		// A reset stores 0, the same value a topic that was never updated reads, so ActivityInfo
		// treats it as out of date.
		long time = reset ? 0 : System.currentTimeMillis() / 1000;
		// commit writes the value before it returns.
		context.getSharedPreferences(PREFS_UPDATE, Context.MODE_PRIVATE).edit().putLong(kind + topic, time).commit();
	}

	/** The number of pages kept offline, -1 when none was saved. */
	public static int getMaxOffline(Context context, String kind, int topic) {
		return context.getSharedPreferences(PREFS_OFFLINE, Context.MODE_PRIVATE).getInt(kind + topic, -1);
	}

	public static void saveMaxOffline(Context context, String kind, int topic, int maxOffline) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_OFFLINE, Context.MODE_PRIVATE).edit();
		editor.putInt(kind + topic, maxOffline).commit();
	}

	// DATES

	/** Whole minutes or hours from time (seconds) until now. */
	public static long getDiffTime(long time, UnitTime unit) {
		// Whole units are cut off by integer division: 7199 seconds give 1 in hours. A time in the
		// future gives a negative result.
		long diff = System.currentTimeMillis() / 1000 - time;
		if (unit == UnitTime.godz)
			return diff / 3600;
		return diff / 60;
	}

	/** "Aktualne" within an hour of the update, otherwise how long ago it was. */
	public static String getRefreshInfo(long updateTime) {
		if (updateTime <= 0)
			return "Brak aktualizacji - dotknij, aby pobrać";
		long min = getDiffTime(updateTime, UnitTime.min);
		// For example, 59 minutes give "Aktualne", 150 minutes give 2 hours, and 3000 minutes give
		// 2 days.
		if (min < 60)
			return "Aktualne";
		if (min < 24 * 60)
			return "Aktualizacja " + (min / 60) + " godz. temu - dotknij, aby odświeżyć";
		return "Aktualizacja " + (min / (24 * 60)) + " dni temu - dotknij, aby odświeżyć";
	}

	/** Seconds since 1970 of a service time such as "2026-12-17 08:30", 0 when it does not parse. */
	public static long getTimestampFromRMString(String time) {
		try {
			// Parsed in the default time zone; a null or unreadable text throws into the catch and
			// gives 0.
			return new SimpleDateFormat(RM_TIME).parse(time.trim()).getTime() / 1000;
		} catch (Exception e) {
			return 0;
		}
	}

	public static String getShortDate() {
		return getNextDay(0);
	}

	public static String getNextDay(int days) {
		Calendar cal = Calendar.getInstance();
		// days may be negative to give an earlier date.
		cal.add(Calendar.DAY_OF_MONTH, days);
		return new SimpleDateFormat(SHORT_DATE).format(cal.getTime());
	}

	/** "2026-12-17" shown as "17.12.2026"; any other text is returned as it is. */
	public static String formatDate(String date) {
		try {
			return new SimpleDateFormat("dd.MM.yyyy").format(new SimpleDateFormat(SHORT_DATE).parse(date));
		} catch (Exception e) {
			return date;
		}
	}

	public static String getCurrentDate(String format) {
		return new SimpleDateFormat(format).format(new Date());
	}

	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/** 75 gives "01:15", 3675 gives "1:01:15". */
	public static String showTimeFromSec(int sec) {
		// The hours are not wrapped: 90000 seconds give "25:00:00".
		int h = sec / 3600, m = (sec % 3600) / 60, s = sec % 60;
		String ms = String.format("%02d:%02d", m, s);
		return h > 0 ? h + ":" + ms : ms;
	}

	// TEXT

	public static boolean isEmpty(String text) {
		// Text made only of whitespace counts as empty.
		return text == null || text.trim().length() == 0;
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}

	/** Decodes the character entities of the service texts and trims them; null gives "". */
	public static String prepareText(String text) {
		if (text == null)
			return "";
		// Each decimal entity &#n; becomes the char with code n, and the cast to char keeps only
		// the low 16 bits.
		Matcher m = Pattern.compile("&#(\\d+);").matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1)))));
		m.appendTail(sb);
		// &amp; is replaced last, so "&amp;quot;" becomes "&quot;" and not a quote.
		return sb.toString().replace("&quot;", "\"").replace("&nbsp;", " ").replace("&amp;", "&").trim();
	}

	// NETWORK

	public static boolean isOnline(Context context, boolean showMessage) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both count as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		boolean online = info != null && info.isConnected();
		if (!online && showMessage)
			showAlert(context, "Brak połączenia z internetem");
		return online;
	}

	// DIALOGS

	public static void showAlert(Context context, String message) {
		showDialog(context, "Uwaga", message, android.R.drawable.ic_dialog_alert);
	}

	public static void showInfo(Context context, String message) {
		showDialog(context, "Informacja", message, android.R.drawable.ic_dialog_info);
	}

	private static void showDialog(Context context, String title, String message, int icon) {
		new AlertDialog.Builder(context).setTitle(title).setIcon(icon).setMessage(message)
				.setPositiveButton("OK", null).show();
	}

	public static void showInfoAlert(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	// VIEWS

	public static Animation anim_rotate(Context context) {
		return AnimationUtils.loadAnimation(context, R.anim.rotate);
	}

	public static Animation anim_fade(Context context) {
		return AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	public static Bitmap decodeImage(Context context, int id) {
		return BitmapFactory.decodeResource(context.getResources(), id);
	}

	public static ListView setListViewSelector(Activity context, ListView lv, boolean nightMode) {
		int color = nightMode ? Color.BLACK : Color.WHITE;
		lv.setBackgroundColor(color);
		// The cache colour hint matches the background, which ListView uses while it scrolls.
		lv.setCacheColorHint(color);
		lv.setSelector(nightMode ? R.drawable.bg_select : R.drawable.bg_select_day);
		return lv;
	}

	public static ListView setOldListViewSelector(Activity context, ListView lv) {
		lv.setSelector(R.drawable.bg_select_day);
		return lv;
	}

	/** 1 shows the button enabled, 0 hides it keeping its place, 2 removes it. */
	public static void setBtnEnabled(Button btn, int state) {
		btn.setEnabled(state == 1);
		// Any state other than 0 or 1 gives GONE.
		btn.setVisibility(state == 1 ? View.VISIBLE : state == 0 ? View.INVISIBLE : View.GONE);
	}

	public static int getDensityPadding(Context context, int dp) {
		// Converts dp to whole pixels, rounded: 10 dp at a density of 1.5 give 15.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The picture of a news topic: 0 Polska, 1 Świat, 2 Kościół, 3 Sport, 4 Rodzina RM. */
	public static ImageView showImageTopic(Activity context, ImageView img, int topic) {
		int[] images = { R.drawable.m_poland, R.drawable.m_world, R.drawable.m_church, R.drawable.m_sport, R.drawable.m_rrm };
		// A topic outside 0 to 4, such as -1, gets the general news picture.
		img.setImageResource(topic >= 0 && topic < images.length ? images[topic] : R.drawable.m_news);
		return img;
	}

	// OTHER SCREENS AND APPS

	public static void showSetting(Context context) {
		context.startActivity(new Intent(context, ActivitySetting.class));
	}

	public static void gotoMarket(Activity context) {
		try {
			// Opens the store page of this app's package; without a store app the alert is shown.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
		} catch (ActivityNotFoundException e) {
			showAlert(context, "Nie mogę otworzyć sklepu z aplikacjami");
		}
	}

	public static void gaScreen(Context context, String screen) {
		EasyTracker.getInstance().setContext(context);
		EasyTracker.getTracker().sendView(screen);
	}

	/** Starts the YouTube player for the code; returns "" or "NOACTIVE" when YouTube is missing. */
	public static String showYouTubeVideo(Activity context, String code, boolean fullScreen) {
		// Without the YouTube service nothing is started, and the caller gets "NOACTIVE".
		if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context) != YouTubeInitializationResult.SUCCESS)
			return "NOACTIVE";
		// The video starts at 0 ms and plays at once; when not full screen it opens in the
		// player's lightbox mode.
		Intent intent = YouTubeStandalonePlayer.createVideoIntent(context, YOUTUBE_KEY, code, 0, true, !fullScreen);
		context.startActivityForResult(intent, REQ_PLAYER_CODE);
		return "";
	}

	public static String getApplicationVersion(Context context) {
		try {
			// Any failure gives "" in place of the version name.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
