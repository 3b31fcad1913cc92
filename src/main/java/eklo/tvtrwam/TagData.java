/*
 * Holds one row of the tagdb table, plus static helpers that maintain tags and their links to
 * stored items. getTagIdOrCreate normalises a link, looks it up, and inserts then re-queries when
 * it is absent, returning the row id or -1 on any exception. saveTagData upserts the tagdatadb
 * link row for a tag and an info or rss id. deleteOffline clears a tag's offline data and resets
 * its update stamp to zero, updateTagData sets that stamp to now, and getTagName turns a display
 * name into a slug.
 */
package eklo.tvtrwam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class TagData {

	public int tagId = 0;
	public String tagLink;
	public String tagName;
	public long tagTime = 0;
	public long updateTime = 0;

	public TagData() {
	}

	public TagData(int tagId, String tagLink, String tagName, long tagTime,
			long updateTime) {
		this.tagId = tagId;
		this.tagLink = tagLink;
		this.tagName = tagName;
		this.tagTime = tagTime;
		this.updateTime = updateTime;
	}

	public static int getTagIdOrCreate(SQLiteDatabase db, String taglink,
			String tagname) {
		try {
			// Quotes are stripped and the link is trimmed before the lookup. Two long link forms
			// are folded into short ones, so both map to one tag row.
			taglink = taglink.replaceAll("\"", "").replaceAll("'", "").trim();

			if (taglink.equals("aktualnosci-dnia")) {
				taglink = "aktualnosci";
			} else if (taglink.equals("serwis-informacyjny-radia-maryja")) {
				taglink = "serwis-informacyjny";
			}

			Cursor cursor = db.rawQuery(
					"SELECT _id FROM tagdb where taglink = ?",
					new String[] { taglink });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				int id = cursor.getInt(0);
				cursor.close();
				return id;
			} else {
				cursor.close();
				long tagtime = System.currentTimeMillis();
				db.execSQL("insert into tagdb (taglink, tagname, tagtime, updatetime) values (?,?,"
						+ tagtime
						+ ",0)", new Object[] { taglink, tagname });
				// The second call finds the row just inserted and returns its id. The insert
				// stores updatetime 0, which the list adapters show as the online icon.
				return getTagIdOrCreate(db, taglink, tagname);
			}
		} catch (Exception e) {
			Log.d("tagdata", String.valueOf(e.getMessage()));
			return -1;
		}
	}

	public static void updateTagData(SQLiteDatabase db, int id) {
		long time = System.currentTimeMillis();
		db.execSQL("update tagdb set updatetime = " + time + " where _id=" + id);
	}

	public static String getAudioTopicLinkFromDB(SQLiteDatabase db, int idTag) {
		// Stays empty when no row has this id.
		String topicLink="";
		Cursor cursor = db.rawQuery("SELECT tagLink FROM tagdb where _id = "+idTag, null);
		if(cursor.getCount()>0) {
			cursor.moveToFirst();
			topicLink=cursor.getString(0);
		}
		cursor.close();
		return topicLink;
	}

	public static boolean saveTagData(SQLiteDatabase db, int tagid,
			long rssid, long infoid) {

		try {
			String where = "SELECT * FROM tagdatadb where idtag = " + tagid
					+ " ";
			// A positive infoid takes precedence over rssid. If neither is positive, the match is
			// on idtag alone, so the update touches every link row of the tag. For example, tagid
			// 5, infoid 0 and rssid 7 match idtag = 5 and idrss = 7.
			if (infoid > 0) {
				where = where + " and idinfo = " + infoid;
			} else if (rssid > 0) {
				where = where + " and idrss = " + rssid;
			}

			Cursor cursor = db.rawQuery(where, null);
			int foundid = cursor.getCount();
			cursor.close();
			long tagTime = System.currentTimeMillis();
			if (foundid == 0) {
				db.execSQL("insert into tagdatadb (idtag, idrss, idinfo, updatetime) values ("
						+ tagid
						+ ","
						+ rssid
						+ ","
						+ infoid
						+ "," + tagTime + ")");
			} else {
				where = "update tagdatadb set updatetime=" + tagTime;
				where = where + " where idtag = " + tagid;
				if (infoid > 0) {
					where = where + " and idinfo = " + infoid;
				} else if (rssid > 0) {
					where = where + " and idrss = " + rssid;
				}
				
						
				db.execSQL(where);
			}
			return true;
		} catch (Exception e) {
			Log.d("savetag", String.valueOf(e.getMessage()));
			return false;
		}

	}

	public static boolean deleteOffline(Context context, int id) {
		final SQLiteDatabase db = MyFun.openDB(context);
		try {
			String idinfo;

			// From infodb, only linked items whose topic is -1 are deleted. All search rows and
			// link rows of the tag are removed afterwards.
			Cursor cursor = db
					.rawQuery(
							"SELECT idinfo FROM tagdatadb where idinfo>0 and idtag = "
									+ id + " ", null);
			cursor.getCount();
			if (cursor.moveToFirst()) {
				do {
					idinfo = String.valueOf(cursor.getLong(0));
					db.execSQL("DELETE FROM infodb where _id=" + idinfo
							+ " and topic=-1");
				} while (cursor.moveToNext());
			}
			cursor.close();

			db.execSQL("DELETE FROM searchdb where tagid=" + id);
			db.execSQL("DELETE FROM tagdatadb where idtag=" + id);
			db.execSQL("UPDATE tagdb set updateTime=0 where _id=" + id);
			db.close();
		} catch (Exception e) {
			Log.e("tagdata", String.valueOf(e.getMessage()));
			db.close();
			return false;
		}
		return true;
	}

	/**
	 * Lowercases with the default locale, then maps nine Polish diacritic letters to base letters
	 * and spaces to hyphens, so "Łódź Nowa" becomes "lodz-nowa".
	 */
	@SuppressLint("DefaultLocale")
	public static String getTagName(String tagname) {
			
				tagname = tagname.toLowerCase();
				tagname=tagname.replace('ą', 'a');
				tagname=tagname.replace('ć', 'c');
				tagname=tagname.replace('ę', 'e');
				tagname=tagname.replace('ł', 'l');
				tagname=tagname.replace('ń', 'n');
				tagname=tagname.replace('ó', 'o');
				tagname=tagname.replace('ś', 's');
				tagname=tagname.replace('ź', 'z');
				tagname=tagname.replace('ż', 'z');
				tagname = tagname.replace(' ', '-');
	
		return tagname;
	}
}
