/*
 * Collects device, build, screen, storage, keyboard and app-version facts into public static
 * fields that other code reads after the getters run. Each getter returns its value and also
 * writes one or more shared fields. A field keeps its default (null or 0) until its getter has
 * been called. getAllMobileData runs most of the getters in one pass. Screen and keyboard values
 * come from the given Context's current Configuration and DisplayMetrics, so they reflect the
 * moment of the call.
 */
package eklo.tvtrwam;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;

public class MobileData {
	
	/**
	 * Written by getMobileModel; brand is not written by any method here.
	 */
	public static String model;
	public static String manufacture;
	public static String androidVersion;
	public static String appVersion;
	public static String mobileId;
	public static String partnerId;
	
	public static String resolution;
	public static String orientation;
	public static String layout;
	public static String density;
	public static String keyboardType;

	public static int width;
	public static int height;
	public static int densityDpi;
	public static int orientationId;
	public static int layoutId;
	public static int densityId;
	public static int keyboard;
	
	public static int sd;
	public static String sdinfo;

	public static String brand;

	/**
	 * Fills the static fields in one pass. Through its helpers, getScreenInfo also sets width,
	 * height, densityDpi, layoutId, densityId and the orientation text. getKeyboard,
	 * getScreenLayoutId and isHorizontal are not part of this pass.
	 */
	public void getAllMobileData(Context context){
		getSDInfo();
		getMobileModel();
		getAndroidVersion();
		getScreenInfo(context);
		getApplicationVersion(context);
		getKeyboardType(context);
	}
	
	/**
	 * BRAND fills manufacture, and MANUFACTURER is used only when BRAND is null. Likewise DEVICE
	 * stands in for a null MODEL.
	 */
	public static void getMobileModel(){
		manufacture = Build.BRAND;
		model = Build.MODEL;
		if(manufacture == null){
			manufacture = Build.MANUFACTURER;
		}
		if(model == null){
			model = Build.DEVICE;
		}
    }
	
	public static String getAndroidVersion(){
		androidVersion = android.os.Build.VERSION.RELEASE;
		return androidVersion;
	}
	
	/**
	 * orientationId gets the value getScreenOrientation returns, and that method has already
	 * stored the same value itself.
	 */
	public void getScreenInfo(Context context){
		resolution = getScreenResolution(context);
		orientationId = getScreenOrientation(context);
		layout = getScreenLayout(context);
		density = getScreenDensity(context);
	}
	
	/**
	 * Maps Configuration.keyboard to a short label. For example, a device reporting
	 * KEYBOARD_NOKEYS gets "SOFT", and any value outside the four listed constants gets "OTHER".
	 * The raw value stays in keyboard.
	 */
	public static String getKeyboardType(Context context){
		keyboard = context.getResources().getConfiguration().keyboard;
		if(keyboard==Configuration.KEYBOARD_NOKEYS){
			keyboardType = "SOFT";
		} else if(keyboard==Configuration.KEYBOARD_QWERTY){
			keyboardType = "QUERTY";
		} else if(keyboard==Configuration.KEYBOARD_12KEY){
			keyboardType = "3-12KEY";
		} else if(keyboard==Configuration.KEYBOARD_UNDEFINED){
			keyboardType = "UNDEF";
		} else {
			keyboardType = "OTHER";
		}
		return keyboardType;
	}
	
	/**
	 * Reads the raw keyboard value without writing any static field.
	 */
	public static int getKeyboard(Context context){
		return context.getResources().getConfiguration().keyboard;
	}
	
	public static String getScreenLayout(Context context){
		// screenLayout packs several attributes. Masking with SCREENLAYOUT_SIZE_MASK keeps only
		// the size bits, so the long and layout-direction bits don't affect which case is chosen.
		switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		    case Configuration.SCREENLAYOUT_SIZE_SMALL:
		    	layoutId=Configuration.SCREENLAYOUT_SIZE_SMALL;
		    	layout = "Small";
		        break;
		    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		    	layoutId=Configuration.SCREENLAYOUT_SIZE_NORMAL;
		    	layout = "Normal";
		        break;
		    case Configuration.SCREENLAYOUT_SIZE_LARGE:
		    	layoutId=Configuration.SCREENLAYOUT_SIZE_LARGE;
		    	layout = "Large";
		        break;
		    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
		    	layoutId=Configuration.SCREENLAYOUT_SIZE_XLARGE;
		    	layout = "XLarge";
		        break;
		    // Any size not listed above, SCREENLAYOUT_SIZE_UNDEFINED included, ends here.
		    default:
		    	layoutId=Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
		    	layout = "Undef";
		        break;
		}
		return layout;
	}
	
	/**
	 * The same masked size as getScreenLayout, but with no label and no field writes.
	 */
	public static int getScreenLayoutId(Context context){
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public static int getScreenOrientation(Context context) {        
	    // Portrait, landscape and undefined keep their Configuration constants as ids. Any other
	    // value is stored as 3 with the label "Other".
	    if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	orientation = "Portrait";
	    	orientationId = Configuration.ORIENTATION_PORTRAIT;
	    } else if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
	    	orientation = "Landscape";
	    	orientationId = Configuration.ORIENTATION_LANDSCAPE;
	    } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_UNDEFINED) {
	    	orientation = "Undefined";
	    	orientationId = Configuration.ORIENTATION_UNDEFINED;
	    } else {
	    	orientation = "Other";
	    	orientationId = 3;
	    }
	    return orientationId;
	}

	public static String getScreenDensity(Context context){
		// Only exact density factors match: 0.75 gives id 1 "ldpi", 1.0 gives 2 "mdpi", and so on
		// up to 4.0, which gives 6 "xxxhdpi". A factor between buckets, such as 2.625, falls to id
		// 0 "other". The local variable shadows the static field, which getScreenInfo then sets
		// from the returned text.
		float lDensity = context.getResources().getDisplayMetrics().density;
		String density = "";
		
		if(lDensity==0.75f){
			densityId=1;
			density = "ldpi";
		} else if(lDensity==1){
			densityId=2;
			density = "mdpi";
		} else if(lDensity==1.5f){
			densityId=3;
			density = "hdpi";
		} else if(lDensity==2.0f){
			densityId=4;
			density = "xhdpi";
		} else if(lDensity==3){
			densityId=5;
			density = "xxhdpi";
		} else if(lDensity==4){
			densityId=6;
			density = "xxxhdpi";
		} else {
			densityId=0;
		    density = "other";
		}
		
		return density;
	}
	
	public static String getScreenResolution(Context context){
		
		String resolution = "";
		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
		
		width = displaymetrics.widthPixels;
		height = displaymetrics.heightPixels;
		densityDpi = displaymetrics.densityDpi;
		
		// Width comes first and follows the current orientation, e.g. 1080x1920 in portrait and
		// 1920x1080 in landscape on the same screen.
		resolution = displaymetrics.widthPixels+"x"+displaymetrics.heightPixels;
		
		return resolution;
	}
	
	/**
	 * Returns 1 with "OK" when external storage is mounted, 2 with "READONLY" when it is mounted
	 * read-only, otherwise 0 with "NO".
	 */
	public static int getSDInfo(){
		String state = Environment.getExternalStorageState();
		
		// Read-only media match this outer test too, and the inner test then gives them status 2
		// rather than 1. Removed, unmounted or any other state gives 0.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		        sdinfo = "READONLY";
		        sd=2;
		    } else {
		        sdinfo = "OK";
		        sd=1;
		    }
		} else {
			sdinfo = "NO";
			sd=0;
		}
		
		return sd;
	}
	
	public static String getApplicationVersion(Context c){
		// Any failure, such as the package not being found, stores the text "error" instead of a
		// version name.
		try{
			appVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} 
		catch(Exception ex)
		{
			appVersion="error";
		}	
		
		return appVersion;
	}
	
	public static Boolean isHorizontal(Context c){
		// Only landscape counts; portrait and undefined orientations both return false.
		if (c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        return true;
		}
		return false;
	}
	
	public static String getPossibleEmail(Context c){
	    return "";
	}

}
