/*
 * Streams the radio address from MyFun through one static MediaPlayer whenever JobScheduler starts
 * this job. scheduleJob submits the fixed JOB_INFO, and isScheduled looks for a pending job with
 * the same id. onStartJob replaces any earlier player and starts an asynchronous prepare, which
 * starts playback once the stream is ready. The player is static, so it outlives any single
 * service instance, and each start releases the one before it.
 */
package eklo.tvtrwam;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import java.util.List;

public class AudioJobService extends JobService {

  /*
   Initial a new JobService
  */

    private static final String TAG_AUDIO_SERVICE = "AUDIO_SERVICE";
    /**
     * The same id is used to build JOB_INFO and to recognise the job in isScheduled.
     */
    public static final int UNIQUE_JOB_ID = 9876;
    /**
     * Static so every instance of the service reaches the same player; it is reassigned only
     * inside startMediaPlayer and cleared only by stopMediaPlayer.
     */
    private static MediaPlayer mediaPlayer;
    public int status = -1;
    private static final int NOTIFICATION_ID = 1234;
    public static final String ACTION_STOP = "eklo.slownictwo.intent.action.STOP";
    public static final String ACTION_START = "eklo.slownictwo.intent.action.START";
    public static final String ACTION_CLOSE = "eklo.slownictwo.intent.action.CLOSE";
    public static final String ACTION_GETSTATUS = "eklo.slownictwo.intent.action.GETSTATUS";

    public static final String BUNDLED_LISTENER = "status";

    /*
    Inserts a request in the JobScheduler.
     */
    public static void scheduleJob(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // JobScheduler replaces an already scheduled job with the same id, so repeated calls leave
        // a single pending job.
        scheduler.schedule(JOB_INFO);
        Log.i("PhotosContentJob", "JOB SCHEDULED!");
    }

    /*
    Check if our job has already been scheduled.
     */
    public static boolean isScheduled (Context context) {
        JobScheduler scheduler = context.getSystemService
                (JobScheduler.class);

        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        if (jobs == null) {
            return false;
        }

        // Any pending job with UNIQUE_JOB_ID counts as scheduled; an empty list falls through to
        // false.
        for (int i = 0; i < jobs.size(); i++) {
            if (jobs.get(i).getId() == UNIQUE_JOB_ID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built once when the class loads, so every scheduleJob call submits the same request for this
     * service's component.
     */
    static final JobInfo JOB_INFO = new JobInfo.Builder(UNIQUE_JOB_ID,new ComponentName("eklo.tvtrwam", AudioJobService.class.getName())
    ).build();
    final Handler mHandler = new Handler();
    /**
     * Reschedules the job first and then reports the running one finished without a retry; it
     * relies on mRunningParams holding the current job's parameters.
     */
    final Runnable mWorker = new Runnable() {
        @Override public void run() {
            scheduleJob(AudioJobService.this);
            jobFinished(mRunningParams, false);
        }
    };
    JobParameters mRunningParams;
    @Override public boolean onStartJob(final JobParameters jobParameters) {
        startMediaPlayer();
        // Returning false tells JobScheduler the job's work is done, so it does not wait for a
        // jobFinished call.
        return false;
    }
    @Override public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to retry the job when it is stopped early.
        return false;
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
            // The old player is released before a new one replaces it, so two streams never hold
            // the static field at once.
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setVolume(1.0f, 1.0f);
            // A new player is never playing, so this branch is the one taken. onStartJob runs on
            // the main thread, so the stream is prepared asynchronously and starts once it is ready.
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.setDataSource(MyFun.RADIO_MARYJA_URL);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                mediaPlayer.prepareAsync();
            } else {
                mediaPlayer.release();
            }
        } catch (Exception e) {
            // Any failure is only logged; String.valueOf turns a null exception message into text
            // for Log.e.
            Log.e(TAG_AUDIO_SERVICE, String.valueOf(e.getMessage()));
        }
    }

    /*
    Stop player
     */
    private void stopMediaPlayer(){
        if(mediaPlayer != null){
            // The player is stopped, released and cleared only while it is playing; a player that
            // is still preparing keeps its reference.
            if(mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /*
    Get player status (0 = stop, 1 = play)
    Returnes int
     */
    private int getAudioStatusService(){
        // Returns 0 when there is no player or it is not playing, and 1 while it plays.
        int rtn = 0;
        if(mediaPlayer != null){
            if(mediaPlayer.isPlaying()) {
                rtn = 1;
            }
        }
        return rtn;
    }

    /*
    Start get audio service from URL
    Returnes int (1 = play, 8 = error)
     */
    private int startAudioService(){
        int rtn = 8;
        startMediaPlayer();
        // rtn becomes 1 only if the player reports playing as soon as startMediaPlayer returns;
        // otherwise it stays 8 and no broadcast goes to the widget.
        if(mediaPlayer.isPlaying()){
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
        // Leaves the foreground state, tells the widget receiver the audio closed, and then stops
        // the service, in that order.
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
