/*
 * Renders TagData rows as a name line, a link line and an icon. The three views are cached in a
 * holder stored in each row's tag, so a recycled row skips the lookups. Colours follow the
 * night-mode setting read once in the constructor: white and light grey in night mode, black and
 * dark grey otherwise.
 */
package eklo.tvtrwam;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class TagListArrayAdapter extends ArrayAdapter<TagData> {
	private Activity context;
	private List<TagData> tagData;
	private boolean nightmode;
	public void run(TagData tagData) {
	}

	private class ViewHolder {
		TextView rowTagName;
		TextView rowTagLink;
		ImageView imgSearch;
	}

	
	public TagListArrayAdapter(Activity context, List<TagData> tagData) {
		super(context, R.layout.rowtag, tagData);
		this.tagData = tagData;
		this.context = context;
		
		 UserPrefData up = UserPrefData.getUserSettings(context);		
		 nightmode=up.nightMode;

	}

	/**
	 * A null list counts as empty.
	 */
	@Override
	public int getCount() {
		if (tagData != null) {
			return tagData.size();
		} else {
			return 0;
		}
	}

	@Override
	public TagData getItem(int position) {
		// position must be within the list, since only List.get checks bounds.
		return tagData.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		LayoutInflater inflater = context.getLayoutInflater();
		ViewHolder holder = null;
		if (convertView == null) {
			view = inflater.inflate(R.layout.rowtag, null);

			holder = new ViewHolder();
			holder.imgSearch = (ImageView) view.findViewById(R.id.imgSearch);
			holder.rowTagName = (TextView) view.findViewById(R.id.tvTagName);
			holder.rowTagLink = (TextView) view.findViewById(R.id.tvTagLink);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		TagData item = getItem(position);
		holder.rowTagName.setText(item.tagName);
		holder.rowTagLink.setText(item.tagLink);

		// A zero updateTime, as set on creation and by TagData.deleteOffline, picks the
		// online-search icon. Once updateTagData stamps the tag, the plain search icon shows.
		if (item.updateTime == 0) {
			holder.imgSearch.setImageBitmap(MyFun.decodeImage(context,R.drawable.m_searchonline));
		} else {
			holder.imgSearch.setImageBitmap(MyFun.decodeImage(context,R.drawable.m_search));
		}

		if (nightmode == true) {
			holder.rowTagName.setTextColor(Color.WHITE);
			holder.rowTagLink.setTextColor(Color.LTGRAY);
		} else {
			holder.rowTagName.setTextColor(Color.BLACK);
			holder.rowTagLink.setTextColor(Color.DKGRAY);

		}
		return view;
	}
}
