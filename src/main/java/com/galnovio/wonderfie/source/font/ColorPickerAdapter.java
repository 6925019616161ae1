/*
 * Backs a horizontal color strip built from a fixed palette and keeps one selected index that the
 * select methods and taps both update. getView gives the selected swatch less top padding, so it
 * stands taller than the rest. A tap moves the selection, redraws the strip and reports the chosen
 * color string to the listener.
 */
package com.galnovio.wonderfie.source.font;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.view.horizontallist.AbsHListView;

public class ColorPickerAdapter extends BaseAdapter {
    /**
     * Positions in this array are the indices that selected, getSelected and both select methods
     * use.
     */
    private static final String[] COLORS =
            new String[]{
                    "#333333", "#ffffff", "#888888", "#dddddd", "#703800",
                    "#f23327", "#ff852b", "#ffbf00", "#fff52f",
                    "#95ed31", "#2cc542", "#3fddc1", "#00b4fe",
                    "#436cff", "#7c19c9", "#c11cb4", "#ff4fad", "#ffa6bf"
            };

    private Context context;
    private String[] items;
    private int padding;
    private int itemWidth;
    private int itemHeight;

    private int selected;
    private int unselectedPadding;

    private OnColorSelectedListener listener;

    public interface OnColorSelectedListener {
        public void onColorSelected(String colorString);
    }

    public int getSelected() {
        return selected;
    }

    public void setListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public void selectByColor(int color) {
        // Compares parsed values, so "#ffffff" matches the white int; a color not in the palette
        // falls back to index 0.
        selected = 0;
        for (int i = 0, l = items.length; i < l; i++) {
            int c = Color.parseColor(items[i]);
            if (c == color) {
                selected = i;
                break;
            }
        }
    }

    public void selectByName(String name) {
        // Unlike selectByColor, a name matching nothing leaves the selection unchanged. The match
        // is exact and case-sensitive, so "#FFFFFF" does not match "#ffffff"; an empty or null
        // name selects index 0.
        if (!TextUtils.isEmpty(name)) {
            for (int i = 0, l = items.length; i < l; i++) {
                if (items[i].equals(name)) {
                    selected = i;
                    break;
                }
            }
        }
        else {
            selected = 0;
        }
    }

    public ColorPickerAdapter(Context context) {
        String[] items = COLORS;
        this.context = context;
        this.items = items;
        // Pixel sizes are computed once from the context's density; each item is 25dp wide and
        // 49dp tall.
        padding = JsonUtils.dpToPx(context, 2);
        itemWidth = JsonUtils.dpToPx(context, 25);
        itemHeight = JsonUtils.dpToPx(context, 49);
        unselectedPadding = JsonUtils.dpToPx(context, 11);
    }

    @Override
    public int getCount() {
        return (items == null) ? 0 : items.length;
    }

    @Override
    public Object getItem(int position) {
        return (items != null && position < items.length) ? items[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            FrameLayout layout = new FrameLayout(context);
            holder.swatch = new View(context);
            layout.addView(holder.swatch, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            layout.setLayoutParams(new AbsHListView.LayoutParams(itemWidth, itemHeight));
            layout.setTag(holder);
            convertView = layout;
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        String item = (String) getItem(position);
        // Selected gets 2dp top padding and the rest 11dp, so within a 49dp item the swatch is
        // about 45dp tall when selected and 36dp otherwise.
        int firstPadding = (position == selected) ? padding : unselectedPadding;
        convertView.setPadding(padding, firstPadding, padding, padding);
        holder.swatch.setBackgroundColor(Color.parseColor(getItem(position).toString()));
        // A new listener is set on every bind so the captured position matches the item a recycled
        // view now shows; notifyDataSetChanged redraws all items so the previous selection drops
        // back down.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = position;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onColorSelected(item);
                }
            }
        });
        return convertView;
    }

    private static class ViewHolder {
        View swatch;
    }
}
