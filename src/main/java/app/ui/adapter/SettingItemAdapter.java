package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.camera.overlay.SettingItem;

import com.torrodor.hohemstudiox.R;

import java.util.ArrayList;
import java.util.List;

public class SettingItemAdapter extends BaseAdapter {

	private Context context;
	
	private List<SettingItem> items;
	
	/**
	 * This is compared with each item's getValue(), not its position. Until setSelectedValue is
	 * called, the item whose value is 1 shows the check mark.
	 */
	private int selectedValue = 1;
	
	public SettingItemAdapter(Context context, List<SettingItem> items) {
		this.context = context;
		// The items are copied, so later changes to the caller's list do not reach this adapter.
		this.items = new ArrayList<SettingItem>(items);
	}
	
	public void setSelectedValue(int value) {
		this.selectedValue = value;
	}
	
	public int getCount() {
		return this.items.size();
	}

	public Object getItem(int position) {
		return this.items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {		
		SettingItem item = this.items.get(position);		
		TextView text = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.allproj_fiebot_setting_item_detail, parent, false);
			text = (TextView) convertView.findViewById(R.id.tv_name);
			// The TextView itself is the tag and serves as the view holder.
			convertView.setTag(text);			
		}
		else {
			text = (TextView) convertView.getTag();
		}
		
		text.setText(item.getLabel());
		
		if (this.selectedValue == item.getId()) {
			Drawable rightDrawable = this.context.getResources().getDrawable(com.torrodor.ui.R.drawable.allproj_check1);
			text.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
		}
		else {
			// The drawable is cleared so a recycled row does not keep an old check mark.
			text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		
		convertView.setEnabled(item.isEnabled());
		
		return convertView;
	}

}
