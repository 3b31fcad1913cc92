package eklo.tvtrwam;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter for the TV programme with layout rowprogtv.
 */
public class ProgramTVListArrayAdapter extends ArrayAdapter<ProgramTVData> {
	private Activity context;
	private List<ProgramTVData> progData;
	private boolean nightmode;

	public ProgramTVListArrayAdapter(Activity context, List<ProgramTVData> list) {
		super(context, R.layout.rowprogtv, list);
		progData = list;
		this.context = context;

		nightmode = UserPrefData.getUserSettings(context).nightMode;
	}

	public int getCount() {
		if(progData==null) return 0;
		return progData.size();
	}

	public ProgramTVData getItem(int position) {
		return progData.get(position);
	}

	private class ViewHolder {
		TextView rowTime;
		TextView rowTitle;
		TextView rowDescription;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(R.layout.rowprogtv, null);
			holder = new ViewHolder();
			holder.rowTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.rowTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.rowDescription = (TextView) convertView.findViewById(R.id.tvDescription);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		ProgramTVData item = getItem(position);
		holder.rowTime.setText(item.progTime);
		holder.rowTitle.setText(MyFun.prepareText(item.progTitle));
		// An empty description hides its row.
		if(MyFun.isNotEmpty(item.progDesc)) {
			holder.rowDescription.setText(MyFun.prepareText(item.progDesc));
			holder.rowDescription.setVisibility(View.VISIBLE);
		} else holder.rowDescription.setVisibility(View.GONE);

		if(nightmode) {
			holder.rowTitle.setTextColor(Color.WHITE);
			holder.rowDescription.setTextColor(Color.LTGRAY);
			holder.rowTime.setTextColor(Color.parseColor("#55aaee"));
		} else {
			holder.rowTitle.setTextColor(Color.BLACK);
			holder.rowDescription.setTextColor(Color.DKGRAY);
			holder.rowTime.setTextColor(Color.parseColor("#2266aa"));
		}

		return(convertView);
	}
}
