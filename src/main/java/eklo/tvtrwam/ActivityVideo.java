/*
 * An Android screen with three panels: recent videos, favourite videos, and a three-day TV
 * schedule with a live-stream button. Video lists are read from the local videodb table. When that
 * table is empty or stale, a worker thread downloads JSON, saves the rows and posts a text message
 * to handlerTitle, which reloads from the database on the main thread. The schedule takes the same
 * path through handlerProg, and each day's list is kept in prog0, prog1 or prog2. For today,
 * UpdateProgramNow repeats on progHandler to refresh the current program and its progress bar. The
 * tabId field picks the panel, and day picks the schedule date.
 */
package eklo.tvtrwam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Both handlers are field-initialised anonymous subclasses, created while the activity is built on
 * the main thread. Worker threads therefore hand results to them, and only they touch views.
 */
@SuppressLint("HandlerLeak")
public class ActivityVideo extends Activity 
{
	private ListView lvVideo, lvProgram;
	/**
	 * This is the list bound to lvVideo. It is replaced whenever a database read finds at least
	 * one row, and showVideo indexes it by the clicked position.
	 */
	private List<VideoData> video;
	/**
	 * Holds the time of the last saved video download for the key "video". testVideoData compares
	 * its age with pref.infoListRefresh, and the download request sends it as fromtime.
	 */
	private long updateTime;
	private Button btnVideo, btnFavourites, btnTrwam, btnClose, btnToday, btnTomorrow, btnAfterTomorrow;
	private TextView tvTitle, tvStatus;
	private LinearLayout llStartTV, llStatus, llVideo, llTV;
	private ImageView imgRefresh;
	private SQLiteDatabase db;
	public static String currentMP3Link = "", currentPageLink = "", storagePath;
	public int storageCount;
	public static String[] storageTabPath;
	/**
	 * tabId is 1 for recent videos, 2 for favourites and 4 for the TV schedule; no other value is
	 * handled by showPanel or showButtons. videoCount first holds the JSON count and is later
	 * overwritten with the shown list size.
	 */
	private int videoCount = 0, pos = 0, tabId = 1;
	/**
	 * error keeps the last failure text. On the schedule path an empty error means success, and
	 * that decides the message sent to handlerProg.
	 */
	private String error = "", refreshVideo = "";
	private UserPrefData pref;
	/**
	 * Set when the activity starts with setId 5 or 8. The live stream then starts once, when a
	 * schedule is first bound, and the flag is cleared.
	 */
	private boolean autoTV = false;
	//PROGRAM
	private ArrayList<ProgramTVData> prog, prog0, prog1, prog2;
	/**
	 * Runs getProgramListFromNet. handlerProg interrupts it and drops the reference when its
	 * result arrives.
	 */
	private Thread threadProgList;
	/**
	 * Carries UpdateProgramNow on the main thread. Pending runs are removed on destroy and
	 * whenever tomorrow or the day after is shown.
	 */
	private Handler progHandler = new Handler();
	/**
	 * progDateTab[i] is the date i days after today, and it is the key for progtvdb rows.
	 * dayTab[i] is the matching label for the title.
	 */
	private String[] progDateTab, dayTab;
	/**
	 * An index from 0 to 2 into progDateTab, dayTab and the cached schedules. It is also sent to
	 * the server as the day parameter.
	 */
	private int day = 0;
	
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			setContentView(R.layout.activity_video);
			StorageOptions.determineStorageOptions(this);
			progDateTab = new String[3];
			progDateTab[0] = MyFun.getShortDate();
			progDateTab[1] = MyFun.getNextDay(1);
			progDateTab[2] = MyFun.getNextDay(2);
			dayTab = new String[3];
			dayTab[0] = "dziś";
			dayTab[1] = "jutro";	
			dayTab[2] = "pojutrze";	
			// Preferences must be loaded before InitializeUI, because InitializeUI reads
			// pref.nightMode for the list selectors and the background colour.
			pref = UserPrefData.getUserSettings(this);
			if (pref.keepScreenLists) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
			InitializeUI();		
			// setId picks the first panel: 4 opens the schedule, and 5 or 8 open it and also start
			// the stream. Any other value becomes tabId. The default 0 matches no branch in
			// showPanel, so only showButtons runs and no list loads.
			int setId = getIntent().getIntExtra("setId", 0);	
			if (setId == 4) showProgramListView();
			else if (setId == 5)
			{
				autoTV = true;
				showProgramListView();
			}
			else if (setId == 8)
			{
				autoTV = true;
				showProgramListView();
			}
			else
			{
				tabId = setId; 
				showPanel();		
			}
		}
		catch (Exception e)
		{
			// Any setup exception is only shown to the user through its message.
			MyFun.showInfo(this, e.getMessage());
		}
	}

	/**
	 * Looks up all views and wires their listeners. onConfigurationChanged calls it again after
	 * setContentView, since the new layout has new view objects and the old references would point
	 * at detached views.
	 */
	public void InitializeUI() 
	{
		try
		{
			lvVideo = (ListView) findViewById(R.id.lvVideo);
			lvProgram = (ListView) findViewById(R.id.lvProgram);
			btnVideo = (Button) findViewById(R.id.btnVideo);
			btnFavourites = (Button) findViewById(R.id.btnFavourites);
			btnTrwam = (Button) findViewById(R.id.btnTrwam);
			btnClose = (Button) findViewById(R.id.btnClose);
			btnToday = (Button) findViewById(R.id.btnToday);
			btnTomorrow = (Button) findViewById(R.id.btnTomorrow);
			btnAfterTomorrow = (Button) findViewById(R.id.btnAfterTomorrow);
			llStartTV = (LinearLayout) findViewById(R.id.llStartStopRadio);
			tvTitle = (TextView) findViewById(R.id.tvTitle);
			tvStatus = (TextView) findViewById(R.id.tvStatus);
			llStatus = (LinearLayout) findViewById(R.id.llStatus);
			llVideo = (LinearLayout) findViewById(R.id.llVideo);
			llTV = (LinearLayout) findViewById(R.id.llTV);
			imgRefresh = (ImageView) findViewById(R.id.imgRefresh);
			
			// Tapping the status bar always starts a download, whatever the refresh interval.
			llStatus.setOnClickListener
			(
				new View.OnClickListener() 
				{	
					public void onClick(View v) 
					{
						getVideoData();						
					}
				}
			);
			
			// The recent-videos tab goes through testVideoData, so it downloads only when the list
			// is older than the configured interval.
			btnVideo.setOnClickListener
			(
				new View.OnClickListener() 
				{	
					public void onClick(View v) 
					{
						tabId = 1;
						testVideoData();						
					}
				}
			);
			
			btnFavourites.setOnClickListener
			(
				new View.OnClickListener() 
				{	
					public void onClick(View v) 
					{
						// An empty favourites query leaves the previous list in lvVideo and only
						// shows a hint.
						tabId = 2;
						getVideoFavourDataFromDB();
					}
				}
			);
				
			btnTrwam.setOnClickListener
			(
				new View.OnClickListener() 
				{	
					public void onClick(View v) 
					{
						tabId = 4;
						showProgramListView();
					}
				}
			);
			
			llStartTV.setOnClickListener
			(
				new View.OnClickListener() 
				{	
					public void onClick(View v) 
					{
						startTVOnline();							
					}
				}
			);
			
			btnClose.setOnClickListener
			(
				new View.OnClickListener() 
				{	
					public void onClick(View v) 
					{
						closeActivity();						
					}
				}
			);
			
			lvVideo.setOnItemClickListener
			(
				new AdapterView.OnItemClickListener() 
				{
					public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
					{	
						showVideo(pos);
					}
				}
	    	);
				
			// The day buttons only change day. showProgramListView then uses that day's cached
			// list, or reads it from the database or the server.
			btnToday.setOnClickListener
			(
				new View.OnClickListener() 
				{	
					public void onClick(View v) 
					{
						day = 0;
						showProgramListView();
					}
				}
			);
				
			btnTomorrow.setOnClickListener
			(
				new View.OnClickListener() 
				{	
					public void onClick(View v) 
					{
						day = 1;
						showProgramListView();	
					}
				}
			);
				
			btnAfterTomorrow.setOnClickListener
			(
				new View.OnClickListener() 
				{	
					public void onClick(View v) 
					{
						day = 2;
						showProgramListView();	
					}
				}
			);
			
			// setListViewSelector returns the list view to use, so both fields are reassigned from
			// its result.
			lvVideo = MyFun.setListViewSelector(this, lvVideo, pref.nightMode);
			lvProgram = MyFun.setListViewSelector(this, lvProgram, pref.nightMode);
			if (pref.nightMode)
			{
				llTV.setBackgroundColor(Color.BLACK);
			}
			else 
				llTV.setBackgroundColor(Color.parseColor("#eeeeee"));
				
		}
		catch (Exception e)
		{
			
		}
    }
	
	/**
	 * Called instead of recreating the activity only when the manifest declares the change. Fields
	 * such as tabId, day and the cached schedules therefore survive, and showPanel refills the
	 * rebuilt layout.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	     super.onConfigurationChanged(newConfig);		
		setContentView(R.layout.activity_video);
		InitializeUI();
		showPanel();
	}
	
	protected void onResume() 
	{
	    super.onResume();
	    // Re-reads preferences so that changes made in the settings screen apply to later
	    // refreshes and intervals.
	    pref = UserPrefData.getUserSettings(this);
	}
	
	private void showPanel()
	{
		// Reloads the current panel from local data. showButtons runs last so that the highlight
		// matches tabId, which the loaders may have changed.
		if (tabId == 1) getVideoDataFromDB();
		else if (tabId == 2) getVideoFavourDataFromDB();
		else if (tabId == 4) showProgramListView();
		showButtons();
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the standalone YouTube player are handled. A failure shows either the
		// library's recovery dialog or a toast with the reason.
		if (requestCode == MyFun.REQ_PLAYER_CODE)
		{
			if (resultCode != RESULT_OK)
			{
		        YouTubeInitializationResult errorReason =
		            YouTubeStandalonePlayer.getReturnedInitializationResult(data);
		        if (errorReason.isUserRecoverableError()) 
		        {
		            errorReason.getErrorDialog(this, 0).show();
		        }
		        else
		        {
		            String errorMessage =
		                        String.format("PLAYER ERROR!! %s", errorReason.toString());
		            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		        }
			}
		}
	}
	
	//VIDEO
	private void testVideoData()
	{
		// The cached list is shown first. A download starts only when the elapsed time reaches
		// pref.infoListRefresh; for example, with a setting of 6 and a value of 7, it downloads if
		// online.
		updateTime = MyFun.getLastUpdateDate(this, "video", 0);
		long hours = MyFun.getDiffTime(updateTime, MyFun.UnitTime.godz);
		getVideoDataFromDB();	
		if (hours >= pref.infoListRefresh)
		{
			if (MyFun.isOnline(this, false)) getVideoData();			
		}
		else getVideoDataFromDB();
	}

	/**
	 * Loads the newest rows by descending _id, at most pref.maxItemsCount of them. An empty table
	 * starts a download instead, and a SUCCESS message from that download calls back into this
	 * method.
	 */
	private void getVideoDataFromDB()
	{
		try
		{
			tabId = 1;
			tvTitle.setText("Ostatnie materiały video");
			db = MyFun.openDB(this);
			String sql = "SELECT _id, link, time, title, description, fav, favtime FROM videodb order by _id desc limit " + pref.maxItemsCount;
			Cursor item = db.rawQuery(sql, null);
			item.getCount();
			if (item.moveToFirst()) 
			{
				video = new ArrayList<VideoData>();
				do
				{
					VideoData it = null;
					long lp = item.getLong(0);
					String videoLink = item.getString(1);
					String videoTime = item.getString(2);
					String videoTitle = item.getString(3);
					String videoDesc = item.getString(4);
					int fav = item.getInt(5);
					long favTime = item.getLong(6);
					
					it = new VideoData(lp, videoLink, videoTime, videoTitle, videoDesc, fav, favTime);
					video.add(it);
				} while (item.moveToNext());
				showVideoListView();
			}
			else getVideoData();
			item.close();
			db.close();
		}
		catch (Exception e)
		{
			// Database errors are only recorded in error and are never shown.
			error = String.valueOf(e.getMessage());
		}
	}
	
	/**
	 * Favourites are rows with fav=1, newest favTime first, with no count limit. An empty result
	 * never triggers a download.
	 */
	private void getVideoFavourDataFromDB()
	{
		try
		{
			tabId = 2;
			tvTitle.setText("Wybrane materiały wideo");
			db = MyFun.openDB(this);
			String sql = "SELECT _id, link, time, title, description, fav, favTime FROM videodb where fav=1 order by favTime desc";
			Cursor item = db.rawQuery(sql, null);
			item.getCount();
			if (item.moveToFirst())
			{
				video = new ArrayList<VideoData>();
				do
				{
					VideoData it = null;
					long lp = item.getLong(0);
					String videoLink = item.getString(1);
					String videoTime = item.getString(2);
					String videoTitle = item.getString(3);
					String videoDesc = item.getString(4);
					int fav = item.getInt(5);
					long favTime = item.getLong(6);								
					it = new VideoData(lp, videoLink, videoTime, videoTitle, videoDesc, fav, favTime);
					video.add(it);
				} while (item.moveToNext());
				showVideoListView();
			}
			else
			{
				MyFun.showInfoAlert(this, "BRAK WYBRANYCH MATERIAŁÓW WIDEO\nZaznacz gwiazdkę przy wideo, aby je dodać do listy wybranych");
			}
			item.close();
			db.close();
		}
		catch (Exception e)
		{
			error = String.valueOf(e.getMessage());
		}
	}
	
	/**
	 * Starts the spinner and the status text on the main thread, then runs the blocking request on
	 * a plain thread. The outcome returns only through handlerTitle.
	 */
	private void getVideoData()
	{
		if (MyFun.isOnline(this, true))
		{
			imgRefresh.setVisibility(View.VISIBLE);
			imgRefresh.startAnimation(MyFun.anim_rotate(this));
			tvStatus.setText("Pobieram i zapisuję najnowszą listę wideo...");
			new Thread()
			{  
				public void run()
				{  
					ActivityVideo.this.getVideoListFromNet();
				}  
			}.start();
		}
	}
	
	private void showVideo(int _pos)
	{
		pos = _pos;
		if (MyFun.isOnline(this, true))
		{
			// showYouTubeVideo returns an empty string on success. "NOACTIVE" leads to the install
			// prompt, and any other text is shown as an alert.
			String error = MyFun.showYouTubeVideo(this, video.get(pos).videoLink, pref.showFullVideoScreen);
			if (error.equals("NOACTIVE"))
			{	
				NoYouTubeAlert();
			}
			else if (error.length() > 0)
			{
				MyFun.showAlert(this, error);
			}
		}		
	}

	/**
	 * Runs on the worker thread and asks only for videos newer than updateTime. The whole reply is
	 * expected on its first line. Returns 1 after parsing; an empty or missing reply or an
	 * exception returns -1 and posts its text to handlerTitle.
	 */
	public int getVideoListFromNet()
	{
		try
		{
			updateTime = MyFun.getLastUpdateDate(this, "video", 0);
			String jsonString = "";
			String url = "http://tvapp.example/mobi/tvtrwam/yt.php?fromtime=" + updateTime;
			URL sUrl = new URL(url);
			
			HttpURLConnection connection = (HttpURLConnection) sUrl.openConnection();
			connection.setReadTimeout(20000);
			connection.setConnectTimeout(20000);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();
			// An interrupt that arrives after connecting ends the download here. The generic catch
			// then reports it like any other error.
			if(Thread.interrupted()) throw new InterruptedException(); 			
			BufferedReader reader = null;  
		    reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));  
			jsonString = reader.readLine();
			reader.close();
			if (jsonString != null)
			{
				if (jsonString.length() > 0)
				{
					getJSONVideoListData(jsonString);
					error = "";
					return 1;
				}
				else
				{
					error = "Brak danych z serwisu";
					handlerTitle.sendMessage(handlerTitle.obtainMessage(0, error));
					return -1;
				}
			}
			else
			{
				error = "Brak danych z serwisu";
				handlerTitle.sendMessage(handlerTitle.obtainMessage(0, error));
				return -1;
			}
		}
		catch (UnknownHostException e) 
		{
			// An unknown host, as on a failed DNS lookup while offline, is reported as "NO
			// CONNECT".
			error = "NO CONNECT";
			handlerTitle.sendMessage(handlerTitle.obtainMessage(0, error));
			return -1;
		}
		catch (Exception e)
		{
			error = String.valueOf(e.getMessage());
			handlerTitle.sendMessage(handlerTitle.obtainMessage(0, error));
			return -1;
		}
		
	} 
	
	/**
	 * Expects parallel arrays link, time, title and description, each at least count long; a
	 * shorter array throws, and the error text is posted. Items are saved from the last index
	 * down, so with count 3 they are saved in the order 2, 1, 0. Every branch posts exactly one
	 * message to handlerTitle.
	 */
	public Boolean getJSONVideoListData(String jsonString) 
	{
		Message msg = new Message();
		try 
		{
			JSONObject json = new JSONObject(jsonString);
			videoCount = Integer.parseInt(json.getString("count"));
			if (videoCount > 0)
			{
				JSONArray videoLink = json.getJSONArray("link");
				JSONArray videoTime = json.getJSONArray("time");
				JSONArray videoTitle = json.getJSONArray("title");	
				JSONArray videoDesc = json.getJSONArray("description");
				VideoData it = null;
				// A list of its own: the shown list is replaced on the main thread when SUCCESS
				// reloads it from the database.
				ArrayList<VideoData> video = new ArrayList<VideoData>();
				SQLiteDatabase db = MyFun.openDB(this);
				for(int i = videoCount - 1; i >= 0; i--)
				{
					it = new VideoData(i, videoLink.getString(i), videoTime.getString(i), videoTitle.getString(i), videoDesc.getString(i), 0, 0L);
					it.saveItemToDatabase(db, this);
					video.add(it);
				}
				db.close();
				msg.obj = "SUCCESS";
			}
			else
			{
				msg.obj = "NO_NEW_DATA";
			}
			// The timestamp is saved for NO_NEW_DATA too, so the next testVideoData waits a full
			// interval. It is not saved when parsing fails.
			MyFun.saveLastUpdateDate(this, "video", 0, false);
			handlerTitle.sendMessage(msg);
			return true;
		} 
		catch (Exception e) 
		{
			msg.obj = "Błąd w pobieraniu programu";
			handlerTitle.sendMessage(msg);
			return false;
		}
		
	}
	
	private void showVideoListView() 
	{
		// The status line is refreshed before binding so that it reflects the update time just
		// saved.
		getStatusVideo();
		showButtons();
		videoCount = video.size(); 
		VideoListArrayAdapter adapter = new  VideoListArrayAdapter(this, video);
		try
		{
			lvVideo.setAdapter(adapter);
			registerForContextMenu(lvVideo);
	    	MyFun.gaScreen(this, "showVideoList");
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * "Aktualne" hides the refresh icon. Any other refresh text leaves the icon visible but no
	 * longer spinning.
	 */
	private void getStatusVideo()
	{
		updateTime = MyFun.getLastUpdateDate(this, "video", 0); 		
		refreshVideo = MyFun.getRefreshInfo(updateTime);
		tvStatus.setText(refreshVideo);		
		imgRefresh.clearAnimation();
		if (refreshVideo.equals("Aktualne")) imgRefresh.setVisibility(View.INVISIBLE);
		else imgRefresh.setVisibility(View.VISIBLE);	
	}
	
	
	/**
	 * Resets the three tab buttons, then highlights the one for tabId and shows the matching
	 * layout. The day buttons are re-highlighted only on the schedule tab.
	 */
	private void showButtons()
	{
		btnVideo.setBackgroundResource(R.drawable.bg_btn);
		btnFavourites.setBackgroundResource(R.drawable.bg_btn);
		btnTrwam.setBackgroundResource(R.drawable.bg_btn);
		
		switch (tabId)
		{
				case 1:
					btnVideo.setBackgroundResource(R.drawable.bg2);
					llVideo.setVisibility(View.VISIBLE);
					llTV.setVisibility(View.GONE);
					break;
				case 2:
					btnFavourites.setBackgroundResource(R.drawable.bg2);
					llVideo.setVisibility(View.VISIBLE);
					llTV.setVisibility(View.GONE);
					break;
				case 4:
					btnTrwam.setBackgroundResource(R.drawable.bg2);
					llVideo.setVisibility(View.GONE);
					llTV.setVisibility(View.VISIBLE);
					break;
		}
		// The padding is 10 units converted through MyFun.getDensityPadding, and it is applied to
		// the top of every tab button.
		int padding = MyFun.getDensityPadding(this, 10);
		btnVideo.setPadding(0, padding, 0, 0);
		btnFavourites.setPadding(0, padding, 0, 0);
		btnTrwam.setPadding(0, padding, 0, 0);
		btnClose.setPadding(0, padding, 0, 0);
		
		if (tabId == 4)
		{
			btnToday.setBackgroundResource(R.drawable.bg_btn);
			btnTomorrow.setBackgroundResource(R.drawable.bg_btn);
			btnAfterTomorrow.setBackgroundResource(R.drawable.bg_btn);
			switch(day)
			{
				case 0:
					btnToday.setBackgroundResource(R.drawable.bg2);
					break;
				case 1:
					btnTomorrow.setBackgroundResource(R.drawable.bg2);
					break;
				case 2:
					btnAfterTomorrow.setBackgroundResource(R.drawable.bg2);
					break;
			}
		}
	}
	
	/**
	 * SUCCESS rebuilds the list from the database, and NO_NEW_DATA only refreshes the status line.
	 * Any other text is treated as an error, refreshing the status line and then showing the text
	 * in an alert. Exceptions in the handler are swallowed.
	 */
	private Handler handlerTitle = new Handler()
	{
		public void handleMessage(Message msg)
		{
			try
			{
				String txt = (String) msg.obj;
				if (txt.equals("SUCCESS"))
				{
					getVideoDataFromDB();
				}
				else if (txt.equals("NO_NEW_DATA"))
				{
					getStatusVideo();
					
				}
				else 
				{
					getStatusVideo();
					MyFun.showAlert(ActivityVideo.this, txt);
				}
			}
			catch (Exception e)
			{
			
			}
		}
	}; 
	
	@Override
	protected void onDestroy()
	{
		// Removing the pending UpdateProgramNow stops the self-reposting refresh from running
		// after the activity is gone.
		progHandler.removeCallbacks(UpdateProgramNow);
		super.onDestroy();
	}

	//CLOSE ACTIVITY
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
        	// Back is consumed here and finishes the activity directly.
        	closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
	}
	
	private void closeActivity()
	{
		this.finish();
	}
	
	
	//SETTINGS
	private void showSetting()
	{
		MyFun.showSetting(this);
	}
		
	//MENU IN BAR
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.main, menu);
			return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
	    switch (item.getItemId()) 
	    {
		    	case R.id.action_refresh:
		    		// Refresh always downloads videos. On success getVideoDataFromDB sets tabId to
		    		// 1, so the screen switches to recent videos even from the schedule.
		    		getVideoData();
		    		return true;
		    	case R.id.action_settings:
					showSetting();
					return true;
		    	case R.id.action_close:
		    		closeActivity();
		    		return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	//PROGRAM
	//START TV ONLINE
	
	private void startTVOnline()
	{
		try
		{
			if (MyFun.isOnline(this, true))
			{
				MyFun.gaScreen(this, "PlayTVTrwam");
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(MyFun.TV_TRWAM_URL);
				i.setDataAndType(uri, "video/*");
				startActivity(i);
			}
		}
		catch (Exception e)
		{
			MyFun.showAlert(this, "Error:" + e.getMessage());
			Log.i("Exception","Error: " + e.getMessage());
		}
	}

	/**
	 * Offline, only the status line asks the user to connect, and tabId is left unchanged. Online,
	 * the request runs on a named daemon thread and reports through handlerProg.
	 */
	private void getProgramTVData()
	{
		if (MyFun.isOnline(this, true))
		{
			tabId = 4;
			imgRefresh.setVisibility(View.VISIBLE);
			imgRefresh.startAnimation(MyFun.anim_rotate(this));
			tvStatus.setText("Czekaj, pobieram program telewizyjny na " + MyFun.formatDate(progDateTab[day]) + "...");
			threadProgList = new Thread()
			{  
				public void run()
				{  
					ActivityVideo.this.getProgramListFromNet();
				}  
			};
			threadProgList.setDaemon(true);
			threadProgList.setName("threadProgList");
			threadProgList.start();	
		}
		else
		{
			tvStatus.setText("Włącz połączenie internetowe, aby pobrać program TV");
		}
	}
	
	 /**
	  * day is read when the thread runs. The posted message is "SUCCESS" or an error text, and 1
	  * is returned even when that text is an error.
	  */
	 public int getProgramListFromNet()
	 {
			try
			{
				String jsonString = "";
				String url = "http://tvapp.example/mobi/tvtrwam/programtv.php?day=" + day;
				URL sUrl = new URL(url);
				
				HttpURLConnection connection = (HttpURLConnection) sUrl.openConnection();
				connection.setReadTimeout(20000);
				connection.setConnectTimeout(20000);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.connect();
				if(Thread.interrupted()) throw new InterruptedException(); 
				BufferedReader reader = null;  
			    reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));  
				jsonString = reader.readLine();
				reader.close();
				if (jsonString != null)
				{
					if (jsonString.length() > 0)
					{
						Boolean b = getJSONProgramListData(jsonString);
						if (b) error = "";
						else error = "Błędny format danych";
					}
					else error = "Brak danych z serwisu";
				}
				else error = "Brak danych z serwisu";
				
				Message msg = new Message();
				// Every error text set above is longer than one character and success leaves error
				// empty, so the length test chooses between them.
				if (error.length() > 1) msg.obj = error;
				else msg.obj = "SUCCESS";
				handlerProg.sendMessage(msg);
				return 1;
			}
			catch (UnknownHostException e) 
			{
				error = "NO CONNECT";
				handlerProg.sendMessage(handlerProg.obtainMessage(0, error));
				return -1;
			}
			catch (Exception e)
			{
				error = String.valueOf(e.getMessage());
				handlerProg.sendMessage(handlerProg.obtainMessage(0, error));
				return -1;
			}
		
	} 
	
	/**
	 * Every entry gets the single top-level date and its array index as id. The list is stored
	 * through ProgramTVData.saveProgram, which returns "" on success. Any JSON or parse exception
	 * returns false.
	 */
	public Boolean getJSONProgramListData(String jsonString) 
	{
		try 
		{
			JSONObject json = new JSONObject(jsonString);
			int progCount = Integer.parseInt(json.getString("count"));
			String progDate = "";
			progDate = json.getString("date");
			JSONArray progTime = json.getJSONArray("time");
			JSONArray progTitle = json.getJSONArray("title");	
			JSONArray progDesc = json.getJSONArray("description");
			ProgramTVData it = null;
			prog = new ArrayList<ProgramTVData>();
			SQLiteDatabase db = MyFun.openDB(this);
			for(int i = 0; i < progCount; i++)
			{
				it = new ProgramTVData(i, progDate, progTime.getString(i), progTitle.getString(i), progDesc.getString(i));
				prog.add(it);
			}
			String error = ProgramTVData.saveProgram(db, prog);
			db.close();
			if (error.equals("")) return true;
			else  return false;
		} 
		catch (Exception e) 
		{
			return false;
		}		
	}
	

	private Handler handlerProg = new Handler()
	{
		public void handleMessage(Message msg)
		{
			try
			{
				String txt = (String) msg.obj;
				// The worker has already posted this message, so interrupting it only sets its
				// flag before the reference is dropped.
				if (threadProgList != null)
				{
					threadProgList.interrupt();
					threadProgList = null;
				}
				if (txt.equals("SUCCESS"))
				{
					// On success the schedule is read back from the database for the current day,
					// not taken from the parsed list.
					readProgramTVDataFromDB();	
					tvStatus.setText("Program TV trwam został pobrany i zapisany");
				}
				else 
				{
					MyFun.showAlert(ActivityVideo.this, txt);
					imgRefresh.clearAnimation();
					imgRefresh.setVisibility(View.INVISIBLE);	
				}
			}
			catch (Exception e)
			{
			
			}
		}
	}; 
	
	/**
	 * Selects rows whose date equals progDateTab[day], ordered by time as text; with zero-padded
	 * HH:mm values this is clock order. Found rows fill that day's cache and showProgramListView
	 * runs again with a non-null list. No rows triggers a download that returns here through
	 * handlerProg.
	 */
	private void readProgramTVDataFromDB()
	{		
		try
		{
			SQLiteDatabase db = MyFun.openDB(this);
			String sql = "SELECT _id, date, time, title, description FROM progtvdb where date='" + progDateTab[day] + "' order by time";
			Cursor item = db.rawQuery(sql, null);
			item.getCount();
			if (item.moveToFirst()) 
			{
				prog = new ArrayList<ProgramTVData>();
				do
				{
					ProgramTVData it = null;
					long lp = item.getLong(0);
					String progDate = item.getString(1);
					String progTime = item.getString(2);
					String progTitle = item.getString(3);
					String progDesc = item.getString(4);				
					it = new ProgramTVData(lp, progDate, progTime, progTitle, progDesc);
					prog.add(it);

				} while (item.moveToNext());
    			imgRefresh.clearAnimation();
    			switch (day)
    			{
    				case 0 :
    					prog0 = prog;
    					break;
    				case 1 :
    					prog1 = prog;
    					break;
    				case 2 :
    					prog2 = prog;
    					break;
    			}
				showProgramListView();
			}
			else getProgramTVData();
			item.close();
			db.close();
		}
		catch (Exception e)
		{
			error = String.valueOf(e.getMessage());
		}
	}
	
	/**
	 * Uses the cache for day, and a null cache goes to the database. For today it shows the
	 * current program and reschedules UpdateProgramNow every pref.programRefresh seconds.
	 * removeCallbacks comes first so that repeated calls never stack runnables.
	 */
	private void showProgramListView()
	{
		tabId = 4;
		switch (day)
		{
			case 0:
				prog = prog0;
				break;
			case 1:
				prog = prog1;
				break;
			case 2:
				prog = prog2;
				break;
		}
		showButtons();
		tvTitle.setText("Program Telewizji TRWAM na " + dayTab[day] + " [" + MyFun.formatDate(progDateTab[day]) + "]");
		if (prog != null)
		{
			ProgramTVListArrayAdapter adapter = new  ProgramTVListArrayAdapter(this, prog);
			try
			{
				lvProgram.setAdapter(adapter);
				registerForContextMenu(lvProgram);
				if (day == 0)
				{
					showProgramNow();
					progHandler.removeCallbacks(UpdateProgramNow);
					progHandler.postDelayed(UpdateProgramNow, 1000 * pref.programRefresh); 	
				}
				else progHandler.removeCallbacks(UpdateProgramNow);
			}
			catch (Exception e)
			{
				
			}
	    	MyFun.gaScreen(this, "showTVProgram");
	    	if (autoTV)
	    	{
	    		startTVOnline();
	    		autoTV = false;
	    	}
		}
		else readProgramTVDataFromDB();
	}
	
	private void showProgramNow()
	{
		try
		{
			TextView tvProgramNow = (TextView) findViewById(R.id.tvProgramNow);
			ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
			
			// Always works from today's list, prog0, whatever day is shown.
			if (prog0 != null && prog0.size() > 0)
			{
				//POBERZ AKTUALNY CAS	
				int time = Integer.parseInt(MyFun.getCurrentDate("HHmm"));	
				//ZNAJDZ W TABLICY PROGRAMÓW TELEWIZYJNYCH TEN ZPOWYEDZIANY W JUZ RANIEJ NIZ AKTUALNY CZAS
				// After the last start the last program is on until midnight; before the first one
				// nothing of today is on.
				int i = prog0.size() - 1;
				// Start times are compared as HHmm integers. At 14:35, with starts 06:00, 14:00
				// and 15:30, the first start after 1435 is index 2, so i is 1. At 05:00 index 0
				// already exceeds 1435's counterpart 500, so i is -1 and "..." is shown.
				for (int j = 0; j < prog0.size(); j++)
				{
					if (Integer.parseInt(prog0.get(j).progTime.replace(":", "")) > time)
					{
						i = j - 1;
						break;
					}
				}
				if (i < 0)
				{
					tvProgramNow.setText("...");
					return;
				}
				//POBIERZ DANE DOTYCZACE AKTUALNEGO PROGRAMU
				String timeFrom = prog0.get(i).progTime + ":00";
				// The next entry's start time is used as the end of the current program, and
				// midnight for the last one.
				String nextTime = i + 1 < prog0.size() ? prog0.get(i + 1).progTime : "24:00";
				String timeTo = nextTime + ":00";
				String timeNow = MyFun.getCurrentDate("HH:mm:ss");
				TextView tvTimeFrom = (TextView) findViewById(R.id.tvTimeFrom);
				TextView tvTimeTo = (TextView) findViewById(R.id.tvTimeTo);
				tvProgramNow.setText(MyFun.prepareText(prog0.get(i).progTitle));
				tvTimeFrom.setText(prog0.get(i).progTime);
				tvTimeTo.setText(nextTime);
				//WYSWIETL NA LISCIE AKTUALNY PROGRAM
				lvProgram.setSelection(i);	
				//POKAZ PROGRES BAR PROCENTOWEGO POSTEPU
				progress.setMax(getDivTime(timeFrom, timeTo));
				// For 14:00 to 15:30 at 14:35:00, the maximum is 5400 seconds and the progress is
				// 2100. "24:00:00" parses leniently to the next midnight, so a last program
				// starting at 23:00 lasts 3600 seconds.
				progress.setProgress(getDivTime(timeFrom, timeNow));
			}
			else
			{
				tvProgramNow.setText("...");
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Returns the whole seconds between two HH:mm:ss strings. The result is negative when the end
	 * comes first, and 0 when either string fails to parse.
	 */
	private int getDivTime(String startTime, String endTime)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		Date start;
		try
		{
			start = sdf.parse(startTime);
			Date end = sdf.parse(endTime);
			long sTime = start.getTime();
			long eTime = end.getTime();
			long time = (eTime - sTime)/1000;
			return (int) time;
		} 
		catch (ParseException e) 
		{
			
		}
		return 0;
	}
	
	private Runnable UpdateProgramNow = new Runnable()
	{
		@SuppressLint("NewApi")
		public void run() 
		{
			showProgramNow();
			// The runnable re-posts itself after every run, so it repeats until removed.
			// pref.programRefresh is read each time, so a changed setting applies from the next
			// run.
			progHandler.postDelayed(this,1000 * pref.programRefresh);
		}
	};
	
	/**
	 * Joins every line with the platform line separator, including after the last line. After an
	 * IOException it returns whatever was read before it.
	 */
	private static String readStream(InputStream inputStream) 
	{
		StringBuilder sb = new StringBuilder();
		String s = System.getProperty("line.separator");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) 
		{
			String line;
			while ((line = reader.readLine()) != null) 
			{
				sb.append(line + s);
			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return sb.toString();	
	}
	
	//WHEN YOUTUBE NO INSTALLED
	private void NoYouTubeAlert()
	{
		// "TAK" opens the store page for MyFun.YOUTUBE_COM through gotoMXPlayer, and "Anuluj" only
		// closes the dialog.
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("SERWIS YOUTUBE NIEDOSTĘPNY");	  
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		Spanned msg = Html.fromHtml("<b>Aby oglądać archiwalne materiały wideo zaktualizuj wersję programu \"YouTube\"</b><br><br>Czy chcesz teraz pobrać ten program z Google Play?");
		alert.setMessage(msg);
		alert.setButton("TAK",	new DialogInterface.OnClickListener() 
	    {
	       public void onClick(DialogInterface dialog, int which) 
	       {
               gotoMXPlayer(MyFun.YOUTUBE_COM);
	       }
	    });
		alert.setButton2("Anuluj",	new DialogInterface.OnClickListener() 
	    {
	       public void onClick(DialogInterface dialog, int which) 
	       {  
	       } 
	    });
		alert.show();
	}
	
	public void gotoMXPlayer(String s)
	{
		Uri uri = Uri.parse("market://details?id=" + s);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		try
		{
			startActivity(it);
		}
		catch (ActivityNotFoundException e) 
		{
			MyFun.showAlert(this, "Nie mogę otworzyć aplikacji do odtwarzania video");
		}
	}

}
