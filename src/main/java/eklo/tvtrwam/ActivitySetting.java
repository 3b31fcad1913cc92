package eklo.tvtrwam;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; its preferences are the keys that UserPrefData reads.
 */
public class ActivitySetting extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
	}
}
