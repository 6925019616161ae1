/*
 * Grid adapter that shows each MagDetailItem's cover as a fixed-size thumbnail, loaded through an
 * ImageLoader that caches under FileStorage.magTempDir() and shows a gray placeholder meanwhile.
 * Cell size is computed once in the constructor from the screen width, and getView builds or
 * reuses a LinearLayout holding one ImageView.
 */
package com.galnovio.wonderfie.source.mag;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.image.ScreenUtils;

import java.util.List;

public class MagazineGridAdapter extends BaseAdapter {

    private Context context; // 上下文
    private List<MagDetailItem> items; // 记录视图对象数据
    private Drawable placeholder;
    private ImageLoader imageLoader;

    private int itemWidth;
    private int itemHeight;
    private int padding;

    /**
     * Set while position 0's image is loading, so repeated getView calls for the first cell don't
     * start another load until the callback clears it.
     */
    private boolean loadingFirst = false;

    public MagazineGridAdapter(Context context, List<MagDetailItem> items) {
        this.context = context;

        this.items = items;

        // The context must be an Activity because of this cast. Three columns share the width left
        // after 35 dp on each side, and height keeps a 640:960 ratio: a 1080 px screen at density
        // 3 gives (1080 - 210) / 3 = 290 px wide and 290 * 960 / 640 = 435 px tall.
        int screenWidth = ScreenUtils.getScreenWidth((Activity) this.context);
        itemWidth = (screenWidth - 2 * JsonUtils.dpToPx(this.context, 35)) / 3;
        itemHeight = (int) (itemWidth * 960 / (float) 640);

        padding = JsonUtils.dpToPx(this.context, 2);

        placeholder = new ColorDrawable(Color.GRAY);
        imageLoader = new ImageLoader(FileStorage.magTempDir(), placeholder, true);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ImageView thumb;
        // 复用convertView
        if (v == null) {
            LinearLayout parentLayout = new LinearLayout(context);
            v = parentLayout;
            parentLayout.setGravity(Gravity.CENTER);

            thumb = new ImageView(context);
            thumb.setBackgroundColor(Color.GRAY);
            thumb.setPadding(padding, padding, padding, padding);
            thumb.setAdjustViewBounds(true);
            parentLayout.addView(thumb, itemWidth, itemHeight);
            // The ImageView is kept as the tag so a recycled view skips building the layout again.
            v.setTag(thumb);
        } else {
            thumb = (ImageView) v.getTag();
        }

        thumb.setImageDrawable(placeholder);

        // The cover's string form is what the image loader receives as the image address.
        String url = items.get(position).cover.toString();

        // While the first cell's load is pending, a rebind of position 0 only shows the
        // placeholder.
        if (position == 0 && !loadingFirst) {
            loadingFirst = true;
            MessagePairCallback callback = new MessagePairCallback() {
                @Override
                public void handle(Message successMsg, Message failMsg) {
                    loadingFirst = false;
                }
            };
            imageLoader.displayImageWithListeners(url, thumb, callback, callback);
        }

        if (position != 0) {
            imageLoader.displayImageWithListeners(url, thumb, null, null);
        }

        return v;
    }
}
