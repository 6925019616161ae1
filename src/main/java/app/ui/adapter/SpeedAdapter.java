/*
 * Shows speed values as centred 12dp text built from the gw_move_fast_video_speed string. The item
 * equal to the selected value is highlighted in #00B1F6, and every other item is drawn white.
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

import com.torrodor.ui.R;

import java.util.Arrays;

public class SpeedAdapter extends BaseAdapter {

	private int[] values;
	private int selected;
	private Context context;
	
	public SpeedAdapter(Context ctx, int[] values, int selected) {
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
		// A TextView is built in code the first time; a reused view must be one of these
		// TextViews.
		if (convertView == null) {
			text = new TextView(context);
			text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			text.setGravity(Gravity.CENTER);
			convertView = text;
		}
		else {
			text = (TextView) convertView;
		}
		
		// The value is passed as the format argument, so the string resource decides the wording
		// around it.
		text.setText(context.getString(R.string.gw_move_fast_video_speed, value));
		
		if (selected != value) {
			text.setTextColor(Color.WHITE);
		}
		else {
			text.setTextColor(Color.parseColor("#00B1F6"));
		}
		 
		return convertView;
	}

}
