/*
 * Turns a list of InfoData items into rows of the rowrelated layout, reusing recycled views
 * through a ViewHolder stored as each view's tag. A row shows the title, the description when it
 * is not blank and, when the time text is longer than one character, the time plus a saved marker
 * for status 1 or more. The image is loaded through AQuery from MyFun.URL_UPLOAD followed by the
 * item's image link, and colors follow the night-mode setting.
 */
package eklo.tvtrwam;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.List;

public class InfoRelatedListArrayAdapter extends ArrayAdapter<InfoData> {
	private Activity context;
	private List<InfoData> infoData;
	private AQuery listAq;
	/**
	 * Read once in the constructor, so a changed setting applies only to a newly built adapter.
	 */
	private boolean nightmode;
	
	public InfoRelatedListArrayAdapter(Activity context, List<InfoData> list) {
		super(context, R.layout.rowrelated, list);
		infoData = list;
		this.context = context;
		this.listAq = new AQuery(context);

		nightmode = UserPrefData.getUserSettings(context).nightMode;
	}

	/**
	 * Counts the list passed to the constructor, so a null list gives zero rows.
	 */
	public int getCount() {
		if(infoData==null) return 0;
		return infoData.size();
	}

	public InfoData getItem(int position) {
		return infoData.get(position);
	}

	public void run(InfoData result) {

	}

	/**
	 * Keeps a row's child views so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {
		TextView rowTitle;
		TextView rowTime;
		TextView rowDescription;
		ImageView imgInfo;
		ImageView imgSave;
		ProgressBar progress;
	}

	//get a view that displays the data at the specified position in data set
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			//get a new view and inflate the xml layout for itme
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(R.layout.rowrelated, null);
			//get the row controls
			holder = new ViewHolder();
			holder.rowTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.rowTime = (TextView) convertView.findViewById(R.id.tvPubDate);
			holder.rowDescription = (TextView) convertView.findViewById(R.id.tvDescription);
			holder.imgInfo = (ImageView) convertView.findViewById(R.id.imgInfo);
			holder.imgSave = (ImageView) convertView.findViewById(R.id.imgSave);

			holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
			
			convertView.setTag(holder);
		}
		else {
			//view already define, retrieve view holder
			holder = (ViewHolder) convertView.getTag();
		}

		InfoData ia = getItem(position);

		//توضیح
		if(ia.description!=null && ia.description.trim().length()>0) {
			holder.rowDescription.setText(MyFun.prepareText(ia.description));
			holder.rowDescription.setVisibility(View.VISIBLE);
		} else holder.rowDescription.setVisibility(View.GONE);
		
		holder.rowTitle.setText(MyFun.prepareText(ia.title));
		// Time text of one character or less hides both the time and the saved marker.
		if(ia.time.length()>1) {
			holder.rowTime.setVisibility(View.VISIBLE);
			holder.rowTime.setText(MyFun.prepareText(ia.time));
			if(ia.status>=1) holder.imgSave.setVisibility(View.VISIBLE); else holder.imgSave.setVisibility(View.GONE);
		} else {
			holder.rowTime.setVisibility(View.GONE);
			holder.imgSave.setVisibility(View.GONE);
		}
		
		//دانلود عکس و نمایش
		final String path = MyFun.URL_UPLOAD + ia.imgLink;
		// Rebinds the shared AQuery to this row before loading, since one instance serves every
		// row.
		listAq.recycle(convertView);
		
		// The two true flags ask AQuery for memory and file caching, and FADE_IN_NETWORK fades in
		// only images fetched from the network.
		listAq.id(holder.imgInfo).image(path, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK, AQuery.RATIO_PRESERVE);

		//رنگ ها
		if(nightmode) {
			holder.rowTitle.setTextColor(0xffffffff); //white
			holder.rowDescription.setTextColor(0xffcccccc);
			holder.rowTime.setTextColor(Color.parseColor("#55aaee"));
		} else {
			holder.rowTitle.setTextColor(0xff000000); //black
			holder.rowDescription.setTextColor(0xff444444);
			holder.rowTime.setTextColor(Color.parseColor("#2266aa"));
		}
		
		return(convertView);
	}
}
