/*
 * Holds one saved search row and writes or removes rows of the searchdb table. saveSearchData
 * works as an upsert keyed on the pair of query text and tag id: it counts matching rows first,
 * then either inserts a new row or rewrites infoid and querytime on the matching rows, stamping
 * both paths with the current clock. deleteOffline opens its own database through MyFun and closes
 * it on both the success and the failure path, while saveSearchData leaves the caller's handle
 * open.
 */
package eklo.tvtrwam;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SearchData {

	public long id = 0;
	public String query;
	public int tagId = 0;
	public long infoId = 0;
	public String tagLink;
	public String tagName;
	public long queryTime = 0;
	/**
	 * SearchListArrayAdapter reads a zero updateTime as the cue for the online search icon, and
	 * any other value as the cue for the plain one.
	 */
	public long updateTime = 0;
	public int status;

	public SearchData() {
	}

	public SearchData(long id, String query, int tagId, long infoId,
			String tagLink, String tagName, long queryTime, long updateTime) {
		this.id = id;
		this.query = query;
		this.tagId = tagId;
		this.infoId = infoId;
		this.tagLink = tagLink;
		this.tagName = tagName;
		this.queryTime = queryTime;
		this.updateTime = updateTime;
	}

	public static boolean saveSearchData(SQLiteDatabase db, String query,
			int tagid, long infoid) {
		try {
			Cursor cursor = db
					.rawQuery(
							"SELECT * FROM searchdb where query = ? and tagid= ?",
							new String[] { query, tagid + "" });
			int foundquery = cursor.getCount();
			cursor.close();
			long qtime = System.currentTimeMillis();
			if (foundquery == 0) {
				db.execSQL("insert into searchdb (query, tagid, infoid, querytime) values (?,"
						+ tagid
						+ ","
						+ infoid
						+ "," + qtime + ")", new Object[] { query });
			} else {
				db.execSQL("update searchdb set infoid = "
						+ infoid + ", querytime = " + qtime + " where query = ? and tagid = "+tagid,
						new Object[] { query });
			}
			return true;
		} catch (Exception e) {
			Log.d("savetag", String.valueOf(e.getMessage()));
			return false;
		}

	}

	public static boolean deleteOffline(Context context, String query) {
		final SQLiteDatabase db = MyFun.openDB(context);
		try {
			db.execSQL("DELETE FROM searchdb where query=?", new Object[] { query });

			db.close();
		} catch (Exception e) {
			Log.e("infodata", String.valueOf(e.getMessage()));
			db.close();
			return false;
		}

		return true;
	}
}
