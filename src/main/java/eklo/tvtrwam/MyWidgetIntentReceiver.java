/*
 * Updates every placed instance of the app's home-screen widget to show whether the radio plays.
 * onReceive maps the two custom actions to playing or stopped, while onUpdate reads
 * AudioService.status and takes 1 as playing. Both go through showRadioState, which builds one
 * RemoteViews with a status text, a stop or listen icon and a tap that opens ActivityAudio with
 * setId 4.
 */
package eklo.tvtrwam;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * The radio widget. The radio services broadcast ACTION_START and ACTION_CLOSE to it, and it shows
 * that state; tapping it opens the radio panel.
 */
public class MyWidgetIntentReceiver extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class must see the intent first so that standard widget update broadcasts reach
		// onUpdate; other actions fall through to the checks below.
		super.onReceive(context, intent);
		String action = intent.getAction();
		if ("ACTION_START".equals(action))
			showRadioState(context, true);
		else if ("ACTION_CLOSE".equals(action))
			showRadioState(context, false);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		showRadioState(context, AudioService.status == 1);
	}

	private void showRadioState(Context context, boolean playing) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views.setTextViewText(R.id.tvStatus, playing ? "Radio Maryja na żywo" : "Radio wyłączone");
		views.setImageViewResource(R.id.imgStart, playing ? R.drawable.m_stop : R.drawable.m_listen);

		Intent intent = new Intent(context, ActivityAudio.class);
		intent.putExtra("setId", 4);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent and
		// refresh its extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.llRadio, pendingIntent);

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// All widget ids get the same views, so every instance shows the same state.
		manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, MyWidgetIntentReceiver.class)), views);
	}
}
