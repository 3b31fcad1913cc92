/*
 * Binds each AudioTopicData item to a rowaudiotopic row that shows its name and description. The
 * text is white and light gray in night mode, and black and dark gray otherwise. Night mode is
 * read once, in the constructor.
 */
package eklo.tvtrwam;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AudioTopicListArrayAdapter extends ArrayAdapter<AudioTopicData> {
    /**
     * Inside this class the name AudioTopicData, used in an expression, refers to this list field,
     * because Java gives a variable precedence over a type with the same name; in type positions,
     * such as getItem's return type, it is still the class.
     */
    private List<AudioTopicData> AudioTopicData = new ArrayList<>();
    private Context context;
    private TextView rowName, rowDescription;
    private boolean nightmode;

    public AudioTopicListArrayAdapter(Context context, int textViewResourceId, List<AudioTopicData> objects) {
        super(context, textViewResourceId, objects);

        this.AudioTopicData = objects;
        this.context = context;

        //check nightMode
        nightmode = UserPrefData.getUserSettings(context).nightMode;
    }

    @Override
    public int getCount() {
        return this.AudioTopicData.size();
    }

    @Override
    public AudioTopicData getItem(int index) {
        return this.AudioTopicData.get(index);
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        try{
            // A recycled row is reused; otherwise the row is inflated without being attached to
            // the parent.
            if (row == null)
            {
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.rowaudiotopic, parent, false);
            }

            rowName = (TextView) row.findViewById(R.id.rowName);
            rowDescription = (TextView) row.findViewById(R.id.rowDescription);

            String strName = AudioTopicData.get(position).topicName;
            String strDescription = AudioTopicData.get(position).topicDescription;

            rowName.setText(strName);
            // A null description is shown as empty text, because TextView treats a null text that
            // way.
            rowDescription.setText(strDescription);

            //If nightmode on
            if(nightmode){
                rowName.setTextColor(Color.WHITE);
                rowDescription.setTextColor(Color.LTGRAY);

            }else{
                rowName.setTextColor(Color.BLACK);
                rowDescription.setTextColor(Color.DKGRAY);
            }
        }catch (Exception e){}

        // Exceptions while binding are swallowed, so the row can come back partly filled.
        return row;
    }
}
