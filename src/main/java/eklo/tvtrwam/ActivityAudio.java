/*
 * Drives one screen that browses recorded broadcasts by topic, plays them with MediaPlayer either
 * streamed or from downloaded files, shows a three-day radio schedule, and starts or stops live
 * radio through AudioService. Lists are read from a local SQLite table. Network fetches run on
 * background threads, write to the database, and then post a string status to a main-thread
 * Handler, which reloads the list from the database. The integer tabId selects the panel that
 * showButtons reveals (1 topics, 2 downloads, 3 favourites, 4 schedule, 9 one topic's recordings),
 * and statusMp3 on the selected AudioData drives the player controls through setStatusMp3.
 * onCreate reads the intent extras and registers receivers, while every onResume rebuilds all view
 * references and listeners in InitializeUI, so view fields stay null until the first onResume.
 */
package eklo.tvtrwam;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Handlers below are anonymous inner classes bound to the main looper; the annotation silences
 * the lint warning about them holding a reference to the activity.
 */
@SuppressLint("HandlerLeak")
public class ActivityAudio extends Activity {

	/**
	 * Channel id returned by createNotificationChannel and used by every radio notification
	 * builder.
	 */
	private final static String CHANNEL_ID = "CH_1234";
	/**
	 * Fixed id, so each showNotification call replaces the same notification on every timer tick
	 * and clearNotification can cancel it.
	 */
	private final static int NOTIFICATION_ID = 1234;
	
	/**
	 * Row count of the last database query; getJSONAudioListData overwrites it with the server's
	 * item count before looping.
	 */
	private int audioCount = 0;
    private List<AudioTopicData> audioTopic;
    /**
     * Parallel arrays loaded from resources in InitializeUI. posTopic indexes all four, and
     * topicId entries must parse as integers when topic rows are built.
     */
    private static String[] topicId;
    private static String[] topicName;
    private static String[] topicLink;
    private static String[] topicDescription;
    /**
     * Filled only on API 18 and older, from StorageOptions; storagePath then takes its last entry.
     */
    public static String[] storageTabPath;
    public int storageCount;
    /**
     * Root directory passed to every AudioData file lookup and used as the download destination
     * base.
     */
    public static String storagePath;
    
    public final static String ACTION_RADIO_START = "eklo.tvtrwam.action.RADIO_START";
    
    private UserPrefData pref;
    /**
     * Highest page of the current topic already stored locally, with -1 or 0 meaning none.
     * getAudioData goes to the network only for page 0 or for pages beyond this value.
     */
    private int maxOffline;
    private DownloadManager dm;
    /**
     * Id returned by DownloadManager.enqueue; it is stored with the recording row so the
     * completion broadcast can be mapped back to it.
     */
    private long downloadID;
    private BroadcastReceiver dwnlReceiver;
    public int tabId = 1;
    /**
     * Panel requested by the launching intent: 4 queries the radio service, 9 opens one recording,
     * and any other value becomes tabId directly.
     */
    public int setId = 1;
	
    private AudioData selAudio;  
	
    private LinearLayout llTopMenu;
	private LinearLayout llTopMenu2;
	private LinearLayout llAudio;
	private LinearLayout llSeekBar;
	private LinearLayout llPlayer;
	private LinearLayout llPrevNext;
	private LinearLayout llStatus;
	private LinearLayout llRadio;
	private LinearLayout llStartStopRadio;
	private LinearLayout llAudioTopic;
	
	private ListView lvAudio;
	private ListView lvAudioTopic;
	private ListView lvProgram;
	
	private ImageView imgRefresh;
	private ImageView imgStart;
	private ImageView imgTimer;
	
    private Button btnDwnl;
    private Button btnTopics;
    private Button btnFavour;
    private Button btnRadio;
    private Button btnVideo;
    private Button btnClose;
    private ImageButton btnClose2;
    private Button btnToday;
    private Button btnTomorrow;
    private Button btnAfterTomorrow;
    
    private Button btnPrevPage;
    private Button btnNextPage;
    private Button btnCurrentPage;
    
    private TextView tvTitle;
    private TextView tvTitle2;
    private TextView tvStatus;
    private TextView tvMp3Title;
    private TextView labCommand;
	/**
	 * 0 means the newest list fetched from the network. Page n of 1 or more shows database rows
	 * starting at offset (n-1)*pageLimit in time-descending order, so page 3 starts at row 24.
	 */
	private int page = 0;
	/**
	 * Rows per page; getJSONAudioListData also compares its saved-item count with this value to
	 * choose SUCCESS or ADD_NEW.
	 */
	private int pageLimit = 12;
   	private WebView webView;
   	/**
   	 * HTML body of the article that belongs to a single recording opened from the intent;
   	 * InitializeUI renders it in the web view.
   	 */
   	private String content = "";
   	
	/**
	 * Filled on the first notification and reused afterwards.
	 */
	public String channelId = null;
    
   	/**
   	 * Backs lvAudio and is replaced wholesale on every database read, so posMp3, prevPosMp3 and
   	 * currentPos always index the list as last loaded.
   	 */
   	private ArrayList<AudioData> audio;
    /**
     * Selected row in audio; clearData sets it to -1 unless that row is playing online. Most
     * methods check it against audio.size() before using it.
     */
    private int posMp3 = 0;
	/**
	 * Static, so the player outlives a single activity instance; InitializeUI checks it to re-show
	 * the player controls when a track is still playing.
	 */
	private static MediaPlayer mp;
	private static CountDownTimer timer;
	private double startTime = 0;
	private double finalTime = 0;
	/**
	 * Position in milliseconds saved when a download finishes during streaming. -1 means no seek
	 * is pending; startMp3AfterPrepare consumes the value and resets it.
	 */
	private double startOfflineTime = -1;
	/**
	 * While 0, the next UpdateSongTime run reads the duration and sizes the seek bar once;
	 * stopListening and InitializeUI reset it.
	 */
	public static int oneTimeOnly = 0;
	public TextView startTimeField, endTimeField;
	private Handler myHandler = new Handler();
	private Handler progHandler = new Handler();
	private Handler startRadioHandler = new Handler();
	/**
	 * Skip step in milliseconds for forwardMp3, matched by backwardTime for rewindMp3.
	 */
	private int forwardTime = 5000;
	private int backwardTime = 5000;
    private SeekBar seekbar;
    private ImageButton btnImgPlay;
    private ImageButton btnImgStop;
    private ImageButton btnImgRew;
    private ImageButton btnImgPause;
    private ImageButton btnImgFf;
    private ImageButton btnImgDwnl;
    private ImageButton btnImgDelete;
    
	/**
	 * Row that was selected before the latest click or long press; lvAudioRowClick uses it to stop
	 * the old track or clear a stale buffering state.
	 */
	private int prevPosMp3;

	private Thread threadGetAudioList;
	private Thread threadProgList;
	/**
	 * When set, the first successful service reply switches to the schedule and starts the radio
	 * once, then clears this flag.
	 */
	private boolean autoRadio = false;
	private boolean isRadioPlayed = false;
	private boolean autoPlayMp3 = false;
	/**
	 * Database id of a single recording opened from the intent; a value of 0 or more switches the
	 * screen to single-recording mode with the article web view.
	 */
	private long setAudioId = -1;
	/**
	 * Tab and row of the last recording whose buffering finished. setStatusMp3 updates the UI only
	 * while currentTab equals tabId, and InitializeUI restores both on resume.
	 */
	private int currentTab = -1;
	private int currentPos = -1;
	private PhoneStateListener phoneStateListener;
	/**
	 * Passed to MyFun.isOnline in testAudioData and cleared whenever a network check fails.
	 */
	private boolean onlineTrybe = true;
	private ArrayList<ProgramData> prog;
	/**
	 * 1 playing, 0 or -1 stopped, 8 server not answering, 9 connecting, as shown by
	 * showBtnRadioStatus.
	 */
	private int radioStatus;
	private String currentTitle;
	private String currentTime;
 	private String imgLink = "";
	private String videoCode = "";
	private int minRadioTimer = 0;
	/**
	 * Index of the selected topic; it serves as the array index, as the topic value in SQL, and as
	 * a server query parameter.
	 */
	private int posTopic;
	private boolean showOffline = false;
	private boolean showFavour = false;
	/**
	 * Last update time of the topic, sent as fromtime in the list request; a value of 0 makes
	 * testAudioData fetch.
	 */
	private long updateTime;
	private boolean isLoading = false;
	private boolean topicLoaded;
	/**
	 * Text from MyFun.getRefreshInfo; the exact value Aktualne hides the refresh icon.
	 */
	private String refreshInfo = "";
	/**
	 * Dates for today, +1 and +2 days, indexed by day; a downloaded schedule replaces its entry
	 * with the server's date.
	 */
	private String[] progDateTab;
	private int day;
	private String[] dayTab;
	/**
	 * Per-day schedule caches; a null entry makes showProgramListView read the database, or the
	 * network after that.
	 */
	private ArrayList<ProgramData> prog0;
	private ArrayList<ProgramData> prog1;
	private ArrayList<ProgramData> prog2;
	/**
	 * playAudio starts a download alongside streaming only when this is 1 or 2.
	 */
	private int can_dwnl = 0;

    
    @SuppressLint("InlinedApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream( AudioManager.STREAM_MUSIC ); // poprawia obsluge suwaka glosnosci
        // Must run before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_audio);	
        
    	// API 18 and older use the last storage root found by StorageOptions; newer versions use
    	// the app-specific external files directory.
    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StorageOptions.determineStorageOptions(this);
    		storageTabPath = StorageOptions.paths;
    		storageCount = StorageOptions.count;
            storagePath = storageTabPath[storageCount-1];
    	} else {
    		storagePath = getExternalFilesDir(null) + "";
    	}   
       
	    Intent resive = getIntent();
	    setId = resive.getIntExtra("setId", 1);
	    autoRadio = resive.getBooleanExtra("autoRadio", false);
	    // Falls back to the field's current value, which is 0 on a fresh instance.
	    radioStatus = resive.getIntExtra("radioStatus", radioStatus);
	    
		progDateTab = new String[3];
		progDateTab[0] = MyFun.getShortDate();
		progDateTab[1] = MyFun.getNextDay(1);
		progDateTab[2] = MyFun.getNextDay(2);

		dayTab = new String[3];
		dayTab[0] = "dziś";
		dayTab[1] = "jutro";
		dayTab[2] = "pojutrze";
		
		// Static and created once, then reused for every service request with its action replaced
		// each time.
		if (serviceIntent == null)
			serviceIntent = new Intent(this, AudioService.class);
                
        // Handles DownloadManager completion broadcasts. It queries the finished id and passes it
        // to saveAudioAfterDownload only when the status is successful; the cursor is closed in
        // both outcomes.
        dwnlReceiver = new BroadcastReceiver() {
            @SuppressLint("NewApi")
			@Override
            public void onReceive(Context context, Intent intent) {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                	long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    Query query = new Query();
                    query.setFilterById(downloadId);
                    Cursor c = dm.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        	saveAudioAfterDownload(downloadId);
                        }
                    }
                    c.close();
                }
            }
        };
        // Unregistered in closeActivity.
        registerReceiver(dwnlReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            
		phoneStateListener = new PhoneStateListener() {
		  	public void onCallStateChanged(int state, String incomingNumber) {
		      
		  		// State 1 is ringing and 2 is off-hook. Playback pauses only when statusMp3 is 1
		  		// or 3, because pauseMp3 toggles and would otherwise resume a paused track.
		  		// Nothing resumes playback when the call ends.
		  		if (state == 1) { // telefon aktywny
	                if (audio != null && (audio.get(posMp3).statusMp3==1 || audio.get(posMp3).statusMp3==3)) // jeżeli odtwarzam 
	                    pauseMp3(); // zatrzymuje odtwarzanie
	            } else if (state==0) {  // telefon nieaktywny
	                
	            } else if (state==2) {  // polaczenie wychodzaco-przychodzące 
	                if (audio != null && (audio.get(posMp3).statusMp3==1 || audio.get(posMp3).statusMp3==3))
	                	pauseMp3(); // zatrzymuje odtwarzanie
	            }
		  		
		  		super.onCallStateChanged(state, incomingNumber);
			}
		};
		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (mgr != null) {
		  mgr.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
		}

		// setId 4 asks the service for its status, and the reply arrives through receiver. setId 9
		// prepares single-recording mode.
		if (setId==4)
			getRadioStatus(); // radio
		else if (setId==9) {
    		tabId = 9;
		    int topicId = resive.getIntExtra("setTopicId", -1);
			setAudioId = resive.getLongExtra("setAudioId", -1);
			videoCode = resive.getStringExtra("setVideoCode");
		    autoPlayMp3 = true;
	    	// Runs after setAudioId is read, because getContentForAudio looks the recording up by
	    	// that id; it also fills imgLink, currentTitle and currentTime.
	    	content = getContentForAudio();
		    // Topic extras of 10 or more map to posTopic by subtracting 10, so 12 selects index 2;
		    // smaller values leave posTopic unchanged.
		    if (topicId >= 10)
		    	posTopic = topicId - 10;
		} else
			tabId = setId;

        showOffline = false;
    }
    
    @SuppressLint("InlinedApi")
	public void InitializeUI() {
    	try {
	    	llTopMenu = (LinearLayout)findViewById(R.id.llTopMenu);
	    	llTopMenu2 = (LinearLayout)findViewById(R.id.llTopMenu2);
	    	llAudio = (LinearLayout)findViewById(R.id.llAudio);
	    	llRadio = (LinearLayout)findViewById(R.id.llRadio);
	    	llSeekBar = (LinearLayout)findViewById(R.id.llSeekBar);
	    	llAudioTopic = (LinearLayout)findViewById(R.id.llAudioTopic);
	    	llStatus = (LinearLayout)findViewById(R.id.llStatus);
	    	llPlayer = (LinearLayout)findViewById(R.id.mplayer);
	    	llPrevNext = (LinearLayout)findViewById(R.id.llPrevNext);
	    	llStartStopRadio = (LinearLayout)findViewById(R.id.llStartStopRadio);

	    	lvAudio = (ListView)findViewById(R.id.lvAudio);
	    	lvAudioTopic = (ListView)findViewById(R.id.lvAudioTopic);
	    	lvProgram = (ListView)findViewById(R.id.lvProgram);

	    	imgRefresh = (ImageView)findViewById(R.id.imgRefresh);
	    	imgStart = (ImageView)findViewById(R.id.imgStart);
	    	imgTimer = (ImageView)findViewById(R.id.imgTimer);
	    	
	    	tvTitle = (TextView)findViewById(R.id.tvTitle);
	    	tvTitle2 = (TextView)findViewById(R.id.tvTitle2);
	    	tvStatus = (TextView)findViewById(R.id.tvStatus);
	    	tvMp3Title = (TextView)findViewById(R.id.tvMp3Title); 
	    	labCommand = (TextView)findViewById(R.id.labCommand);
	    	
	    	btnDwnl = (Button)findViewById(R.id.btnDwnl);
	    	btnTopics = (Button)findViewById(R.id.btnTopics);
	    	btnFavour = (Button)findViewById(R.id.btnFavour);
	    	btnRadio = (Button)findViewById(R.id.btnRadio);
	    	btnVideo = (Button)findViewById(R.id.btnVideo);
		    btnClose = (Button)findViewById(R.id.btnClose);
		    btnClose2 = (ImageButton)findViewById(R.id.btnClose2);
	    	btnToday = (Button)findViewById(R.id.btnToday);
	    	btnTomorrow = (Button)findViewById(R.id.btnTomorrow);
	    	btnAfterTomorrow = (Button)findViewById(R.id.btnAfterTomorrow);
	       	
			topicId = getResources().getStringArray(R.array.topicId); 
			topicName = getResources().getStringArray(R.array.topicName);
			topicLink = getResources().getStringArray(R.array.topicLink);
			topicDescription = getResources().getStringArray(R.array.topicDescription);
	     	seekbar = (SeekBar)findViewById(R.id.seekBar1);
	    	btnImgPlay = (ImageButton)findViewById(R.id.btnImgPlay);
	    	btnImgPause = (ImageButton)findViewById(R.id.btnImgPause); // Pause
	    	btnImgStop = (ImageButton)findViewById(R.id.btnImgStop);
		    btnImgRew = (ImageButton)findViewById(R.id.btnImgRew);
		    btnImgFf = (ImageButton)findViewById(R.id.btnImgFf);
		    btnImgDwnl = (ImageButton)findViewById(R.id.btnImgDwnl);
		    btnImgDelete = (ImageButton)findViewById(R.id.btnImgDelete);
		    
		    btnNextPage = (Button)findViewById(R.id.btnNextPage);
		    btnPrevPage = (Button)findViewById(R.id.btnPrevPage);
		    btnCurrentPage = (Button)findViewById(R.id.btnCurrentPage);
		    
		    startTimeField = (TextView)findViewById(R.id.tvStartTime);
		    endTimeField = (TextView)findViewById(R.id.tvEndTime); 
		    
		    btnTopics.setOnClickListener(new View.OnClickListener() {	
		    	@Override	
		    	public void onClick(View v) {
			    	// clearData drops the selection unless it is playing online, so the list views
			    	// start from a neutral state.
			    	clearData();
			    	showAudioTopicListView();
		    	}
		    });
		    
		    btnDwnl.setOnClickListener(new View.OnClickListener() {	
		    	@Override	
		    	public void onClick(View v) {
			    	clearData();
		    		showDownloadedAudio();
		    	}
		    });
		    
		    btnFavour.setOnClickListener(new View.OnClickListener() {	
		    	@Override	
		    	public void onClick(View v) {
			    	clearData();
		    		showFavourAudio();
		    	}
		    });
		    
		    btnRadio.setOnClickListener(new View.OnClickListener() {	
		    	@Override	
		    	public void onClick(View v) {
		    		// The schedule always opens on today from this button.
		    		day = 0;
		    		showProgramListView();  
		    	}
		    });
		    
		    btnVideo.setOnClickListener(new View.OnClickListener() {	
		    	@Override	
		    	public void onClick(View v) {
		    		playYouTubeVideo();
		    	}
		    });
		    
		    llStartStopRadio.setOnClickListener(new View.OnClickListener() {	
		    	@Override	
		    	public void onClick(View v) {
		    		startStopRadio();
		    	}
		    });
		    
		    btnClose.setOnClickListener(new View.OnClickListener() {	
		    	@Override	
		    	public void onClick(View v) {
		    		// In a topic's recording list (tabId above 8) without a single-recording
		    		// intent this returns to topics; elsewhere it closes the activity.
		    		if (tabId>8 && setAudioId==-1)
		    			gotoBack();
		    		else 
		    			closeActivity();
		    	}
		    });
		    
		    btnClose2.setOnClickListener(new View.OnClickListener() {	
		    	@Override	
		    	public void onClick(View v) {
		    		closeActivity();
		    	}
		    });
		    		    
		    imgTimer.setOnClickListener(new View.OnClickListener() {	
		    	@Override	
		    	public void onClick(View v) {
		    		setRadioTimer();
		    	}
		    });
		    		    
			btnCurrentPage.setOnClickListener(new View.OnClickListener() {	
		    	@Override	
		    	public void onClick(View v) {
		    		// Page 1 is the newest stored page; getAudioData reads it from the database
		    		// when it is within maxOffline.
		    		page = 1;
		    		getAudioData();
		    	}
		    });
			
			btnNextPage.setOnClickListener(new View.OnClickListener() {	
		    	@Override	
		    	public void onClick(View v) {
		    		// Lowers page toward newer rows, e.g. from 3 to 2; page 1 is the floor.
		    		if (page>1) {
			    		page--;
			    		getAudioData();
		    		} else
		    			MyFun.showInfoAlert(ActivityAudio.this, "Jesteś już na pierwszej stronie");
		    	}
		    });
			
			btnPrevPage.setOnClickListener(new View.OnClickListener() {	
		    	@Override	
		    	public void onClick(View v) {
		    		// Raises page into older rows. Page 0 is first normalised to 1, so the first
		    		// press from the fresh list shows page 2, and getAudioData fetches it when it
		    		// exceeds maxOffline.
		    		if (page<1) { 
		    			page = 1; 
		    		} 
		    		page++;
		    		getAudioData();
				}
			});
  
		    btnImgPlay.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {		
	    			playMp3();
	    		}
	    	});	
	
	    	btnImgStop.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {
	    			stopListening();
	    		}
	    	});
	    	
	    	btnImgPause.setOnClickListener(new View.OnClickListener() {
	    		@Override
	    		public void onClick(View v) {		
	    			pauseMp3();
	    		}
	    	});
	    	
		    btnImgRew.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	rewindMp3();
		        }
		    });
		    
		    btnImgFf.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	forwardMp3();
		        }
		    });
		    
		    btnImgDwnl.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	dwnlImgAudio();
		        }
		    });
		    
		    btnImgDelete.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	deleteAudioFromSDAlert();
		        }
		    });
		    
		    btnToday.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	day = 0;
		        	showProgramListView();
		        }
		    });

		    btnTomorrow.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	day = 1;
		        	showProgramListView();
		        }
		    });
		    
		    btnAfterTomorrow.setOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	day = 2;
		        	showProgramListView();
		        }
		    });
		    
		    llStatus.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// In a topic list, a tap forces a reload of page 0 from the network, because
					// maxOffline -1 makes getAudioData skip the database; elsewhere it only clears
					// the status line.
					if (tabId==9) {
						if (MyFun.isOnline(ActivityAudio.this,true)) {
							page = 0;
							maxOffline = -1;
							getAudioData();
						}
					} else {
						tvStatus.setText("");
						imgRefresh.setVisibility(View.INVISIBLE);
						imgRefresh.clearAnimation();
					}
				}
			});
		    
		    lvAudio.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
				lvAudioRowClick(position);
			}});

		    lvAudioTopic.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,int position, long id) {
				// Paging and filters are reset before testAudioData so that getAudioDataFromDB
				// picks the plain topic query.
				posTopic = position;
				page = 0;
				showOffline = false;
				showFavour = false;
				
				testAudioData();
			}});
			
	        lvAudioTopic.setLongClickable(true);
	        lvAudioTopic.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					 // Consumes long presses on the list view itself.
					 return true;
				}
			});
			
    		lvAudio = MyFun.setOldListViewSelector(this, lvAudio);
    		lvAudioTopic = MyFun.setOldListViewSelector(this, lvAudioTopic);
	        
	        // Every progress change, including those set by UpdateSongTime, is copied to
	        // startTime, but the player seeks only on touch release, so dragging does not
	        // interrupt playback.
	        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		          @Override
		          public void onStopTrackingTouch(SeekBar seekBar) {
		              mp.seekTo((int) startTime);
		          }
		          @Override
		          public void onStartTrackingTouch(SeekBar seekBar) {
		          }
		          @Override
		          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		              startTime = progress;
		          }
	        });
	        
	        dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
	   	    
    		// Reset on each resume; with oneTimeOnly 0 the next UpdateSongTime run re-reads the
    		// duration.
    		day = 0;
    	    oneTimeOnly = 0;
    	    
    	    // Preferences are re-read on every resume, so changed settings take effect when the
    	    // user returns.
    	    pref = UserPrefData.getUserSettings(this);
    	    if (pref.keepScreenLists)
    	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// blokuje wygaszenie ekranu
    		
    	    lvProgram = MyFun.setListViewSelector(this, lvProgram, pref.nightMode);
    		lvAudio = MyFun.setListViewSelector(this, lvAudio, pref.nightMode);
    		lvAudioTopic = MyFun.setListViewSelector(this, lvAudioTopic, pref.nightMode);
    		
    	    tvMp3Title.setText(currentTitle);
    	    btnVideo.setVisibility(View.GONE); // domyślnie ukrywam mozliwość obejrzenia video z YouTube
	        
    		// Single-recording mode hides the tab menu and shows the second top menu.
    		if (setAudioId>=0) {
    			posMp3 = 0;
	    		llTopMenu.setVisibility(View.GONE);
	    		tvTitle.setVisibility(View.GONE);
	    		llTopMenu2.setVisibility(View.VISIBLE);
	    		webView = (WebView)findViewById(R.id.webview);
	            WebSettings settings = webView.getSettings();
	            settings.setJavaScriptEnabled(true);
	            settings.setDefaultTextEncodingName("utf-8");

	    		// Loads the one row with _id equal to setAudioId into index 0; showAudioListView
	    		// then starts it because autoPlayMp3 is set.
	    		getAudioDataFromDB();
	    		if (MyFun.isNotEmpty(videoCode))
	    			btnVideo.setVisibility(View.VISIBLE);
	    		
		    	// The web view replaces the list only when there is article text or a video code.
		    	if (MyFun.isNotEmpty(content) || MyFun.isNotEmpty(videoCode)) {
		    		
	    			int bkColor, timeColor, color;
	    			if (pref.nightMode) {
	    				bkColor = Color.BLACK;
	    				// Colors are written as #rrggbb through Integer.toHexString, which drops
	    				// leading zeros, so values must stay at or above 0x100000: 0xdddddd gives
	    				// #dddddd.
	    				color = 0xdddddd; // szary tekst tresci
	    				timeColor = 0xccddee; // szary tekstu w tytule
	    			} else {
	    				bkColor = Color.WHITE;
	    				color = 0x111111; // czarny tekst tresci
	    				timeColor = 0x202080; // granat tekstu w tytule
	    			}  			

			    	// The title is two sizes larger, e.g. fontSize 16 gives 18px.
			    	int iText = pref.fontSize; 
			    	int iTitle = iText + 2;
			    		
			    	String html, imageHtml = "";	   		 

			    	// A stored image link takes precedence over the video thumbnail.
			    	if (!(imgLink==null) && imgLink.length()>0) { 
			    		String imgLinkSrc = MyFun.URL_UPLOAD + imgLink;
						imageHtml ="<img align=\"left\" src=\"" + imgLinkSrc + "\" " +
								"style=\"padding-top:2px; padding-right:5px; padding-bottom:5px\">"; 	// ikona
					} else if (MyFun.isNotEmpty(videoCode)) {
			    		String imgLinkSrc = MyFun.URL_ING_YT_UPLOAD + videoCode + "/mqdefault.jpg";
						imageHtml ="<img align=\"center\" src=\"" + imgLinkSrc + "\"><br><br>"; 	// ikona
					}		 
			    		
			    	String headerHtml = "<head><meta charset=\"utf-8\"/></head>" +		// kodowanie utf-8
									"<body style=\"font-size:"+iText+"px; color:#"+ Integer.toHexString(color) +"\">"; // color tekstu tresci

			    	String div = "";
			    	String time = ""; 
			    		
			    	if (MyFun.isNotEmpty(currentTime)) 	// tworzę czas
			    		time = "<br><i>"+currentTime+"</i>";

					// naglowek html
		        	div += "<div style=\"text-align:center; font-size:"+iTitle+"px;color:#"+ Integer.toHexString(timeColor) +"\"><b>"+currentTitle+"</b>"+time+"</div></br>";

			    	html = headerHtml + div + imageHtml + content + "</body>"; 
			    		
			        webView.setBackgroundColor(bkColor);
			    	// With a null base URL, image sources must be absolute, which is why both are
			    	// built from MyFun URL prefixes.
			    	webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
			    	
			    	webView.setVisibility(View.VISIBLE);
			    	lvAudio.setVisibility(View.GONE);
	    		}
	    		
	    	} else {
	    		llTopMenu2.setVisibility(View.GONE);
	    		llPlayer.setVisibility(View.GONE);
	    		llPrevNext.setVisibility(View.VISIBLE);
	    		
	    		// If a recording was buffered earlier, this returns to its tab and row and
	    		// re-shows the player when it is still playing.
	    		if (tabId==9||tabId==2||tabId==3) {
	    			if (currentPos>=0 && currentTab>=0) {
	    				tabId = currentTab;
	    				posMp3 = currentPos;
	    				showAudioListView();
	    				if (mp!=null && mp.isPlaying()) {
	    					llPlayer.setVisibility(View.VISIBLE);
	    					llSeekBar.setVisibility(View.VISIBLE);
	    					llPrevNext.setVisibility(View.GONE);
	    				}
	    				
	    			} else     				
	    				showAudioListView();			
		    		showButtons();
		    		// Selects the row only when it lies within the reloaded list.
		    		if (posMp3>=0 && posMp3<audio.size()) {
			    		lvAudio.setSelection(posMp3);
		    		}
		    	} else if (tabId==1) {
		    		showPanel();
		    	}
	    	}
    	} catch (Exception e) {}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
    @Override
    protected void onResume() {
    	// Every resume rebuilds the whole UI state through InitializeUI.
    	super.onResume();
    	InitializeUI();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.listview, menu);
        return true;
    }    
    
	private void setCurrentAction(String action) {
		// Only the exact action ACTION_START marks the radio as playing; any other value clears
		// the flag.
		if(action.equals("ACTION_START")) {
			isRadioPlayed = true;
		} else {
			isRadioPlayed = false;
		}
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  	switch (item.getItemId()) {
	  		case R.id.action_refresh:
	  			// Page 0 makes getAudioData fetch the newest list from the network.
	  			page = 0;
	  			getAudioData();   
	  			return true;
			case R.id.action_settings:
				showSetting();
				return true;
			case R.id.action_close:
				closeActivity(); 
				return true;
		    case R.id.action_delete:
		    	deleteAudioListFromSDAlert();
			    return true;
			default:
				return super.onOptionsItemSelected(item);
	 	}
	}
	
    /**
     * Asks for confirmation before deleteAudioListFromSD clears the stored list of the topic at
     * posTopic.
     */
    private void deleteAudioListFromSDAlert() {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		 
		alertDialog.setTitle("Czyszczenie wiadomości");
		alertDialog.setIcon(R.drawable.m_close);
		alertDialog.setMessage(Html.fromHtml("Czy chcesz usunąć archiwalną listę audycji z kategorii \""+ topicName[posTopic] + "\"?")); // tresc
		 
        alertDialog.setButton("Tak", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	deleteAudioListFromSD(true);
            }
        });
        
		alertDialog.setButton2("Nie", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    }
		});
	       
        alertDialog.show();  // pokaż alert w oknie
    }
    
	/**
	 * On success, resets paging and maxOffline to 0, then testAudioData reloads the topic and
	 * fetches it when the update time is due.
	 */
	private void deleteAudioListFromSD(boolean msg) {
		if (AudioData.deleteOffline(this, posTopic)) {
			if (msg)
				MyFun.showInfo(this, "Lista archiwalna audycji z tej kategorii została usunięta z pamięci");
			page = 0;
			maxOffline = 0;
			testAudioData();
		} else if (msg) MyFun.showAlert(this, "Błąd usuwania listy z pamięci");
	}

	private void showSetting() {
		MyFun.showSetting(this);
	}
    
    /**
     * Clears offline mode and the refresh icon, and drops the selection unless statusMp3 is 1. An
     * exception such as a null list skips the remaining resets; the catch zeroes the row's
     * statuses only when the list and index are valid.
     */
    private void clearData() { 		// czyszczenie pamięci
    	try {
    		showOffline = false;
    		imgRefresh.setVisibility(View.INVISIBLE);
    		imgRefresh.clearAnimation();
    		if (posMp3>=0 && posMp3<audio.size() && audio.get(posMp3).statusMp3!=1)
    			posMp3 = -1;
    		prevPosMp3 = 0;
    	} catch (Exception e) {
    		if (!(audio==null) && posMp3>=0 && posMp3<audio.size()) {
    			audio.get(posMp3).statusMp3 = 0;
    			audio.get(posMp3).status = 0;
    		}
    	}
    }
    
    /**
     * Maps tabId to its panel; any unlisted value falls back to the topic list.
     */
    private void showPanel() {
		if (tabId==2) showDownloadedAudio();
		else if (tabId==3) showFavourAudio();
		else if (tabId==4||tabId==5) showProgramListView();
		else if (tabId==9) showSelectedTopicList();
		else showAudioTopicListView();
    }
    
    private void gotoBack() {
    	if (tabId==9) {
    		tabId = 1;
			clearData();
			showAudioTopicListView();
    	}
    }
    
    /**
     * Shows the cached rows at once, then fetches only when the topic was never updated or when
     * diff has reached pref.infoListRefresh in MyFun.UnitTime.godz units. For example, a limit of
     * 2 fetches at a diff of 3 and keeps the cache at a diff of 1.
     */
    private void testAudioData() {
    	isLoading = false;
    	updateTime = MyFun.getLastUpdateDate(this, "audio", posTopic);   	
    	maxOffline = MyFun.getMaxOffline(this, "audio", posTopic);   	
    	
		long diff = MyFun.getDiffTime(updateTime, MyFun.UnitTime.godz);
		getAudioDataFromDB();
		
		if (updateTime==0 || diff>=pref.infoListRefresh) {
			if (MyFun.isOnline(this,onlineTrybe))
				getAudioData();
			else
				onlineTrybe = false;
		} 			
    }

    private void showSelectedTopicList() {
    	tabId = 9;
    	showOffline = false;
    	showFavour = false;
    	getAudioDataFromDB();
    }
    
    /**
     * showOffline makes getAudioDataFromDB select only rows with status 3, newest download first.
     */
    private void showDownloadedAudio() {
    	tabId = 2;
    	showButtons();
    	showOffline = true;
    	showFavour = false;
		imgRefresh.clearAnimation();
		imgRefresh.setVisibility(View.INVISIBLE); 	
		tvTitle.setText("Pobrane nagrania MP3 (dostępne offline)");
		tvStatus.setText("Wybierz z listy pobraną audycję, aby posłuchać offline...");
		getAudioDataFromDB();
    }
    
    /**
     * showFavour selects rows with fav=1, newest marking first.
     */
    private void showFavourAudio() {
    	tabId = 3;
    	showButtons();
    	showOffline = false;
    	showFavour = true;
		imgRefresh.clearAnimation();
		imgRefresh.setVisibility(View.INVISIBLE); 	
		tvTitle.setText("Lista wybranych nagrań");
		tvStatus.setText("Wybierz z listy wybraną audycję, aby posłuchać...");
		getAudioDataFromDB();
    }

	/**
	 * A row flagged wantedDwnl starts the download for posMp3 and clears the flag. Otherwise a
	 * stale buffering or loading state (8 or more) on the previous row is cleared. Clicking
	 * another row while a track is active (statusMp3 1 to 7) stops that track and plays the new
	 * row, and clicking the same row toggles pause. After a link lookup succeeds,
	 * updateDBAudioAfterDetails re-enters here with statusMp3 9, which falls to the final play
	 * path.
	 */
	private void lvAudioRowClick(int position) {
		if (audio.get(position).wantedDwnl) {
			dwnlImgAudio();
			audio.get(position).wantedDwnl = false;
		} else if (posMp3>=0 && posMp3<audio.size()) {
    		if (prevPosMp3>=0 && audio.get(prevPosMp3).statusMp3>=8) {
    			audio.get(prevPosMp3).statusMp3 = 0;
    			setStatusMp3(prevPosMp3,0);
    		}
			prevPosMp3 = posMp3;
   			
			if (audio.get(posMp3).statusMp3>0 && audio.get(posMp3).statusMp3<8) {
    			if (position!=prevPosMp3) {
    				posMp3 = prevPosMp3;
    				stopListening();
    				posMp3 = position;
	    			playAudioIfExists();
	    		} else 
	    			pauseMp3();
    		} else {
    			prevPosMp3 = posMp3;
    			posMp3 = position;
    			playAudioIfExists();
    		}
		} else {
			posMp3 = position;
    		playAudioIfExists();
		}
    }
    
    /**
     * Stops playback and removes both repeating callbacks before finish, so neither fires
     * afterwards; failures are only logged.
     */
    private void closeActivity() {	
    	try {
			stopListening(); // wylacz nagranie audio
			progHandler.removeCallbacks(UpdateProgramNow);
			myHandler.removeCallbacks(UpdateSongTime);
			unregisterReceiver(dwnlReceiver);
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			finish();
    	} catch (Exception ex) {
    		Log.e("finish", ex.getMessage());
    	}
    }
	
	private Thread threadLoadAudio;
	private Thread threadDwnl;
	
	
    /**
     * Marks the row as loading (status 9) and resolves its MP3 link on a daemon thread; when
     * offline it only clears onlineTrybe.
     */
    private void loadAudio() {
		if (MyFun.isOnline(this,true)) { 	
			MyFun.gaScreen(this, "loadMp3");
			setStatusMp3(posMp3, 9);
			threadLoadAudio = new Thread() {public void run() {loadAudioData();}};
			threadLoadAudio.setDaemon(true);
			threadLoadAudio.setName("threadLoadAudio");
			threadLoadAudio.start();
		} else
			onlineTrybe = false;
    }
	
	/**
	 * Runs on the background thread. It stores the resolved link on the row and posts SUCCESS or
	 * NODATA to handler; nothing is posted when posMp3 is out of range.
	 */
	private void loadAudioData() {
		if (posMp3>=0 && posMp3<audio.size()) {
			String urlLink = getAudioMp3Link(audio.get(posMp3).audioPageLink);
			Message msg = new Message();

			if (!(urlLink==null) && urlLink.length() > 0) {
				audio.get(posMp3).audioMp3Link = urlLink; // zapisz link do pliku mp3
				msg.obj = "SUCCESS";
			} else {
				msg.obj = "NODATA";
			}
			handler.sendMessage(msg); // wyslij komunikat o zakonczeniu					
		}
	}
 
	/**
	 * Online, page 0 or any page beyond maxOffline goes to the network, and other pages come from
	 * the database: with maxOffline 3, page 4 fetches and page 2 reads locally. Offline, page is
	 * clamped to maxOffline before the database read.
	 */
	private void getAudioData() {
		if (MyFun.isOnline(this,false)) {
			imgRefresh.setVisibility(View.VISIBLE); 	
			imgRefresh.startAnimation(MyFun.anim_rotate(this));
			if (page==0 || page>maxOffline) {
				imgRefresh.setVisibility(View.VISIBLE); 	
				imgRefresh.startAnimation(MyFun.anim_rotate(this));
				if (page==0)
					tvStatus.setText("Pobieram najnowszą listę audycji...");
				else
					tvStatus.setText("Pobieram wcześniejsze audycje - strona " + page + "...");			

				threadGetAudioList = new Thread() {public void run() {getAudioListFromNet();}};
				threadGetAudioList.setDaemon(true);
				threadGetAudioList.setName("threadLoadAudio");
				threadGetAudioList.start();	
			} else
				getAudioDataFromDB();
		} else {
			if (page>maxOffline)
				page = maxOffline;
			onlineTrybe = false;
			getAudioDataFromDB();
		}
	}
	
    /**
     * Linear search by audioId; -1 when the finished download is not in the currently loaded list.
     */
    private int getEndedDownloadPos(long downloadId) {
    	for (int i=0; i<audio.size(); i++) { 
    		if (audio.get(i).audioId==downloadId) {
    			return i;
    		}
    	}
    	return -1;
    }
    
	/**
	 * AudioData turns the download id into the recording id and updates the database. If the row
	 * is the selected one and stopped, it plays now. If it is streaming (statusMp3 1 or 4), the
	 * position is saved so the re-prepared player can seek to it. Other rows only refresh their
	 * status display.
	 */
	private void saveAudioAfterDownload(long downloadId) {
		downloadId = AudioData.updateDBAudioAfterDownloadMP3(ActivityAudio.this, downloadId);		
		int endedDownloadPos = getEndedDownloadPos(downloadId);
		
		if (endedDownloadPos>=0) {
            try {
            	tvStatus.setText("Pobrałem " + audio.get(endedDownloadPos).filename);
        		MyFun.showInfoAlert(ActivityAudio.this, "NAGRANIE ZOSTAŁO POBRANE");
	          	
        		audio.get(endedDownloadPos).status = 3;
        		refreshListView(endedDownloadPos);
	  			if (endedDownloadPos==posMp3) {
	  				if (audio.get(endedDownloadPos).statusMp3==0) { // opcja KLIKNIĘCIE LINKU w buforze
	  					playAudio();
	  				} else if (audio.get(endedDownloadPos).statusMp3==1||audio.get(endedDownloadPos).statusMp3==4) {
	  					if (mp!=null) {
	  						startOfflineTime = mp.getCurrentPosition();
	  						mp.prepare(); // opcja PRZEKRECIC w sciagajacy sie - MUSI BYĆ
	  					}
	  				}
	  			} else
	  				setStatusMp3(endedDownloadPos,0); // ustaw status (info o pobranym mp3)		
            } catch (Exception ex) {
            }
        }
	}
	
    /**
     * A downloaded file is played directly, with its database status corrected to 3 first.
     * Otherwise, when online, the track is streamed.
     */
    private void playAudio() {
		if (posMp3>=0 && posMp3<audio.size()) {
			
			llPlayer.setVisibility(View.VISIBLE);

			if (audio.get(posMp3).getOfflineFile(storagePath)!=null) { 		// OFFLINE - mp3 jest pobrane
				if (audio.get(posMp3).status!=3)
					audio.get(posMp3).updateDBAudioAfterDownloadMP3(this);// uaktualnij status mp3
				beginMp3();	// odtwórz mp3
		  		
			} else if (MyFun.isOnline(this,true)) {			 			   // ONLINE  - mp3 nie jest pobrane
	  			beginMp3(); // rozpocznij odtwarzanie on-line
  				if (can_dwnl==1 || can_dwnl==2) 
  					dwnlAudio();	 // rozpocznij pobieranie nagrania, gdy jest ONLINE
			} 
	   }
	}
	
	/**
	 * Without a downloaded file (status below 3), the link is fetched first and wantedDwnl makes
	 * the handler's lvAudioRowClick start the download instead of playback. With status 3, the
	 * file is downloaded again, and downloadMp3 deletes the old copy.
	 */
	private void dwnlAudio() {
		if (posMp3>=0 && posMp3<audio.size()) {						

			imgRefresh.setVisibility(View.VISIBLE); 	
			imgRefresh.startAnimation(MyFun.anim_rotate(this));
			
			if (audio.get(posMp3).status<3) {
	  			audio.get(posMp3).wantedDwnl = true; // wymus pobranie danych i zacznij pobieranie MP3
	  			loadAudio();	
  			} else
  				dwnlImgAudio();
		}
	}
	
    /**
     * The download request is built on a daemon thread; completion arrives later through
     * dwnlReceiver.
     */
    private void dwnlImgAudio() {
		if (posMp3>=0 && posMp3<audio.size()) {						

			tvStatus.setText("Pobieram " + audio.get(posMp3).filename + "...");
			threadDwnl = new Thread() {public void run() {downloadMp3();}};
			threadDwnl.setDaemon(true);
			threadDwnl.setName("threadDwnl");
			threadDwnl.start();
		}
	}
	
	/**
	 * With a known link it plays at once. Otherwise loadAudio fetches the link, and the handler
	 * chain re-enters lvAudioRowClick, which then plays.
	 */
	private void playAudioIfExists() {
		// gdy strona nie ma info o mp3 wejdz i sprawdz czy jest
		if (posMp3>=0 && posMp3<audio.size()) {						
			if (audio.get(posMp3).audioMp3Link!=null && audio.get(posMp3).audioMp3Link.length()>0)
				playAudio();
			else 
	  			loadAudio();	
		}	
	}

	/**
	 * Chooses one of four queries by precedence: single recording, downloaded, favourites, then
	 * the topic page, and sets tabId to match. Empty favourites or downloads fall back to the
	 * topic panel with an alert. Exceptions are only stored in error.
	 */
	private void getAudioDataFromDB() {
	    try {
	    	isLoading = false;
			SQLiteDatabase dbptr = MyFun.openDB(this);
			String query;
			
			if (setAudioId>=0) {
				query = "SELECT _id, time, title, description, topic, pagelink, mp3link, dirpath, filename, downloadtime, status, fav FROM audiodb where _id=" + setAudioId;
			} else if (showOffline) {
				query = "SELECT _id, time, title, description, topic, pagelink, mp3link, dirpath, filename, downloadtime, status, fav FROM audiodb " +
						"where status=3 order by downloadtime desc limit " + pref.maxItemsCount; // pobrane lokalnie
				tabId = 2;
			} else if (showFavour) {
				tabId = 3;
				query = "SELECT _id, time, title, description, topic, pagelink, mp3link, dirpath, filename, downloadtime, status, fav FROM audiodb " +
						"where fav=1 order by favtime desc limit " + pref.maxItemsCount; // wybrane
			} else {
				int offset = 0;
				// Page 0 and page 1 both read the first 12 rows; page 3 reads from offset 24.
				if (page>0) 
					offset = (page - 1)*pageLimit;
	    		tabId = 9;
				query = "SELECT _id, time, title, description, topic, pagelink, mp3link, dirpath, filename, downloadtime, status, fav FROM audiodb " +
						"where topic="+ posTopic +" order by time desc limit " + pageLimit + " offset " + offset;
			}
			
			Cursor cursor = dbptr.rawQuery(query, null);
			audioCount = cursor.getCount();
			if (cursor.moveToFirst()) {
				audio = new ArrayList<AudioData>();
				do {
					long id = cursor.getLong(0);
					String time = cursor.getString(1);
					String title = cursor.getString(2);
					String descrip = cursor.getString(3);
					int topic = cursor.getInt(4);
					String pageLink = cursor.getString(5);
					String mp3Link = cursor.getString(6);
					String dirPath = cursor.getString(7);
					String filename = cursor.getString(8);
					long downloadTime = cursor.getLong(9);
					int status = cursor.getInt(10);
					int fav = cursor.getInt(11);
					
					// Topic 0 titles lose the label text, so Serwis informacyjny: X is shown as X.
					if (topic==0)
						title = title.replaceAll("Serwis informacyjny:", "").trim();
					
					AudioData audioData = new AudioData(id, time, title, descrip, topic, "", pageLink, mp3Link, dirPath, filename, downloadTime, status, fav);
					audio.add(audioData);
				} while (cursor.moveToNext());
				updateTime = MyFun.getLastUpdateDate(this, "audio", posTopic);
				refreshInfo = MyFun.getRefreshInfo(updateTime);
				imgRefresh.clearAnimation();
				if (refreshInfo.equals("Aktualne"))
		    		imgRefresh.setVisibility(View.INVISIBLE); 	// ukrywa ikone odswiezania
		    	else
		    		imgRefresh.setVisibility(View.VISIBLE); 	// pokazuje ikone odswiezania
				MyFun.gaScreen(this, "showAudioTopicList");
				showAudioListView();
			} else if (showFavour) {
				MyFun.showInfoAlert(this, "BRAK WYBRANYCH AUDYCJI AUDIO" + "\n" + "Zaznacz gwiazdkę przy audycji" + "\n" + "aby ją dodać do listy wybranych");
    			tabId = 1;
    			showFavour = false;
    			clearData();
    			showPanel();				
			} else if (showOffline) { 
				MyFun.showInfoAlert(this, "BRAK POBRANYCH AUDYCJI MP3");
    			tabId = 1;
    			showOffline = false;
    			clearData();
    			showPanel();
	    	} else {
	    		// An empty first page marks the topic as never loaded (maxOffline -1, updateTime
	    		// 0) so the next check fetches. An empty later page caps maxOffline below it: page
	    		// 4 empty gives 3, and the previous list is shown again.
	    		if (page==0 && audioCount==0) {
					maxOffline = -1; 
		    		updateTime = 0;
	    		} else {
		    		maxOffline = page-1;
					showAudioListView();
	    		}
	    	}
			cursor.close();
			dbptr.close();
		} catch(Exception ex) {
			error = String.valueOf(ex.getMessage());
		}
	}

	/**
	 * Runs on a background thread. Only the first response line is read, so the whole JSON must
	 * arrive on one line. Success is reported by getJSONAudioListData's own message; empty replies
	 * and exceptions post their text to handlerTitle.
	 */
	public int getAudioListFromNet() {	
		isLoading = true;
	    try {
	    	// fromtime lets the server limit the reply to items newer than the last update.
	    	URL url = new URL("http://radio.example/audio.php?topic=" + posTopic + "&page=" + page + "&fromtime=" + updateTime);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        // Twenty-second timeouts for both connecting and reading.
	        connection.setReadTimeout(20000); // milliseconds
	        connection.setConnectTimeout(20000); // milliseconds
	        connection.setRequestMethod("GET");
	        connection.setDoInput(true);
	        connection.connect(); 

			BufferedReader bfrd = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "utf-8"));
			String jsonData = bfrd.readLine();
			
			bfrd.close();
		
	        if (!(jsonData==null) && jsonData.length() > 0) {
	    		if (getJSONAudioListData(jsonData)) // pobiera dane w parze key-value
	    			error = "";
	    		else 
	    			error = "ERROR";
	            return 1;
	        } else {
	        	error = "Brak danych z serwisu";
	        	handlerTitle.sendMessage(handlerTitle.obtainMessage(0, error));
	            return -1;
	        }
		} catch (UnknownHostException e) {
			error = "NO CONNECT";
			handlerTitle.sendMessage(handlerTitle.obtainMessage(0, error));
			return -1;
		} catch (Exception ex) {
			error = String.valueOf(ex.getMessage());
			handlerTitle.sendMessage(handlerTitle.obtainMessage(0, error));
			return -1;
		}
	}
	
	/**
	 * Blocking call made from the link-loading thread. Only a first line ending in .mp3 counts as
	 * a link; every other outcome returns an empty string and sets error.
	 */
	public String getAudioMp3Link(String pageLink) {	
	    try {
	    	URL url = new URL("http://radio.example/mediadetails.php?f=getaudio&url=" + pageLink);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setReadTimeout(10000); // milliseconds
	        connection.setConnectTimeout(10000); // milliseconds
	        connection.setRequestMethod("GET");
	        connection.setDoInput(true);
	        connection.connect(); 

			BufferedReader bfrd = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "utf-8"));
			String data = bfrd.readLine();
			
			bfrd.close();
			
	        if (!(data==null) && data.length() > 0) {
	        	if (data.endsWith(".mp3"))
	        		return data;
	        	else {
	        		error = "NO DATA";
	        		return ""; 
	        	}
	        } else {
	        	error = "NO DATA";
	            return ""; 
	        }
		} catch (UnknownHostException e) {
			error = "NO CONNECT";
			return "";
		} catch (Exception ex) {
			error = String.valueOf(ex.getMessage());
			return "";
		}
	}
	
	/**
	 * Completes a link lookup on the main thread: it drops the thread reference, then saves the
	 * link and re-runs the row click, or resets the row on failure.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			
			try {
		    	String message = (String)msg.obj;
		    	
				if (threadLoadAudio!=null) {
					threadLoadAudio.interrupt();
					threadLoadAudio = null;
				}
		    	
				if (message.equals("SUCCESS")) { 
					updateDBAudioAfterDetails();
				} else 
					updateResetDBAudioDetails();
				
			} catch(Exception ex) {
			}
		}
	};
	
	/**
	 * Saves the link together with the topic's link, then lvAudioRowClick either starts the
	 * flagged download or plays the row.
	 */
	private void updateDBAudioAfterDetails() {
		if (posMp3>=0 && posMp3<audio.size()) {
			audio.get(posMp3).updateDBAudioAfterDetails(this, audio.get(posMp3).audioMp3Link, topicLink[posTopic]);
			lvAudioRowClick(posMp3);
		}
	}
	
	/**
	 * Clears the stored details, alerts the user and returns the row to the stopped state.
	 */
	private void updateResetDBAudioDetails() {
		if (posMp3>=0 && posMp3<audio.size()) {
			audio.get(posMp3).updateResetDBAudioDetails(this);
  			MyFun.showAlert(ActivityAudio.this, "Błąd pobieranie danych");
  			setStatusMp3(posMp3, 0);
		}
	}
	
    /**
     * Saves each entry from the last index down to 0 and sums what saveItemToDatabase returns. A
     * sum equal to pageLimit gives SUCCESS, e.g. 12, and any other positive sum gives ADD_NEW,
     * e.g. 5. A sum of 0 gives NO_PREV_DATA, and a server count of 0 gives NO_NEW_DATA.
     */
    public Boolean getJSONAudioListData(String jsonData) {  
    	int countItems = 0;
    	Message msg = new Message();
        
		try {	   
			JSONObject jObject = new JSONObject(jsonData);
        	audioCount = Integer.parseInt(jObject.getString("count"));
        	int topicId = Integer.parseInt(jObject.getString("topic"));
        	JSONArray jsonLink = jObject.getJSONArray("link");
        	JSONArray jsonTime = jObject.getJSONArray("time");
        	JSONArray jsonTitle = jObject.getJSONArray("title");
        	JSONArray jsonDescrip = jObject.getJSONArray("description");
        	   	
        	// A list of its own: the shown list is replaced on the main thread when the handler
        	// reloads it from the database.
        	ArrayList<AudioData> audio = new ArrayList<AudioData>();
       		SQLiteDatabase db = MyFun.openDB(this);

    		if (audioCount>0) {
	        	for (int i=audioCount-1; i >=0; i--) {
	        		AudioData audioData = new AudioData(i, jsonTime.getString(i), jsonTitle.getString(i), 
	        								  jsonDescrip.getString(i), topicId, jsonLink.getString(i));
	        		countItems = countItems + audioData.saveItemToDatabase(db);
	        		audio.add(audioData);
	        	}
				db.close();
					
		    	if (countItems==pageLimit)
		    		msg.obj = "SUCCESS"; 
		    	else if (countItems>0 && countItems!=pageLimit)
		    		msg.obj = "ADD_NEW"; 
		    	else
		    		msg.obj = "NO_PREV_DATA";
    		} else {
    			msg.obj = "NO_NEW_DATA";
       		}
       		
			// On page 0, a full page of new items resets maxOffline to 1; otherwise the stored
			// value is kept. On later pages, a page with items becomes the new maximum (page 3
			// gives 3) and an empty one gives page-1.
			if (page==0) {
				MyFun.saveLastUpdateDate(this, "audio", posTopic, false);
				if (countItems==pageLimit) // gdy pobierasz MAX nowosci z WWW
					maxOffline = 1;
				else
					maxOffline = MyFun.getMaxOffline(this, "audio", posTopic);
			} else {
				if (audioCount>0) {
					MyFun.saveMaxOffline(this, "audio", posTopic, page);
					maxOffline = page;
				} else
					maxOffline = page-1;
			}
			MyFun.saveMaxOffline(this, "audio", posTopic, maxOffline);
			
			// Posted after maxOffline is saved, so the handler's reload and page title use the new
			// value.
			handlerTitle.sendMessage(msg);
			return true;
		} catch (Exception ex) {
			Log.e("audio", String.valueOf(ex.getMessage()));
			msg.obj = "ERROR";
			handlerTitle.sendMessage(msg);
			return false;
		}
	}
    
	/**
	 * Runs on the main thread. All four list outcomes reload from the database and refresh the
	 * buttons; any other text is an error and is shown to the user.
	 */
	private Handler handlerTitle = new Handler() {	 

		@Override
        public void handleMessage(Message msg) {
			
			try {
				String message = (String)msg.obj;
				if (threadGetAudioList!=null) {
					threadGetAudioList.interrupt();
					threadGetAudioList = null;
				}
				
				if (!message.equals("SUCCESS") && !message.equals("ADD_NEW")) {
					if (message.equals("NO_NEW_DATA") || message.equals("NO_PREV_DATA")) {
						tvStatus.setText("OK");
						getAudioDataFromDB();
						showButtons();
					}	else {
						MyFun.showInfo(ActivityAudio.this, message);	
					}
				} else {
					tvStatus.setText("OK");
					getAudioDataFromDB();
					showButtons();
				}
			} catch(Exception ex) {
			}
		}
	};
	 
	/**
	 * The topic adapter is built only once, guarded by topicLoaded. Registering the list for a
	 * context menu makes a long press open the delete-list dialog through onCreateContextMenu.
	 */
	private void showAudioTopicListView() {
		tabId = 1;
		showButtons();
		tvTitle.setText("Kategorie tematyczne nagrań");
		tvStatus.setText("Wybierz tematykę audycji");
		imgRefresh.clearAnimation();
		imgRefresh.setVisibility(View.INVISIBLE);
		
		if (!topicLoaded) {
			audioTopic = new ArrayList<AudioTopicData>();
			for (int i=0; i < topicName.length; i++) {
				AudioTopicData model = new AudioTopicData(Integer.parseInt(topicId[i]), topicName[i], topicLink[i], topicDescription[i]);
				audioTopic.add(model);
			}
			AudioTopicListArrayAdapter adapter = new AudioTopicListArrayAdapter(this,R.layout.rowaudiotopic, audioTopic);

			try {
				lvAudioTopic.setAdapter(adapter);	   
				registerForContextMenu(lvAudioTopic);
				topicLoaded = true;
			} catch (Exception e) {
	    		
	 		}
			MyFun.gaScreen(this, "showAudioCategory");
		}
	 
	 }
	
	/**
	 * Rebinds the list with a new adapter. A single recording starts playing once; in the
	 * recording tabs the selected row's status is redrawn, with -1 meaning keep the current value.
	 */
	private void showAudioListView() {
		if (audio != null) {
			AudioListArrayAdapter adapter = new AudioListArrayAdapter(this, R.layout.rowaudio, audio);

			try {
				showButtons();
				lvAudio.setAdapter(adapter);  
				registerForContextMenu(lvAudio);

				if (autoPlayMp3 && setAudioId>=0) { // auto start VOD mp3
					posMp3 = 0;
					beginMp3();
					autoPlayMp3 = false;
				} else if (tabId==2 || tabId==3 || tabId==9)  { 
					if (setAudioId>=0)
						setStatusMp3(posMp3,1);
					else
		    			setStatusMp3(posMp3,-1);
				}
			} catch (Exception e) {
				MyFun.showAlert(ActivityAudio.this, e.getMessage());    		
			}
		}
		
		if (tabId==9) {
			String title = topicName[posTopic];
			// The page label is clamped into 1 to maxOffline and shown only when more than one
			// page is stored: page 0 with maxOffline 5 reads str. 1/5.
			int p = page;
			if (page<1) p = 1;
			if (p>maxOffline) p = maxOffline;
			
			if (maxOffline>1)
				title = title + " - str. "+p+"/"+maxOffline;	
			
			tvTitle.setText(title);  
			tvTitle2.setText(title);
		}
	}
	
	/**
	 * A paused track resumes through pauseMp3; any other state restarts the track through
	 * beginMp3.
	 */
	private void playMp3() {
		if (posMp3>=0 && posMp3<audio.size()) {
	        if (audio.get(posMp3).statusMp3==2) { // pauza		        
		        pauseMp3();
	        } else        	
	        	beginMp3();
		}
	}
	
    /**
     * Any existing player is stopped first. The row is marked as buffering (8), and startListening
     * prepares the new player off the main thread.
     */
    private void beginMp3() {
		if (posMp3>=0 && posMp3<audio.size()) {
			
	        llPlayer.setVisibility(View.GONE);
			
			if (mp != null)
				stopListening();
			
			setStatusMp3(posMp3,8);
		    threadBuf = new Thread() {
				public void run() {startListening();}};
		    threadBuf.start();
		}
	}
    
	/**
	 * Receives the buffering result on the main thread. currentTab and currentPos are set before
	 * setStatusMp3 runs, because setStatusMp3 updates the UI only while currentTab equals tabId.
	 */
	private Handler bufHandler = new Handler() {	 

		@Override
		public void handleMessage(Message msg) {
			String message = (String)msg.obj;			
			
			if (threadBuf!=null) {
				threadBuf.interrupt();
				threadBuf = null;
				currentTitle = MyFun.prepareText(audio.get(posMp3).audioTitle);
				tvMp3Title.setText(currentTitle);			
				currentTab = tabId;
				currentPos = posMp3;
			}

			if (message.equals("SUCCESS")) { 
				startMp3AfterPrepare();
			} else if (message.equals("OFFLINE")) { 
				// Re-runs the online check before resetting the row.
				MyFun.isOnline(ActivityAudio.this, true);
				setStatusMp3(posMp3,0);
			} else { 
				setStatusMp3(posMp3,0);
			}
		}
	};
	
	private Thread threadBuf;
	
	/**
	 * Runs on the buffering thread and stops the radio first so the two never overlap. Status 2 is
	 * first resolved to 1 or 3 by checking the file. Status 1 streams from MP3_URL_DIR plus the
	 * link, status 3 plays the local file, and other values report ERROR. Playback already starts
	 * here before the result is posted.
	 */
	private void startListening() { 
		int i = -1;
	    try {
			if (posMp3>=0 && posMp3<audio.size()) {
	
				stopRadioListening(); // wylacz radio
	
				if (audio.get(posMp3).status==2) {
					if (audio.get(posMp3).getOfflineMp3Path(storagePath)=="") {	// mimo istnienia pliku mp3 w bazie
						audio.get(posMp3).status = 1;
						audio.get(posMp3).updateDBAudioAfterDeleteMP3(ActivityAudio.this);		// uaktualnij bazę
					} else {
						audio.get(posMp3).status = 3;
						AudioData.updateDBAudioAfterDownloadMP3(ActivityAudio.this, audio.get(posMp3).audioId);	// uaktualnij bazę
					}
				}
	
				if (audio.get(posMp3).status==1) { // audio bez cache'u (online)
	
					if (MyFun.isOnline(this,false)) {
						mp = new MediaPlayer();
						String dataSource = MyFun.MP3_URL_DIR + audio.get(posMp3).audioMp3Link;
						mp.setDataSource(dataSource);
	                	mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
	                	
						mp.setOnCompletionListener(new OnCompletionListener() { 
						    public void onCompletion(MediaPlayer arg0) { 	
						    	stopListening();
						    	tvStatus.setText("Odtwarzanie zakończone");
						    } 
						});		
						mp.prepare();
						mp.start();
						i = 1;
					} else i = -1;
	
				} else	if (audio.get(posMp3).status==3) { 	// audio w cache (offline)
					String mp3filename = audio.get(posMp3).getOfflineMp3Path(storagePath);
					mp = new MediaPlayer();
	                mp.setDataSource(mp3filename);
					mp.setOnCompletionListener(new OnCompletionListener() {
					    @Override
					    public void onCompletion(MediaPlayer mediaPlayer) {
					    	stopListening();
					    	tvStatus.setText("Odtwarzanie zakończone");
					    }
					});
					mp.prepare();
					mp.start();
					i = 2;
				} else
					i = 0;
								
				Message msg = new Message();
				
				// The outcome is mapped to a message: -1 gives OFFLINE, 1 or 2 gives SUCCESS, and
				// 0 gives ERROR.
				if (i==-1) msg.obj = "OFFLINE";
				else if (i>0) msg.obj = "SUCCESS";
				else msg.obj = "ERROR"; 
	
	    		bufHandler.sendMessage(msg); // wyslij komunikat
			}
	    } catch (Exception ex) {
			Message msg = new Message();
			msg.obj = "ERROR";  
    		bufHandler.sendMessage(msg); // wyslij komunikat
	    }
	}
	
	private void startMp3AfterPrepare() {
		try {
			if (posMp3>=0 && posMp3<audio.size()) {
				llPlayer.setVisibility(View.VISIBLE);
				llSeekBar.setVisibility(View.VISIBLE);
					
				// Applies a position saved when a download completed during streaming, then clears
				// it.
				if (startOfflineTime>=0) {
					startTime = startOfflineTime;
					startOfflineTime = -1;
					mp.seekTo((int)startTime);
				}
				
				// File status 1 or 2 shows the online playing state and 3 shows the offline one.
				if (audio.get(posMp3).status==1 || audio.get(posMp3).status==2) {
					setStatusMp3(posMp3,1);
				} else if (audio.get(posMp3).status==3) {
					setStatusMp3(posMp3,3);
				}
				
				mp.start();
				// The position updater starts almost at once and then reschedules itself every 500
				// ms.
				myHandler.postDelayed(UpdateSongTime, 1);
			}
		} catch (Exception ex) { 
			Log.i("Exception", "Error: " + ex); 
		}
	}

	/**
	 * Toggles between pause and play; when mp is null the exception is only logged.
	 */
	private void pauseMp3() {
		try {
			if (mp.isPlaying()) {
				mp.pause();
				setStatusMp3(posMp3,2);
			} else {
				mp.start();
				if (posMp3>=0 && audio.get(posMp3).status==3)
					setStatusMp3(posMp3,3);
				else
					setStatusMp3(posMp3,1);
			}
			
			if (mp.isPlaying()) {
				llPlayer.setVisibility(View.VISIBLE);
				llPrevNext.setVisibility(View.GONE);
			}
		} catch (Exception ex) { 
			Log.i("Exception", "Error: " + ex); 
		}
	}
	
	/**
	 * Releases the player and resets timing only when a player exists. The player panel stays
	 * visible in single-recording mode so the track can be replayed.
	 */
	private void stopListening() { // zawsze zerowanie
		try {
			if (mp!=null) {
				mp.stop(); // zatrzymaj nagranie
				mp.release(); // zwolnij z pamięci			
				myHandler.removeCallbacks(UpdateSongTime); // uaktualnianie pozycji
				oneTimeOnly = 0; // zeruje na nowo ustawienie maksymalnego czasu audycji
		        startTime = 0; // zerowanie czasu
		        finalTime = 0; // -//-
		        setStatusMp3(posMp3,0);
			}
			if (setAudioId<0)
				llPlayer.setVisibility(View.GONE);
		} catch (Exception ex) { 
			Log.i("Exception", "Error: " + ex); 
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through closeActivity, so leaving the screen also stops playback.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
    /**
     * Latest failure text from network, download and database helpers; each failure overwrites it.
     */
    private String error;
    
    @SuppressLint("NewApi")
	private boolean downloadMp3() {
    	File file;
    	try {
    		if (posMp3>=0 && posMp3<audio.size()) {
    			file = audio.get(posMp3).getOfflineFile(storagePath);
	    		if (!(file==null))
	    			file.delete(); // usun jesli istnieje
	    		
	    		File dir = audio.get(posMp3).getDestinationDir(storagePath);	
	    		if (!(dir==null)) {
		    		Uri downloadUri = Uri.parse(MyFun.MP3_URL_DIR + audio.get(posMp3).audioMp3Link);
		    		DownloadManager.Request request = new DownloadManager.Request(downloadUri);        		        		
		    		request.setDestinationUri(Uri.fromFile(new File(dir, downloadUri.getLastPathSegment())));	     
		    		error = "";
		    		downloadID = dm.enqueue(request);
		    		
		    	    AudioData.updateDBAudioBeforeDownloadMP3(ActivityAudio.this, audio.get(posMp3).audioId, downloadID); // zapisz informacje do bazy
	    		} else {
					error = "Katalog docelowy dla zapisywanych nagrań nie istnieje";
					return false;
	    		}
	    		
	    	} else
	    		return false;
	    	
	    	return true;
		} catch (IllegalArgumentException e) {
			error = "Nie można pobrać pliku. Menedżer pobierania jest wyłączony w Twoim systemie";
	    	return false;
		} catch (Exception e) {
			error = "Error " + e.getMessage();
	    	return false;
		}
	}
    
	/**
	 * A negative argument keeps the stored radioStatus; each known status sets the label, the
	 * background, the icon and isRadioPlayed.
	 */
	private void showBtnRadioStatus(int status) {
		if (status>=0) 
			radioStatus = status;
		imgRefresh.setVisibility(View.GONE);
		imgRefresh.clearAnimation();
		
		if (radioStatus==1) { 
			labCommand.setText("ZATRZYMAJ");
			llStartStopRadio.setBackgroundResource(R.drawable.bg2); // plytka
			tvStatus.setText("Odtwarzam radio na żywo - wciśnij stop, aby zatrzymać...");
			imgStart.clearAnimation();
			imgStart.setImageBitmap(decodeImage(R.drawable.m_stop));
			isRadioPlayed = true;
		} else if (radioStatus==0 || radioStatus==-1) {
 			labCommand.setText("SŁUCHAJ");
			llStartStopRadio.setBackgroundResource(R.drawable.bg_btn); // wypukla
			tvStatus.setText("Wciśnij START, aby słuchać Radia Maryja na żywo");
			imgStart.clearAnimation();
			imgStart.setImageBitmap(decodeImage(R.drawable.m_listen));
			isRadioPlayed = false;
		} else if (radioStatus==8) { 
			labCommand.setText(Html.fromHtml("<font color='red'>Serwer streamingu Radia Maryja obecnie nie odpowiada!</font><br>Spróbuj ponownie..."));
			llStartStopRadio.setBackgroundResource(R.drawable.bg_btn); // wypukla
			tvStatus.setText("Problem: Prawdopodobne przeciążenie serwera");
			imgStart.clearAnimation();
			imgStart.setImageBitmap(decodeImage(R.drawable.m_listen));
			isRadioPlayed = false;
		} else if (radioStatus==9) { 
			labCommand.setText("ŁĄCZĘ...");
			llStartStopRadio.setBackgroundResource(R.drawable.bg2); // plytka			
			tvStatus.setText("Czekaj, trwa łącczenie z Radiem Maryja...");
			imgStart.setImageBitmap(decodeImage(R.drawable.m_loader));
			imgStart.startAnimation(MyFun.anim_rotate(this));
			isRadioPlayed = false;
		}
	}
    
    /**
     * Resets every tab background, highlights the one for tabId and shows its layout. In the
     * schedule it highlights the selected day. In a topic list it sets the paging buttons from
     * page and maxOffline.
     */
    private void showButtons() { 
    	btnTopics.setBackgroundResource(R.drawable.bg_btn); // reset
    	btnDwnl.setBackgroundResource(R.drawable.bg_btn);
    	btnFavour.setBackgroundResource(R.drawable.bg_btn);
    	btnRadio.setBackgroundResource(R.drawable.bg_btn);
    	
    	switch (tabId) {
	    	case 1:
		    	btnTopics.setBackgroundResource(R.drawable.bg2);
		    	llAudioTopic.setVisibility(View.VISIBLE);
		    	llAudio.setVisibility(View.GONE);
		    	llRadio.setVisibility(View.GONE);			    	
		    break;
	    	case 2:
		    	btnDwnl.setBackgroundResource(R.drawable.bg2);
		    	llAudioTopic.setVisibility(View.GONE);
		    	llAudio.setVisibility(View.VISIBLE);
		    	llRadio.setVisibility(View.GONE);			    	
	    	break;
	    	case 3:
		    	btnFavour.setBackgroundResource(R.drawable.bg2);
		    	llAudioTopic.setVisibility(View.GONE);
		    	llAudio.setVisibility(View.VISIBLE);
		    	llRadio.setVisibility(View.GONE);			    	
	    	break;
	    	case 4:
	    		btnRadio.setBackgroundResource(R.drawable.bg2);
				llAudioTopic.setVisibility(View.GONE);
				llAudio.setVisibility(View.GONE);
				llRadio.setVisibility(View.VISIBLE);
			break;
	    	case 9:
	    		btnTopics.setBackgroundResource(R.drawable.bg2);
		    	llAudioTopic.setVisibility(View.GONE);
		    	llAudio.setVisibility(View.VISIBLE);
		    	llRadio.setVisibility(View.GONE);			    	
	    	break;
    	}
    	
    	int pad = MyFun.getDensityPadding(this, 10); // poprawiam standardowy padding w guziku (w px)
    	btnTopics.setPadding(0, pad, 0, 0);
    	btnDwnl.setPadding(0, pad, 0, 0);
    	btnFavour.setPadding(0, pad, 0, 0);
    	btnRadio.setPadding(0, pad, 0, 0);
    	btnClose.setPadding(0, pad, 0, 0);
    	
    	if (tabId==4) { 
    		btnToday.setBackgroundResource(R.drawable.bg_btn);
	    	btnTomorrow.setBackgroundResource(R.drawable.bg_btn);
	    	btnAfterTomorrow.setBackgroundResource(R.drawable.bg_btn);
	    	
	    	switch (day) {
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
	    	
    		llPrevNext.setVisibility(View.GONE);
    	} else if (tabId==9) {
    		// The older-page button is hidden on the newest page when at most one page is stored,
    		// or when page has reached maxOffline; page 2 with maxOffline 5 shows it.
    		if ((page==0 && maxOffline<=1) || page>=maxOffline)
    			MyFun.setBtnEnabled(btnPrevPage, 2); // ukryj
    		else
    			MyFun.setBtnEnabled(btnPrevPage, 1); // NIE-aktywny    		
    		
    		if (page<=1) {
    			MyFun.setBtnEnabled(btnCurrentPage, 0); // ukryj
    			MyFun.setBtnEnabled(btnNextPage, 0); // ukryj

    			tvStatus.setText(refreshInfo);
    			imgRefresh.clearAnimation();
    			if (refreshInfo.equals("Aktualne"))
    				imgRefresh.setVisibility(View.INVISIBLE); 	// ukrywa ikone odswiezania
    			else
    				imgRefresh.setVisibility(View.VISIBLE); 	// pokazuje ikone odswiezania
    			
    		} else {
    			// On older pages the status line shows the time range from the last row to the
    			// first row of the page.
    			MyFun.setBtnEnabled(btnCurrentPage, 1); // enabled
    			MyFun.setBtnEnabled(btnNextPage, 1); // enabled
    			String time2 = audio.get(audio.size()-1).audioTime;
    			String time1 = audio.get(0).audioTime;
    			tvStatus.setText(Html.fromHtml("<b>"+time2 + "</b>" + " -  " + "<b>"+time1+"</b>"));
    			imgRefresh.setVisibility(View.INVISIBLE); // ukrywa ikone odswiezania
    			imgRefresh.clearAnimation();
    		} 
    	} else
    		llPrevNext.setVisibility(View.GONE);
    }

    /**
     * Rebinds a single row by passing its current child view to the adapter instead of resetting
     * the whole list; errors are ignored.
     */
    private void refreshListView(int pos) {
    	try {
			int visiblePosition = lvAudio.getFirstVisiblePosition();  
			View view = lvAudio.getChildAt(pos - visiblePosition);  
			lvAudio.getAdapter().getView(pos, view, lvAudio); 
    	} catch (Exception ex) {}
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
 
    	// On the topic tab a long press opens the delete-list dialog instead of a menu; the
    	// schedule tab gets no menu.
    	if (tabId==1||tabId==4) { // Context Menu z wybraniem tematu (tab = 1)
    		if (tabId==1) {
		        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		        posTopic = info.position;
	    		deleteAudioListFromSDAlert();		
    		}
    		return;
    	}
    	
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
 			
        // Remembers the old selection, then makes the long-pressed row current. The second item
        // offers deletion for downloaded rows (status 3) and download otherwise.
        if (posMp3>=0 && posMp3<audio.size())
        	prevPosMp3 = posMp3;
        
        posMp3 = info.position;
 
        String menuTitle;
   
        if (audio.get(posMp3).status==3)
            menuTitle = "Usuń z karty SD";
        else
            menuTitle = "Pobierz na SD";
 
        String[] menuItems = {"Odtwórz od początku", menuTitle};
        
        menu.setHeaderTitle(audio.get(posMp3).audioTitle);
        
        for (int i = 0; i<menuItems.length; i++) {
        	menu.add(Menu.NONE, i, i, menuItems[i]);
        }
    } 
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids 0 and 1 match the order in which onCreateContextMenu adds the items.
        switch (item.getItemId()) {
	        case 0:
	        	startMp3FromBegin();	// Odtwórz od początku
	        	return true;
	        case 1:
	        	dwnlOrDeleteAudio();    // Zapisz lub usuń nagranie z SD
		        return true;
	        default:
	            return false;
        }
    }
 
    private void dwnlOrDeleteAudio() {
    	// Acts on posMp3, which the context menu has already set to the long-pressed row.
    	if (audio.get(posMp3).status==3) 
    		deleteAudioFromSD();
    	else
    		dwnlAudio();
    }
    
    private void startMp3FromBegin() {
    	// beginMp3 always stops the current player, so the track restarts from zero.
    	beginMp3();
    }
    
    private void deleteAudioFromSDAlert() {
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();	 
		alertDialog.setTitle("Usuwanie nagrania");
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setMessage(Html.fromHtml("Czy chcesz usunąć nagranie" + "\n\"" + audio.get(posMp3).filename + "\" ?")); // tresc
		 
        alertDialog.setButton("Tak", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	deleteAudioFromSD();
            }
        });
        
		alertDialog.setButton2("Nie", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    }
		});
	       
        alertDialog.show();  // pokaż alert w oknie
    }
    
    /**
     * The database row is marked as not downloaded even when the file was already missing.
     */
    private void deleteAudioFromSD() {
		File file = audio.get(posMp3).getOfflineFile(storagePath); // zwraca plik

		if (!(file==null)) {
			file.delete(); // usun plik z dysku
			MyFun.showInfoAlert(this, "Nagranie \"" + audio.get(posMp3).filename + "\" zostało usunięte z karty SD");
		} else
			MyFun.showAlert(this, "Nagranie \"" + audio.get(posMp3).filename + "\" nie istnieje");
		audio.get(posMp3).updateDBAudioAfterDeleteMP3(ActivityAudio.this);
		refreshListView(posMp3);	
    }
    
 	/**
 	 * Changes nothing while currentTab differs from tabId. A status of 0 or more is stored on the
 	 * row; a negative status reads the stored one. The refresh icon spins for 1, 8 and 9 and is
 	 * hidden for 0, 2, 3 and negatives. The download and delete buttons are updated only for
 	 * statuses below 8.
 	 */
 	private void setStatusMp3(int pos, int status) {
 		if (currentTab==tabId) {
 			
			if (status>=0)
				audio.get(pos).statusMp3 = status;
			else if (pos>=0)
				status = audio.get(pos).statusMp3;
			
			switch (status) {
				case 0: // STOP
					tvStatus.setText("Odtwarzanie zatrzymane");		
					btnImgPlay.setVisibility(View.VISIBLE);
					btnImgStop.setVisibility(View.GONE);
					llSeekBar.setVisibility(View.GONE);
				break;
				case 1: // PLAY ON-LINE
					tvStatus.setText("Odtwarzam on-line...");		
			    	llPlayer.setVisibility(View.VISIBLE);
					btnImgPlay.setVisibility(View.GONE);
					btnImgPause.setVisibility(View.VISIBLE);
					btnImgStop.setVisibility(View.VISIBLE);
					llSeekBar.setVisibility(View.VISIBLE);	
				break;
				case 2: // PAUSE
					tvStatus.setText("Nagranie wstrzymane - wciśnij Play, aby kontynuować...");	
			    	llPlayer.setVisibility(View.VISIBLE);
					btnImgPlay.setVisibility(View.VISIBLE);
					btnImgPause.setVisibility(View.GONE);
					btnImgStop.setVisibility(View.VISIBLE);
					llSeekBar.setVisibility(View.VISIBLE);	
				break;
				case 3: // PLAY OFF-LINE
					tvStatus.setText("Odtwarzam w trybie off-line...");
			    	llPlayer.setVisibility(View.VISIBLE);
					btnImgPlay.setVisibility(View.GONE);
					btnImgPause.setVisibility(View.VISIBLE);
					btnImgStop.setVisibility(View.VISIBLE);
					llSeekBar.setVisibility(View.VISIBLE);	
				break;
				case 8: // BUFF
					tvStatus.setText("Buforuję nagranie...");
			    	llPlayer.setVisibility(View.GONE);
				break;
				case 9: // LOAD
					tvStatus.setText("Czekaj, pobieram łącze do nowego nagrania...");
			    	llPlayer.setVisibility(View.GONE);
				break;
			}
			
			// Paging is shown only in a topic list with the track stopped and outside
			// single-recording mode.
			if (tabId==9 && status==0 && setAudioId<0)
				llPrevNext.setVisibility(View.VISIBLE);
			else
	    		llPrevNext.setVisibility(View.GONE);
			
			if (pos>=0 && pos<audio.size()) {
				
				if (status<=3 && status!=1) {
			    	imgRefresh.setVisibility(View.INVISIBLE); 
					imgRefresh.clearAnimation();
				} else {
		    		imgRefresh.setVisibility(View.VISIBLE);		
			    	imgRefresh.startAnimation(MyFun.anim_rotate(this));
				}

				if (status<8) {
					int state = audio.get(pos).status;
					if (state==3)
						btnImgDelete.setVisibility(View.VISIBLE);
					else
						btnImgDelete.setVisibility(View.GONE);
					if (state==1)
						btnImgDwnl.setVisibility(View.VISIBLE);
					else
						btnImgDwnl.setVisibility(View.GONE);
				}
				refreshListView(pos);
			}
 			
 		}
	}

	/**
	 * The first run after a reset reads the duration into the seek bar maximum. Every run shows
	 * the position and reposts itself after 500 ms until stopListening or closeActivity removes
	 * it.
	 */
	private Runnable UpdateSongTime = new Runnable() { 
		@SuppressLint("NewApi")
		public void run() { 
			if (oneTimeOnly == 0) {
				finalTime = mp.getDuration(); 
				seekbar.setMax( (int)finalTime);
				endTimeField.setText(getTimeFormat(finalTime)); // maksymalny czas
				oneTimeOnly = 1;
			}
			startTime = mp.getCurrentPosition();
			startTimeField.setText(getTimeFormat(startTime));// ustawia bieżący czas
			seekbar.setProgress((int)startTime);         
		    myHandler.postDelayed(this, 500);
		} 
	};  
	 
	/**
	 * The argument holds milliseconds, e.g. 125000 becomes 125 seconds before formatting.
	 */
	private String getTimeFormat(double seconds) {
		return MyFun.showTimeFromSec(
				(int) TimeUnit.MILLISECONDS.toSeconds((int) seconds));
	}
	 
	public void forwardMp3() {
		// sprawdza czy istnieje juz caly plik po przewinieciu
	    // jest positon + czasem o ktory przesunac 
	    if ((int) startTime + forwardTime <= finalTime) {
	    	startTime += forwardTime; // jak tak to przewija o wybrany czas
	        mp.seekTo((int) startTime);
	    } 
	}
	 
	public void rewindMp3() {
	    // sprawdza czy niebedzie mniejsze o 0
	    if ((int) startTime - backwardTime > 0) {
	        startTime -= backwardTime;
	        mp.seekTo((int) startTime);
	    } 
	} 

	/**
	 * Switches to the schedule tab and downloads the selected day's schedule on a daemon thread;
	 * offline it only shows a message.
	 */
	private void getProgramData() {
		if (MyFun.isOnline(this, true)) {
			tabId = 4;
			imgRefresh.setVisibility(View.VISIBLE); 	
			imgRefresh.startAnimation(MyFun.anim_rotate(this));
			tvStatus.setText("Czekaj, pobieram program audycji na " + MyFun.formatDate(progDateTab[day]) + "..."); 
			
			threadProgList = new Thread() {
				public void run() {getProgramListFromNet();}};
			threadProgList.setDaemon(true);
			threadProgList.setName("threadProgList");
			threadProgList.start();		
		
		} else tvStatus.setText("Włącz połączenie internetowe, aby pobrać program TV");
	}
	
	/**
	 * Runs on the schedule thread and aborts if interrupted after connecting. The first response
	 * line is parsed, and empty replies and exceptions are posted as text to handlerProg.
	 */
	public int getProgramListFromNet() {		
	    try {
	    	URL url = new URL("http://radio.example/program.php?day=" + day);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setReadTimeout(20000); // milliseconds
	        connection.setConnectTimeout(20000); // milliseconds
	        connection.setRequestMethod("GET");
	        connection.setDoInput(true);
	        connection.connect();
	        	        
	        if (Thread.interrupted()) 
    			throw new InterruptedException(); // komenda przerywa dzialanie watku i skacze do catcha
	    		        
			BufferedReader bfrd = new BufferedReader(new InputStreamReader(
					connection.getInputStream(), "utf-8"));
			String data = bfrd.readLine();
			
			bfrd.close();
			
	        if (!(data==null) && data.length() > 0) {
	    		if (getJSONProgramListData(data)) // pobiera dane w parze key-value
	    			return 1;
	    		else {
	    			error = "Error";
	    			return 0;
	    		}
	        } else {
	        	error = "Brak danych z serwisu";
	        	handlerProg.sendMessage(handlerProg.obtainMessage(0, error));
	            return -1;
	        }
		} catch (UnknownHostException e) {
			error = "NO CONNECT";
			handlerProg.sendMessage(handlerProg.obtainMessage(0, error));
			return -1;
		} catch (Exception ex) {
			error = String.valueOf(ex.getMessage());
			handlerProg.sendMessage(handlerProg.obtainMessage(0, error));
			return -1;
		}
	}
	
    /**
     * The server's date replaces progDateTab[day], so the later database read by date finds what
     * was just saved. Entries that fail to parse are skipped one by one.
     */
    public Boolean getJSONProgramListData(String jsonData) {  
    	Message msg = new Message();
		try {	   
			JSONObject jObject = new JSONObject(jsonData);
        	
	    	int count = Integer.parseInt(jObject.getString("count"));
	    	String date = jObject.getString("date");
	    	progDateTab[day] = date;
	    	JSONArray jsonTime = jObject.getJSONArray("time");
	    	JSONArray jsonTitle = jObject.getJSONArray("title");
        	
        	prog = new ArrayList<ProgramData>();
    		SQLiteDatabase db = MyFun.openDB(this);
        	for (int i=0; i < count; i++) {
        		try {
	        		ProgramData progData = new ProgramData(i, date, jsonTime.getString(i), jsonTitle.getString(i));
	        		prog.add(progData);
        		} catch (Exception ex) {}
        	}

        	ProgramData.saveProgram(db, date, prog);
 			
			db.close();
    		msg.obj = "SUCCESS";
			handlerProg.sendMessage(msg);
			return true;
		} catch (Exception ex) {
			msg.obj = "BŁĄD W POBIERANIU PROGRAMU\n NA DZIEŃ " + MyFun.formatDate(progDateTab[day]);  
			handlerProg.sendMessage(msg);
			return false;
		}
	}
    
	/**
	 * On SUCCESS it re-reads the saved schedule from the database; any other text is shown as an
	 * alert.
	 */
	private Handler handlerProg = new Handler() {	 		
		@Override
        public void handleMessage(Message msg) {
			try {
				String message = (String)msg.obj;
				if (threadProgList!=null) {
					threadProgList.interrupt();
					threadProgList = null;
				}
				if (message.equals("SUCCESS")) {
					tvStatus.setText("Program audycji został pobrany");
					readProgramDataFromDB();
				} else {
					MyFun.showAlert(ActivityAudio.this, message);
					imgRefresh.clearAnimation();
					imgRefresh.setVisibility(View.INVISIBLE);
				}
			} catch(Exception ex) {
			}
		}
	};
	
	/**
	 * Reads the day's entries by date and caches them in prog0, prog1 or prog2. When there are
	 * none, it fetches from the network, which calls back here after saving.
	 */
	private void readProgramDataFromDB() {
	    try {
			SQLiteDatabase dbptr = MyFun.openDB(this);
			Cursor cursor = dbptr.rawQuery("SELECT _id, date, time, title FROM progdb where date=?", new String[] { progDateTab[day] });
			cursor.getCount();
			if (cursor.moveToFirst()) {
				prog = new ArrayList<ProgramData>();
				do {
					long id = cursor.getLong(0);
					String date = cursor.getString(1);
					String time = cursor.getString(2);
					String title = cursor.getString(3);
					ProgramData progData = new ProgramData(id, date, time, title);
					prog.add(progData);
				} while (cursor.moveToNext());
				imgRefresh.clearAnimation();
		    	if (refreshInfo.equals("Aktualne"))
		    		imgRefresh.setVisibility(View.INVISIBLE); 	// ukrywa ikone odswiezania
		    	else
		    		imgRefresh.setVisibility(View.VISIBLE); 	// pokazuje ikone odswiezania
		    	switch (day) {
			    	case 0: prog0 = prog; break;
			    	case 1: prog1 = prog; break;
			    	case 2: prog2 = prog; break;
		    	}
				showProgramListView();
			} else { // brak danych w bazie to pobierz z WWW
				getProgramData();
			}
			cursor.close();
			dbptr.close();
		} catch(Exception ex) {
		    error = String.valueOf(ex.getMessage());
		}
	}

	/**
	 * Uses the per-day cache or reads it. For today it also starts refreshing the current entry
	 * every pref.programRefresh seconds; other days stop that refresh.
	 */
	private void showProgramListView() {
		tabId = 4;
		switch (day) {
			case 0: prog = prog0; break;
			case 1: prog = prog1; break;
			case 2: prog = prog2; break;
		}

		if (prog != null) {
			ProgramListArrayAdapter adapter = new ProgramListArrayAdapter(this, prog);

			try {
				lvProgram.setAdapter(adapter);	   
				registerForContextMenu(lvProgram);
				showButtons();  
				tvTitle.setText("Program Radia Maryja na " + dayTab[day] + " ["+ MyFun.formatDate(progDateTab[day]) + "]");
				
				if (day==0) { // włącz gdy zaczynasz program od dzisiejszego dnia
					showProgramNow();
					progHandler.postDelayed(UpdateProgramNow, 1000 * pref.programRefresh); // uaktualnianie pozycji listview
				} else
					progHandler.removeCallbacks(UpdateProgramNow);
 
				MyFun.gaScreen(this, "showRadioProgram");
				
			} catch (Exception e) {}
		} else			
			readProgramDataFromDB(); // pobierz dane dla wybranego dnia
        
	}

    /**
     * Triggered by the first service reply when the intent asked for auto-start.
     */
    private void startAutoRadio() {
   		tabId = 4;
   		autoRadio = false;
  		showProgramListView();
  		startRadioListening();
    }
    
	private Runnable UpdateProgramNow = new Runnable() {
		@SuppressLint("NewApi")
		@Override
		public void run() {
			showProgramNow();
			progHandler.postDelayed(this, 1000 * pref.programRefresh);
	        }
	};

	/**
	 * Converts each HH:mm start to a number and takes the entry before the first later one. At
	 * 14:05 (1405), with starts 06:00, 14:00 and 15:30, the index is 1. If the first start is
	 * already later, the range 00:00 to that start is shown, and the last entry runs until 24:00.
	 */
	private void showProgramNow() {  // wyswietla aktualny program
		try {
			TextView mNowProg =(TextView) findViewById(R.id.tvProgramNow);
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
	
			if (prog0!=null && prog0.size()>0) {
	
		    	int timeS = Integer.parseInt(MyFun.getCurrentDate("HHmm")); // bieżący czas
		    	
		    	int pos = prog0.size()-1; // po ostatnim starcie trwa ostatnia audycja
		    	for (int i=0; i<prog0.size(); i++) {
			    	int timeP = Integer.parseInt(prog0.get(i).progTime.replace(":", ""));
		    		if (timeP>timeS) {
		    			pos = i-1;
		    			break;
		    		} 
		    	}
	
		    	String text  = "Audycja z poprzedniego dnia";
		    	String timeEnd = "00:00";
		    	String timeStart = "23:59";
		    	String timePlay = MyFun.getCurrentDate("HH:mm:ss");
		    	String timeFrom = "00:00";
		    	String timeTo = "00:00";

		    	if (pos==-1) {    		
		    		text = "Audycja z poprzedniego dnia";
		    		timeStart = "00:00";
		    		timeFrom = "00:00";
		    		timeTo = prog0.get(pos+1).progTime;
		    		timeEnd = timeTo + ":00";
					TextView mtvNowTimeFrom =(TextView) findViewById(R.id.tvTimeFrom);
					TextView mtvNowTimeTo =(TextView) findViewById(R.id.tvTimeTo);
					mtvNowTimeFrom.setText(timeFrom);
					mtvNowTimeTo.setText(timeTo);
					mNowProg.setText(text);
		    	} else {
					timeStart = prog0.get(pos).progTime + ":00";
					String nextTime = pos+1 < prog0.size() ? prog0.get(pos+1).progTime : "24:00";
		    		timeEnd = nextTime + ":00";
					TextView mtvNowTimeFrom =(TextView) findViewById(R.id.tvTimeFrom);
					TextView mtvNowTimeTo =(TextView) findViewById(R.id.tvTimeTo);
					mtvNowTimeFrom.setText(prog0.get(pos).progTime);
					mtvNowTimeTo.setText(nextTime);
					mNowProg.setText(Html.fromHtml(prog0.get(pos).progTitle));
					currentTitle = prog0.get(pos).progTitle;
					lvProgram.setSelection(pos);
				}
		    	
		    	lvProgram.performItemClick(lvProgram.getAdapter().getView(pos, null, null), pos, pos);
		    	// The progress maximum is the entry's length and the progress is the elapsed time:
		    	// 14:00 to 15:30 gives 5400 s, and at 14:05 progress is 300.
		    	progressBar.setMax(getDivTime(timeStart, timeEnd)); // ustaw max
				progressBar.setProgress(getDivTime(timeStart, timePlay)); // ustaw pozycje
	    	} else
	    		mNowProg.setText("...");
	    } catch (Exception e) {}
	}

	/**
	 * Difference in seconds between two HH:mm:ss values, e.g. 14:00:00 to 14:05:00 gives 300; a
	 * parse failure gives 0.
	 */
	private int getDivTime (String timeStart, String timeStop) {
	    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
	    Date d1 = null;
	    Date d2 = null;
	    try {
	        d1 = simpleDateFormat.parse(timeStart);
	        d2 = simpleDateFormat.parse(timeStop);
	    } catch (ParseException e) {
	       return 0;
	    }
	    // Get the represented date in milliseconds
	    long diff = d2.getTime() - d1.getTime();

	    return (int)(diff/1000); // czas w sekundach
	}
	
	private void startStopRadio() {
		// Toggles by isRadioPlayed, which only service replies and showBtnRadioStatus update.
		tabId = 4; 
		if (isRadioPlayed)
			stopRadioListening();
		else
			startRadioListening();
	}
	
	private static Intent serviceIntent;
	
	/**
	 * Each request reuses serviceIntent with a new action and attaches receiver, so the service's
	 * reply comes back through onReceiveResult.
	 */
	private void getRadioStatus() {  
		serviceIntent.setAction("eklo.slownictwo.intent.action.GETSTATUS");
		serviceIntent.putExtra("status",receiver);
		
		AudioService.enqueueWork(this, serviceIntent);
	}
	
	private void startRadioListening() {
		if (MyFun.isOnline(this, true)) {
			// Shows the connecting state (9) first; receiver treats the change from 9 to 1 as the
			// start of playback.
			showBtnRadioStatus(9);
			serviceIntent.setAction("eklo.slownictwo.intent.action.START");
			serviceIntent.putExtra("status",receiver);  
			AudioService.enqueueWork(this, serviceIntent);
		}
	}
	
	private void stopRadioListening() {
		serviceIntent.setAction("eklo.slownictwo.intent.action.STOP");
		serviceIntent.putExtra("status",receiver); 
		AudioService.enqueueWork(this, serviceIntent);
		// Stopping the radio also removes the notification and cancels the sleep timer.
		clearNotification();
		stopTimer();
	}
	
 	private Bitmap decodeImage(int id) {
 		return BitmapFactory.decodeResource(getResources(),	id);
 	}
 	
	/**
	 * Finds the recording by setAudioId, then its article by page link, trying the multimedia
	 * prefix before the exact link. Articles tied to an RSS id take their text from the RSS store
	 * and save it back. Returns an empty string when nothing matches or an exception occurs.
	 */
	private String getContentForAudio() {	// pobiera danie z bazy dla tresci artykulu
		String content = "";
	    SQLiteDatabase db = null;
		try {
			db = MyFun.openDB(this);
			selAudio = AudioData.getAudioData(db, setAudioId);
			InfoData info = InfoData.getInfoData(db, 0, "multimedia/" + selAudio.audioPageLink); // najpierw sprobuje
			if (info==null)
				info = InfoData.getInfoData(db, 0, selAudio.audioPageLink); // a dopiero pozniej dokladnie
			if (!(info==null)) {

				if (info.rssId>0) {
					content = Article.getContentFromRss(db, info.rssId);	
					InfoData.saveContentForInfoId(db, info.id, content);	// zapisuje content do bazy 
				} else
					content = info.content;	
				
				imgLink = info.imgLink;
				currentTitle = info.title;
				currentTime = info.time;
			}
			db.close();
			return content;
		} catch (Exception ex) {
			db.close();
			return content;
		}
	}
	
	private void playYouTubeVideo() {
		// An active recording is stopped before the video opens.
		if (audio.get(posMp3).statusMp3==1 || audio.get(posMp3).statusMp3==3) 
			stopListening();
    	MyFun.showYouTubeVideo(this, videoCode, pref.showFullVideoScreen);
	}
	
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
    public class RadioReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
    }
    
	/**
	 * Created on the main thread, so results arrive there. statusCode keeps the previous status: a
	 * change from 9 (connecting) to 1 posts the notification and starts the sleep timer, while
	 * repeated 1 replies do neither.
	 */
	ResultReceiver receiver = new ResultReceiver(new Handler()) {
	    @Override
	    protected void onReceiveResult(int resultCode, Bundle resultData) {
	        super.onReceiveResult(resultCode, resultData);
	        if (resultCode == RESULT_OK) {
	        	if (autoRadio) {
	        		startAutoRadio();
	        		radioStatus = 9;
	        	}
	        	int statusCode = radioStatus;
	        	radioStatus = resultData.getInt("radioStatus", statusCode);
	        	
	        	if (radioStatus==1) {
	        		isRadioPlayed = true;
	        		tabId = 4;
	        		if (statusCode==9) {
	        			showNotification(currentTitle, "");
						startTimer(radioTimerTime, 1);
	        		}
				} else
	        		isRadioPlayed = false;
				
				showPanel();
            	showBtnRadioStatus(radioStatus);
			 }
	    }
	};

	/**
	 * Tapping the notification reopens this activity on the radio tab with status 1, through a
	 * back stack built by TaskStackBuilder. The fixed id makes each call replace the previous
	 * notification.
	 */
	public void showNotification(String text, String text2) {

		Intent intent = new Intent(this, ActivityAudio.class);
		
		intent.putExtra("tabId", 4);
	    intent.putExtra("setId", 4); // wchodzi w zakladke TabRadio
		intent.putExtra("radioStatus", 1);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addNextIntentWithParentStack(intent);
		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
		
		if (channelId==null) // pobiera channelId
			channelId = createNotificationChannel(this, text, text2);

		// NotificationCompat.Builder pobiera channelId
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
		builder.setContentTitle(text);  
		builder.setContentText(text2);
		builder.setAutoCancel(false); // gdy TRUE to powiadomienie JEST KASOWANE przy KLIKNIĘCIU
		builder.setContentIntent(pendingIntent); // powiąż z intent
		builder.setSmallIcon(R.drawable.logo_radiomaryja);
		
		// Allows you to update the notification later on.
		NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
	}
	
	public void clearNotification() {
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFICATION_ID); // usun notification, gdy radio stop
	}
	
	// Create Channel ID from API 26
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.O)
	public static String createNotificationChannel(Context ctx, String title, String text) {
		NotificationChannel channel;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_LOW;
			channel = new NotificationChannel(CHANNEL_ID, title, importance);
			channel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			channel.setDescription(text);
			channel.setSound(null, null); // powiadomienie bez dźwięku
			
			// Init notificationManager on create the channel
			NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
			}
		return CHANNEL_ID;
	}
		
	// DELAY TIMER -----------------------------------------------------------------------------------------------------------------
	
	private String twoDigits(int n) {
	    // Pads to two digits: 5 gives 05 and 12 stays 12.
	    return (n<=9) ? ("0"+n) : (n+"");
	}
	
	/**
	 * The argument holds seconds, and minutes are not wrapped into hours: 3725 gives 62:05.
	 */
	private String timerFormat(long millis) {
	    long seconds = millis % 60;
	    return twoDigits((int)Math.floor(millis / 60)) + ":" + twoDigits((int)seconds % 60);
	}
	
	/**
	 * Sleep-timer length in seconds. 99999 exceeds the two-hour limit and means off; the field is
	 * static, so the choice survives activity recreation.
	 */
	private static int radioTimerTime = 99999;
	
	public void startTimer(int secondTick, int interval) {
		// Runs for secondTick seconds and ticks every interval seconds; finishing stops the radio.
		timer = new CountDownTimer(secondTick*1000, 1000 * interval) { // 60*60 = 1 h | 60 = 1 min
	    	
	    	@Override
	    	public void onTick(long millisUntilFinished) {
	    		long msRest = millisUntilFinished / 1000;
	    		String timeStr = "Wyłączenie za " + timerFormat(msRest);
	    		// Within two hours of the end the notification shows the countdown; longer
	    		// remaining times show a prompt to open the panel.
	    		if (msRest<=2*60*60) // mniej niz 2 h
	    			showNotification(currentTitle, timeStr);
	    		else 
	    			showNotification(currentTitle, "Otwórz panel radiowy >>");
	    	}

	    	@Override
	    	public void onFinish() {
	    		stopRadioListening();
	    	}
	    };
	    timer.start();
	}
	
	public void stopTimer() {
	    if(timer!=null) 
	    	timer.cancel();
	}
	
	/**
	 * Cycles off, 10, 30, 60, 90, 120 minutes and back to off; 99999 falls into the first branch
	 * and becomes 600. If the radio is stopped it starts, and receiver starts the timer once
	 * playback is confirmed; otherwise the timer restarts at once.
	 */
	private void setRadioTimer() {
		if (radioTimerTime>50000) // 10 min czyli 600
			radioTimerTime = 10*60;
		else if (radioTimerTime<=10*60) // 30 min
			radioTimerTime = 30*60;
		else if (radioTimerTime<=30*60) // 1 h
			radioTimerTime = 60*60;
		else if (radioTimerTime<=60*60) // 1,5 h
			radioTimerTime = 90*60;
		else if (radioTimerTime<=90*60) // 2 h
			radioTimerTime = 120*60;
		else if (radioTimerTime<=2*60*60) // timer wyłączony
			radioTimerTime = 99999;
		
		if (radioTimerTime<=2*60*60) {
			int min = radioTimerTime/60;
			Toast.makeText(getApplicationContext(), "WYŁĄCZENIE RADIA ZA " + min + " MIN." , Toast.LENGTH_SHORT).show();
		} else
			Toast.makeText(getApplicationContext(), "TIMER ZOSTAŁ WYŁĄCZONY", Toast.LENGTH_SHORT).show();
		
		vibrate();
		if (!isRadioPlayed)
			startRadioListening();
		else {
			stopTimer();
			startTimer(radioTimerTime, 1);
		}
		
	}
	
	/**
	 * A 100 ms pulse to confirm the timer change; API 26 and later use VibrationEffect.
	 */
	private void vibrate() {
        Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) 
			vib.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
		else //deprecated in API 26 
			vib.vibrate(100);
	}
}
