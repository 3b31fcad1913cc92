/*
 * Represents one audio episode and its row in the SQLite table audiodb, and moves that row through
 * the values noted on the status field. A new item is inserted by saveItemIDToDatabase or
 * saveItemToDatabase, both of which first look for an existing row by page link; the update
 * methods then open their own database, write status and downloadtime, and close it again. The
 * local file lives at pad_offline + '/audio/' + dirpath + '/' + filename, which the file helpers
 * build, test or delete and which changeMp3TagData retags. downloadtime also serves as a key: it
 * is written before a download and matched afterwards to find the row.
 */
package eklo.tvtrwam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.cmc.music.common.ID3WriteException;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

public class AudioData {

    /**
     * Row _id in audiodb; the save methods set it after an insert, and updateResetDBAudioDetails
     * and getAudioData use it as the key.
     */
    public long	audioId;
	public String audioTime;
	public String audioTitle;
	public String audioDescription;

    public int audioTopic;
    public String audioTopicName;
    
    /**
     * Key for duplicates: itemExistsInDB strips 'multimedia/' from it in place before the lookup,
     * and several updates match rows by it.
     */
    public String audioPageLink;
    public String audioMp3Link;
    
    /**
     * Folder below pad_offline/audio/; setAudioMp3 derives it, together with filename, from the
     * mp3 link.
     */
    public String dirpath;
    public String filename;

    public int 	status; 	//0=kein mp3link, 1=mp3link vorhanden, 2=wird geladen, 3=geladen
    public int 	fav;
	/**
	 * Milliseconds from System.currentTimeMillis, or 0 when no mp3 is known; also the lookup key
	 * between updateDBAudioBeforeDownloadMP3 and updateDBAudioAfterDownloadMP3.
	 */
	public long	downloadTime;
	public int	statusMp3;
    public int	audioCount;

    public boolean wantedDwnl;
    public boolean opened;
    /**
     * Taken from audioTime through MyFun.getTimestampFromRMString when saving; ConvertTimeToUnix
     * fills rows still at 0.
     */
    public long unixtime;

    public Bitmap imgPlay;
    public long favTime;
    public int rssId;

    public AudioData() {
    }
    
	/**
	 * Starts with status 0; audioMp3Link, dirpath and filename stay null until setAudioMp3 runs.
	 */
	public AudioData(long itemid, String time, 
			String title, String description,
			int topic,	String pagelinkMp3) {
		this.audioId=itemid;
		this.audioTime = time;
		this.audioTitle = title;
		this.audioDescription = description;
		this.audioTopic = topic;
		this.audioPageLink =  pagelinkMp3;

		this.status = 0;
        this.wantedDwnl = false;
        this.opened = false;
	}
	
	/**
	 * Full form used by getAudioData; status and fav are copied as read from the table.
	 */
	public AudioData(long itemid, String time, 
			String title, String description,
			int topic, String topicName,	String pagelinkMp3, String linkMp3,
                     String dirpath, String filename, long downloadTime, int status, int fav) {
		this.audioId=itemid;
		this.audioTime = time;
		this.audioTitle = title;
		this.audioDescription = description;
		this.audioTopic = topic;
		this.audioTopicName = topicName;
		this.audioPageLink =  pagelinkMp3;
        this.audioMp3Link = linkMp3;
		this.dirpath = dirpath;
		this.filename = filename;
		
		this.downloadTime = downloadTime;
		this.status = status;
        this.fav = fav;
		
        this.wantedDwnl = false;
        this.opened = false;
	}

    /**
     * Splits the link at fixed offsets: the first 7 characters follow pad_offline in dirpath,
     * character 7 is skipped, the rest is the filename. Example: '2014/05/show.mp3' gives dirpath
     * pad_offline+'2014/05' and filename 'show.mp3'. Links shorter than 8 characters throw.
     */
    public void setAudioMp3(String link, String pad_offline) {
        audioMp3Link = link;
        dirpath = pad_offline+link.substring(0,7);
        filename = link.substring(8);
        status=1;
    }

    /**
     * Creates pad_offline if missing, then returns the mp3 only when filename ends in '.mp3' and
     * the file exists with non-zero length; otherwise null.
     */
    public File getOfflineFile(String pad_offline) {
        File file;
        if (!new File(pad_offline).exists()) {
            new File(pad_offline).mkdirs();
        }

        if (new File(pad_offline).isDirectory()) { //wenn auf sd ordner vorhanden
            if (filename != null && filename.endsWith(".mp3")) {
                file = new File((pad_offline+"/audio/"+dirpath+"/"+filename));
                if(file != null && file.exists() && file.length()>0) {
                    return file;
                }
            }
        }
        return null; //wenn kein sd oder file is 0 byte
    }

    /**
     * Same existence and length test as getOfflineFile, but creates no folder and returns the path
     * string, or '' when the file is absent or empty.
     */
    public String getOfflineMp3Path(String pad_offline) {
        File file = new File((pad_offline+"/audio/"+dirpath+"/"+filename));
        if(file != null && file.exists() && file.length()>0) {
            return pad_offline+"/audio/"+dirpath+"/"+filename;
        }
        return "";
    }

    /**
     * Result codes: 0 once File.delete has been called, 1 when no file or only an empty file is
     * found (an empty file stays in place), 2 when pad_offline is not a directory.
     */
    public int deleteFileFromSD(String pad_offline) {
        File file;
        int sdstate=-1;
        if (!new File(pad_offline).exists()) {
            new File(pad_offline).mkdirs();
        }

        if (new File(pad_offline).isDirectory()) { //wenn auf sd ordner vorhanden
            file = new File((pad_offline+"/audio/"+dirpath+"/"+filename));
            if(file != null && file.exists() && file.length()>0) {
                file.delete();
                sdstate = 0;
            } else {
                sdstate = 1; //keine Datei auf SD gefunden
            }
        } else {
            sdstate = 2;//kein SD gefunden
        }

        return sdstate;
    }

	/**
	 * Creates pad_offline/audio/dirpath/ with its parents when needed and returns it if it is a
	 * directory, null otherwise.
	 */
	public File getDestinationDir(String pad_offline) {
		File file;
		
		String dirname=pad_offline+"/audio/"+dirpath+"/";
		
		if (!new File(dirname).exists()) {
			new File(dirname).mkdirs();
		}
		file = new File(dirname);
        if (file.isDirectory()) { //wenn auf sd ordner vorhanden
            if (file != null) {
                return file;
            } else {
                return null;
            }
        }
        return null; //wenn kein sd da
    }

    /**
     * Any query error counts as not found, so the save methods go on to insert.
     */
    private boolean itemExistsInDB(SQLiteDatabase dbmyfav) {
        try {
            // Mutates the field: the stripped link is what the save methods insert and what later
            // pagelink updates match.
            audioPageLink = audioPageLink.replaceAll("multimedia/","");

            Cursor cur = dbmyfav.rawQuery("SELECT * FROM audiodb where pagelink=?", new String[] {audioPageLink});
            if (cur.getCount() == 0) {
                cur.close();
                return false;
            }
            cur.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the new _id, or -1 both when a row with this page link exists and on any error.
     * Status becomes 1 with the current time in downloadtime when the link contains '.mp3', else 0
     * with downloadtime 0.
     */
    @SuppressLint("SimpleDateFormat")
    public long saveItemIDToDatabase(SQLiteDatabase dbmyfav) {
        long newid=-1;
        try {
            if (!itemExistsInDB(dbmyfav)) {
                newid = MyFun.getNextAutonumberId(dbmyfav, "audiodb");

                if (audioMp3Link==null || (audioMp3Link!=null && !audioMp3Link.contains(".mp3")) ) {
                    downloadTime = 0; // kein mp3 gefunden
                    status = 0;
                } else {
                    downloadTime = System.currentTimeMillis();
                    status = 1;
                }

                // Runs even for an empty audioTime, whereas saveItemToDatabase guards this with
                // isNotEmpty.
                unixtime = MyFun.getTimestampFromRMString(audioTime);

                dbmyfav.execSQL("insert into audiodb (_id, time, title, description, topic, pagelink, mp3link, filename, dirpath, downloadtime, status, unixtime) values (?,?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[] {newid, audioTime, audioTitle, audioDescription, audioTopic, audioPageLink, audioMp3Link, filename, dirpath, downloadTime, status, unixtime});
                // Set only after a successful insert, so audioId keeps its old value when the row
                // already exists.
                audioId = newid;
            }
        } catch (Exception e) {
            Log.e("savetoAudiodb", String.valueOf(e.getMessage()));
            newid = -1;
        }
        return newid;
    }

	//1: gespeichert, 0: nicht gespeichert oder fehler
    @SuppressLint("SimpleDateFormat")
    public int saveItemToDatabase(SQLiteDatabase dbmyfav) {
        // Unlike saveItemIDToDatabase, a missing mp3 clears mp3link, filename and dirpath to '' on
        // the object and in the row, and an empty audioTime leaves unixtime as it is (0 on a new
        // object).
        int newid=0;

        try {
            if (!itemExistsInDB(dbmyfav)) {
                long id = MyFun.getNextAutonumberId(dbmyfav, "audiodb");

                if (audioMp3Link==null || (audioMp3Link!=null && !audioMp3Link.contains(".mp3")) ) {
                    downloadTime = 0; // kein mp3 gefunden
                    status = 0;

                    audioMp3Link = "";
                    filename = "";
                    dirpath = "";

                } else {
                    downloadTime = System.currentTimeMillis();
                    status = 1;
                }

                if (MyFun.isNotEmpty(audioTime)) {
                    unixtime = MyFun.getTimestampFromRMString(audioTime);
                }

                dbmyfav.execSQL("insert into audiodb (_id, time, title, description, topic, pagelink, mp3link, filename, dirpath, downloadtime, status, unixtime) values (?,?,?,?,?,?,?,?,?,?,?,?)",
                        new Object[] {id, audioTime, audioTitle, audioDescription, audioTopic, audioPageLink, audioMp3Link, filename, dirpath, downloadTime, status, unixtime});
                newid=1;
                audioId = id;
            }
        } catch (Exception e) {
            newid = 0;
        }
        return newid;
    }

    /**
     * Indexes the topicLink string array by topic; a negative or too large topic throws inside the
     * try and yields ''.
     */
    public String getTopicLink(Context context, int topic) {
        String url ;
        try {
            String[] topicLink = context.getResources().getStringArray(R.array.topicLink);
            url = topicLink[topic];
        } catch (Exception e) {
            url = "";
        }
        return url;
    }

    /**
     * Clears the mp3 columns of row audioId and sets status 0; in memory only status is reset,
     * audioMp3Link, dirpath and filename keep their values. Errors are ignored.
     */
    public void updateResetDBAudioDetails(Context context) {
        try {
            SQLiteDatabase dbmyfav = MyFun.openDB(context);

            status = 0;
            dbmyfav.execSQL("update audiodb SET mp3link='', downloadtime=0, dirpath='', filename='', status=0 where _id="+ audioId);
            dbmyfav.close();
        } catch (Exception e) {

        }
    }

    /**
     * setAudioMp3 runs first so the fields written below are already derived; the row is matched
     * by page link, so every row with that link is updated.
     */
    public void updateDBAudioAfterDetails(Context context,String mp3link, String pad_offline) {
        try {
            setAudioMp3(mp3link, pad_offline);
            SQLiteDatabase dbmyfav = MyFun.openDB(context);

            status = 1;
            downloadTime = System.currentTimeMillis();

            dbmyfav.execSQL("update audiodb SET mp3link=?, downloadtime=?, dirpath=?, filename=?, status=1 where pagelink=?",
                    new Object[] {audioMp3Link, downloadTime, dirpath, filename, audioPageLink});
            dbmyfav.close();

        } catch (Exception e) {

        }
    }

    //mit timestamp wird audio.status auf 2 gesetzt
    public static void updateDBAudioBeforeDownloadMP3(Context context, long audioItemId, long downloadTime) {
        try {
            SQLiteDatabase dbmyfav = MyFun.openDB(context);

            // The downloadTime passed here is the key updateDBAudioAfterDownloadMP3 later searches
            // for, so it must be unique among rows, such as the start time in milliseconds.
            dbmyfav.execSQL("update audiodb SET status=2, downloadtime="+downloadTime+" where _id="+audioItemId);
            dbmyfav.close();
        } catch (Exception e) {

        }
    }

    //mit downloadTime wird nach ende des downloads der status auf 3 gesetzt
    public static long updateDBAudioAfterDownloadMP3(Context context, long downloadTime) {

        try {
            SQLiteDatabase dbmyfav = MyFun.openDB(context);
            // Takes the first row whose downloadtime equals the key.
            Cursor cur = dbmyfav.rawQuery("SELECT _id FROM audiodb where downloadtime="+downloadTime, null);

            if (cur.getCount()>0) {
                cur.moveToFirst();
                long audioId = cur.getLong(0);
                cur.close();

                // Overwriting downloadtime with the finish time means the old key no longer
                // matches, so a second call with it returns -1.
                dbmyfav.execSQL("update audiodb SET status=3, downloadtime="+System.currentTimeMillis()+" where _id="+audioId);
                dbmyfav.close();

                return audioId;
            }
            cur.close();
            dbmyfav.close();

            return -1;

        } catch (Exception e) {
            return -1;
        }

    }

    /**
     * Returns the row to status 1 with downloadtime 0, matched by page link; errors are ignored.
     */
    public void updateDBAudioAfterDeleteMP3(Context context) {

        try {
            SQLiteDatabase dbmyfav = MyFun.openDB(context);
            status = 1;

            dbmyfav.execSQL("update audiodb SET status=1, downloadtime=0 where pagelink=?", new Object[] {audioPageLink});
            dbmyfav.close();

        } catch (Exception e) {

        }
    }

    /**
     * Instance form of the status 3 update: matched by page link instead of the downloadtime key,
     * and mirrors status and downloadTime on the object.
     */
    public void updateDBAudioAfterDownloadMP3(Context context) {

        try {
            SQLiteDatabase dbmyfav = MyFun.openDB(context);

            status = 3;
            downloadTime = System.currentTimeMillis();
            dbmyfav.execSQL("update audiodb SET status=3, downloadtime="+downloadTime+" where pagelink=?", new Object[] {audioPageLink});
            dbmyfav.close();
        } catch (Exception e) {

        }
    }


    /**
     * Reads the ID3 data of the local mp3 and sets artist, album and song title all to
     * audioTopicName. A read failure leaves src_set null, and then nothing is written.
     */
    public void changeMp3TagData(String pad_offline) {

        MyID3 id3 = new MyID3();
        File tobeUpdated = new File((pad_offline+"/audio/"+dirpath+"/"+filename));
        MusicMetadataSet src_set=null;
        try {
            src_set = id3.read(tobeUpdated);
        } catch (IOException e) {
            e.printStackTrace();
        } // read metadata
        if (src_set == null)
            Log.i("NULL", "NULL"); // Could not read metadata
        else {
            // This block only logs the current artist and album; its exceptions are caught so the
            // update below still runs.
            try {
                IMusicMetadata metadata = src_set.getSimplified();
                String artist = metadata.getArtist();
                String album = metadata.getAlbum();
                metadata.getSongTitle();
                metadata.getTrackNumber();
                Log.i("artist", artist);
                Log.i("album", album);

            } catch (Exception e) {
                e.printStackTrace();
            }
            MusicMetadata omet = (MusicMetadata) src_set.getSimplified();
            omet.setArtist(audioTopicName);
            omet.setAlbum(audioTopicName);
            omet.setArtist(audioTopicName);
            omet.setSongTitle(audioTopicName);
            // update the metadata
            try {
                // Write errors are printed and not rethrown, so callers can't tell whether the
                // tags changed.
                id3.update(tobeUpdated, src_set, omet);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ID3WriteException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills unixtime for rows still at 0 from their time text. All rows are read into arrays and
     * the cursor is closed before any update; the updates then run between BEGIN and COMMIT, and
     * on failure ROLLBACK is sent if the database reports an open transaction.
     */
    public static void ConvertTimeToUnix(SQLiteDatabase dbmyfav) {
        try {
            long[] articleId;
            long[] unix;
            Cursor cur = dbmyfav.rawQuery("SELECT _id, time FROM audiodb where unixtime=0", null);

            int count = cur.getCount();
            // Both arrays are sized by getCount, so index i stays within count while the cursor is
            // walked.
            articleId = new long[count];
            unix = new long[count];
            if (cur.moveToFirst()) {
                int i = 0;
                do {
                    articleId[i] = cur.getLong(0);
                    unix[i] = MyFun.getTimestampFromRMString(cur.getString(1));
                    i++;
                } while (cur.moveToNext());
            }
            cur.close();
            dbmyfav.execSQL("BEGIN Transaction;");
            for (int i = 0; i < count; i++)
                dbmyfav.execSQL("update audiodb set unixtime=" + unix[i] + " where _id=" + articleId[i] + ";");
            dbmyfav.execSQL("COMMIT;");

        } catch (Exception e) {
            if (dbmyfav.inTransaction()) dbmyfav.execSQL("ROLLBACK;");
            Log.e("audiodata", String.valueOf(e.getMessage()));
        }

    }

    /**
     * Removes every audiodb row of the topic, then calls saveLastUpdateDate with true and
     * saveMaxOffline with -1 for it; returns true only if all three run without throwing.
     */
    public static boolean deleteOffline(Context context, int topic) {
        SQLiteDatabase dbmyfav = MyFun.openDB(context);

        try {
            dbmyfav.execSQL("DELETE FROM audiodb where topic="+topic);
            MyFun.saveLastUpdateDate(context, "audio", topic, true);
            MyFun.saveMaxOffline(context, "audio", topic, -1);
            dbmyfav.close();

            return true;
        } catch (Exception e) {
            Log.e("infodata",String.valueOf(e.getMessage()));
            dbmyfav.close();

            return false;
        }
    }

    /**
     * Returns the first _id with this mp3 link, -1 when none exists and -9 when the query throws,
     * so callers can tell the two apart.
     */
    public static long getAudioIdFromLink(SQLiteDatabase dbmyfav, String mp3link) {
        try {
            Cursor cur = dbmyfav.rawQuery("SELECT _id FROM audiodb where mp3link=?", new String[] {mp3link});

            if (cur.getCount() > 0) {
                cur.moveToFirst();
                long audioId = cur.getLong(0);
                cur.close();
                return audioId;
            }
            cur.close();

            return -1;

        } catch (Exception e) {
            return -9;
        }

    }

    /**
     * Returns a full AudioData only when exactly one row has this id, else null; audioTopicName is
     * set to '' because no topic name column is read.
     */
    public static AudioData getAudioData(SQLiteDatabase dbmyfav, long audioId) {
        AudioData data = null;
        Cursor cur = null;
        try {
            // The twelve columns are read below by position 0..11, so this select list and those
            // indexes must change together.
            cur = dbmyfav.rawQuery("SELECT _id, time, title, description, topic, pagelink, mp3link, dirpath, filename, downloadtime, status, fav FROM audiodb where _id="+audioId, null);

            if (cur.getCount() == 1) {
                cur.moveToFirst();
                long id =  cur.getLong(0);
                String time = cur.getString(1);
                String title = cur.getString(2);
                String description =cur.getString(3);
                int topic =cur.getInt(4);
                String pagelink = cur.getString(5);
                String mp3link = cur.getString(6);
                String dirpath = cur.getString(7);
                String filename = cur.getString(8);
                long downloadtime = cur.getLong(9);
                int status = cur.getInt(10);
                int fav = cur.getInt(11);

                data = new AudioData (id, time, title, description, topic, "", pagelink, mp3link, dirpath, filename, downloadtime, status, fav);
            }

            cur.close();
            return data;

        } catch (Exception e) {
            cur.close();
            return data;
        }

    }

}
