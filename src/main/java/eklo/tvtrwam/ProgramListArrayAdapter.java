/*
 * Adapts a list of ProgramData to rows of a given layout, with a ViewHolder cached in each row's
 * tag so that recycled rows skip the view lookups. The public constructor uses rowprog. The
 * protected one takes any layout and a list of a subtype. A subclass can then call this getView
 * and fill the description view of the same holder. Night mode is read once when the adapter is
 * built, so a changed setting shows only in a new adapter.
 */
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
 * List adapter for the radio programme with layout rowprog; ProgramTVListArrayAdapter shows the
 * TV programme through it with its own layout.
 */
public class ProgramListArrayAdapter extends ArrayAdapter<ProgramData> {
	private Activity context;
	private List<? extends ProgramData> progData;
	private int layout;
	protected boolean nightmode;

	public ProgramListArrayAdapter(Activity context, List<ProgramData> list) {
		this(context, R.layout.rowprog, list);
	}

	@SuppressWarnings("unchecked")
	protected ProgramListArrayAdapter(Activity context, int layout, List<? extends ProgramData> list) {
		// The unchecked cast lets a list of a subtype back the base adapter; items come out typed
		// as ProgramData and are cast back by the subclass.
		super(context, layout, (List<ProgramData>) list);
		progData = list;
		this.context = context;
		this.layout = layout;

		nightmode = UserPrefData.getUserSettings(context).nightMode;
	}

	public int getCount() {
		// A null list counts as empty instead of failing.
		if(progData==null) return 0;
		return progData.size();
	}

	public ProgramData getItem(int position) {
		return progData.get(position);
	}

	protected static class ViewHolder {
		TextView rowTime;
		TextView rowTitle;
		TextView rowDescription; // only in rowprogtv
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(layout, null);
			holder = new ViewHolder();
			holder.rowTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.rowTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			// In a layout without tvDescription this is null, so only code that knows its layout
			// may use it.
			holder.rowDescription = (TextView) convertView.findViewById(R.id.tvDescription);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		ProgramData item = getItem(position);
		holder.rowTime.setText(item.progTime);
		holder.rowTitle.setText(MyFun.prepareText(item.progTitle));

		// Colours are set on every bind, because a recycled row keeps whatever colour it had
		// before.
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
