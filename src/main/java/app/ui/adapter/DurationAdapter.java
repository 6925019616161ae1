/*
 * Shows durations given in seconds as short text such as "1m30s", one centred 12dp TextView per
 * item. The item whose value equals the selected value is coloured #00B1F6, and every other item
 * is white.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Arrays;

public class DurationAdapter extends BaseAdapter {

    private int[] values;
    /**
     * Holds a value, not a position; it is compared with values[position].
     */
    private int selected;
    private Context context;
    
    public DurationAdapter(Context ctx, int[] values, int selected) {
        this.context = ctx;
        // The array is copied, so later changes to the caller's array do not reach the list.
        this.values = Arrays.copyOf(values, values.length);      
        this.selected = selected;
    }       
    
    public int getSelected() {
        return selected;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public int getCount() {
        return values.length;
    }

    public Object getItem(int position) {
        return values[position];
    }

    public long getItemId(int position) {
        // The id is the value itself, so duplicate values give duplicate ids.
        return values[position];
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        
        int value = Integer.valueOf(values[position]);
        TextView text = null;
        if (convertView == null) {
            text = new TextView(context);
            text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            text.setGravity(Gravity.CENTER);
            convertView = text;
        }
        else {
            text = (TextView) convertView;
        }
        
        // Example: 90 gives "1m30s", 120 gives "2m" and 45 gives "45s"; 0 gives empty text,
        // because each part shows only when it is above zero.
        int min = value / 60;
        int sec = value % 60;
        String ret = "";
        if (min > 0) {
            ret = min + "m";
        }
        // ==0 不需要显示
        if (sec > 0) {
            ret += sec + "s";
        }
        
        text.setText(ret);
        text.setSelected(true);
        
        // Compared by value, so every item equal to selected is highlighted.
        if (selected != value) {
            text.setTextColor(Color.WHITE);
        }
        else {
            text.setTextColor(Color.parseColor("#00B1F6"));
        }
         
        return convertView;
    }

}
