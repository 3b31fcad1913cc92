/*
 * Loads the user's settings from the app's default shared preferences into a holder with public
 * fields. getUserSettings first sets every field to a default and then overwrites the fields one
 * by one from stored values. Numeric settings are stored as strings and parsed to int. An
 * exception during reading is swallowed, so the caller still gets an object that mixes read values
 * and defaults.
 */
package eklo.tvtrwam;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UserPrefData {

	public String username;
	public String email;
	public int fontSize;
	public int maxItemsCount;
	public int infoListRefresh;
	public int programRefresh;
	public boolean keepScreenDetails;
	public boolean keepScreenLists;
	public boolean showFullVideoScreen;
	public boolean nightMode;
	public boolean shareFullInfo;
	public boolean closePrevWindow;

	public static UserPrefData getUserSettings(Context context) {
		UserPrefData ud = new UserPrefData();
		// default values
		ud.username = "";
		ud.email = "";
		ud.fontSize = 16;
		ud.maxItemsCount = 12;
		ud.infoListRefresh = 12;
		ud.programRefresh = 30;
		ud.keepScreenDetails = true;
		ud.keepScreenLists = false;
		ud.showFullVideoScreen = false;
		ud.nightMode = false;
		ud.shareFullInfo = false;
		ud.closePrevWindow = true;
		// try to retrieve preferences
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			ud.username = settings.getString("username", "");
			ud.email = settings.getString("email", "");
			// The default is also passed as the fallback string. A stored value that is not a
			// number makes parseInt throw, and the catch ends all reading: with a bad
			// prefFontSize, fontSize keeps 16 and every later field, such as maxItemsCount at 12,
			// keeps its default even if it was stored.
			ud.fontSize = Integer.parseInt(settings.getString("prefFontSize",
					"16"));
			ud.maxItemsCount = Integer.parseInt(settings.getString(
					"prefMaxItemsCount", "12"));
			ud.infoListRefresh = Integer.parseInt(settings.getString(
					"prefInfoListRefresh", "12"));
			ud.programRefresh = Integer.parseInt(settings.getString(
					"prefProgramRefresh", "30"));
			ud.showFullVideoScreen = settings.getBoolean(
					"prefShowFullVideoScreen", false);
			ud.keepScreenLists = settings.getBoolean("prefKeepScreenLists",
					false);
			ud.keepScreenDetails = settings.getBoolean("prefKeepScreenDetails",
					true);
			ud.nightMode = settings.getBoolean("prefNightMode", false);
			ud.shareFullInfo = settings.getBoolean("shareFullInfo", false);
			ud.closePrevWindow = settings.getBoolean("closePrevWindow", true);
		} catch (Exception es) {
		}
		return ud;
	}

}
