/*
 * Holds two views in one screen: the lists of saved searches and tags, with llSearch visible, and
 * one tag's news, with lvInfo visible. showSearchLists and showTagInfo switch between them. A text
 * search, or a tag not loaded yet, goes through loadFromNet. Its background thread calls
 * getFromNet to save the answer into the database, and the handler then picks the view to show.
 * The field selTag carries the chosen tag from showTag to the handler and to showTagInfo. A text
 * search clears selTag, so its result always returns to the lists.
 */
package eklo.tvtrwam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches the service for tags, lists the saved searches and the known tags, and shows a tag's
 * news, which is kept offline in tagdatadb until cleared.
 */
@SuppressLint("HandlerLeak")
public class ActivitySearch extends Activity {

	private EditText textSearch;
	private Button btnSearchOnline, btnClose;
	private ListView lvSearch, lvTags, lvInfo;
	private LinearLayout llSearch;
	private TextView tvTitle, tvStatus;
	private ImageView imgRefresh;

	private UserPrefData pref;
	/**
	 * The three lists are replaced by showSearchLists and showTagInfo, and the item taps read them
	 * by position.
	 */
	private List<SearchData> search = new ArrayList<SearchData>();
	private List<TagData> tags = new ArrayList<TagData>();
	private List<InfoData> info = new ArrayList<InfoData>();
	/**
	 * Set by showTag and cleared by a text search and by showTagInfo, so it is non-null only
	 * between a tag tap and its result.
	 */
	private TagData selTag;
	private Thread threadSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);
		InitializeUI();
		showSearchLists();
	}

	public void InitializeUI() {
		textSearch = (EditText) findViewById(R.id.textSearch);
		btnSearchOnline = (Button) findViewById(R.id.btnSearchOnline);
		btnClose = (Button) findViewById(R.id.btnClose);
		lvSearch = (ListView) findViewById(R.id.lvSearch);
		lvTags = (ListView) findViewById(R.id.lvTags);
		lvInfo = (ListView) findViewById(R.id.lvInfo);
		llSearch = (LinearLayout) findViewById(R.id.llSearch);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
		imgRefresh = (ImageView) findViewById(R.id.imgRefresh);

		btnSearchOnline.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Text made only of spaces counts as empty.
				String query = textSearch.getText().toString().trim();
				if (query.length() == 0)
					MyFun.showInfoAlert(ActivitySearch.this, "Wpisz szukane słowo");
				else if (MyFun.isOnline(ActivitySearch.this, true)) {
					selTag = null;
					// The query goes to the service as parameter q, encoded for a URL.
					loadFromNet("q=" + URLEncoder.encode(query), null);
				}
			}
		});

		// Closing the news of a tag goes back to the lists first.
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (lvInfo.getVisibility() == View.VISIBLE)
					showSearchLists();
				else
					finish();
			}
		});

		lvSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SearchData item = search.get(position);
				// A saved search becomes a TagData that carries its tag's update time, so showTag
				// loads the tag only when that time is 0.
				showTag(new TagData(item.tagId, item.tagLink, item.tagName, 0, item.updateTime));
			}
		});

		lvTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showTag(tags.get(position));
			}
		});

		lvSearch.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Deletes the saved search by its query text; the lists are rebuilt whether or not
				// the delete succeeded.
				if (SearchData.deleteOffline(ActivitySearch.this, search.get(position).query))
					MyFun.showInfoAlert(ActivitySearch.this, "USUNĄŁEM WYSZUKIWANIE");
				showSearchLists();
				return true;
			}
		});

		lvTags.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Removes the stored items of the tag and rebuilds the lists either way.
				if (TagData.deleteOffline(ActivitySearch.this, tags.get(position).tagId))
					MyFun.showInfoAlert(ActivitySearch.this, "USUNĄŁEM WIADOMOŚCI TAGU Z PAMIĘCI");
				showSearchLists();
				return true;
			}
		});

		lvInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ActivityMediaDetails.showInfoDetails(ActivitySearch.this, info.get(position), false);
			}
		});

		pref = UserPrefData.getUserSettings(this);
		lvSearch = MyFun.setListViewSelector(this, lvSearch, pref.nightMode);
		lvTags = MyFun.setListViewSelector(this, lvTags, pref.nightMode);
		// Each call returns the list it was given, with night or day colours applied.
		lvInfo = MyFun.setListViewSelector(this, lvInfo, pref.nightMode);
	}

	/**
	 * The saved searches with their tags, and the tags above id 25: only those get their items
	 * stored in tagdatadb.
	 */
	private void showSearchLists() {
		SQLiteDatabase db = MyFun.openDB(this);
		search = new ArrayList<SearchData>();
		// The inner join drops searches that have no matching tagdb row; the newest search comes
		// first, and a missing update time reads as 0, which makes showTag load it.
		Cursor cursor = db.rawQuery("SELECT s._id, s.query, s.tagid, s.infoid, t.taglink, t.tagname, s.querytime, ifnull(t.updatetime,0) "
				+ "FROM searchdb s join tagdb t on t._id=s.tagid order by s.querytime desc", null);
		while (cursor.moveToNext())
			search.add(new SearchData(cursor.getLong(0), cursor.getString(1), cursor.getInt(2), cursor.getLong(3),
					cursor.getString(4), cursor.getString(5), cursor.getLong(6), cursor.getLong(7)));
		cursor.close();

		tags = new ArrayList<TagData>();
		// Tags are sorted by name, and a missing tagtime or updatetime is read as 0.
		cursor = db.rawQuery("SELECT _id, taglink, tagname, ifnull(tagtime,0), ifnull(updatetime,0) FROM tagdb where _id>25 order by tagname", null);
		while (cursor.moveToNext())
			tags.add(new TagData(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getLong(4)));
		cursor.close();
		// The cursors have already filled both lists, so the database can close before the
		// adapters are set.
		db.close();

		lvSearch.setAdapter(new SearchListArrayAdapter(this, search));
		lvTags.setAdapter(new TagListArrayAdapter(this, tags));
		llSearch.setVisibility(View.VISIBLE);
		// Hiding lvInfo marks the list view, and btnClose tests that to choose between going back
		// and finishing.
		lvInfo.setVisibility(View.GONE);
		tvTitle.setText("Szukaj wiadomości");
		tvStatus.setText(search.isEmpty() ? "Wpisz słowo i wciśnij szukaj" : "Wybierz wyszukiwanie lub tag");
		MyFun.gaScreen(this, "showSearch");
	}

	/** A loaded tag shows its stored news; one not yet loaded is fetched first. */
	private void showTag(TagData tag) {
		selTag = tag;
		// A tag is fetched only once, while updateTime is 0. When offline, isOnline alerts and the
		// stored items are shown, which may be none.
		if (tag.updateTime == 0 && MyFun.isOnline(this, true))
			loadFromNet("tag=" + URLEncoder.encode(tag.tagLink), tag);
		else
			showTagInfo();
	}

	/**
	 * params is a finished query string; tag is null for a text search.
	 */
	private void loadFromNet(final String params, final TagData tag) {
		imgRefresh.setVisibility(View.VISIBLE);
		imgRefresh.startAnimation(MyFun.anim_rotate(this));
		tvStatus.setText("Szukam...");

		threadSearch = new Thread() {
			public void run() {
				Message msg = new Message();
				msg.obj = getFromNet(params, tag);
				handlerSearch.sendMessage(msg);
			}
		};
		threadSearch.setDaemon(true);
		threadSearch.setName("threadSearch");
		threadSearch.start();
	}

	/**
	 * The answer is saved by InfoData.getJSONInfoListData: found tags as searches, a tag's items
	 * under topic -1. Returns "" when saved, otherwise the error.
	 */
	public String getFromNet(String params, TagData tag) {
		try {
			String lineJson = ActivityMediaDetails.readFirstLine("http://app-backend.example/mobi/tvtrwam/info.php?" + params);
			// Items are saved with topic -1, and a false result from the save counts as no data.
			if (MyFun.isEmpty(lineJson) || !InfoData.getJSONInfoListData(this, lineJson, -1))
				return "Brak danych z serwisu";
			if (tag != null) {
				// Only a tag load marks the tag as updated, so the next showTag reads it from the
				// database.
				SQLiteDatabase db = MyFun.openDB(this);
				TagData.updateTagData(db, tag.tagId);
				db.close();
			}
			return "";
		} catch (Exception e) {
			return "Błąd wyszukiwania: " + e.getMessage();
		}
	}

	private Handler handlerSearch = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			threadSearch = null;
			imgRefresh.clearAnimation();
			imgRefresh.setVisibility(View.INVISIBLE);
			String error = (String) msg.obj;
			// A tag loaded without error shows its news. A text search, or any error, returns to
			// the lists, and the error replaces their status text.
			if (selTag != null && error.length() == 0)
				showTagInfo();
			else {
				showSearchLists();
				if (error.length() > 0)
					tvStatus.setText(error);
			}
		}
	};

	private void showTagInfo() {
		// The stored items linked to the tag through tagdatadb, newest first.
		info = InfoData.getInfoListFromDB(this, "tagdatadb t join infodb i on i._id=t.idinfo where t.idtag=? order by i.time desc", String.valueOf(selTag.tagId));

		lvInfo.setAdapter(new InfoListArrayAdapter(this, info));
		llSearch.setVisibility(View.GONE);
		lvInfo.setVisibility(View.VISIBLE);
		tvTitle.setText(selTag.tagName);
		tvStatus.setText(info.isEmpty() ? "Brak wiadomości z tym tagiem" : "Wiadomości: " + info.size());
		selTag = null;
	}
}
