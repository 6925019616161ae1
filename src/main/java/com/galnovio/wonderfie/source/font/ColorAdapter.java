/*
 * Adapter that shows each color string as a plain swatch cell, with the string itself as the item.
 */
package com.galnovio.wonderfie.source.font;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.log2.Log;

public class ColorAdapter extends BaseAdapter {
    private Context context;
    private String[] colors;
    public ColorAdapter(Context c, String[] colors) {
        context = c;
        this.colors = colors;
        Log.logDebug(ColorAdapter.class, "m_colors:" + this.colors.length);
    }

    @Override
    public int getCount() {
        return colors != null ? colors.length : 0;
    }

    @Override
    public Object getItem(int position) {
        return colors != null ? colors[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // New cells are 30dp squares; recycled cells keep their size and only receive the new
        // background color.
        if (null == convertView) {
            convertView = new LinearLayout(context);
            int size = JsonUtils.dpToPx(context, 30);
            convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));
        }
        // Color.parseColor throws IllegalArgumentException for any string it cannot parse, so
        // every entry must be a valid color such as "#RRGGBB".
        convertView.setBackgroundColor(Color.parseColor(colors[position]));
        return convertView;
    }

}
