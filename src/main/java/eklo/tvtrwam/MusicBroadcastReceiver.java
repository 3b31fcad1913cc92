/*
 * Broadcast receiver that logs each action it receives under the tag MusicBroadcastReceiver.
 */
package eklo.tvtrwam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MusicBroadcastReceiver extends BroadcastReceiver {

    /**
     * Same action value as MyForeGroundService.ACTION_RADIO_START.
     */
    public static final String ACTION_RADIO_START = "eklo.tvtrwam.action.RADIO_START";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("MusicBroadcastReceiver", "RadioAction");
		Log.d("MusicBroadcastReceiver", action);
		if(action.equals("ACTION_RADIO_START")){
		}
	}

}
