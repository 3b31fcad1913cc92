/*
 * Binds a list of VideoData to row views and lets the user toggle a video's favourite flag from
 * the checkbox in each row. getView reuses rows through a ViewHolder and fills the texts, using
 * colours chosen by night mode. It loads the thumbnail with AQuery and writes the row's position
 * as text into the tvCode view. A checkbox click reads that number back from its row and toggles
 * the item: first the videodb row matching the link is updated, then the in-memory fav flag, then
 * a message is shown.
 */
package eklo.tvtrwam;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

public class VideoListArrayAdapter extends ArrayAdapter<VideoData> {
	private Activity context;
	private List<VideoData> videoData = new ArrayList<VideoData>();
	/**
	 * Overwritten with each position that getView binds, so it holds the last bound row, not a
	 * user choice.
	 */
	public int selPos;
	private boolean nightmode;
	private AQuery listAq;
	
	public VideoListArrayAdapter(Activity context, List<VideoData> items) {
		super(context, R.layout.rowvideo, items);
		// getCount and getItem read this same list object, so the caller's list is what the
		// adapter reports.
		this.videoData = items;
		this.context = context;
		this.listAq = new AQuery(context);
		this.selPos = 0;
		// Night mode is read only once, here. A preference change affects only adapters created
		// after it.
		UserPrefData ud = UserPrefData.getUserSettings(context);
		this.nightmode = ud.nightMode;
	}	
		
	@Override
	public int getCount() {
		return this.videoData.size();
	}
	
	@Override
	public VideoData getItem(int position) {
		return this.videoData.get(position);
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		this.selPos = position;
		View view = convertView;
		LayoutInflater inflater = context.getLayoutInflater();
		ViewHolder holder;
        // A new row is inflated, and its holder built, only when no recycled view is given.
        // Otherwise the holder is taken from the view's tag, so findViewById runs once per row
        // view.
        if (view == null) {
         	view = inflater.inflate(R.layout.rowvideo, null);
        	holder = new ViewHolder();
        	holder.pos= (TextView) view.findViewById(R.id.tvCode);
        	holder.rowTitle = (TextView) view.findViewById(R.id.tvTitle);
        	holder.rowTime = (TextView) view.findViewById(R.id.tvPubDate);
        	holder.rowDescription = (TextView) view.findViewById(R.id.tvDescription);
        	
        	holder.imgInfo = (ImageView) view.findViewById(R.id.imgInfo);
        	holder.progress = (ProgressBar)view.findViewById(R.id.progress);
        	holder.fav = (CheckBox) view.findViewById(R.id.fav);
            view.setTag(holder);
        }else{
        	holder=(ViewHolder)view.getTag();
        }
       			
		holder.rowTitle.setText(MyFun.prepareText(this.videoData.get(position).videoTitle));
		holder.rowDescription.setText(Html.fromHtml(this.videoData.get(position).videoDescript));
		holder.rowTime.setText(this.videoData.get(position).videoTime);
		// The same view can show different positions over time. The position is stored as text
		// here so the click handler can find which item to toggle.
		holder.pos.setText("" + position);
		if (this.nightmode) {
			holder.rowTitle.setTextColor(Color.WHITE);
			holder.rowDescription.setTextColor(Color.LTGRAY);
			holder.rowTime.setTextColor(Color.parseColor("#55aaee"));
		} else {
			holder.rowTitle.setTextColor(Color.BLACK);
			holder.rowDescription.setTextColor(Color.DKGRAY);
			holder.rowTime.setTextColor(Color.parseColor("#2266aa"));
		}		
		
		// image
		String url = MyFun.URL_ING_YT_UPLOAD + this.videoData.get(position).videoLink + "/mqdefault.jpg";
		
		// memCache, fileCache, targetWidth, fallbackId, preset, animId, ratio
		listAq.recycle(view).id(holder.imgInfo).image(url, true, true, 0, 0, null, -2, Float.MAX_VALUE);
		// Set on every bind, because a recycled view may still show the checked state of the row
		// it showed before.
		if (this.videoData.get(position).fav == 1) {
			holder.fav.setChecked(true);
		} else {
			holder.fav.setChecked(false);
		}
		// A new listener replaces the old one on each bind. The cast of the parent to LinearLayout
		// is outside the try, so the checkbox's direct parent must be a LinearLayout.
		holder.fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// the row position is kept in the first child TextView holding a number
            	LinearLayout row = (LinearLayout) v.getParent();
            	int j = row.getChildCount();
            	for (int i = 0; i< j; i++) {
            		View v1 = row.getChildAt(i);
            		try {
            			// A child that is not a TextView, or whose text is not an integer, throws
            			// and is skipped. The first child that parses decides the position.
            			int pos = Integer.parseInt(((TextView)v1).getText().toString());
            			doAddOrDeleteFavour(pos);
            			break;
            		} catch (Exception eman) {}
            	}
            }
        });
				
		return view;
	}
	
	private void doAddOrDeleteFavour(int pos) {
		// The toggle is decided by the in-memory flag, not by reading the database.
		if (this.videoData.get(pos).fav == 1) {
			deleteFromFavour(pos);
		} else {
			addToFavour(pos);
		}
	}
	
	private void deleteFromFavour(int pos) {
		SQLiteDatabase db = MyFun.openDB(context);
		try {
			String s = "update videodb set fav=0 where link=?";
		    	// The update goes by link, so every row with that link loses its favourite flag.
		    	db.execSQL(s, new Object[] { String.valueOf(this.videoData.get(pos).videoLink) });
			db.close();
			// The memory flag changes only after the update succeeds. On failure it stays 1, and
			// the error text is shown.
			this.videoData.get(pos).fav = 0;
			MyFun.showInfoAlert(context, "USUNĄŁEM WIDEO Z LISTY WYBRANYCH");
		} catch (Exception e) {
			db.close();
    			MyFun.showAlert(context, e.getMessage());
		}
	}
	
	private void addToFavour(int pos) {
		SQLiteDatabase db = MyFun.openDB(context);
		try {
			// favTime is set in memory before the update runs, so it keeps the new time even if
			// the update fails.
			this.videoData.get(pos).favTime = MyFun.getCurrentTime();
			// favTime is a long, so it is joined into the SQL as a plain number. The link is
			// passed as a bound argument.
			String s = "update videodb set fav=1, favtime=" + this.videoData.get(pos).favTime + " where link=?";
		    	db.execSQL(s, new Object[] { String.valueOf(this.videoData.get(pos).videoLink) });
			db.close();
			this.videoData.get(pos).fav = 1;
			MyFun.showInfoAlert(context, "DODAŁEM WIDEO DO LISTY WYBRANYCH");
		} catch (Exception e) {
			db.close();
    			MyFun.showAlert(context, e.getMessage());
		}
	}
		
    /**
     * Caches the row's child views. It is stored in the row's tag so a recycled view can be filled
     * without looking its children up again.
     */
    private class ViewHolder
    
    {
        TextView rowTitle;
        TextView rowDescription;
        TextView rowTime;
        TextView pos;
        ImageView imgInfo;
        ProgressBar progress;
        CheckBox fav;
    }
    
    

}
