/*
 * Shows the start screen: a list of recent news items read from the local SQLite table infodb,
 * plus buttons that open the audio, radio, video, TV, news, search, settings and contact screens.
 * On creation it creates or upgrades all local tables and fills the list from the database. When
 * the last update is more than a minute old and the device is online, it starts a background
 * thread that downloads topics 0, 1 and 2 one after another. Each download parses a one-line JSON
 * reply, saves the items, updates per-topic offline page counters and posts a status string to
 * handlerTitle on the main thread. The handler counts finished topics in lastTopicLoaded and
 * reloads the list from the database, which is shown only once the third topic has been counted.
 */
package eklo.tvtrwam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity behind the start screen. Its fields hold the view references that InitializeUI
 * rebuilds, and the download state shared between the thread started by refreshData and
 * handlerTitle.
 */
@SuppressLint("HandlerLeak")
public class ActivityMain extends Activity {

	private static String copyright = "Created 2014-2017 by Jan Przykladowy";
	
	public static String currentPageLink = "";
	public static String currentMP3Link = "";
	public static String storagePath;
	public static String[] storageTabPath; 
	public int storageCount;
	private ListView lvInfoRss;
	private ImageView imgRefresh;
	private ImageView imgGlosuj;
	private Button btnSearch;
	private Button btnRadio;
	private Button btnTrwam;
	private Button btnInfo;
	private Button btnAudio;
	private Button btnVideo;
	private Button btnSetting;
	private ImageButton btnClose;
	private ImageButton btnOption;
	private TextView tvStatus;
	private TextView tvVersion;
	private LinearLayout llStatus;
	private LinearLayout llKontakt;
	private List<InfoData> info; 
	/**
	 * Index into info of the row last tapped or long-pressed; showInfoDetails reads the item at
	 * this index.
	 */
	private int pos = 0;
	private String refreshInfo = "";
	private boolean onlineTrybe = true;
	private String tagName = "";
	private int tagId = -1;
	private boolean isLoading = false;
	/**
	 * Page number sent with each download request and used to decide how maxOffline is updated;
	 * tapping the status bar resets it to 0.
	 */
	private int page = 0;
	/**
	 * Item count from the last parsed reply, written on the download thread.
	 */
	private int infoCount = 0;
	private String error = "";
	/**
	 * Number of newly stored items that counts as a full page: when a reply adds exactly this
	 * many, the result is SUCCESS, and on page 0 maxOffline becomes 1.
	 */
	private int pageLimit = 12;
	/**
	 * Highest page number recorded as available offline; -1 until it is read back from the saved
	 * settings or recomputed.
	 */
	private int maxOffline = -1;
	/**
	 * Number of topics whose result handlerTitle has processed, minus one. refreshData resets it
	 * to -1, so after topics 0, 1 and 2 report it reaches 2, equal to maxTopic, which lets
	 * getInfoDataFromDB show the list.
	 */
	private int lastTopicLoaded = -1;
	private int maxTopic = 2;
	/**
	 * Set true once all topics are counted; showInfoListView(false) draws only when this is true.
	 */
	private boolean dataLoaded = false;
	
	/**
	 * Shared by showInfoDetails and getInfoDataFromDB, each of which opens and closes it around
	 * its own work.
	 */
	private SQLiteDatabase db;
	private UserPrefData pref;
	private AudioData ad;

	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.activity_main);

		// Tables are created or upgraded before getInfoDataFromDB queries infodb, so that first
		// query finds every column it selects.
		createDatabases();
		InitializeUI();

		// The cached list is shown at once from the database; refreshData(false) then decides
		// whether a network download is due.
		getInfoDataFromDB();
		showInfoListView(true);
		
		refreshData(false);
	}

	/**
	 * Looks up every view and attaches the listeners. onConfigurationChanged calls it again after
	 * re-inflating the layout, so all view fields and listeners are rebound to the new view tree.
	 */
	public void InitializeUI(){
		try {
			lvInfoRss = (ListView) findViewById(R.id.lvInfoRSS);
			llStatus = (LinearLayout) findViewById(R.id.llStatus);
			llKontakt = (LinearLayout) findViewById(R.id.llKontakt);
			imgRefresh = (ImageView) findViewById(R.id.imgRefresh);
			imgGlosuj = (ImageView) findViewById(R.id.imgGlosuj);
			btnSearch = (Button) findViewById(R.id.btnSearch);
			btnRadio = (Button) findViewById(R.id.btnRadio);
			btnTrwam = (Button) findViewById(R.id.btnTrwam);
			btnInfo = (Button) findViewById(R.id.btnInfo);
			btnAudio = (Button) findViewById(R.id.btnAudio);
			btnVideo = (Button) findViewById(R.id.btnVideo);
			btnSetting = (Button) findViewById(R.id.btnSetting);
			btnClose = (ImageButton) findViewById(R.id.btnClose);
			btnOption = (ImageButton) findViewById(R.id.btnOption);
			tvStatus = (TextView) findViewById(R.id.tvStatus);
			tvVersion = (TextView) findViewById(R.id.tvVersion);
			
			tvStatus.setText(Html.fromHtml("<i>" + copyright + "</i>"));
			
			// The search button is hidden but keeps its listener, so making it visible is enough
			// for it to work.
			btnSearch.setVisibility(Button.GONE);
			btnSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView) {
					gotoSearchPanel();
				}
			});
			
			// Audio and radio both open ActivityAudio: id 1 opens it plainly, while id 4 also sets
			// autoRadio (see gotoAudioPanel). A long press on the audio button acts as the radio
			// button.
			btnAudio.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView) {
					gotoAudioPanel(1);
				}
			});

			btnRadio.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView) {
					gotoAudioPanel(4);
				}
			});

			btnAudio.setLongClickable(true);
			btnAudio.setOnLongClickListener(new View.OnLongClickListener() {	
				public boolean onLongClick(View v) {
					gotoAudioPanel(4);
					return true;
				}
			});

			// Video and TV both open ActivityVideo, with setId 1 or 5; a long press on the video
			// button acts as the TV button.
			btnVideo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView) {
					gotoVideoPanel(1);
				}
			});

			btnTrwam.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView) {
					gotoVideoPanel(5);
				}
			});

			btnVideo.setLongClickable(true);
			btnVideo.setOnLongClickListener(new View.OnLongClickListener() {	
				public boolean onLongClick(View v) {
					gotoVideoPanel(5);
					return true;
				}
			});

			btnSetting.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView) {
					showSetting();			
				}
			});
			
			btnOption.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView) {
					openOptionsMenu();		
				}
			});
			
			btnClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView) {
					finish();
				}
			});

			llKontakt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView) {
					showKontakt();
				}
			});


			// Tapping the status bar restarts from the first page. It sets page 0 and maxOffline
			// -1, then runs a forced refresh that skips the one-minute age check.
			llStatus.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView) {
					page = 0; 
					maxOffline = -1; 
					refreshData(true);
				}
			});

			btnInfo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramView) {
					gotoInfoPanel(1);
				}
			});

			imgGlosuj.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View paramView)
				{
					showOcena();
				}
			});

			// A tap opens the item with force false; the long press below goes through
			// onLongClick, which forces the details screen.
			lvInfoRss.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
					pos = position;
					showInfoDetails(false);
				}
			});  

			lvInfoRss.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {

					onLongClick(position);
					return true;
				}
			});  

			tvVersion.setText("Wersja " + MyFun.getApplicationVersion(this));


			// keepScreenLists keeps the screen on for this window while the start screen is shown.
			pref = UserPrefData.getUserSettings(this);
			if (pref.keepScreenLists == true) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			
			// The helper returns the list view it styled, and the field is replaced by that return
			// value.
			lvInfoRss = MyFun.setListViewSelector(this, lvInfoRss, pref.nightMode);
			
		} catch (Exception ex) {

		}

	}

	/**
	 * The layout is inflated anew for the new configuration, so the views are looked up again. The
	 * list is restored only when info is non-null.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		setContentView(R.layout.activity_main);
		InitializeUI();
		if (info != null) showInfoListView(true);
	}

	@Override
	protected void onResume() {
	super.onResume();
	}


	/**
	 * Decides whether to download and, if so, starts the download thread. Without force, the age
	 * of the last topic 0 update in minutes decides: an update 5 minutes ago gives diff 5 > 1 and
	 * forces a download, while a smaller diff keeps the cached list. On that path maxOffline is
	 * also reloaded from the saved settings. Nothing starts while the device is offline.
	 */
	private void refreshData(boolean isForce) {
		if (isForce == false) {
			long lastUpdate = MyFun.getLastUpdateDate(this, "info", 0);
			maxOffline = MyFun.getMaxOffline(this, "info", 0);

			long diff = MyFun.getDiffTime(lastUpdate, MyFun.UnitTime.min);

			if (diff > 1) {
				isForce = true;   
			}

		}
		
		if (MyFun.isOnline(this, false) && isForce) {

			// The refresh icon becomes a spinning loader until showInfoListView, showStatusInfo or
			// showInfoDetails restores the static icon.
			imgRefresh.setVisibility(ImageView.VISIBLE);
			imgRefresh.startAnimation(MyFun.anim_rotate(this));
			imgRefresh.setImageBitmap(MyFun.decodeImage(this, R.drawable.m_loader));

			if (page == 0)
				tvStatus.setText("Pobieram najnowsze wiadomo\u015bci...");

			// These resets make the handler count topics from scratch. Without lastTopicLoaded =
			// -1, a second refresh would start from 2 and show the list after its first topic.
			isLoading = true;
			dataLoaded = false;
			lastTopicLoaded = -1;

			// The three topics are fetched in order on one thread, each with force true, so the
			// hourly check in getInfoListFromNet is skipped. Each successful parse posts its own
			// message to handlerTitle.
			Thread updateThread = new Thread() {
				@Override
				public void run() {
					getInfoListFromNet(0, true);
					getInfoListFromNet(1, true);
					getInfoListFromNet(2, true);
				}
			};

			updateThread.setDaemon(true);
			updateThread.setName("startThread");
			updateThread.start();

		}

	}

	/**
	 * Opens the item at index pos. When the item's audio link is found in the local audio table,
	 * ActivityAudio starts with setId 9 plus the audio id, video code and topic; otherwise
	 * ActivityMediaDetails shows the item. When the link is set but not found, the alert is shown
	 * and the details screen opens as well, because audioId stays below zero.
	 */
	private void showInfoDetails(boolean force) {
		
		// The refresh icon is reset to its static image and hidden before leaving the list.
		imgRefresh.setVisibility(ImageView.INVISIBLE);
		imgRefresh.clearAnimation();
		imgRefresh.setImageBitmap(MyFun.decodeImage(this, R.drawable.m_refresh));
		
		
		InfoData item = info.get(pos);
		
		
		//open the audio player directly when the item has a known audio link
		long audioId = -1;
		if (MyFun.isNotEmpty(item.audioLink)) {
			
			// The database is opened and closed just for this lookup.
			db = MyFun.openDB(this);
			audioId = AudioData.getAudioIdFromLink(db, item.audioLink);
			db.close();

			if (audioId >= 0) {
				Intent intent = new Intent(this, ActivityAudio.class);
				
				// On Android 6.0 and later, when the app is not exempt from battery optimization,
				// the intent also carries the battery optimization settings action; its explicit
				// class still decides which activity starts.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					String packageName = this.getPackageName();
					PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
					if (!pm.isIgnoringBatteryOptimizations(packageName)) {
						intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
					}
				}
				
				
				intent.putExtra("setId", 9);
				intent.putExtra("setAudioId", audioId);
				intent.putExtra("setVideoCode", item.videoCode);
				intent.putExtra("setTopicId", item.topic);
				startActivity(intent);
			} else {
				MyFun.showAlert(this, "Brak AudioID");
			}
		}
			
		if (audioId < 0) {
			// An item with no content, audio link, video code or image has nothing to show from
			// the cache, so force is turned on for ActivityMediaDetails.
			if (force == false && item.content.length() == 0 && MyFun.isEmpty(item.audioLink) && MyFun.isEmpty(item.videoCode) && MyFun.isEmpty(item.imgLink))
				force = true;
			
			ActivityMediaDetails.showInfoDetails(this, item, force);
		}
	}

	

	/**
	 * Rebuilds info from the 36 newest infodb rows, ordered by time with the newest first. When
	 * the table is empty, info keeps its previous value. The list is drawn here only once
	 * lastTopicLoaded has reached maxTopic, so on the call from onCreate, with lastTopicLoaded at
	 * -1, nothing is drawn here.
	 */
	private void getInfoDataFromDB() {
		try {
			db = MyFun.openDB(this);
			
			// The column order in this query must match the cursor indexes 0 to 13 read below.
			String sqlQuery = "SELECT _id, time, title, description, content, imglink, url, status, rssid, videocode, audiolink, topic, galerylink, galerycount FROM infodb order by time desc limit 36";  

			Cursor cursor = db.rawQuery(sqlQuery, null);

			if (cursor.moveToFirst()) {

				info = new ArrayList<InfoData>();
								
				do {
					long id = cursor.getLong(0);
					String time = cursor.getString(1);
					String title = cursor.getString(2);
					String desc = cursor.getString(3);
					String content = cursor.getString(4);
					String imgLink = cursor.getString(5);
					String url = cursor.getString(6);
					int status = cursor.getInt(7);
					long rssId = cursor.getLong(8);
					String videoCode = cursor.getString(9);
					String audioLink = cursor.getString(10);
					int topic = cursor.getInt(11);
					String galleryLink = cursor.getString(12);
					int galleryCount = cursor.getInt(13);
					
					// The constructor takes topic before rssId, unlike the column order of the
					// query.
					InfoData item = new InfoData(id, time, title, desc, content, imgLink, url, status, topic, rssId, videoCode, audioLink, galleryLink, galleryCount);
					info.add(item);

				} while (cursor.moveToNext());

				if (lastTopicLoaded >= maxTopic) {
					isLoading = false;
					dataLoaded = true;
					showInfoListView(false);
				}
			}
			cursor.close();
			
			db.close();
		} catch (Exception ex) {

		}
	}

	/**
	 * Sets a fresh adapter over info when isNet is true or dataLoaded is set, and otherwise does
	 * nothing. It also registers the list for the context menu, reports the screen name,
	 * recomputes refreshInfo from the last topic 0 update and stops the loader animation.
	 */
	private void showInfoListView(boolean isNet) { 
		
		if (dataLoaded  || isNet) {

			InfoRssListArrayAdapter infoRssAdapter = new InfoRssListArrayAdapter(this, info);
			
			try { 
				
				lvInfoRss.setAdapter(infoRssAdapter);


				registerForContextMenu(lvInfoRss);

				MyFun.gaScreen(this, "showStartInfo");

				refreshInfo = MyFun.getRefreshInfo(MyFun.getLastUpdateDate(this, "info", 0));  

				imgRefresh.clearAnimation();
				imgRefresh.setImageBitmap(MyFun.decodeImage(this, R.drawable.m_refresh));
				
			} catch (Exception ex) {
			}

		}

	}
	
	/**
	 * Back finishes the activity at once through closeActivity and consumes the key; other keys
	 * get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();

			return true;
		}

		return super.onKeyDown(keyCode, keyEvent);
	}

	
	private void closeActivity() {
		finish();     
		return;
	}


	/**
	 * Opens ActivityAudio with setId idChar. Id 4 is used by the radio button, the audio long
	 * press and the radio menu entry, and also sets autoRadio true. The battery optimization step
	 * matches the one in showInfoDetails.
	 */
	private void gotoAudioPanel(int idChar) {
		Intent intent = new Intent(ActivityMain.this, ActivityAudio.class);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			String packageName = this.getPackageName();
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			if (!pm.isIgnoringBatteryOptimizations(packageName)) {
				intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
			}
		}
		
		intent.putExtra("setId", idChar);

		
		if (idChar == 4)
			intent.putExtra("autoRadio", true);
		
		startActivity(intent);
	}

	/**
	 * Callers pass 1 for the video button and 5 for the TV button, the video long press and the TV
	 * menu entry.
	 */
	private void gotoVideoPanel(int idChar) {
		Intent intent = new Intent(ActivityMain.this, ActivityVideo.class);		
		intent.putExtra("setId", idChar);
		startActivity(intent);
	}

	private void gotoInfoPanel(int idChar) {
		Intent intent = new Intent(ActivityMain.this, ActivityInfo.class);		
		intent.putExtra("setId", idChar);
		startActivity(intent);
	}

	private void gotoSearchPanel() {
		Intent intent = new Intent(ActivityMain.this, ActivitySearch.class);
		startActivity(intent);
	}

	
	/**
	 * Logs every codec the device lists, with its position and whether it encodes. For names
	 * starting with OMX. it creates the codec and releases it at once; a codec that fails to
	 * create is skipped.
	 */
	@SuppressLint("NewApi")
	public void testComponentInstantiation() {
	    Log.d("codec", "testComponentInstantiation");
	    
	    int numCodecs = MediaCodecList.getCodecCount();
	    for (int i = 0; i < numCodecs; i++) {
	        MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

	        Log.d("codec", (i+1) + ": " + codecInfo.getName());
	        Log.d("codec", "  isEncoder = " + codecInfo.isEncoder());

	        if (!codecInfo.getName().startsWith("OMX.")) {
	            Log.d("codec", "  skipping...");
	            continue;
	        }

	        MediaCodec codec = null;
	        try {
	            codec = MediaCodec.createByCodecName(codecInfo.getName());
	            codec.release();

	        } catch (Exception e) { continue; }
	    }
	}
	
	
	private void showSetting() {
		MyFun.showSetting(this);
	}

	private void showKontakt() {
		Intent intent = new Intent(ActivityMain.this, SendMail.class);		
		startActivity(intent);
	}

	private void showOcena() {
		MyFun.gotoMarket(this);
	}


	/**
	 * The options menu comes from R.menu.start; btnOption opens it as well, and its entries are
	 * handled in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.start, menu);

		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The refresh entry forces a download without the age check and, unlike the status bar
		// tap, keeps the current page and maxOffline.
		if (id == R.id.action_refresh) {
			refreshData(true);
			return true;
		} else if (id == R.id.action_settings) {
			showSetting();
			return true;
		} else if (id == R.id.action_ocena) {
			showOcena();
			return true;
		} else if (id == R.id.action_close) {
			closeActivity();
			return true;
		} else if (id == R.id.action_radio) {
			startRadioService();
			return true;
		} else if (id == R.id.action_tv) {
			gotoVideoPanel(5);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	
	public void startRadioService() {
		gotoAudioPanel(4);
	}
	
	
	//DATABASE 
	
	public void createDatabases() {
		// One connection serves all table steps and is closed at the end. Each step creates only
		// missing tables and columns, apart from the tag rows that createTagDBIfNotExists deletes
		// or rewrites.
		SQLiteDatabase db = MyFun.openDB(this);

		createArticlesDBIfNotExists(db);
		createTagDBIfNotExists(db);
		createInfoDBIfNotExists(db);
		createAudioDBIfNotExists(db);
		createVideoDBIfNotExists(db);
		createProgDBIfNotExists(db);
		createProgTVDBIfNotExists(db);

		db.close();
	}

	/**
	 * A table created before topicid existed gets that column, with default -1.
	 */
	public void createArticlesDBIfNotExists(SQLiteDatabase db) {

		db.execSQL("create table if not exists articles (_id integer primary key autoincrement, gmtTime integer not null unique, pubDate text, title text not null, description text not null, encodedContent text, imgLink text, url text not null, status integer not null)"); 

		if (MyFun.existsColumnInTable(db, "articles", "topicid") == false) {
			MyFun.addColumnToTable(db, "articles", "topicid", "int not null default(-1)");
		}
	}

	/**
	 * Creates the tag, tag link, search and related tables and seeds the default tags. When an
	 * updatetime column has to be added to tagdatadb, tagdb or searchdb, all rows of that table
	 * are deleted, so rows from the older layout are not kept.
	 */
	public void createTagDBIfNotExists(SQLiteDatabase db) {

		db.execSQL("create table if not exists tagdatadb (_id integer primary key autoincrement, idtag integer not null, idrss integer, idinfo integer, updatetime integer)"); 
			
		if (MyFun.existsColumnInTable(db, "tagdatadb", "updatetime") == false) {
			MyFun.addColumnToTable(db, "tagdatadb", "updatetime", "integer");
			db.execSQL("delete from tagdatadb");
		}

		db.execSQL("create table if not exists tagdb (_id integer primary key autoincrement, taglink text not null, tagname  text not null, tagtime integer, updatetime integer)");
		
		if (MyFun.existsColumnInTable(db, "tagdb", "tagtime") == false)
			MyFun.addColumnToTable(db, "tagdb", "tagtime", "integer");

		if (MyFun.existsColumnInTable(db, "tagdb", "updatetime") == false) {
			MyFun.addColumnToTable(db, "tagdb", "updatetime", "integer");
			db.execSQL("delete from tagdb");
		}

		db.execSQL("create table if not exists searchdb (_id integer primary key autoincrement, query text not null, tagid integer, infoid integer, querytime integer, updatetime integer, status integer)"); 

		if (MyFun.existsColumnInTable(db, "searchdb", "updatetime") == false) {
			MyFun.addColumnToTable(db, "searchdb", "updatetime", "integer");
			db.execSQL("delete from searchdb");
		}


		db.execSQL("create table if not exists relatedb (_id integer primary key autoincrement, infoid integer not null, relatedid integer not null)"); 

		// Row 1 marks that the default tags exist. When it is missing, rows 1 to 26 are inserted;
		// otherwise only row 9 is rewritten to the galerie tag, on every start. The upgrade that
		// empties tagdb above runs first, so it is followed by a fresh seed.
		String sqlQuery = "SELECT _id from tagdb where _id=1";
		Cursor cursor = db.rawQuery(sqlQuery, null);

		if (cursor.getCount() == 0) { 
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (1,'swiat','\ufffdwiat')");
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (2,'kosciol','Ko\ufffdci\ufffd')"); 
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (3,'sport','Sport')"); 
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (4,'rodzina-radia-maryja','Rodzina Radia Maryja')"); 

			db.execSQL("insert into tagdb (_id, taglink, tagname) values (5,'audio','Audio')");
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (6,'video','Video')");
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (7,'polska','Polska')");
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (8,'multimedia','Multimedia')");
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (9,'galerie','Galerie')");

			db.execSQL("insert into tagdb (_id, taglink, tagname) values (10,'serwis-informacyjny','Serwis informacyjny')");
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (11,'aktualnosci','Aktualno\ufffdci dnia')"); 

			db.execSQL("insert into tagdb (_id, taglink, tagname) values (12,'audycje-dla-dzieci','Audycje dla dzieci')");
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (13,'audycje-dla-mlodych','Audycje dla m\ufffdodych')");
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (14,'audycje_dla_malzonkow_i_rodzicow','Audycje dla ma\ufffd\ufffdonk\ufffdw i rodzic\ufffdw')");
	        db.execSQL("insert into tagdb (_id, taglink, tagname) values (15,'audycje-dla-rolnikow','Audycje dla rolnik\ufffdw')");
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (16,'duc-in-altum','Duc in altum')");
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (17,'felietony','Felietony')");
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (18,'homilie','Homile')");
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (19,'katechezy','Katechezy')");
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (20,'porady','Porady')");
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (21,'rozmowy_niedokonczone','Rozmowy niedoko\ufffdczone')");
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (22,'spotkania-rrm','Spotkania Rodziny Radia Maryja')");
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (23,'transmisje','Transmisje')");			
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (24,'inne','Inne')");

			db.execSQL("insert into tagdb (_id, taglink, tagname) values (25,'informacje','Informacje')");
			db.execSQL("insert into tagdb (_id, taglink, tagname) values (26,'informacje-dnia','Informacje Dnia')");

		} else {
			db.execSQL("update tagdb set taglink='galerie', tagname='Galerie' where _id=9");
		}
		cursor.close();


	}  

	/**
	 * Creates infodb with all current columns; an older table gets each missing column added with
	 * the default shown.
	 */
	public void createInfoDBIfNotExists(SQLiteDatabase db) {

		db.execSQL("create table if not exists infodb (_id integer primary key autoincrement, time text, title text not null, description text not null, content text, imgLink text, url text not null, status integer not null, topic integer not null, downloadtime integer, rssid integer not null default(-1), unixtime integer not null default(0), videocode text, audiolink text,galerylink text,galerycount integer not null default(0))"); 

		if (MyFun.existsColumnInTable(db, "infodb", "rssid") == false) {
			MyFun.addColumnToTable(db, "infodb", "rssid", "integer not null default(-1)");
		}

		// ConvertTimeToUnix runs only in the step that adds unixtime, so it runs once per
		// database.
		if (MyFun.existsColumnInTable(db, "infodb", "unixtime") == false) {
			MyFun.addColumnToTable(db, "infodb", "unixtime", "integer not null default(0)");
			InfoData.ConvertTimeToUnix(db);
		}
		
		if (MyFun.existsColumnInTable(db, "infodb", "videocode") == false) {
			MyFun.addColumnToTable(db, "infodb", "videocode", "text");
		}
		
		if (MyFun.existsColumnInTable(db, "infodb", "audiolink") == false) {
			MyFun.addColumnToTable(db, "infodb", "audiolink", "text");
		}
		
		if (MyFun.existsColumnInTable(db, "infodb", "galerylink") == false) {
			MyFun.addColumnToTable(db, "infodb", "galerylink", "text");
		}

		if (MyFun.existsColumnInTable(db, "infodb", "galerycount") == false) {
			MyFun.addColumnToTable(db, "infodb", "galerycount", "integer not null default(0)"); 
		}
		
	}  
	

	/**
	 * As with infodb, an older audiodb gets its missing columns, and AudioData.ConvertTimeToUnix
	 * runs only when unixtime is added.
	 */
	public void createAudioDBIfNotExists(SQLiteDatabase db) {

		db.execSQL("create table if not exists audiodb (_id integer primary key autoincrement, time text, title text, description text, topic integer not null, pagelink text, mp3link text, filename text, dirpath text, downloadtime integer, status integer not null, fav integer not null default(0),favtime integer not null default(0),unixtime integer not null default(0))"); 
				
		if (MyFun.existsColumnInTable(db, "audiodb", "fav") == false) {
			MyFun.addColumnToTable(db, "audiodb", "fav", "integer not null default(0)");
		}

		if (MyFun.existsColumnInTable(db, "audiodb", "favtime") == false) { 
			MyFun.addColumnToTable(db, "audiodb", "favtime", "integer not null default(0)"); 
		}
		
		if (MyFun.existsColumnInTable(db, "audiodb", "unixtime") == false) { 
			MyFun.addColumnToTable(db, "audiodb", "unixtime", "integer not null default(0)"); 
			AudioData.ConvertTimeToUnix(db);
		}

	}  
	
	public void createProgDBIfNotExists(SQLiteDatabase db) {
		db.execSQL("create table if not exists progdb (_id integer primary key autoincrement, date text, time text, title text)");
	}
	
	/**
	 * An older videodb gets fav and favtime added, both defaulting to 0.
	 */
	public void createVideoDBIfNotExists(SQLiteDatabase db) {
		db.execSQL("create table if not exists videodb (_id integer primary key autoincrement, link text, time text, title text not null, description text not null, fav integer not null default(0),favtime integer not null default(0))");

		if (MyFun.existsColumnInTable(db, "videodb", "fav") == false) {
			MyFun.addColumnToTable(db, "videodb", "fav", "integer not null default(0)");
		}

		if (MyFun.existsColumnInTable(db, "videodb", "favtime") == false) { 
			MyFun.addColumnToTable(db, "videodb", "favtime", "integer not null default(0)"); 
		}
		
	}
	
	public void createProgTVDBIfNotExists(SQLiteDatabase db) {
		db.execSQL("create table if not exists progtvdb (_id integer primary key autoincrement, date text, time text, title text, description text)");
	}
   
	
	/**
	 * A long press stores the position and opens the item with force true, unlike a tap.
	 */
	private void onLongClick(int pos) {
		this.pos = pos;
		showInfoDetails(true);
	}
	
	//NETWORK - CZESCIOWO W OSOBNYM WATKU
	
	public int getInfoListFromNet(int topic, boolean force) {
		// Runs on the download thread. Returns 1 when the reply is parsed and stored, otherwise -1
		// with the reason in error. The request is made only when this topic's last update is at
		// least one hour old by MyFun.getDiffTime or force is true, and refreshData always passes
		// true.
		int ret = -1;
		String jsonString = "";
		String link = "";
		long fromTime = 0;
		
		HttpURLConnection conn = null;
		
		try {
			fromTime = MyFun.getLastUpdateDate(this, "info", topic);
			
			long diffHour = MyFun.getDiffTime(fromTime, MyFun.UnitTime.godz);
			
			if (diffHour >= 1 || force == true) {
				// fromtime is the saved last update time of this topic; page is the shared page
				// field.
				link = "https://app.example/info.php?topic=" + topic + "&page=" + page + "&fromtime=" + fromTime;
	
	            URL url = new URL(link);
	            conn = (HttpURLConnection) url.openConnection();

		        // Both the read and connect timeouts are 20 seconds.
		        conn.setReadTimeout(20000);
		        conn.setConnectTimeout(20000);
		        conn.setRequestMethod("GET");
		        conn.setDoInput(true);
		        conn.connect();

		        // An interrupt during connect ends the call through the generic catch below, which
		        // stores the exception message as the error text.
		        if (Thread.interrupted())
		        	 throw new InterruptedException();
		        
		        BufferedReader bin = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));  
		        // Only the first line is read, so the whole JSON reply must arrive on one line.
		        jsonString = bin.readLine();
		        bin.close();
				
				// A null or empty body, or one that cannot be parsed, leaves ret at -1 and only sets
				// the error text; nothing is posted to the handler.
				if (jsonString != null && jsonString.length() > 0) {
					if (getJSONInfoListData(jsonString, topic)) {
						ret = 1;
						error = "";
					} else
						error = "Błędny format danych";
				} else 
					error = "Brak danych z serwisu";
			}

		} catch (UnknownHostException ex) {
			// An unresolvable host sets the fixed text NO CONNECT. Any other failure stores the
			// exception message, or the text null when it has none.
			error = "NO CONNECT";
		} catch (Exception ex) {
			error = String.valueOf(ex.getMessage());
		}

		return ret;
	}
	
	
	/**
	 * Parses one reply for a topic, stores its items and posts the outcome to handlerTitle. It
	 * returns false and posts nothing when anything throws, such as a missing key or a non-numeric
	 * count. It writes infoCount, tagName, tagId and maxOffline, which handlerTitle and
	 * showStatusInfo read on the main thread.
	 */
	public Boolean getJSONInfoListData(String jsonString, int topic) {
		String infoTitle = "";
		String infoLink = "";
		String infoImg = "";
		String infoTime = "";
		String infoDesc = "";
		SQLiteDatabase db = null;
		try {

			Message msg = new Message();
			JSONObject json = new JSONObject(jsonString);

			// count and tag_count arrive as strings and are converted with Integer.parseInt.
			infoCount = Integer.parseInt(json.getString("count"));
			
			int tagCount = Integer.parseInt(json.getString("tag_count"));
			db = MyFun.openDB(this);
			
			// Each tag in tag_link and tag_name is found or created and recorded against the query
			// q. Both arrays need at least tag_count entries, or getString throws.
			if (tagCount > 0) {
				  
				String querie = json.getString("q");
				
				JSONArray tagLinks = json.getJSONArray("tag_link");
				JSONArray tagNames = json.getJSONArray("tag_name");
				
				for (int x=0; x < tagCount; x++) {
					String tagLink = tagLinks.getString(x);
					String tagName = tagNames.getString(x);
					
					tagId = TagData.getTagIdOrCreate(db, tagLink, tagName);	
					
					SearchData.saveSearchData(db, querie, tagId, -1L);
				}
			} 
			
			
			String tagLink = json.getString("tag");
			tagName = json.getString("tagname");	
			// tagId is reset, so it stays -1 unless this reply names a tag and has items.
			tagId = -1;
			
			int recordInDB = 0;
			
			if (infoCount > 0) {
				
				if (tagLink != null && tagLink.length() > 0) {
					tagId = TagData.getTagIdOrCreate(db, tagLink, tagName);
				}

				// The five arrays are read in parallel by index, and each must hold at least
				// infoCount entries.
				JSONArray ilinks = json.getJSONArray("link");     
				JSONArray itimes = json.getJSONArray("time");
				JSONArray ititles = json.getJSONArray("title");
				JSONArray iimages = json.getJSONArray("image");		
				JSONArray idescriptions = json.getJSONArray("description");

				//start from the end !
				for (int i = infoCount - 1; i >= 0; i--) {
					//Parse the JSON
					infoLink = ilinks.getString(i);			    	
					infoTime = itimes.getString(i);		
					infoTitle = ititles.getString(i);
					infoImg = iimages.getString(i);				
					infoDesc = idescriptions.getString(i);

					// Each item gets its array index as id, empty content, rss id -1 and no video,
					// audio or gallery. The value returned by saveItemToDatabase is summed into
					// recordInDB, which is compared with pageLimit below.
					InfoData item = new InfoData(i, infoTime, infoTitle, infoDesc, "", infoImg, infoLink, 0, topic, -1L, "", "", "", 0);
					recordInDB = recordInDB + item.saveItemToDatabase(db, this);

					// Tag links are stored per item only when tagId is greater than 25.
					if (tagId > 25)
						InfoData.saveTagForItem(db, tagId, ilinks.getString(i)); 	
										
				}
				
				// With pageLimit 12, 12 stored items give SUCCESS, 5 give ADD_NEW and 0 give
				// NO_PREV_DATA; a reply with a count of 0 gives NO_NEW_DATA.
				if (recordInDB == pageLimit)
					msg.obj = "SUCCESS";  	
				else if (recordInDB > 0)
					msg.obj = "ADD_NEW";
				else
					msg.obj = "NO_PREV_DATA";
			} else {
				msg.obj = "NO_NEW_DATA";
			}
			db.close();

			// Offline page bookkeeping applies only to untagged replies. On page 0 the topic's
			// update time is saved, and maxOffline is 1 after a full page, else the saved value.
			// On a later page with items the page itself becomes maxOffline, so page 2 stores 2;
			// an empty later page stores page - 1, so page 2 stores 1.
			if (tagId == -1) {
				
				if (page == 0) {
					MyFun.saveLastUpdateDate(this, "info", topic, false);
					if (recordInDB == pageLimit)
						maxOffline = 1;
					else
						maxOffline = MyFun.getMaxOffline(this, "info", topic);
				
				} else if (infoCount > 0) {
					MyFun.saveMaxOffline(this,  "info", topic, page);
					maxOffline = page;
				} else 
					maxOffline = page - 1;	

				MyFun.saveMaxOffline(this,  "info", topic, maxOffline);
			} 

			// The message is sent from the download thread; handlerTitle handles it on the main
			// thread.
			handlerTitle.sendMessage(msg);
			
			return true;
		} catch (Exception ex) {
			if (db != null) db.close();
			return false;
		} 
		
	} 
	
	
	/**
	 * Created while the activity is constructed, so it uses the main thread's looper and may touch
	 * views. SUCCESS, ADD_NEW, NO_NEW_DATA and NO_PREV_DATA, or any message while tagId is at
	 * least 0, each count one finished topic, reload the list from the database and refresh the
	 * status line. Any other text is shown through MyFun.showInfo.
	 */
	private Handler handlerTitle = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			
			try {
				String info = (String) msg.obj;

				// tagId holds the value left by the most recent parse, which ran on the download
				// thread.
				if (info.equals("SUCCESS") || info.equals("ADD_NEW") || tagId >= 0) {
			    	 
			    	 tvStatus.setText("OK");

			    	 lastTopicLoaded++;
			    	 getInfoDataFromDB();
			    	 showStatusInfo();

			     }  else if (info.equals("NO_NEW_DATA") || info.equals("NO_PREV_DATA")) {
			    	 tvStatus.setText("OK");
			    	 lastTopicLoaded++;
			    	 getInfoDataFromDB();
			    	 showStatusInfo();	 
			     }
				 else {
			    	MyFun.showInfo(ActivityMain.this, info);
			     }
			} catch (Exception ex) {
				
			}   
	       
	    }
	}; 
	
	/**
	 * Updates the status line after each counted topic. currentPage is at least 1 and maxOffline
	 * is raised to it, so page 0 with maxOffline -1 makes both 1. The status text comes from the
	 * last topic 0 update, and the refresh icon is hidden only when that text equals Aktualne.
	 */
	private void showStatusInfo() {
		
		int currentPage = page;
		
		if (currentPage < 1)
			currentPage = 1;
		
		if (currentPage > maxOffline)
			maxOffline = currentPage;
		
		if (maxOffline > 1) {
			String pinfo = "Ostatnie wiadomo\u015bci - str." + currentPage + " / " + maxOffline;
		}

		refreshInfo = MyFun.getRefreshInfo(MyFun.getLastUpdateDate(ActivityMain.this, "info", 0));  
		tvStatus.setText(refreshInfo);

		imgRefresh.clearAnimation();
		imgRefresh.setImageBitmap(MyFun.decodeImage(this, R.drawable.m_refresh));
		
		final String refMessage1 = "Aktualne";
		
	    if (refreshInfo.equals(refMessage1)) {
	        imgRefresh.setVisibility(ImageView.INVISIBLE);
	    } else {
	        imgRefresh.setVisibility(ImageView.VISIBLE);
	    }
	}

}
