/*
 * Shows one news item in a WebView, with its related items as rows below it. onCreate takes the
 * item from the intent extras that showInfoDetails writes. When refresh is set or content is
 * empty, and the device is online, getDetailsData runs getDetailsFromNet on a background thread.
 * That method stores the content and the related rows and sets the content field, and the handler
 * then draws. Otherwise the screen draws straight from the extras. showContent builds the HTML
 * page from the fields and the user's night mode and font size, and showRelated reads the stored
 * related rows by infoId.
 */
package eklo.tvtrwam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * One news item: its title, time, picture and content, and the related items. The content is
 * loaded from the service when asked to refresh or when none is stored yet.
 */
@SuppressLint("HandlerLeak")
public class ActivityMediaDetails extends Activity {

	private WebView webView;
	private LinearLayout llRelatedPanel;
	private TextView tvTopicRelated, tvStatus;
	private ImageView imgRefresh;
	private Button btnClose;

	private UserPrefData pref;
	/**
	 * Filled from the intent extras; getDetailsFromNet also replaces content after saving it.
	 */
	private String title, content, time, imgLink, url;
	/**
	 * Is -1 when the extra is missing; any value of 0 or less makes getDetailsFromNet look the id
	 * up by url.
	 */
	private long infoId;
	private Thread threadDetails;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_media_details);

		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		content = intent.getStringExtra("content");
		time = intent.getStringExtra("time");
		imgLink = intent.getStringExtra("imgLink");
		url = intent.getStringExtra("url");
		infoId = intent.getLongExtra("infoId", -1);
		boolean refresh = intent.getBooleanExtra("refresh", false);

		InitializeUI();

		// When offline with empty content, the header is drawn without a body and without any
		// message.
		if ((refresh || MyFun.isEmpty(content)) && MyFun.isOnline(this, false))
			getDetailsData();
		else {
			showContent();
			showRelated();
		}
	}

	public void InitializeUI() {
		webView = (WebView) findViewById(R.id.webview);
		llRelatedPanel = (LinearLayout) findViewById(R.id.llRelatedPanel);
		tvTopicRelated = (TextView) findViewById(R.id.tvTopicRelated);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		imgRefresh = (ImageView) findViewById(R.id.imgRefresh);
		btnClose = (Button) findViewById(R.id.btnClose);

		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		pref = UserPrefData.getUserSettings(this);
		if (pref.keepScreenDetails)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Matches the "utf-8" that showContent passes to loadDataWithBaseURL.
		webView.getSettings().setDefaultTextEncodingName("utf-8");
	}

	private void getDetailsData() {
		imgRefresh.setVisibility(View.VISIBLE);
		imgRefresh.startAnimation(MyFun.anim_rotate(this));
		tvStatus.setText("Pobieram treść wiadomości...");

		threadDetails = new Thread() {
			public void run() {
				Message msg = new Message();
				// msg.obj carries "" on success or the error text, and the handler shows it as the
				// status.
				msg.obj = getDetailsFromNet();
				handlerDetails.sendMessage(msg);
			}
		};
		threadDetails.setDaemon(true);
		threadDetails.setName("threadDetails");
		threadDetails.start();
	}

	/**
	 * Reads the one-line answer: the item's HTML under "content" and the related items as "count"
	 * with the parallel arrays "link", "title" and "image". Returns "" when stored, else the error.
	 */
	public String getDetailsFromNet() {
		try {
			String lineJson = readFirstLine("http://radio.example/mediadetails.php?f=getinfo&url=" + url);
			// An empty or missing answer returns before the database is opened.
			if (MyFun.isEmpty(lineJson))
				return "Brak danych z serwisu";

			JSONObject json = new JSONObject(lineJson);
			String html = Article.getContentFromHtml(json.getString("content"));
			// count is read as a string and parsed; a value that is not a number throws, and the
			// catch returns that error.
			int count = Integer.parseInt(json.getString("count"));

			SQLiteDatabase db = MyFun.openDB(this);
			// When the screen opened without an id, the stored item with this url supplies it, so
			// the content and related rows attach to that row.
			if (infoId <= 0)
				infoId = InfoData.getInfoIdForUrl(db, url);
			InfoData.saveContentForInfoId(db, infoId, html);
			JSONArray links = json.getJSONArray("link");
			JSONArray titles = json.getJSONArray("title");
			JSONArray images = json.getJSONArray("image");
			// The three arrays are read at the same index up to count; an array shorter than count
			// makes getString throw, and that error is returned.
			for (int i = 0; i < count; i++)
				InfoData.saveRelatedInfo(db, infoId, links.getString(i), titles.getString(i), images.getString(i));
			db.close();

			// The content is set only after the database writes succeed, so the handler's
			// showContent draws the new HTML.
			content = html;
			return "";
		} catch (Exception e) {
			// Any failure, from network to JSON, becomes a status text that starts with the
			// exception message.
			return "Błąd pobierania treści: " + e.getMessage();
		}
	}

	/**
	 * The first line of the service's answer, which holds the whole JSON.
	 */
	public static String readFirstLine(String link) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
		// Both the read and the connect wait up to 20 seconds before throwing.
		c.setReadTimeout(20000);
		c.setConnectTimeout(20000);
		BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "utf-8"));
		// Only the first line is kept; readLine gives null for an empty body, which the callers
		// treat as no data.
		String line = reader.readLine();
		reader.close();
		return line;
	}

	private Handler handlerDetails = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// On success the status becomes "", which clears the loading text.
			threadDetails = null;
			imgRefresh.clearAnimation();
			imgRefresh.setVisibility(View.INVISIBLE);
			tvStatus.setText((String) msg.obj);
			showContent();
			showRelated();
		}
	};

	private void showContent() {
		int bkColor, timeColor, color;
		if (pref.nightMode) {
			bkColor = Color.BLACK;
			// These are 24-bit RGB numbers that go into the CSS through Integer.toHexString, so
			// 0x111111 becomes "111111"; bkColor uses Color constants because it is set on the
			// view.
			color = 0xdddddd;
			timeColor = 0xccddee;
		} else {
			bkColor = Color.WHITE;
			color = 0x111111;
			timeColor = 0x202080;
		}
		int iText = pref.fontSize;
		// The title is two pixels larger than the text: a fontSize of 14 gives 16.
		int iTitle = iText + 2;

		String imageHtml = "";
		if (MyFun.isNotEmpty(imgLink))
			imageHtml = "<img align=\"left\" src=\"" + MyFun.URL_UPLOAD + imgLink + "\" style=\"padding-top:2px; padding-right:5px; padding-bottom:5px\">";
		String timeHtml = MyFun.isNotEmpty(time) ? "<br><i>" + time + "</i>" : "";

		String html = "<head><meta charset=\"utf-8\"/></head>"
				+ "<body style=\"font-size:" + iText + "px; color:#" + Integer.toHexString(color) + "\">"
				+ "<div style=\"text-align:center; font-size:" + iTitle + "px;color:#" + Integer.toHexString(timeColor) + "\"><b>"
				+ MyFun.prepareText(title) + "</b>" + timeHtml + "</div></br>"
				+ imageHtml + (content == null ? "" : content) + "</body>";

		webView.setBackgroundColor(bkColor);
		// With a null base URL the page loads from the string alone, decoded as utf-8.
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		MyFun.gaScreen(this, "showInfoDetails");
	}

	/**
	 * Lists the related items of relatedb as rows of InfoRelatedListArrayAdapter; a tap opens the
	 * item's details.
	 */
	private void showRelated() {
		// Related rows for this infoId, joined to their stored items and kept in the order they
		// were saved; an infoId of -1 gives an empty list.
		List<InfoData> related = InfoData.getInfoListFromDB(this, "relatedb r join infodb i on i._id=r.relatedid where r.infoid=? order by r._id", String.valueOf(infoId));

		// Clears the earlier rows, so the second call after a load does not add them twice.
		llRelatedPanel.removeAllViews();
		tvTopicRelated.setVisibility(related.isEmpty() ? View.GONE : View.VISIBLE);
		InfoRelatedListArrayAdapter adapter = new InfoRelatedListArrayAdapter(this, related);
		for (int i = 0; i < adapter.getCount(); i++) {
			final InfoData item = adapter.getItem(i);
			// The adapter only builds the row views for a plain LinearLayout; with a null
			// convertView each row is created new.
			View row = adapter.getView(i, null, llRelatedPanel);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opens another details screen on top of this one, so closing it returns here.
					showInfoDetails(ActivityMediaDetails.this, item, false);
				}
			});
			llRelatedPanel.addView(row);
		}
	}

	/**
	 * Opens the details of an item; refresh asks the screen to load its content again.
	 */
	public static void showInfoDetails(Activity context, InfoData item, boolean refresh) {
		Intent intent = new Intent(context, ActivityMediaDetails.class);
		intent.putExtra("title", item.title);
		intent.putExtra("description", item.description);
		intent.putExtra("content", item.content);
		intent.putExtra("time", item.time);
		intent.putExtra("imgLink", item.imgLink);
		// Passes item.id, so the new screen can read and save related rows without looking the
		// item up by url.
		intent.putExtra("infoId", item.id);
		intent.putExtra("rssId", item.rssId);
		intent.putExtra("topic", item.topic);
		intent.putExtra("url", item.url);
		intent.putExtra("refresh", refresh);
		context.startActivity(intent);
	}
}
