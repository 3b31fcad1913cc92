/*
 * Holds one feed article and stores it in the SQLite table articles, deriving extra fields from
 * the feed's HTML on the way. The setters normalise raw feed values; saveHTMLContentToRssDB then
 * checks by URL whether the row exists, and only for a new URL computes the timestamp, topic,
 * video code, mp3 link and gallery list before inserting. Static helpers map ';'-separated
 * category strings to topic ids or tag rows through TagData, look up article ids by URL or by date
 * and title, and turn stored encodedContent into simplified HTML that keeps only line breaks, bold
 * and italic.
 */
package eklo.tvtrwam;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.analytics.tracking.android.Log;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

public class Article {
	private long	id;
    /**
     * Seconds since the epoch, not milliseconds: setGmtTime and saveHTMLContentToRssDB both divide
     * Date.getTime() by 1000.
     */
    private long	gmtTime;
	private String  pubDate;

	private String  title;
	private String description;
	private String encodedContent;
	private String imgLink;
	private String url;
    private int topicid;
    /**
     * Tags held as one string separated by ';', the form that getTopicFromCategory and
     * saveTagsFromCategory split.
     */
    private String category;
    public String videoCode;
    public String audioLink;
    public int galeryCount;
    public String galeryLink;
    int status;

    private long	audioId;

	public Article()  {		
	}

		
	public Article(long id, long gmtTime, String pubDate, String title, String description, String encodedContent, String imgLink, String url, int status, int topicid, String category)  {
		this.id=id;
		this.gmtTime=gmtTime;
		this.pubDate=pubDate;
		this.title=title;
		this.description=description;
		this.encodedContent=encodedContent;
		this.imgLink=imgLink;
		this.url=url;
		this.status=status;		
		this.topicid=topicid;
		this.category=category;
	}

	public long getId() {
		return id;
	}	
 
	public String getTitle() {
		return title;
	}	
	public void setTitle(String title) {
		this.title = title;
	}
	public String getUrl() {
		return url;
	}

    public int getTopicId() {
        return topicid;
    }
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Also pulls the first <img> tag out of the description: its src becomes imgLink and the tag
	 * text is removed. Example: 'Hi <img src="a.jpg"/> there' gives imgLink 'a.jpg' and
	 * description 'Hi  there'.
	 */
	public void setDescription(String description) {
		this.description = description;
		if (description.contains("<img ")) {
			int imgstart=description.indexOf("<img ");
			String imgblock = description.substring(imgstart);
			String imgcode =  imgblock.substring(0,imgblock.indexOf(">")+1);
		 	// The offset 5 skips 'src=' and the opening quote, so the value must be quoted for the
		 	// cut to land on the link.
		 	String imglink = imgblock.substring(imgblock.indexOf("src=")+5);
		 	int stop;
		 	// The src value may be quoted with single or double quotes; it ends at the same quote
		 	// that opens it.
		 	stop = imglink.indexOf(imgblock.charAt(imgblock.indexOf("src=")+4));
		 	imglink=imglink.substring(0,stop);

		 	setImgLink(imglink);
			
			// String.replace removes every copy of this exact tag text, not only the first.
			this.description= this.description.replace(imgcode, "");
		}
	}

	public String getDescription() {
		return description;
	}
	public void setCategory(String tags) {
		this.category=tags;		
	}
	/**
	 * Joins with ';' so the result stays splittable by the category helpers below.
	 */
	public void addToCategory(String tag) {
		this.category=this.category+";"+tag;
	}
	public String getCategory() {
		return category;
	}
	/**
	 * The Date(String) constructor throws IllegalArgumentException on text it can't parse; the
	 * result is stored in seconds.
	 */
	public void setGmtTime(String gmtTime) {
        Date date =new Date(gmtTime);
		this.gmtTime = date.getTime()/1000;
	}

	public long getGmtTime() {
		return gmtTime;
	}
	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getPubDate() {
		return pubDate;
	}

	@SuppressLint("SimpleDateFormat")
	public void setEncodedContent(String encodedContent) {
		this.encodedContent = encodedContent;
	}

	public String getEncodedContent() {
		return encodedContent;
	}
	/**
	 * Stores '' for null or empty input; getImgLink applies the same rule, so callers never get
	 * null from it.
	 */
	public void setImgLink(String imgLink) {
		if (imgLink != null && imgLink.length()>0) this.imgLink = imgLink;
		else this.imgLink = "";
	}

	public String getImgLink() {
		if (imgLink != null && imgLink.length()>0) 	return imgLink;
		else 										return "";
	}
	
	/**
	 * Returns the new row id, the id of an already stored article with the same URL (whose row is
	 * left unchanged), or -1 when anything throws, for example an unparsable pubDate or a null
	 * encodedContent.
	 */
	public long saveHTMLContentToRssDB(SQLiteDatabase dbmyfav) {
		Date ts;
        try {
           // 0: artikel noch nicht vorhanden, sonst vorhandene id oder -1 bei fehler
           long newid = existsArticle(dbmyfav, url);
           if (newid == 0) {
               // gmtTime is recomputed from pubDate here, overwriting any value set earlier
               // through setGmtTime.
               ts = new Date(pubDate);  
               gmtTime = ts.getTime()/1000;
               
               newid = MyFun.getNextAutonumberId(dbmyfav, "articles");
        	   topicid = getTopicFromCategory(dbmyfav, category);
        	   encodedContent = encodedContent.replace("'", "\"");
        	   description = description.replace("'","\"");
        	   description = description.replace(";", ", ");
        	   // These three calls also set videoCode, audioLink, galeryLink and galeryCount on
        	   // this object; only the columns listed in the insert below reach the table.
        	   videoCode = getVideoCode(encodedContent);
        	   audioLink = getAudioMp3Link(encodedContent);
        	   galeryLink = getGaleryLinks(encodedContent);
        	   // A YouTube embed overrides whatever topic the categories gave and forces topic 6.
        	   if (MyFun.isNotEmpty(videoCode)) {
        		   topicid = 6;
        	   } 
 
        	   // status is written as 0 for every new row, whatever the field holds.
        	   dbmyfav.execSQL("insert into articles (_id, gmtTime, pubDate, title, description, encodedContent, imgLink, url, status, topicid) values (?,?,?,?,?,?,?,?,0,?)",
        			   new Object[] {newid, gmtTime, pubDate, title, description, encodedContent, imgLink, url, topicid});

           }                
           return newid;
       } catch (Exception e) {
   		Log.i(e.getMessage());
   		return -1;
       }
	}

	/**
	 * Methode überprüft alle Tags und nimmt nur die Kategorien.
	 * @param dbmyfav
	 * @param category0 String mit allen Tags getrennt durch ;
	 * @return Kategorie für den Artikel, -1 wenn keine gefunden
	 */
	public static int getTopicFromCategory(SQLiteDatabase dbmyfav, String category0) {
		
		// Returns the first tag id, in list order, that lies in 0..7 except 5, or in 9..24; ids 5,
		// 8 and 25 upward are skipped. Example: 'x;y' with ids 30 and 12 gives 12; null, empty or
		// no match gives -1.
		if (category0 != null && category0.length()>0) {
    	 	String[] liste = category0.split(";");
    	 	for (String category : liste) {
        	 	// getTagIdOrCreate runs per tag, so reading a topic may add tag rows; the loop
        	 	// stops at the first match, so later tags are neither looked up nor created.
        	 	int topic = TagData.getTagIdOrCreate(dbmyfav, TagData.getTagName(category), category);
    		 	
        		if ((topic>=0) && (topic<=7) && (topic != 5)) {
        			return topic;
        		}    		 		

   		 		if ((topic>=9) && (topic<25)) {
   		 			return topic;
   		 		}    		 		

        	 }
    	 }
			 
		return -1;
	}
	
			 
	/**
	 * Links each tag whose id is above 25 to the info row of url and counts only saves that report
	 * true; ids up to and including 25 are skipped. Null or empty input returns 0.
	 */
	public static int saveTagsFromCategory(SQLiteDatabase dbmyfav, String category0, String url) {

		int count = 0;
		
		if (category0 != null && category0.length()>0) {
    	 	String[] liste = category0.split(";");
    	 	// Looked up once before the loop, since every tag is linked to the same info row.
    	 	long infoId = InfoData.getInfoIdForUrl(dbmyfav, url);
    	 	for (String category : liste) {
    	 		int idTag = TagData.getTagIdOrCreate(dbmyfav, TagData.getTagName(category), category);

    	 		if (idTag > 25 && TagData.saveTagData(dbmyfav, idTag, 0, infoId)) {
    	 			count++;
    	 		}
    		 }
			 
    	 }
		return count;
	}

	/* 
	 * mp3 link ermitteln
	 */
	private String getAudioMp3Link(String encodedContent2) {
		// "wp-content/uploads/" is 19 characters, so the result starts right after the last one
		// before the first ".mp3" that follows an uploads path, and ends with ".mp3". Example:
		// "wp-content/uploads/ab/cd/x.mp3" gives "ab/cd/x.mp3".
		int pos1 = encodedContent2.indexOf("wp-content/uploads/");
		// Searching from pos1 means an .mp3 that appears before the first uploads path is ignored.
		int pos2 = encodedContent2.indexOf(".mp3", pos1);
		
		if (pos1>=0 && pos2>=0){
			// lastIndexOf picks the uploads path nearest to that .mp3 when several appear before
			// it.
			pos1 = encodedContent2.lastIndexOf("wp-content/uploads/", pos2);
			audioLink = encodedContent2.substring(pos1+19, pos2+4);
		}
		else audioLink="";
		
		// The result is stored in the audioLink field as well as returned; it is '' when either
		// marker is missing.
		return audioLink;
	}

	
	

	/**
	 * Collects gallery thumbnails: each double-quoted img src ending in '-94x94.jpg' has
	 * MyFun.URL_UPLOAD and that suffix removed and is appended with ';'. Example: URL_UPLOAD
	 * followed by 'a/b-94x94.jpg' adds 'a/b;'. galeryCount receives the number found; other images
	 * are ignored.
	 */
	private String getGaleryLinks(String encodedContent2) {
		galeryLink="";
		String str="";
        // Only double-quoted src values match; single-quoted ones are not seen.
        Pattern p = Pattern.compile("<img[^>]*src\\s*=\\s*\"([^\"]*)");
        Matcher m = p.matcher(encodedContent2);
        int count=0;
        while(m.find()) {
            String imgSrc = m.group(1);
            if (imgSrc.endsWith("-94x94.jpg")) {
            	str = imgSrc.replaceAll(MyFun.URL_UPLOAD, "");
            	str = str.substring(0, str.indexOf("-94x94.jpg"));
            	galeryLink += str+";";
            	count++;
            }
        }
        galeryCount=count;
		return galeryLink;
	}

	/**
	 * Returns '' when no embed URL is present. If fewer than 11 characters follow the marker,
	 * substring throws, which saveHTMLContentToRssDB turns into -1.
	 */
	private String getVideoCode(String encodedContent2) {
		int pos1 = encodedContent2.indexOf("youtube.com/embed/");
		String code = "";
		if (pos1>=0) {
			// die 11 zeichen nach "youtube.com/embed/"
			code = encodedContent2.substring(pos1+18, pos1+29);
		}
		return code;
	}

	/**
	 * Accepts ids 0..8 and 10..24 as the topic and keeps the last match, while every other id is
	 * stored as a tag of articleId. Example: ids 3, 40, 12 give topic 12 and save tag 40; no match
	 * leaves -1.
	 */
	private int createCategory(SQLiteDatabase dbmyfav, String category0, long articleId) {
		int topic = -1;
		if (category0 != null && category0.length()>0) {
    	 	String[] liste = category0.split(";");
    	 	for (String s : liste) {
    	 		int idTag = TagData.getTagIdOrCreate(dbmyfav, TagData.getTagName(s), s);
    	 		if ((idTag >=0 && idTag <=8) || (idTag >=10 && idTag<25)) {
    	 			topic=idTag;
    	 		}
    	 		else {
    	 			//tags speichern, wenn nicht in Kategorien zu finden ist
    	 			TagData.saveTagData(dbmyfav, idTag, articleId, 0);
    	 		}
    	 	}
    	}
		if (topic==7) topic=0; //wenn artikel, dann wieder 0 setzen
		
		return topic;
	}
	
	

    /**
     * Three-way result used by saveHTMLContentToRssDB: the first matching _id, 0 when no row has
     * this URL, -1 when the query throws.
     */
    public static long existsArticle(
            SQLiteDatabase dbmyfav, String url) {
        try {
  	       String where ="url = ? ";
  	       String[] whereArgs = new String [] {url};
              Cursor cur = dbmyfav.rawQuery("SELECT _id FROM articles where " + where, whereArgs);
 
              if(cur.getCount() > 0) {
            	  cur.moveToFirst();
            	  long idz = cur.getLong(0);	            	  
            	  cur.close();
      	    	  return idz;
              }
	
          	  cur.close();
        	  
          } catch (Exception e) {
             return -1;
          }
        return 0;
    }

    /**
     * Returns the id only when exactly one article has this pubDate and title; no match,
     * duplicates and errors all give -1.
     */
    public static long getIdFromExistsArticle(
            SQLiteDatabase dbmyfav, String pubdate, String title) {
        try {
  	       String[] whereArgs = new String [] {pubdate, title};

  	       Cursor cur = dbmyfav.rawQuery("SELECT _id FROM articles where pubDate = ? and title = ?", whereArgs);
 
              if(cur.getCount()==1) {
            	  cur.moveToFirst();
            	  long idz = cur.getLong(0);	            	  
            	  cur.close();
      	    	  return idz;
              }
	
          	  cur.close();
        	  
          } catch (Exception e) {
             return -1;
          }
        return -1;
    }  

    
    /**
     * Same rule by URL: exactly one match or -1, so unlike existsArticle, 0 never means absent.
     */
    public static long getIdFromExistsArticle(
            SQLiteDatabase dbmyfav, String link) {
        try {
  	       String[] whereArgs = new String [] {link};

  	       Cursor cur = dbmyfav.rawQuery("SELECT _id FROM articles where url = ? ", whereArgs);
 
              if(cur.getCount()==1) {
            	  cur.moveToFirst();
            	  long idz = cur.getLong(0);	            	  
            	  cur.close();
      	    	  return idz;
              }
	
          	  cur.close();
        	  
          } catch (Exception e) {
             return -1;
          }
        return -1;
    }  

    /**
     * Keeps only p, strong and i tags, then turns paragraphs into double line breaks. Example:
     * '<p>A</p><p>B</p>' becomes 'A<br><br>B<br><br>'.
     */
    public static String getContentFromHtml(String content) {
		Whitelist whitelist = new Whitelist();
		whitelist.addTags( "p", "strong", "i");
		String html1 = Jsoup.clean(content, whitelist);

		html1 = MyFun.prepareText(html1.trim());
		
		html1 = html1.replaceAll("Audio MP3Audio MP3 Pobierz", "");
		// Newlines are dropped before paragraphs become <br>, so only the inserted breaks remain.
		html1 = html1.replaceAll("(\r\n|\n)", "");
		html1 = html1.replaceAll("<p>", "");
		html1 = html1.replaceAll("</p>", "<br><br>");
		// A single pass: four breaks in a row become two, so empty paragraphs leave no large gap;
		// six in a row become four.
		html1 = html1.replaceAll("<br><br><br><br>", "<br><br>");
		
		return html1;
    }

	/**
	 * Returns the cleaned content only when exactly one row has this id; otherwise, or on any
	 * error, ''.
	 */
	public static String getContentFromRss(SQLiteDatabase db_rssfeeds, long id) {
	       String articleContent="";
	       try {
	           Cursor cur = db_rssfeeds.rawQuery("SELECT encodedContent FROM articles where _id = "+id, null);
	           if(cur.getCount() == 1) {
	        	   cur.moveToFirst();
	        	   String html = cur.getString(0);
	    		   articleContent = getContentFromHtml(html);
	           }
	           cur.close();
	       } catch (Exception e) {
	        	   return "";
	       }		
	       
	        return articleContent;
	       }

	/**
	 * Returns true whenever the statement runs, even if no row had this id.
	 */
	public static boolean deleteRss(SQLiteDatabase db_rssfeeds, long id) {
		try {
			db_rssfeeds.execSQL("DELETE FROM articles where _id = "+id);
			return true; 
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * Same as the id version, but the row is matched by URL through a bound parameter.
	 */
	public static String getContentFromRss(SQLiteDatabase db_rssfeeds, String url) {
	       String articleContent="";
	       
	       try {
	           Cursor cur = db_rssfeeds.rawQuery("SELECT encodedContent FROM articles where url = ?", new String[] {url});
	           if(cur.getCount() == 1) {
	        	   cur.moveToFirst();
	        	   String html = cur.getString(0);
	    		   articleContent = getContentFromHtml(html);
	           }
	           cur.close();
	       } catch (Exception e) {
	        	   return "";
	       }		
	       
	        return articleContent;
	       }

}
