/*
 * Plays the stream from MyFun's URL inside a started service. An intent whose START_PLAY extra is
 * true calls play, which prepares the player asynchronously. An incoming or answered call stops
 * playback. The static radioStatus tracks progress (9 preparing, 1 playing, 0 stopped, 8 failed),
 * and the call listener checks it before stopping. isPlaying guards both play and stop, so
 * repeated requests do nothing. onDestroy stops playback and unregisters the call listener.
 */
package eklo.tvtrwam;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class MusicService extends Service {
	/**
	 * Created in onCreate; stop releases it and sets it to null, and play makes a new one when it
	 * is null.
	 */
	private MediaPlayer mediaPlayer = null;
	private final Handler handler = new Handler();
	private static final int NOTIFICATION_ID = 2;
	/**
	 * Static, so it is shared across instances: -1 before any play, 9 while preparing, 1 once
	 * started, 0 after stop, 8 when the stream cannot be opened or prepared.
	 */
	private static int radioStatus = -1;
	/**
	 * Set once the stream has been handed to prepareAsync, before it is ready. Cleared by stop and
	 * by the error listener.
	 */
	private boolean isPlaying = false;
	private Notification notification = null;
	private NotificationManager notificationManager = null;

    private static final String CHANNEL_ID = "RM_02";

    public static String START_PLAY = "START_PLAY";
    public static String STOP_PLAY = "STOP_PLAY";
    
    /**
     * Kept as a field so that onDestroy can unregister the same listener instance.
     */
    private PhoneStateListener phoneStateListener;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mediaPlayer = new MediaPlayer();

	      // Stops the radio when a call comes in or is taken
	      phoneStateListener = new PhoneStateListener() { 
	          @Override
	          public void onCallStateChanged(int state, String incomingNumber){ 
		        	  // Ringing and off-hook both stop playback, but only while it is playing (1)
		        	  // or preparing (9). Idle does nothing, so the radio is not restarted after
		        	  // the call.
		        	  switch (state) {
		              
		              case TelephonyManager.CALL_STATE_IDLE:
		            	  break;
		              
		              case TelephonyManager.CALL_STATE_OFFHOOK:
		        		  if(radioStatus == 1 || radioStatus == 9){
		  					  stop();
		        		  }
		                  break;
		              
		              case TelephonyManager.CALL_STATE_RINGING:
		      	          if(radioStatus == 1 || radioStatus == 9){
		  					  stop();
		      	          }
		                  break;
		              
		              default:
		                  break;
		              }

				super.onCallStateChanged(state, incomingNumber); 
	          }       
	};
TelephonyManager mgr = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
// When the manager is unavailable, no listener is registered and calls do not stop playback.
if(mgr != null) {
    mgr.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// A null intent, as a sticky restart can deliver, or a missing extra leaves the service
		// running without playing.
		if (intent != null && intent.getBooleanExtra(START_PLAY, false)) play();
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
	
	@SuppressLint("NewApi")
	private void play() {

		if(!isPlaying){

    		try {
    			if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
    			
    	        Intent notificationIntent = new Intent(this.getBaseContext(), ActivityAudio.class);
    	        notificationIntent.putExtra("autoRadio", false);
    	        notificationIntent.putExtra("setId", 4);
    	        notificationIntent.putExtra("radioStatus", 1);

    	        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
   	            		   	 Intent.FLAG_ACTIVITY_SINGLE_TOP);
    
   	    	    PendingIntent contentIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT);

                // Set before preparing starts, so a call that arrives during preparation still
                // triggers stop.
                radioStatus = 9;
             
    			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    			
    			// The stream is prepared asynchronously: it starts, and the status turns to 1, once it
    			// is ready. A stream that cannot be opened or prepared sets the error status 8.
    			try {
    				mediaPlayer.setDataSource(MyFun.RADIO_MARYJA_URL);
    				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
    					@Override
    					public void onPrepared(MediaPlayer mp) {
    						mp.start();
    						radioStatus = 1;
    					}
    				});
    				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
    					@Override
    					public boolean onError(MediaPlayer mp, int what, int extra) {
    						// Reset returns the player to idle after the error. Returning true
    						// marks the error as handled, so no completion callback follows.
    						mp.reset();
    						radioStatus = 8;
    						isPlaying = false;
    						stopForeground(true);
    						return true;
    					}
    				});
    				mediaPlayer.prepareAsync();
    			    
    			} catch (Exception e) {
    				// A failing setDataSource or prepareAsync resets the player and is rethrown as
    				// IllegalStateException, so the outer handler sets status 8.
    				mediaPlayer.reset();
    				throw new IllegalStateException(e);
    			}

    	        // Reached only when prepareAsync was called without throwing, so a failed start
    	        // leaves isPlaying false and a later play can retry.
    	        isPlaying = true;
    			
    		} catch (IllegalArgumentException e) {
    			e.printStackTrace();
    		} catch (SecurityException e) {
    			e.printStackTrace();
    		} catch (IllegalStateException e) {
    			e.printStackTrace();
    			
    			radioStatus = 8;

                stopForeground(true);
    		}
		}
	}

	private void stop() {
		if(isPlaying){
			// Cleared first, so a second stop from the call listener or onDestroy returns at once.
			isPlaying = false;
			if (mediaPlayer != null) {
	            // A player that is still preparing cannot be stopped, only released.
	            if (radioStatus == 1) mediaPlayer.stop();
	            // Releasing frees the player in any state.
	            mediaPlayer.release();
	            // Setting it to null lets play build a fresh player next time and keeps onDestroy
	            // from releasing it again.
	            mediaPlayer = null;
	            radioStatus = 0;
	        }
			stopForeground(true);
		}
	}
    
    @Override
    public void onDestroy() {
    	stop();
    	// Releases a player that stop did not, such as the one made in onCreate that never played.
    	if (mediaPlayer != null) mediaPlayer.release();
    	TelephonyManager mgr = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
    	if (mgr != null) mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    	super.onDestroy();
    }
	
	private Runnable sendUpdatesToUI = new Runnable() {
		public void run() {
			sendRadioStatus();
			if(radioStatus==1){
				handler.postDelayed(this, 3000);
			}
		}
	};

	public static final String BROADCAST_ACTION = "eklo.tvtrwam.action.SendRadioStatus";

	private void sendRadioStatus() {
		Intent intent = new Intent(BROADCAST_ACTION);
		intent.putExtra("radioStatus", radioStatus);
		sendBroadcast(intent);
	}

}
