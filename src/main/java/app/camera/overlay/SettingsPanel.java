/*
 * Shows SettingItem2 rows in a container that serves as an overlay panel. The first show binds the
 * close button and touch handlers, and every show rebuilds the rows before making the container
 * visible. setItems releases old items before taking new ones, rotateContent forwards the angle to
 * every item, and an optional OnVisibilityListener hears each show and hide.
 */
package app.camera.overlay;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torrodor.hohemstudiox.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsPanel {
    private Context context;
    private ViewGroup container;
    private LinearLayout contentLayout;
    private int panelWidth;
    private OnVisibilityListener visibilityListener;

    /**
     * Locked on its own monitor in populate and setItems.
     */
    private final List<SettingItem2> items = new ArrayList<>();

    public SettingsPanel(Context context, ViewGroup container, List<SettingItem2> items) {
        this.context = context;
        this.container = container;
        this.items.addAll(items);
        int deviceMinDimension = Math.min(context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels);
        // Width is 70 % of the smaller display side, e.g. 1080 x 1920 gives 756 px.
        panelWidth = deviceMinDimension * 7 / 10;
    }

    public interface OnVisibilityListener{
        void onHide();
        void onShow();
    }

    public void hide(){
        container.setVisibility(View.GONE);
        if(visibilityListener != null){
            visibilityListener.onHide();
        }
    }

    public boolean isShowing(){
        return container != null && container.getVisibility() == View.VISIBLE;
    }

    public void populate() {
        // contentLayout is looked up only in show, so populate must not run before the first show.
        contentLayout.removeAllViews();
        synchronized (items) {
            for (SettingItem2 item : items) {
                // Every row, the first included, is preceded by a one-pixel divider.
                View dividerSecHead = new View(context);
                dividerSecHead.setBackgroundColor(context.getResources().getColor(R.color.gw_pop_divider));
                contentLayout.addView(dividerSecHead, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

                View settingView = item.createView(contentLayout);
                contentLayout.addView(settingView);
            }
        }
    }

    public void setItems(List<SettingItem2> items){
        synchronized (this.items) {
            for(SettingItem2 item : this.items){
                // Old items are released before being dropped, e.g. a dropdown removes its popup;
                // the new rows appear on the next populate or show.
                item.release();
            }
            this.items.clear();
            this.items.addAll(items);
        }
    }

    public void setVisibilityListener(OnVisibilityListener listener){
        this.visibilityListener = listener;
    }

    // 顯示
    public void show(){
        // Setup runs once, on the first show; later calls only repopulate.
        if(contentLayout == null){
            contentLayout = container.findViewById(R.id.ll_content);
            container.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });

            // consume touch events
            View contentWrapper = container.findViewById(R.id.container);
            contentWrapper.getLayoutParams().width = panelWidth;
            // Swallows touches on the panel body so they do not reach the container's handler,
            // which would hide the panel.
            contentWrapper.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // consume all touch events
            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hide();
                    return true;
                }
            });
        }
        populate();
        container.setVisibility(View.VISIBLE);
        if(visibilityListener != null){
            visibilityListener.onShow();
        }
    }

    public void rotateContent(int orientation){
        if(container != null){
            View rotateRoot = container.findViewById(R.id.rl_rotate);
            rotateRoot.setRotation(orientation);
            for(SettingItem2 item : items){
                item.onRotate(orientation);
            }
        }
    }
}
