/*
 * Holds one news item as public fields and moves items between a remote JSON feed, the SQLite
 * table infodb and the list screens. getInfoListFromNet fetches one line of JSON for a topic and
 * page. getJSONInfoListData parses it and hands each entry to saveItemToDatabase, which inserts a
 * row only when its url is not yet stored. saveItemDetailsToDatabase or saveContentForInfoId later
 * fill in content and set status to 1. Rows are found by url through itemExistsInDB and
 * getInfoIdForUrl and read back by getInfoData and getInfoListFromDB, while relatedb rows pair two
 * infodb ids.
 */
package eklo.tvtrwam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InfoData {
	/**
	 * unixtime and downloadTime hold seconds since the epoch; status is 0 for a row saved from a
	 * list and 1 once its content has been saved.
	 */
	public long id, unixtime, downloadTime, rssId, audioId;
	public String time, title, description, content, imgLink, url, videoCode, audioLink, galeryLink;
	public int galeryCount, topic, status;
	
	public InfoData() {
		this.galeryCount = 0;
	}
	
	/**
	 * Argument order differs from the column order: status comes before topic, and rssId after
	 * topic, which is how the cursor readers below pass them; unixtime and downloadTime stay 0
	 * until a save method sets them.
	 */
	public InfoData(long id, String time, String title, String description, String content, String imgLink, String url, int status, int topic, long rssId, String videoCode, String audioLink, String galeryLink, int galeryCount) {
		this.id = id;
		this.time = time;
		this.title = title;
		this.description = description;
		this.content = content;
		this.imgLink = imgLink;
		this.url = url;
		this.status = status;
		this.topic = topic;
		this.rssId = rssId;
		this.videoCode = videoCode;
		this.audioLink = audioLink;
		this.galeryLink = galeryLink;
		this.galeryCount = galeryCount;
	}
	
	/**
	 * Inserts the item only when no row has the same url, with an empty encodedContent, status '0'
	 * and unixtime parsed from time (0 when time is null or at most one character long); every
	 * exception is swallowed, so a failed insert returns silently.
	 */
	@SuppressLint("SimpleDateFormat")
	public void saveArticleToDatabase(SQLiteDatabase db) {
		try {
			Date date = new Date();
			downloadTime = date.getTime() / 1000;
			// A null image link becomes an empty string here because imgLink is bound directly
			// below, not through String.valueOf.
			if(imgLink==null) imgLink = "";
			
			if(!InfoData.itemExistsInDB(db, url)) {
				if(time!=null && time.length()>1) unixtime = MyFun.getTimestampFromRMString(time);
				else unixtime = 0;
				
				// Numbers are concatenated into the SQL while text is bound; String.valueOf turns
				// a null field into the four-letter text null in the stored row.
				db.execSQL("insert into infodb (time, title, description, encodedContent, imgLink, url, status, topic, unixtime, videocode, audiolink, galerylink, galerycount) values (?,?,?,'',?,?,'0'," + topic + "," + unixtime + ",?,?,?," + galeryCount + ")",
						new Object[] {String.valueOf(time), String.valueOf(title), String.valueOf(description), imgLink, String.valueOf(url), String.valueOf(videoCode), String.valueOf(audioLink), String.valueOf(galeryLink)});
			}
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * True when at least one infodb row has exactly this url; any query failure yields false, so
	 * callers go on to insert.
	 */
	public static boolean itemExistsInDB(SQLiteDatabase db, String url) {
		try
		{
			Cursor cur = db.rawQuery("SELECT * FROM infodb where url=?", new String[] {String.valueOf(url)});
	        if(cur.getCount()>0) {
	        	cur.close();
	        	return true;
	        }
	        else {
	        	cur.close();
	        	return false;
	        }
		}
		catch (Exception ex)
		{
	        return false;
		}
	}
	
	/**
	 * Returns 1 after inserting a new row, and 0 when the url already exists or anything throws.
	 * The url is trimmed first, so both the existence check and the stored value use the trimmed
	 * form. For an existing row, only an image link that MyFun.isNotEmpty accepts is written back.
	 */
	@SuppressLint("SimpleDateFormat")
	public int saveItemToDatabase(SQLiteDatabase db, Context context) {
		int result = 0;
		try {
			url = url.trim();
			if (!InfoData.itemExistsInDB(db, url)) {
				status = 0;
				//ذخیره در دیتابیس
				Date date = new Date();
				downloadTime = date.getTime() / 1000;
				if(time!=null && time.length()>1) unixtime = MyFun.getTimestampFromRMString(time);
				else unixtime = 0;
				
				// The field itself is changed, so the object keeps topic 0 after saving.
				if(topic == 7) topic = 0;
				
				db.execSQL("insert into infodb (time, title, description, content, imglink, url, status, topic, downloadtime, rssid, unixtime, videocode, audiolink, galerylink, galerycount) values (?,?,?,'',?,?,0," + topic + "," + downloadTime + "," + rssId + "," + unixtime + ",?,?,?," + galeryCount + ")",
						new Object[] {String.valueOf(time), String.valueOf(title), String.valueOf(description), String.valueOf(imgLink), url, String.valueOf(videoCode), String.valueOf(audioLink), String.valueOf(galeryLink)});
				// The field is reset after the insert, so the object reads 0 while the row keeps
				// the written time; saveItemDetailsToDatabase later writes this field as it then
				// stands.
				downloadTime = 0;
				result = 1;
			} else {
				if(MyFun.isNotEmpty(imgLink))
					db.execSQL("update infodb set imglink=? where url=?", new Object[] {imgLink, url});
			}
			return result;
		}
		catch (Exception ex) {
			Log.e("infodata", String.valueOf(ex.getMessage()));
			return result;
		}
	}

	/**
	 * When the url is not stored, getInfoIdForUrl yields -1 (or -9 on a query error), and that
	 * value is passed on as the item id.
	 */
	public static void saveTagForItem(SQLiteDatabase db, int tagId, String url) {
		long infoId = InfoData.getInfoIdForUrl(db, url);
		TagData.saveTagData(db, tagId, 0, infoId);
	}
	
	/**
	 * Makes sure the related url has its own infodb row, creating one with empty text fields,
	 * rssid -2 and unixtime 0 when missing, then records the pair in relatedb once. The id is
	 * looked up again after the insert because execSQL returns no row id. Example: infoId 5 and an
	 * unknown url insert a new row, say id 40, then the relatedb row (5, 40); repeating the call
	 * finds that pair and inserts nothing.
	 */
	public static void saveRelatedInfo(SQLiteDatabase db, long infoId, String url, String title, String imgLink) {
		try {
			//آیتم مطلب مرتبط
			long relatedInfoId = InfoData.getInfoIdForUrl(db, url);
			if(relatedInfoId == -1) {
				db.execSQL("insert into infodb (time, title, description, content, imgLink, url, status, topic, rssid, unixtime) values ('',?,'','',?,?, 0, 0, -2, 0)",
						new Object[] {String.valueOf(title), String.valueOf(imgLink), String.valueOf(url)});
			}
			relatedInfoId = InfoData.getInfoIdForUrl(db, url);

			//ارتباط
			Cursor c = db.rawQuery("SELECT * FROM relatedb where infoid=" + infoId + " and relatedid=" + relatedInfoId, null );
			int countofcursor = c.getCount();
			
			c.close();
			if(countofcursor==0) {
				db.execSQL("insert into relatedb (infoid, relatedid) values (" + infoId + "," + relatedInfoId + ")");
			}
		}
		catch (Exception ex) {
			Log.e("infodata", String.valueOf(ex.getMessage()));
		}
	}
	
	/**
	 * Matches the row by url and writes the object's current downloadTime, which is 0 right after
	 * saveItemToDatabase unless the caller sets it again.
	 */
	public void saveItemDetailsToDatabase(SQLiteDatabase db, Context context) {
		try {
			//ذخیره در دیتابیس
			db.execSQL("update infodb set content=?, status=1, downloadtime=" + downloadTime + " where url=?",
					new Object[] {String.valueOf(content), String.valueOf(url)});
		}
		catch (Exception ex) {
			Log.e("infodata", String.valueOf(ex.getMessage()));
		}
	}
	
	/**
	 * Opens and closes its own database on both paths. It deletes every infodb row of the topic,
	 * then passes the topic to MyFun.saveLastUpdateDate with true and to MyFun.saveMaxOffline with
	 * -1. Returns false when any of these steps throws.
	 */
	public static boolean deleteOffline(Context context, int _topic) {
		SQLiteDatabase db = MyFun.openDB(context);
		try {
			db.execSQL("DELETE FROM infodb where topic=" + _topic);
			MyFun.saveLastUpdateDate(context, "info", _topic, true);
			MyFun.saveMaxOffline(context, "info", _topic, -1);
			db.close();
			return true;	
		}
		catch (Exception ex) {
			Log.e("infodata", String.valueOf(ex.getMessage()));
			db.close();
			return false;
		}
	}
	
	/**
	 * Fills unixtime for rows still at 0 by parsing their time text. All values are read into
	 * arrays and the cursor is closed before any update runs. The updates run in one transaction,
	 * so a failure midway is rolled back when the database reports an open transaction.
	 */
	public static void ConvertTimeToUnix(SQLiteDatabase db) {
		try {
			Cursor cur = db.rawQuery("SELECT _id, time FROM infodb where unixtime=0", null);
			
	        int i=0;
	        int CountOfCursor = cur.getCount();
	        long[] ids = new long[CountOfCursor];
	        long[] unixtimes = new long[CountOfCursor];
	        
	        if (cur.moveToFirst()) {
	     		do {
	     			ids[i] = cur.getLong(0);
	     			unixtimes[i] = MyFun.getTimestampFromRMString(cur.getString(1));
	     			i++;
	     		} while(cur.moveToNext());  
	        }
	        cur.close();
	        
	        db.execSQL("BEGIN Transaction;");
	        for(int id=0;id<CountOfCursor;id++) {
        		db.execSQL("update infodb set unixtime=" + unixtimes[id] + " where _id=" + ids[id] + ";");
        	}
	        db.execSQL("COMMIT;");
		} catch (Exception ex) {
			if (db.inTransaction()) db.execSQL("ROLLBACK;");
			Log.e("infodata", String.valueOf(ex.getMessage()));
		}
	}
	
	/**
	 * Returns the _id of the first row with this url, -1 when none matches and -9 when the query
	 * throws; the finally block closes the cursor on both returns.
	 */
	public static long getInfoIdForUrl(SQLiteDatabase db, String url) {
		try{
			Cursor cur = db.rawQuery("SELECT _id FROM infodb where url = ?", new String[] {url});
			try {
				if (cur.moveToFirst()) {
	     			return cur.getLong(0);
				} else return -1;
			} finally {
				cur.close();
			}
		}
		catch (Exception ex) {
			Log.e("infodata", String.valueOf(ex.getMessage()));
			return -9;
		}
	}
	
	public static String stripTags(String content, String allowedTags) {
	    String[] allowedTag;

	    allowedTag = allowedTags.split(",");
	    if(allowedTag.length>0){
	        StringBuffer patternBuffer = new StringBuffer();
	        patternBuffer.append(allowedTag[0]);
	        for(int i=1;i<allowedTag.length;i++){
	            patternBuffer.append("|"+allowedTag[i]);
	        }
	    }

	    return content.replaceAll("", "");
	}
	
	/**
	 * Adds the topic's value from MyFun.getLastUpdateDate as fromtime and reads only the first
	 * response line as the JSON body. Returns 1 once a non-empty line is handed to
	 * getJSONInfoListData, whatever that returns. Returns 0 for an empty body and -1 on any
	 * exception, such as an unknown host, a timeout or an interrupt. It does network I/O, so
	 * Android forbids calling it on the main thread.
	 */
	public static int getInfoListFromNet(Context context, int topic, int page) {
		int retValue = 0;
		try {
			String url = "http://app-backend.example/mobi/tvtrwam/info.php?topic=" + topic + "&page=" + page;
			
			//اضافه کردن تاریخآخرین اطلاعرسانی:
			url += "&fromtime=" + MyFun.getLastUpdateDate(context, "info", topic);
			
			URL u = new URL(url);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			// Both timeouts are 20 seconds, so a stalled server ends in the -1 path.
			c.setReadTimeout(20000);
			c.setConnectTimeout(20000);
			c.setRequestMethod("GET");
			c.setDoInput(true);
			c.connect();
			// An interrupt after connecting aborts before the body is read; Thread.interrupted
			// also clears the flag.
			if (Thread.interrupted())
	        {
	          throw new InterruptedException();
	        }
			BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), "utf-8"));
	
			String lineJson = reader.readLine();
			reader.close();
			if (lineJson != null && lineJson.length() > 0) {
				getJSONInfoListData(context, lineJson, topic);
				retValue = 1;
			}
			
		} catch (UnknownHostException e) {
			retValue = -1;
		} catch (Exception e) {
			retValue = -1;
		}
		return retValue;
	}

	/**
	 * count and tag_count arrive as numbers inside strings. tag_link and tag_name pairs are saved
	 * as search tags under the query q. link, time, title, image and description are parallel
	 * arrays of count entries. A missing key or bad number closes the database and returns false;
	 * otherwise the result is true. Items are saved from the last index down to 0, so the first
	 * array entry is inserted last.
	 */
	public static Boolean getJSONInfoListData(Context context, String jsonString, int topic) {
		SQLiteDatabase db = null;
		try {
			Boolean result = true;
			JSONObject jobj = new JSONObject(jsonString);
			
			int countc = Integer.parseInt(jobj.getString("count"));
			int countTag = Integer.parseInt(jobj.getString("tag_count"));

			//savesearchdata
			db = MyFun.openDB(context);
			if(countTag>0)
			{
				String query = jobj.getString("q");
				JSONArray tLink = jobj.getJSONArray("tag_link");
				JSONArray tName = jobj.getJSONArray("tag_name");
				
				String linkTAG = "", nameTAG="";
				for(int i=0;i<countTag;i++) {
					linkTAG = tLink.getString(i);
					nameTAG = tName.getString(i);
					int tagId = TagData.getTagIdOrCreate(db, linkTAG, nameTAG);
					SearchData.saveSearchData(db, query, tagId, -1);
				}
			}

			// tag and tagname are required even when count is 0, so a response without them fails
			// as a whole.
			String tag = jobj.getString("tag");
			String tagName = jobj.getString("tagname");

			int newAddedRow = 0;
			if(countc>0) {
				int tagId = -1;
				if(tag!=null && tag.length()>0) tagId = TagData.getTagIdOrCreate(db, tag, tagName);
				
				JSONArray lnks = jobj.getJSONArray("link");
				JSONArray timec = jobj.getJSONArray("time");
				JSONArray titlec = jobj.getJSONArray("title");
				JSONArray imgs = jobj.getJSONArray("image");
				JSONArray desc = jobj.getJSONArray("description");
				
				int tk=0;
				String link1 = "", content="", time="", title="", description="", imagelink="", encodedcontent, videoCode="", audioLink="", galeryLink="";
				int galeryCount = 0;
				InfoData ai;
				for(int i=countc-1;i>=0;i--) {
					link1 = lnks.getString(i);
					videoCode = "";
					
					time = timec.getString(i);
					title = titlec.getString(i);
					description = desc.getString(i);
					imagelink = imgs.getString(i);
					
					content = "";
					encodedcontent = content;
					
					// The array index goes into id but is not written, since the table assigns its
					// own _id; each item gets rssId -1 and empty video, audio and gallery values.
					ai = new InfoData(i, time, title, description, encodedcontent, imagelink, link1, 0, topic, -1, videoCode, audioLink, galeryLink, galeryCount);
					tk = ai.saveItemToDatabase(db, context);
					newAddedRow += tk;
					// The -1 used when tag is empty never passes this check, so such items get no
					// tag.
					if(tagId>25) InfoData.saveTagForItem(db, tagId, link1);
				}
			}
			// The preference updates that follow go through the context, not db. The topic's
			// max-offline value rises by one only when exactly 12 new rows were inserted; 11 or 13
			// leave it unchanged.
			db.close();
				
			//به روز رسانی تاریخ آخرین بهروز رسانی
			MyFun.saveLastUpdateDate(context, "info", topic, false);
			//افزایش تعداد پاراگرافها برای داکمات آفلاین
			if(newAddedRow==12) MyFun.saveMaxOffline(context, "info", topic, MyFun.getMaxOffline(context, "info", topic) + 1);

			return result;
			
		} catch (Exception e) {
			if (db != null) db.close();
			return false;
		}
	}
	
	/**
	 * Loads by id when infoId is positive, otherwise by url; returns null when no row matches or
	 * anything throws. With infoId 0 and an empty link, the query ends in a bare where, fails, and
	 * yields null.
	 */
	public static InfoData getInfoData(SQLiteDatabase db, long infoId, String infoLink) {
		InfoData retValue = null;
		Cursor cur = null;
		try {
			// Read indexes below follow this column order; topic is column 13 but goes to the
			// constructor before rssId.
			String query = "SELECT _id, time, title, description, content, imglink, url, status, rssid, videocode, audiolink, galerylink, galerycount, topic FROM infodb where ";
			String[] args = null;
			
			if(infoId>0) query = query + "_id = " + infoId;
			else if(MyFun.isNotEmpty(infoLink)) {
				query = query + "url = ?";
				args = new String[] {infoLink};
			}
			
			cur = db.rawQuery( query, args );
			if (cur.moveToFirst()) {
				
				long id = cur.getLong(0);
				String time = cur.getString(1);
				String title = cur.getString(2);
				String description = cur.getString(3);
				String content = cur.getString(4);
				String imageLink = cur.getString(5);
				String url = cur.getString(6);
				int status = cur.getInt(7);
				long rssId = cur.getLong(8);
				String videoCode = cur.getString(9);
				String audioLink = cur.getString(10);
				String galeryLink = cur.getString(11);
				int galeryCount = cur.getInt(12);
				int topic = cur.getInt(13);

				retValue = new InfoData(id, time, title, description, content, imageLink, url, status, topic, rssId, videoCode, audioLink, galeryLink, galeryCount);
			}
			cur.close();
		} catch (Exception e) {
			if(cur != null) cur.close();
		}
		return retValue;
	}
	
	/**
	 * Stamps downloadtime with the current seconds and sets status to 1. rssid becomes 0 when
	 * MyFun.isNotEmpty accepts the content and -3 otherwise. Returns false only when execSQL
	 * throws, so an id matching no row still returns true.
	 */
	public static boolean saveContentForInfoId(SQLiteDatabase db, long infoId, String content) {
		try {
			Date date = new Date();
			long downloadTime = date.getTime() / 1000;
			
			db.execSQL("update infodb set content=?, downloadtime=" + downloadTime + ", status=1, rssid=" + (MyFun.isNotEmpty(content) ? 0 : -3)  + " where _id=" + infoId,
					new Object[] {String.valueOf(content)});
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The infodb rows of a query whose FROM part gives infodb the alias i and takes one argument.
	 */
	public static List<InfoData> getInfoListFromDB(Context context, String fromWhere, String arg) {
		List<InfoData> list = new ArrayList<InfoData>();
		SQLiteDatabase db = MyFun.openDB(context);
		// fromWhere is pasted as SQL text and must hold exactly one ? for arg; here topic is
		// column 11 and galerylink and galerycount are 12 and 13, unlike getInfoData.
		Cursor cursor = db.rawQuery("SELECT i._id, i.time, i.title, i.description, i.content, i.imglink, i.url, i.status, i.rssid, i.videocode, i.audiolink, i.topic, i.galerylink, i.galerycount FROM " + fromWhere,
				new String[] { arg });
		while (cursor.moveToNext()) {
			list.add(new InfoData(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
					cursor.getString(5), cursor.getString(6), cursor.getInt(7), cursor.getInt(11), cursor.getLong(8),
					cursor.getString(9), cursor.getString(10), cursor.getString(12), cursor.getInt(13)));
		}
		// Cursor and database are closed only on the normal path; a query exception propagates to
		// the caller.
		cursor.close();
		db.close();
		return list;
	}
}
