package eklo.tvtrwam;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the app the way Android would (ActivityMain from the
 * launcher, or the activity named by -Dstart.activity with -Dstart.setId), lets it load, and
 * prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Host.start();
		String name = System.getProperty("start.activity", "ActivityMain");
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName("eklo.tvtrwam." + name);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		if (name.equals("ActivityMain"))
			intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		else
			intent.putExtra("setId", Integer.getInteger("start.setId", 1)).putExtra("autoRadio", Integer.getInteger("start.setId", 1) == 4);
		if (!name.equals("ActivityMain"))
			Host.launchMain();  // the app's tables come from its first screen
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		Host.idle();
		if (activity instanceof ActivityAudio && Integer.getInteger("start.setId", 1) == 4) {
			Host.runAudioService();  // the radio's status, asked for on start
			Host.runAudioService();  // the start of the live radio that follows
		}
		System.out.println("=== " + name + " ===");
		for (String line : Host.screen(activity))
			System.out.println(line);
	}
}
