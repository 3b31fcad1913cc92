package eklo.tvtrwam;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter for the TV programme with layout rowprogtv: the radio programme's rows with the
 * description below the title.
 */
public class ProgramTVListArrayAdapter extends ProgramListArrayAdapter {

	public ProgramTVListArrayAdapter(Activity context, List<ProgramTVData> list) {
		super(context, R.layout.rowprogtv, list);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = super.getView(position, convertView, parent);
		TextView rowDescription = ((ViewHolder) convertView.getTag()).rowDescription;
		String desc = ((ProgramTVData) getItem(position)).progDesc;

		// An empty description hides its row.
		if(MyFun.isNotEmpty(desc)) {
			rowDescription.setText(MyFun.prepareText(desc));
			rowDescription.setVisibility(View.VISIBLE);
		} else rowDescription.setVisibility(View.GONE);
		rowDescription.setTextColor(nightmode ? Color.LTGRAY : Color.DKGRAY);

		return(convertView);
	}
}
