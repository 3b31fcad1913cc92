/*
 * Binds each AudioData item to a rowaudio row showing its title, its cleaned description, a
 * zero-padded time, a save icon, a listen icon and a favourite checkbox. The listen icon is chosen
 * from the pair status and statusMp3, and text colours follow the night-mode setting read in the
 * constructor. The row views are held in fields that each getView call rebinds, so the image
 * helpers always draw into the row being bound. Tapping the checkbox reads the row index from the
 * tvCode text. It then flips fav both in the audiodb table and in the in-memory item.
 */
package eklo.tvtrwam;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.Log;

import java.util.ArrayList;
import java.util.List;

/*
 This class is used to show AUDIO (MP3) files rows with ROWTITLE, ROWDESCRIPTION, ROWTIME
 */
public class AudioListArrayAdapter extends ArrayAdapter<AudioData> {

    /**
     * This is the list given to the superclass, so getCount, getItem and the favourite toggles all
     * read and change the same item objects.
     */
    private List<AudioData> audioData = new ArrayList<>();
    private Context context;
    /**
     * These are rebound on every getView call; loaderImage, playImage and the other helpers depend
     * on them pointing at the current row.
     */
    private TextView rowTitle, rowDescription, rowTime, pos;
    private ImageView imgSave, imgListen;
    /**
     * Read once, so a night-mode change shows only in an adapter created afterwards.
     */
    private boolean nightmode;
    private CheckBox fav;

    public AudioListArrayAdapter(Context context, int textViewResourceId, List<AudioData> objects) {
        super(context, textViewResourceId, objects);

        this.audioData = objects;
        this.context = context;

        //check nightMode
        nightmode = UserPrefData.getUserSettings(context).nightMode;
    }

    @Override
    public int getCount() {
        return this.audioData.size();
    }

    @Override
    public AudioData getItem(int index) {
        return this.audioData.get(index);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        RotateAnimation anim = new RotateAnimation(0f, 360f,
        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(1000);

        View row = convertView;
        try{
            // A recycled row is reused as is; a new row is inflated without being attached,
            // because the list attaches it.
            if (row == null)
            {
                LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.rowaudio, parent, false);
            }

            rowTitle = row.findViewById(R.id.rowTitle);
            rowDescription = row.findViewById(R.id.rowDescription);
            rowTime = row.findViewById(R.id.rowTime);
            imgSave = row.findViewById(R.id.imgSave);
            imgListen = row.findViewById(R.id.imgListen);
            fav = row.findViewById(R.id.fav_audio);
            pos = (TextView) row.findViewById(R.id.tvCode);

            int status = audioData.get(position).status;
            int statusMp3 = audioData.get(position).statusMp3;
            // Both icons are reset on every bind, because a recycled row can still carry the
            // visibility set for another item.
            imgSave.setVisibility(ImageView.INVISIBLE);
            imgListen.setVisibility(ImageView.VISIBLE);

            // The index is written into tvCode so that the favourite click listener can tell which
            // item its row shows.
            pos.setText("" + position);

            // This check comes first, so statusMp3 8 or 9 shows the loader whatever status is; for
            // example, status 3 with statusMp3 9 gets the loader and no save icon.
            if(statusMp3 == 8 || statusMp3 == 9) {
                loaderImage();
            }else if(status == 9){  //if status is 9 (loading...)
                //set image loader
                if(statusMp3 == 4) {
                    // When status is 9, statusMp3 4 shows the download icon and any other value
                    // shows the loader.
                    dwnlImage();
                }else{
                    loaderImage();
                }
            }else if(status == 3) {
                //if exists show save image (disk)
                imgSave.setVisibility(ImageView.VISIBLE);
                //if exists show listen image
                if(statusMp3 == 0){
                    playImage();
                }else if(statusMp3 == 1 || statusMp3 == 3){
                    // For status 3, statusMp3 1 or 3 shows stop and any value other than 0 shows
                    // listen; for example, status 3 with statusMp3 2 shows the save icon and the
                    // listen icon.
                    stopImage();
                }else{
                    listenImage();
                }
            }else if(status == 1) {
                //if exists show listen image
                if(statusMp3 == 0){
                    playImage();
                }else if(statusMp3 == 1){
                    stopImage();
                }else{
                    listenImage();
                }
            }else if(status == 1) {
                if(statusMp3 == 0){
                    playImage();
                }else if(statusMp3 == 2){
                    listenImage();
                }else if(statusMp3 == 3){
                    playImage();
                }else if(statusMp3 == 9){
                    loaderImage();
                }else {
                    stopImage();
                }
            }else{
                //else play image
                playImage();
            }

            String strTitle = MyFun.prepareText(audioData.get(position).audioTitle);
            //remove html tags from description
            String strDescription = MyFun.prepareText(audioData.get(position).audioDescription);

            //if description is the default info then no description
            if(strDescription.equals("Audio MP3 - pos\u0142uchaj") || strDescription.equals("Pobierz")){
                strDescription = "";
            }
            String strTime = audioData.get(position).audioTime;
            //if time is smaller then 5 chars -> add 0 at the beginning
            if(strTime.length() < 5){
                // Only one zero is added: "4:05" becomes "04:05", and "5" becomes only "05".
                strTime = "0" + strTime;
            }

            rowTitle.setText(strTitle);
            rowTime.setText(strTime);


            // A blank description hides its view entirely (GONE), so the row leaves no gap for it.
            if (strDescription != null && strDescription.trim().length() > 0) {
                rowDescription.setVisibility(TextView.VISIBLE);
                rowDescription.setText(strDescription);
            }else{
                rowDescription.setVisibility(TextView.GONE);
            }

            //If nightmode on
            if(nightmode){
                rowTitle.setTextColor(Color.WHITE);
                rowDescription.setTextColor(Color.LTGRAY);
                rowTime.setTextColor(Color.parseColor("#55aaee"));

            }else{
                rowTitle.setTextColor(Color.BLACK);
                rowDescription.setTextColor(Color.DKGRAY);
                rowTime.setTextColor(Color.parseColor("#2266aa"));
            }

            // The check state is set from the item on every bind, because a recycled checkbox
            // keeps the state of the row it last showed.
            if(audioData.get(position).fav == 1){
                fav.setChecked(true);
            }else{
                fav.setChecked(false);
            }
            //On add/remove to favourites
           fav.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // Walks the checkbox's siblings in their LinearLayout and takes the first
                   // TextView whose text parses as an int. The checkbox and the title are
                   // TextViews too, so their text fails to parse and the empty catch skips them.
                   // This lookup therefore needs tvCode to be a direct child of the same
                   // LinearLayout as the checkbox.
                   int childrenCount = ((LinearLayout) v.getParent()).getChildCount();

                   for (int i = 0; i < childrenCount; i++) {
                       View child = ((LinearLayout) v.getParent()).getChildAt(i);
                       if (child instanceof TextView) {
                           try {
                               //get position from the row's position text
                               int pos = Integer.parseInt(((TextView) child).getText().toString());
                               //do add or delete favour
                               doAddOrDeleteFavour(pos);
                                break;
                           } catch (Exception e) {
                           }
                       }
                   }
               }
           });
        }catch (Exception e){Log.e(e.getMessage());}

        // If any step above throws, the error is only logged and the row comes back partly bound.
        return row;
    }

    /*
    Show image loader
     */
    private void loaderImage(){
        // The rotation is left running here; every other image helper clears the animation after
        // setting its image, so a recycled loader row stops spinning once it gets another icon.
        imgListen.startAnimation(MyFun.anim_rotate(context));
        imgListen.setImageBitmap(decodeImage(R.drawable.m_loader));
    }

    /*
    Show image listen
     */
    private void listenImage(){
        // The fade is started and cleared at once, which also stops any rotation left on a
        // recycled row.
        imgListen.startAnimation(MyFun.anim_fade(context));
        imgListen.setImageBitmap(decodeImage(R.drawable.m_listen));
        imgListen.clearAnimation();
    }

    /*
    Show image play
     */
    private void playImage(){
        imgListen.startAnimation(MyFun.anim_fade(context));
        imgListen.setImageBitmap(decodeImage(R.drawable.m_play));
        imgListen.clearAnimation();
    }

    /*
    Show image stop
     */
    private void stopImage(){
        imgListen.startAnimation(MyFun.anim_fade(context));
        imgListen.setImageBitmap(decodeImage(R.drawable.m_stop));
        imgListen.clearAnimation();
    }

    /*
    Show image dwnl (downloading)
     */
    private void dwnlImage(){
        imgListen.startAnimation(MyFun.anim_fade(context));
        imgListen.setImageBitmap(decodeImage(R.drawable.m_dwnl));
        imgListen.clearAnimation();
    }

    /*
    decode bitmap image
     */
    private Bitmap decodeImage(int id){
        // A new bitmap is decoded from resources on every call, so each bind of a row decodes its
        // icon again.
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    /*
    Do add or delete from Favour
     */
    private void doAddOrDeleteFavour(int position){
        // The in-memory fav decides the direction: 1 removes the item from favourites, and any
        // other value adds it.
        if(audioData.get(position).fav == 1) {
            deleteFromFavour(position);
        }else{
            addToFavour(position);
        }
    }

    /*
    Delete from favourites
     */
    private void deleteFromFavour(int position){
        try {
            SQLiteDatabase db = MyFun.openDB(context);
            // The in-memory fav is set to 0 only after the update runs; if execSQL throws, the
            // item is left unchanged and the error message is shown in an alert.
            db.execSQL("update audiodb set fav=0 where _id=" + audioData.get(position).audioId);
            db.close();
            audioData.get(position).fav = 0;
            MyFun.showInfoAlert(context, "USUN\u0104\u0141M Z LISTY WYBRANYCH");
        }catch(Exception e){
            MyFun.showAlert(context, e.getMessage());
        }
    }

    /*
    Add to favourites
     */
    private void addToFavour(int position){
        try {
            SQLiteDatabase db = MyFun.openDB(context);
            //get current time and save it into db (to know when it was added)
            audioData.get(position).favTime = MyFun.getCurrentTime();
            db.execSQL("update audiodb set fav=1, favtime=" + audioData.get(position).favTime + " where _id=" + audioData.get(position).audioId);
            db.close();
            audioData.get(position).fav = 1;
            MyFun.showInfoAlert(context, "DODA\u0141EM NAGRANIE DO WYBRANYCH");
        }catch(Exception e){
            MyFun.showAlert(context, e.getMessage());
        }
    }
}
