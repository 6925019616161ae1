/*
 * Fills a device list with one row per DeviceEntry: an icon picked from the device name, the name,
 * a check mark and a progress bar. The mode set by setMode decides whether a row counts as
 * selected: its address is compared through PrefUtils with the saved dock address (mode 0) or
 * remote address (mode 1). A selected row shows the check mark only while the DockController
 * reports that kind of device connected, and shows the progress bar while setShowProgress(true) is
 * in effect.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bluetooth.DeviceEntry;
import app.bluetooth.DockController;
import app.device2.ConfigNotFoundException;
import app.device2.DeviceModelChecker;
import app.device2.ProductConfig;

import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.PrefUtils;

import java.util.List;

/**
 * 用于更多连接设备列表的适配器
 * 
 */
public class DeviceListAdapter extends BaseAdapter {

	private Context context;
	private List<DeviceEntry> devices;
	private LayoutInflater inflater;
	/**
	 * May be null; selected rows then never show the check mark.
	 */
	private DockController selector;
	
    // 当前是 0:dock模式还是 1：遥控去模式
    private int mode = 0;
    // 是否显示进度设置为选择状态的dock
    private boolean showProgress = false;
	
	public DeviceListAdapter(Context context, List<DeviceEntry> devices, DockController selector) {
		this.context = context;						
		this.devices = devices;
		this.inflater = LayoutInflater.from(this.context);		
		this.selector = selector;
	}		
	
    public void setMode(int mode) {
        this.mode = mode;
    }
    
    public void setShowProgress(boolean show) {
        this.showProgress = show;
    }   
	
	public int getCount() {
		// A null list shows as empty.
		if (devices != null) return devices.size();
		else return 0;
	}
	
	public Object getItem(int position) {		
		if (devices != null) return devices.get(position);
		else return null;
	}

	public long getItemId(int position) {
		return position;
	}	
	
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceViewHolder holder = null;
		// Rows are recycled: a new view stores its child views in a DeviceViewHolder tag, and a
		// reused view reads them back instead of searching again.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.allproj_device_connect_more_item, null);
			holder = new DeviceViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_dev_icon);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_dev_name);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.progressBar);
			holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_dev_select);
			convertView.setTag(holder);
		}
		else {
			holder = (DeviceViewHolder) convertView.getTag();
		}
		
		DeviceEntry item = devices.get(position);
		
		String name = item.getName();
		// The first match wins, in this order: isGimbalFullDock, ProductConfig.isGimbalD1,
		// StickEnabled, isFiebotBiaxialDock. A name matching none of them gets the genie icon.
		if (DeviceModelChecker.isGimbalFullDock(name)) {
		    holder.icon.setImageResource(com.torrodor.ui.R.drawable.allproj_device_gimbal_small);		    
		}
	    else if (ProductConfig.isGimbalD1(name)) {
            holder.icon.setImageResource(com.torrodor.ui.R.drawable.allproj_device_gimbal_biaxial_small);           
	    }
		else if ((StickEnabled(name))) {
			holder.icon.setImageResource(com.torrodor.ui.R.drawable.allproj_magicwand_device_small);
		}else if(DeviceModelChecker.isFiebotBiaxialDock(name)){
		    holder.icon.setImageResource(com.torrodor.ui.R.drawable.allproj_device_dock_small); 
		}else{
		    holder.icon.setImageResource(com.torrodor.ui.R.drawable.allproj_device_genie_small);
		}
		
		
		
		String nameText = item.getName();
		holder.nameText.setText(nameText);	
		
		boolean selected = false;
        // Any mode other than 0 or 1 leaves every row unselected.
        if (mode == 0) {   
            selected = PrefUtils.isSelectedDockAddress(context, item.getAddress());           
        }
        else if (mode == 1) {
            selected = PrefUtils.isSelectedRemoteAddress(context, item.getAddress());  
        }				
		
        holder.nameText.setTextColor(context.getResources().getColor(R.color.device_color_bg));
		// A selected but not connected row uses GONE while an unselected row uses INVISIBLE, so
		// only unselected rows keep the check mark's space.
		if (selected) {
		    
		    // 如果当前已经连接了，显示选中标志
		    if ( selector != null && 
		         ((mode == 0 && selector.isDockConnected()) || (mode == 1 && selector.isRemoteConnected())) ) {		        
		        holder.selectIcon.setVisibility(View.VISIBLE);
		    }
		    else {
		        // 否则不显示选中标志
		        holder.selectIcon.setVisibility(View.GONE);
		    }
		}
		else {
			holder.selectIcon.setVisibility(View.INVISIBLE);
		}
		
		// 显示指示过程的进度条
		if (showProgress && selected) holder.progress.setVisibility(View.VISIBLE);
		else holder.progress.setVisibility(View.GONE);
		
		return convertView;
	}
	
	class DeviceViewHolder {			
		public ImageView icon;
		public TextView nameText;
		public ImageView selectIcon;
		public ProgressBar progress;
	}
	
	/**
	 * Uses the isStick flag from DeviceModelChecker. Only when no config exists for the name does
	 * it fall back to a case-insensitive match against a fixed list, so "stick-robot" counts as
	 * well as "Stick-Robot".
	 */
	private boolean StickEnabled(String name){
		
		boolean isStick = false;
		try {
			isStick = DeviceModelChecker.lookupFlag(name, "isStick");
		} catch (ConfigNotFoundException e) {
			isStick = "Stick-Robot".equalsIgnoreCase(name)||
			"WONEW BR17-BLE".equalsIgnoreCase(name)||
			"Wonew BR17-BLE".equalsIgnoreCase(name)||
			"BR7-BLE".equalsIgnoreCase(name)||
			"Smart SelfieStick".equalsIgnoreCase(name)||
			"Lumi Elfi".equalsIgnoreCase(name)||
			"Selfie_Stick_BLE".equalsIgnoreCase(name)||
			"Stick-RobotS".equalsIgnoreCase(name)||
			"i-Smile_BLE".equalsIgnoreCase(name);
		}
		return isStick;
	}

}
