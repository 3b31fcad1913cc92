/*
 * Shows one topic's news a page at a time. showTopic resets the page, showPage reads that page
 * from the database and decides whether to fetch it first, and getInfoData runs the fetch on a
 * background thread whose handler rereads the database and redraws. The fields topic and page are
 * the state all these steps read; the paging buttons only change page and call showPage. Page 0
 * and page 1 both read the newest twelve items at offset 0, while page 2 skips twelve.
 * showInfoListView always redraws the list, title, status and paging buttons together.
 */
package eklo.tvtrwam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The news of one topic at a time, a page of twelve, read from infodb and loaded from the service
 * when the page is missing or the topic is out of date.
 */
@SuppressLint("HandlerLeak")
public class ActivityInfo extends Activity {

	private ListView lvInfo;
	private Button[] btnTopic;
	private Button btnPrevPage, btnNextPage, btnCurrentPage, btnClose;
	private TextView tvTitle, tvStatus;
	private LinearLayout llStatus;
	private ImageView imgRefresh;

	private UserPrefData pref;
	/**
	 * The items of the page last read from the database; a tap on a list row takes its item from
	 * here by position.
	 */
	private List<InfoData> info = new ArrayList<InfoData>();
	/**
	 * Indexes topicTitle and btnTopic, so it stays within 0 to 4.
	 */
	private int topic = 0;
	private int page = 0;
	/**
	 * Rows per page; only a full page of 12 enables the button to older news.
	 */
	private int pageLimit = 12;
	private Thread threadInfoList;

	/**
	 * Titles by topic index, in the same order as the buttons in btnTopic.
	 */
	private static final String[] topicTitle = { "Polska", "Świat", "Kościół", "Sport", "Rodzina Radia Maryja" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_info);

		// setId counts the topics from 1, as the tabs of the other panels do.
		topic = Math.max(getIntent().getIntExtra("setId", 1) - 1, 0);
		// An id above the five topics falls back to the first: setId 7 gives 6, which is reset to
		// 0; Math.max already turns 0 or less into 0.
		if (topic >= topicTitle.length) topic = 0;

		// InitializeUI must run first, because showTopic paints the buttons and showPage reads
		// pref, and both are set there.
		InitializeUI();
		showTopic(topic);
	}

	public void InitializeUI() {
		lvInfo = (ListView) findViewById(R.id.lvInfo);
		btnTopic = new Button[] { (Button) findViewById(R.id.btnPolska), (Button) findViewById(R.id.btnSwiat),
				(Button) findViewById(R.id.btnKosciol), (Button) findViewById(R.id.btnSport), (Button) findViewById(R.id.btnRrm) };
		btnPrevPage = (Button) findViewById(R.id.btnPrevPage);
		btnNextPage = (Button) findViewById(R.id.btnNextPage);
		btnCurrentPage = (Button) findViewById(R.id.btnCurrentPage);
		btnClose = (Button) findViewById(R.id.btnClose);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		llStatus = (LinearLayout) findViewById(R.id.llStatus);
		imgRefresh = (ImageView) findViewById(R.id.imgRefresh);

		for (int i = 0; i < btnTopic.length; i++) {
			final int t = i;
			btnTopic[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showTopic(t);
				}
			});
		}

		// The pages count back in time: "prev" goes to older news, "next" to newer.
		btnPrevPage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// From page 0 the first step lands on 2, because 0 and 1 show the same rows: 0
				// gives 2, and 2 gives 3.
				if (page < 1) page = 1;
				page++;
				showPage(false);
			}
		});

		btnNextPage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only from page 2 up; page 0 or 1 is already the newest.
				if (page > 1) {
					page--;
					showPage(false);
				} else
					MyFun.showInfoAlert(ActivityInfo.this, "Jesteś już na pierwszej stronie");
			}
		});

		btnCurrentPage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				page = 0;
				showPage(false);
			}
		});

		llStatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the status bar forces a reload of the newest page even when it is up to
				// date.
				page = 0;
				showPage(true);
			}
		});

		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		lvInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ActivityMediaDetails.showInfoDetails(ActivityInfo.this, info.get(position), false);
			}
		});

		pref = UserPrefData.getUserSettings(this);
		if (pref.keepScreenLists)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// setListViewSelector returns the list it was given, so lvInfo keeps the same view.
		lvInfo = MyFun.setListViewSelector(this, lvInfo, pref.nightMode);
	}

	private void showTopic(int t) {
		topic = t;
		page = 0;
		// The chosen topic's button gets bg2 and the other buttons get bg_btn.
		for (int i = 0; i < btnTopic.length; i++)
			btnTopic[i].setBackgroundResource(i == topic ? R.drawable.bg2 : R.drawable.bg_btn);
		showPage(false);
	}

	/**
	 * Shows the page from the database; a missing page, the first page of an out-of-date topic, or
	 * force loads it from the service first.
	 */
	private void showPage(boolean force) {
		// The page is read before the decision, so an empty result can trigger the load.
		getInfoDataFromDB();
		long lastUpdate = MyFun.getLastUpdateDate(this, "info", topic);
		// Old means never updated, or at least pref.infoListRefresh whole hours ago: an update 5
		// hours ago with a limit of 4 is old. Age matters only for page 0.
		boolean old = lastUpdate == 0 || MyFun.getDiffTime(lastUpdate, MyFun.UnitTime.godz) >= pref.infoListRefresh;
		// isOnline alerts only when forced; otherwise, when offline, the stored rows are shown
		// without a message.
		if ((force || info.isEmpty() || (page == 0 && old)) && MyFun.isOnline(this, force))
			getInfoData();
		else
			showInfoListView();
	}

	private void getInfoData() {
		imgRefresh.setVisibility(View.VISIBLE);
		imgRefresh.startAnimation(MyFun.anim_rotate(this));
		tvStatus.setText(page == 0 ? "Pobieram najnowsze wiadomości..." : "Pobieram wcześniejsze wiadomości - strona " + page + "...");

		// Copies of topic and page, so a tap during the load does not change what the thread asks
		// for.
		final int loadTopic = topic, loadPage = page;
		threadInfoList = new Thread() {
			public void run() {
				Message msg = new Message();
				msg.arg1 = InfoData.getInfoListFromNet(ActivityInfo.this, loadTopic, loadPage);
				// The handler runs on the main thread, where the views may be changed.
				handlerInfo.sendMessage(msg);
			}
		};
		threadInfoList.setDaemon(true);
		threadInfoList.setName("threadInfoList");
		threadInfoList.start();
	}

	private Handler handlerInfo = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			threadInfoList = null;
			// The database is reread with the current topic and page fields, which may differ from
			// the ones the load used.
			getInfoDataFromDB();
			showInfoListView();
			// A negative load result replaces the status that showInfoListView just set.
			if (msg.arg1 < 0)
				tvStatus.setText("Brak połączenia z serwisem - pokazuję zapisane wiadomości");
		}
	};

	private void getInfoDataFromDB() {
		// The offset is (page - 1) times 12: page 3 skips 24 rows, and pages 0 and 1 skip none.
		int offset = page > 0 ? (page - 1) * pageLimit : 0;
		// The where clause goes to InfoData with the topic bound as its one argument.
		info = InfoData.getInfoListFromDB(this, "infodb i where i.topic=? order by i.time desc limit " + pageLimit + " offset " + offset, String.valueOf(topic));
	}

	private void showInfoListView() {
		lvInfo.setAdapter(new InfoListArrayAdapter(this, info));
		MyFun.gaScreen(this, "showInfoList");

		String title = topicTitle[topic];
		// Only pages from 2 up get a number in the title.
		if (page > 1) title = title + " - str. " + page;
		tvTitle.setText(title);

		String refreshInfo = MyFun.getRefreshInfo(MyFun.getLastUpdateDate(this, "info", topic));
		tvStatus.setText(info.isEmpty() ? "Brak wiadomości" : refreshInfo);
		imgRefresh.clearAnimation();
		// The refresh icon stays visible as a hint unless the topic was updated within the hour.
		imgRefresh.setVisibility(refreshInfo.equals("Aktualne") ? View.INVISIBLE : View.VISIBLE);

		MyFun.setBtnEnabled(btnNextPage, page > 1 ? 1 : 0);
		MyFun.setBtnEnabled(btnCurrentPage, page > 1 ? 1 : 0);
		// An older page may exist only when this one is full; a page of fewer than 12 rows hides
		// the button.
		MyFun.setBtnEnabled(btnPrevPage, info.size() == pageLimit ? 1 : 0);
	}

	private void deleteOffline() {
		// After the delete the list is redrawn from the database without a load, so it can show as
		// empty.
		if (InfoData.deleteOffline(this, topic)) {
			MyFun.showInfo(this, "Lista wiadomości z tej kategorii została usunięta z pamięci");
			page = 0;
			getInfoDataFromDB();
			showInfoListView();
		} else
			MyFun.showAlert(this, "Błąd usuwania listy z pamięci");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.listview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_refresh:
				page = 0;
				showPage(true);
				return true;
			case R.id.action_settings:
				MyFun.showSetting(this);
				return true;
			case R.id.action_close:
				finish();
				return true;
			case R.id.action_delete:
				deleteOffline();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
