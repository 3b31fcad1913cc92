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
 * List adapter for the radio programme with layout rowprog.
 */
public class ProgramListArrayAdapter extends ArrayAdapter<ProgramData> {
	private Activity context;
	private List<ProgramData> progData;
	private boolean nightmode;

	public ProgramListArrayAdapter(Activity context, List<ProgramData> list) {
		super(context, R.layout.rowprog, list);
		progData = list;
		this.context = context;

		nightmode = UserPrefData.getUserSettings(context).nightMode;
	}

	public int getCount() {
		if(progData==null) return 0;
		return progData.size();
	}

	public ProgramData getItem(int position) {
		return progData.get(position);
	}

	private class ViewHolder {
		TextView rowTime;
		TextView rowTitle;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(R.layout.rowprog, null);
			holder = new ViewHolder();
			holder.rowTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.rowTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		ProgramData item = getItem(position);
		holder.rowTime.setText(item.progTime);
		holder.rowTitle.setText(MyFun.prepareText(item.progTitle));

		if(nightmode) {
			holder.rowTitle.setTextColor(Color.WHITE);
			holder.rowTime.setTextColor(Color.parseColor("#55aaee"));
		} else {
			holder.rowTitle.setTextColor(Color.BLACK);
			holder.rowTime.setTextColor(Color.parseColor("#2266aa"));
		}

		return(convertView);
	}
}
