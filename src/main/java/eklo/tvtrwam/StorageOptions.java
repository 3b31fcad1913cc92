/*
 * Rebuilds the static paths and count from the app's external files folders, keeping only the
 * non-null folders whose storage is mounted. Until determineStorageOptions runs they are empty and
 * zero, and each call replaces both.
 */
package eklo.tvtrwam;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The mounted storage folders of the app, the primary one first.
 */
public class StorageOptions {
	public static String[] paths = new String[0];
	public static int count = 0;

	public static void determineStorageOptions(Context context) {
		List<String> list = new ArrayList<String>();
		for (File dir : context.getExternalFilesDirs(null)) {
			if (dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir)))
				list.add(dir.getAbsolutePath());
		}
		paths = list.toArray(new String[0]);
		count = paths.length;
	}
}
