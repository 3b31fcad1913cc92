/*
 * Runs start, stop, close and status requests one after another on JobIntentService's worker
 * thread, sharing a static MediaPlayer and a static status code. Starting prepares the stream
 * synchronously and plays it; stopping or closing releases the player and shuts the service down.
 * After each request the current status goes back to the caller's ResultReceiver under
 * "radioStatus". Status is 9 while preparing, 1 when playing, 0 when stopped and 8 after a failed
 * start.
 */
package eklo.tvtrwam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import java.util.ArrayList;

public class AudioService extends JobIntentService {

  private static final String TAG_AUDIO_SERVICE = "AUDIO_SERVICE";
  public static final int UNIQUE_JOB_ID = 8989;
  private static MediaPlayer mediaPlayer;
  /**
   * Static, so the value lasts across service instances and is what a GETSTATUS request reports.
   */
  public static int status;

  public static final String ACTION_STOP = "eklo.slownictwo.intent.action.STOP";
  public static final String ACTION_START = "eklo.slownictwo.intent.action.START";
  public static final String ACTION_CLOSE = "eklo.slownictwo.intent.action.CLOSE";
  public static final String ACTION_GETSTATUS = "eklo.slownictwo.intent.action.GETSTATUS";
  public static final String BUNDLED_LISTENER = "status";

  //radio url (MARYJA_URL is primary, MARYJA_URL2 is 2nd)
  private static String radioUrl = MyFun.RADIO_MARYJA_URL;

  static void enqueueWork(Context context, Intent work) {
    // Every enqueue for this service uses the same job id, which JobIntentService requires for one
    // service class.
    enqueueWork(context, AudioService.class, UNIQUE_JOB_ID, work);
  }

  @Override
  public void onHandleWork(Intent intent) {
    if(intent != null){
      final String action = intent.getAction();
      Log.d(TAG_AUDIO_SERVICE, "onStartCommand: " + action);
      // An action not listed changes nothing, but the current status is still sent back below.
      switch (action) {
        case ACTION_START:
          startAudioService();
          break;
        case ACTION_STOP:
          stopAudioService();
          break;
        case ACTION_CLOSE:
          stopAudioService();
          break;
        case ACTION_GETSTATUS:
          status = getAudioStatusService();
          break;
      }
    }

    try {
      // A reply is attempted for every intent; a missing receiver or a null intent throws here,
      // the empty catch swallows it, and no reply is sent.
      ResultReceiver rec = intent.getParcelableExtra(BUNDLED_LISTENER);
      Bundle bundle = new Bundle();
      bundle.putInt("radioStatus", status);
      rec.send(Activity.RESULT_OK, bundle);
    }catch(Exception e){}
  }

  @Override
  public void onCreate(){
    super.onCreate();
  }

  /*
  Start and restart player
   */
  private void startMediaPlayer(){
    try {
      ArrayList<String> options = new ArrayList<String>();
      options.add("--aout=opensles");
      options.add("--rtsp-tcp");
      options.add("-vvv"); // verbosity
      options.add("--no-video");

      //set status loader
      status = 9;
      if (mediaPlayer != null) mediaPlayer.release();
      mediaPlayer = new MediaPlayer();
      mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
      mediaPlayer.setVolume(1.0f, 1.0f);

      // Only API level 26 exactly switches to the second address here; later levels keep the
      // current one.
      if(Build.VERSION.SDK_INT == Build.VERSION_CODES.O){
        radioUrl = MyFun.RADIO_MARYJA_URL2;
      }

      if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
        mediaPlayer.setDataSource(radioUrl);
        // prepare blocks until the stream is ready; this is acceptable here only because
        // onHandleWork runs off the main thread.
        mediaPlayer.prepare();
        mediaPlayer.start();
        status = 1;
      } else {
        mediaPlayer.release();
        status = 0;
      }
    } catch (Exception e) {
      //set fefault url for radio 2nd
      radioUrl = MyFun.RADIO_MARYJA_URL2;
      Log.e(TAG_AUDIO_SERVICE, "ERROR !!! - " + e.getMessage());
      // The player is released and set to null so that startAudioService's null check and
      // stopMediaPlayer both skip it.
      if (mediaPlayer != null) mediaPlayer.release();
      mediaPlayer = null;
      status = 8;
    }
  }

  /*
  Stop player
   */
  private void stopMediaPlayer(){
    try {
      if (mediaPlayer != null) {
        // Status becomes 0 only if the player was playing, so after a failed start status stays 8:
        // start fails, status is 8 and the player is null, then a stop leaves status at 8.
        if (mediaPlayer.isPlaying()) {
          mediaPlayer.stop();
          status = 0;
        }
        mediaPlayer.release();
        mediaPlayer = null;
      }
    }catch(Exception e){
      Log.e(TAG_AUDIO_SERVICE, "ERROR !!! - " + e.getMessage());
      status = 0;
    }
  }

  /*
  Get player status
  Returnes int
   */
  private int getAudioStatusService(){
    return status;
  }

  /*
  Start get audio service from URL
  Returnes int (1 = play, 8 = error)
   */
  private int startAudioService(){
    int rtn = 8;
    startMediaPlayer();
    // The null check is needed because a failed start leaves mediaPlayer null.
    if(mediaPlayer != null && mediaPlayer.isPlaying()){
      rtn = 1;
    }
    if(rtn == 1) {
      Log.d(TAG_AUDIO_SERVICE, "Start Audio service.");
      //notify status to widget
      sendBroadcast(new Intent(this, MyWidgetIntentReceiver.class).setAction("ACTION_START"));
    }
    return rtn;
  }

  /*
  Stop Audio service.
   */
  private void stopAudioService(){
    stopMediaPlayer();
    stopForeground(true);
    Log.d(TAG_AUDIO_SERVICE, "Stop Audio service.");
    sendBroadcast(new Intent(this, MyWidgetIntentReceiver.class).setAction("ACTION_CLOSE"));
    stopSelf();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(TAG_AUDIO_SERVICE, "onDestroy");
  }
}
