/*
 * A settings row with a title and a subtitle, inflated from gw_setting_item_text, that shows an
 * arrow only when a click listener is set. createView inflates and binds the views, and refresh
 * copies the current fields into them.
 */
package app.camera.overlay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torrodor.hohemstudiox.R;

public class TextSettingItem implements SettingItem2 {
    protected Context context;
    protected String title;
    protected String subtitle;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView arrowView;
    private View.OnClickListener clickListener;

    public TextSettingItem(Context context, @NonNull String title, @NonNull String subtitle) {
        this.context = context;
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public View createView(ViewGroup parent) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.gw_setting_item_text, parent, false);
        titleView = rootView.findViewById(android.R.id.text1);
        subtitleView = rootView.findViewById(android.R.id.text2);
        arrowView = rootView.findViewById(R.id.iv_arrow);
        refresh();
        // The listener is read when the view is built, so setClickListener must come before
        // createView for the row to be clickable and show its arrow.
        if(clickListener != null) {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(clickListener != null) {
                        clickListener.onClick(v);
                    }
                }
            });
        }
        return rootView;
    }

    /**
     * Uses the views bound by createView, so it must run only after a view exists; subclasses
     * change subtitle and then call it.
     */
    public void refresh(){
        titleView.setText(title);
        subtitleView.setText(subtitle);
        arrowView.setVisibility(clickListener != null ? View.VISIBLE : View.GONE);
    }

    public void setClickListener(View.OnClickListener listener){
        clickListener = listener;
    }

    @Override
    public void onRotate(int orientation) {

    }

    @Override
    public void release() {

    }
}
