package eklo.tvtrwam;

import android.os.StrictMode;

/**
 * Keeps the StrictMode calls in one class, so that a caller can probe for it before use.
 */
public class StrictModeWrapper {

	/** Throws when android.os.StrictMode is not on this system. */
	public static void checkAvailable() throws ClassNotFoundException {
		Class.forName("android.os.StrictMode");
	}

	public static void enableDefaults() {
		StrictMode.enableDefaults();
	}
}
