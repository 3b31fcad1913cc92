/*
 * Renders a list of SearchData rows as one text line and one icon per row. A view holder is cached
 * in each row view's tag, so a recycled row skips the findViewById lookups. The night-mode flag is
 * read once from the user settings in the constructor, so a later change to that setting shows
 * only in adapters built afterwards.
 */
package eklo.tvtrwam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SearchListArrayAdapter extends ArrayAdapter<SearchData> {
	private Activity context;
	private List<SearchData> searchData;
	private boolean nightmode;

	public void run(SearchData searchData) {
	}

	private class ViewHolder {
		TextView rowTagName;
		TextView rowQuery;
		ImageView imgSearch;
	}

	
	public SearchListArrayAdapter(Activity context, List<SearchData> searchData) {
		super(context, R.layout.rowsearch, searchData);
		this.searchData = searchData;
		this.context = context;
		
		 UserPrefData up = UserPrefData.getUserSettings(context);		
		 nightmode=up.nightMode;

	}

	/**
	 * The count comes from the list passed in, so a null list gives zero rows.
	 */
	@Override
	public int getCount() {
		if (searchData != null) {
			return searchData.size();
		} else {
			return 0;
		}
	}

	@Override
	public SearchData getItem(int position) {
		return searchData.get(position);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		LayoutInflater inflater = context.getLayoutInflater();
		ViewHolder holder = null;
		if (convertView == null) {
			view = inflater.inflate(R.layout.rowsearch, null);

			holder = new ViewHolder();
			holder.rowQuery = (TextView) view.findViewById(R.id.tvQuery);
			holder.imgSearch = (ImageView) view.findViewById(R.id.imgSearch);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		SearchData item = getItem(position);

		// The tag name shows alone when it equals the query ignoring case, and both show
		// otherwise: tag "News" with query "news" shows "News", and with query "sport" it shows
		// "News (sport)".
		String stq = item.query.toLowerCase();
		String stn = item.tagName.toLowerCase();
		String st = item.tagName;
		if (!stq.equals(stn)) {
			st = item.tagName + " (" + item.query + ")";
		}
		holder.rowQuery.setText(st);

		// A zero updateTime selects the online-search icon, and a nonzero stamp selects the plain
		// search icon.
		if (item.updateTime == 0) {
			holder.imgSearch.setImageBitmap(MyFun.decodeImage(context,R.drawable.m_searchonline));
		} else {
			holder.imgSearch.setImageBitmap(MyFun.decodeImage(context,R.drawable.m_search));
		}
		
		if (nightmode == true) {
			holder.rowQuery.setTextColor(Color.WHITE);
		} else {
			holder.rowQuery.setTextColor(Color.BLACK);

		}
		return view;
	}
}
