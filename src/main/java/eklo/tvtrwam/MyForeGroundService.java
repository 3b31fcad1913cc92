/*
 * Runs the stream as a foreground service driven by action intents. ACTION_START prepares and
 * starts the player synchronously; if it plays, the service posts a notification, enters the
 * foreground and tells MyWidgetIntentReceiver. ACTION_STOP and ACTION_CLOSE both stop and release
 * the player, leave the foreground, clear the notification, notify the widget receiver and stop
 * the service. After each command the status (1 playing, 8 failed, 0 stopped, -1 before any
 * command) is sent to a ResultReceiver carried in the intent. A partial wake lock keeps the CPU
 * running while playing.
 */
package eklo.tvtrwam;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

public class MyForeGroundService extends Service {

    public static final String ACTION_START = "eklo.slownictwo.intent.action.START";
    public static final String ACTION_STOP = "eklo.slownictwo.intent.action.STOP";
    public static final String ACTION_CLOSE = "eklo.slownictwo.intent.action.CLOSE";

    public static final String ACTION_RADIO_START = "eklo.tvtrwam.action.RADIO_START";
	
    private static final String TAG_FOREGROUND_SERVICE = "FOREGROUND_SERVICE";

    /**
     * This key names both the ResultReceiver extra in the incoming intent and the int in the
     * bundle sent back.
     */
    public static final String BUNDLED_LISTENER = "status";

    private static final int NOTIFICATION_ID = 1234;
    
    private String channelID = null;

    /**
     * Result of the last command; it is reported back after each onStartCommand.
     */
    public int status = -1;

    public MediaPlayer mediaPlayer;

    private PowerManager powerManager;
	private WakeLock wakeLock;
	
    
    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the service only through start intents and the ResultReceiver, not by
        // binding.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG_FOREGROUND_SERVICE, "My foreground service onCreate().");
        mediaPlayer = new MediaPlayer();
        // setWakeMode keeps the CPU awake while the player plays. The service's own wake lock is
        // also taken and let go around playback.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(1.0f, 1.0f);

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    // Created once here. startMediaPlayer acquires it, and stopMediaPlayer releases it only if
	    // it is held.
	    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ALOCK");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG_FOREGROUND_SERVICE, "onStartCommand: " + action);
            // An action with no case leaves status at its previous value, and that value is still
            // reported below.
            switch (action) {
                case ACTION_START:
                    status = startForegroundService();
                    break;
                case ACTION_STOP:
                    stopForegroundService();
                    // Stop and close take the same path, and the status is set after stopSelf has
                    // already been requested.
                    status = 0;
                    break;
                case ACTION_CLOSE:
                    stopForegroundService();
                    status = 0;
                    break;
            }
        }
        // Any failure here, such as a missing receiver extra, is swallowed so that the command
        // still completes.
        try {
            ResultReceiver receiver = intent.getParcelableExtra(BUNDLED_LISTENER);
            Bundle bundle = new Bundle();
            bundle.putInt(BUNDLED_LISTENER, status);
            receiver.send(Activity.RESULT_OK, bundle);
        } catch (Exception e) {
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Prepares and starts only when the player exists and is not playing; a player left by a
     * failed start is reset first. If it is already playing, it is stopped and started again.
     * Exceptions are only logged.
     */
    private void startMediaPlayer() {
        try {
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                // Reset returns the player to idle so that setDataSource is accepted after an
                // earlier stop or a failed prepare.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(MyFun.RADIO_MARYJA_URL);
                // prepare blocks the calling thread until the stream can start. Here that is the
                // main thread, because onStartCommand runs on it.
                mediaPlayer.prepare();
                mediaPlayer.start();
				wakeLock.acquire();
            } else {
                mediaPlayer.stop();
                wakeLock.release();
                startMediaPlayer();
            }
        } catch (Exception e) {
            Log.e(TAG_FOREGROUND_SERVICE, String.valueOf(e.getMessage()));
        }
    }

    private void stopMediaPlayer() {
        // The player is released and the wake lock let go also when the stream has already
        // stopped, for example after it dropped.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) mediaPlayer.release();
        if (wakeLock.isHeld()) wakeLock.release();
    }

    private int startForegroundService() {
        startMediaPlayer();
        // Success is judged by isPlaying right after the synchronous start. Status 8 means the
        // stream did not start, and no notification is shown.
        if (mediaPlayer.isPlaying()) {
            Log.d(TAG_FOREGROUND_SERVICE, "Start foreground service.");
            showNotification(this, "Radio Maryja", "Przejdź do panelu Radia Maryja >");
            // Explicit intent to MyWidgetIntentReceiver with the plain action string
            // "ACTION_START".
            Intent intent = new Intent(this, MyWidgetIntentReceiver.class).setAction("ACTION_START");
            sendBroadcast(intent);
            return 1;
        }
        return 8;
    }

    private void stopForegroundService() {
        stopMediaPlayer();
        // stopForeground(true) removes the foreground notification, and clearNotification also
        // cancels the one posted through notify under the same id.
        stopForeground(true);
        clearNotification();
        Log.d(TAG_FOREGROUND_SERVICE, "Close foreground service.");
        Intent intent = new Intent(this, MyWidgetIntentReceiver.class).setAction("ACTION_CLOSE");
        sendBroadcast(intent);
        stopSelf();
    }

    public void showNotification(Context context, String title, String message) {
        Intent intent = new Intent(context, ActivityAudio.class);
        intent.putExtra("setId", 4);
        intent.putExtra("radioStatus", 1);

        // This ensures that navigating backward from the Activity leads out of your application to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);

        // With request code 0 and FLAG_UPDATE_CURRENT, each call updates the extras of the same
        // pending intent instead of making a new one.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // On API 26 and above the channel is created or updated on every call. Below that the id
        // is null, and the compat builder ignores it there.
        channelID = createNotificationChannel(context, title, message);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID);
        builder.setContentTitle(title);
        builder.setContentText(message);
        // DEFAULT_ALL asks for the default sound, vibration and lights; on API 26 and above the
        // channel settings decide these instead.
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(false);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.logo_radiomaryja);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The same notification is posted through notify and then through startForeground with the
        // same id, so the second replaces the first.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
        // Playback goes on in the background only while the service runs in the foreground.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    public void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public static String createNotificationChannel(Context context, String title, String message) {
        // NotificationChannels are required for Notifications on O (API 26) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id of the channel.
            String channelId = "Channel_id";

            // The user-visible name of the channel.
            CharSequence channelName = title;
            // The user-visible description of the channel.
            String channelDescription = message;
            // Set the importance level
            int importance = NotificationManager.IMPORTANCE_LOW;

            // Built with IMPORTANCE_LOW and raised to IMPORTANCE_DEFAULT before it is registered,
            // so it registers at default importance. Once the channel exists, later calls update
            // its name and description but not its importance or sound.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

            // Configure the notification channel.
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);

            // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            notificationChannel.setDescription(channelDescription);

            // Clearing the sound makes the channel silent even though the notification asks for
            // default sound.
            notificationChannel.setSound(null,null);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            return channelId;

        } else {
            // Returns null for pre-O (26) devices.
            return null;
        }
    }
}
