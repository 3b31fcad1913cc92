/*
 * Holds one video's fields and inserts it into the videodb table unless a row with the same link
 * already exists. The link is used as the key for the check, so a duplicate link is skipped. The
 * insert always writes fav and favtime as 0, whatever this object holds. Database errors are
 * swallowed in both methods.
 */
package eklo.tvtrwam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class VideoData {
	public long videoId;
	public String videoLink;
	public String videoTime;
	public String videoTitle;
	public String videoDescript;
	
	public int fav;
	public long favTime;
	
	public int videoCount;
	
	public VideoData() {}
	
	public VideoData(long videoIdp, String videoLinkp, String videoTimep, String videoTitlep, String videoDescriptp, int favp, long favTimep) {
		this.videoId = videoIdp;
		this.videoLink = videoLinkp;
		this.videoTime = videoTimep;
		this.videoTitle = videoTitlep;
		this.videoDescript = videoDescriptp;
		this.fav = favp;
		this.favTime = favTimep;
	}
	
	@SuppressLint("SimpleDateFormat")
	public void saveItemToDatabase(SQLiteDatabase db, Context context) {
		// save to database
			try {
			    if (!itemExistsInDB(db)) {
					// insert new record
			    	String s = "insert into videodb (link, time, title, description, fav, favtime) values (?, ?, ?, ?, 0, 0)";
				    	// String.valueOf turns a null field into the text "null" instead of a SQL
				    	// NULL.
				    	db.execSQL(s, new Object[] { String.valueOf(this.videoLink), String.valueOf(this.videoTime), String.valueOf(this.videoTitle), String.valueOf(this.videoDescript) });
			    }
			} catch (Exception eman) {
			}		
	}
	
	private boolean itemExistsInDB(SQLiteDatabase db) {
		// check if item exists in database
		boolean exists = false;
		try {
			// Any row with this link counts as existing, however many rows match.
			Cursor c1 = db.rawQuery("SELECT * FROM videodb where link=?", new String[] { String.valueOf(this.videoLink) });
			if (c1.getCount() == 0) {
				exists = false;
			} else {
				exists = true;
			}
				c1.close();			
		} catch (Exception eman) {
			// A failed query is reported as "not existing", so saveItemToDatabase then tries the
			// insert anyway.
			exists = false;
		}
		return exists;
	}
	
}
