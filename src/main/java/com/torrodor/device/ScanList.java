/*
 * Activity listing scanned dock and remote devices for the chosen product. initContent wires the
 * views and click listeners, creates a DockController, checks BLE and Bluetooth, registers connect
 * callbacks and starts scanning. updateDeviceLists keeps only names matching the product, refills
 * the shared lists, creates or notifies the adapters and sizes each list. Taps go through the item
 * listeners to connectDock or connectRemote, which index into those same lists. The remote section
 * is hidden, and a connected remote stopped, when the product is not a supported model.
 */
package com.torrodor.device;

import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import app.ui.adapter.DeviceListAdapter;
import app.bluetooth.DeviceEntry;
import app.bluetooth.DockController;
import app.device2.DeviceModelChecker;
import app.device2.ProductConfig;

import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.BaseDeviceActivity;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ScanList extends BaseDeviceActivity
{//这里是用于连接的搜索页面
	@Override
	protected void initContent(Bundle savedInstanceState)
	{
		setContentView(R.layout.allproj_device_connect_more);
        
        // This chosen-product value is what the model check and the name filters receive.
        deviceAddress = ProductConfig.getChoiceProduct(this);

        displayMetrics = new DisplayMetrics();
        // Screen density is needed later to turn the 61.5 dp row height into pixels.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        
        ImageView backImg = (ImageView)findViewById(R.id.backImg);
        TextView enterTxt = (TextView)findViewById(R.id.enterTxt);
        scanText = (TextView)findViewById(R.id.scanTxt);
        scanProgress = (ProgressBar)findViewById(R.id.scanProgressBar);
        backImg.setOnClickListener(new CloseClickListener(this));
        enterTxt.setOnClickListener(new ConfirmClickListener(this));
        scanText.setOnClickListener(new ScanToggleClickListener(this));
        
        remoteText = (TextView)findViewById(R.id.remoteTxt);
        
        dockListView = (ListView)findViewById(R.id.dockListV);//这里的listview对象是用来显示被搜到设备的一个列表
        remoteListView = (ListView)findViewById(R.id.remoteListV);
        
        // Seeding both click times with the current time means the item listeners ignore taps in
        // the first second after opening.
        lastDockClickTime = System.currentTimeMillis();
        lastRemoteClickTime = System.currentTimeMillis();
        
        dockListView.setOnItemClickListener(new DockItemClickListener(this));
        remoteListView.setOnItemClickListener(new RemoteItemClickListener(this));

        bleManager = new DockController(this);
        // There are three outcomes: without BLE it only warns; if Bluetooth is not ready it warns
        // and finishes; otherwise it sets the callbacks and updates the remote section. startScan
        // runs in all three cases.
        if (!bleManager.initBluetooth())//不支持BLE则提示
        {
			Toast.makeText(this, "Device doesn't have BLE support!", Toast.LENGTH_LONG).show();
		}
        else if (!bleManager.isBluetoothReady())//蓝牙需要打开
        {
			Toast.makeText(this, "error_bluetooth_not_supported", Toast.LENGTH_LONG).show();
			finish();
        }
        else
        {//监听连接上设备的回调
        	bleManager.setDockConnectListener(new DockConnectFailureCallback(this));
        	bleManager.setRemoteConnectListener(new RemoteConnectFailureCallback(this));

        	refreshDeviceState();
        }
        bleManager.startScan(new ScanStateListener(this));
        
        log("More list");
	}
	
	final void refreshDeviceState()
	{
    	boolean deviceIsGenie2 = false;
    	if(bleManager.getDockConnection() != null && bleManager.getDockConnection().connected)
    	{
    		String deviceName = bleManager.getDockConnection().getSelectedName();
    		log("deviceName:" + deviceName);
			if("GenieIR-Dock".equals(deviceName))
			{
				deviceIsGenie2 = true;

			}
    	}
    	log("deviceIsGenie2 :" + deviceIsGenie2);
    	
    	// For an unsupported model, a connected remote link is stopped before its list and label
    	// are hidden.
    	if(!DeviceModelChecker.isSupportedModel(deviceAddress))
		{
    		if(bleManager.getRemoteConnection().connected)
    			bleManager.stopRemote();
    		
    		remoteText.setVisibility(View.GONE);
    		remoteListView.setVisibility(View.GONE);
		}
    	else
    	{
    		remoteText.setVisibility(View.VISIBLE);
    		remoteListView.setVisibility(View.VISIBLE);
    	}
	}
	
	private String deviceAddress;
	DockController bleManager;
	private TextView remoteText;
	
	/**
	 * Written by DockItemClickListener for its one-second debounce.
	 */
	long lastDockClickTime = 0L;
	private ListView dockListView;
	DeviceListAdapter dockAdapter;
	List<DeviceEntry> dockDevices;
	
	private ListView remoteListView;
	DeviceListAdapter remoteAdapter;
	List<DeviceEntry> remoteDevices;
	
	long lastRemoteClickTime = 0L;
	private DisplayMetrics displayMetrics;
	boolean busy = false;
	TextView scanText;
	ProgressBar scanProgress;
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		log("DeviceList onDestroy");
		
		dockListView = null;
		remoteListView = null;
		
		dockDevices = null;
		remoteDevices = null;
		dockAdapter = null;
		remoteAdapter = null;
		
		scanText = null;
		scanProgress = null;
		displayMetrics = null;
		bleManager = null;
		
        // An empty content view replaces the inflated layout before requesting garbage collection
        // and finalization.
        setContentView(new View(this));
        Runtime.getRuntime().gc();
        Runtime.getRuntime().runFinalization();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		log("DeviceList onPause");

		// Scanning stops whenever the activity leaves the foreground; this needs bleManager to
		// still be set.
		bleManager.stopScan();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		log("DeviceList onStop");
	}
	
	static void connectDock(ScanList sl, int position)
	{
		if (sl.bleManager != null)
	    {
	    	// position indexes dockDevices, the list the adapter shows, so updateDeviceLists must
	    	// have filled it first. The command listener is attached after the connect call.
	    	sl.bleManager.connectDock(sl.dockDevices.get(position), new DockScanCallback(sl));
	    	sl.bleManager.setDockCommandListener(new DockConnectStateCallback(sl));
        }
	}
	
	static void connectRemote(ScanList sl, int position)
	{
		if (sl.bleManager != null)
	    {
	    	sl.bleManager.connectRemote(sl.remoteDevices.get(position), new RemoteScanCallback(sl));
	    	sl.bleManager.setRemoteCommandListener(new RemoteConnectStateCallback(sl));
        }
	}
	
	/**
	 * Filters raw scan results by matching each device name against the chosen product. The lists
	 * are cast unchecked, so they must hold DeviceEntry.
	 */
	static void updateDeviceLists(ScanList sl, List dockResults, List remoteResults)
	{
		List<DeviceEntry> dockMatches = new ArrayList<DeviceEntry>();
		for(DeviceEntry de : (List<DeviceEntry>) dockResults)
		{
			if(DeviceModelChecker.matchesDockName(sl, sl.deviceAddress, de.getName()))
				dockMatches.add(de);
		}
		
		// Filtered matches are discarded when the views are gone, for example after onDestroy
		// nulled them.
		if(sl.dockListView != null && sl.displayMetrics != null)
		{
			// Reusing the list keeps the reference that was passed to the adapter, and
			// notifyDataSetChanged follows the refill.
			if(sl.dockDevices == null)
				sl.dockDevices = new ArrayList<DeviceEntry>();
			else
				sl.dockDevices.clear();
			
			sl.dockDevices.addAll(dockMatches);
			
			if(sl.dockAdapter == null)
			{
    			sl.dockAdapter = new DeviceListAdapter(sl, sl.dockDevices, sl.bleManager);
    			// Mode 0 is used for the dock list and mode 1 for the remote list.
    			sl.dockAdapter.setMode(0);
    			sl.dockListView.setAdapter(sl.dockAdapter);
	    	}
			else
				sl.dockAdapter.notifyDataSetChanged();

    		int count = sl.dockDevices.size();
    		// Each row is 61.5 dp and the list shows at least three rows. For example, at density
    		// 2.0 a row is 123 px, so 2 devices give 369 px and 5 give 615 px.
    		int height = (int)(61.5D * sl.displayMetrics.density);
    		
    		// 列表高度至少显示3项
    		if(count <= 3)
    			sl.dockListView.getLayoutParams().height = height * 3;
    		else
    			sl.dockListView.getLayoutParams().height = height * count;
		}

		// Unsupported models skip remote filtering entirely, so the remote list keeps whatever it
		// last held.
		if(!DeviceModelChecker.isSupportedModel(sl.deviceAddress))
			return;
	
		List<DeviceEntry> remoteMatches = new ArrayList<DeviceEntry>();
		for(DeviceEntry de : (List<DeviceEntry>) remoteResults)
		{
			if(DeviceModelChecker.matchesRemoteName(sl, sl.deviceAddress, de.getName()))
				remoteMatches.add(de);
		}
		
		if(sl.remoteListView != null && sl.displayMetrics != null)
		{
			if(sl.remoteDevices == null)
				sl.remoteDevices = new ArrayList<DeviceEntry>();
			else
				sl.remoteDevices.clear();
			
			sl.remoteDevices.addAll(remoteMatches);
			
			if(sl.remoteAdapter == null)
			{
				sl.remoteAdapter = new DeviceListAdapter(sl, sl.remoteDevices, sl.bleManager);
    			sl.remoteAdapter.setMode(1);
    			sl.remoteListView.setAdapter(sl.remoteAdapter);
	    	}
			else
				sl.remoteAdapter.notifyDataSetChanged();
	
    		int count = sl.remoteDevices.size();
    		// Uses the same sizing rule as the dock list: at least three rows of 61.5 dp each.
    		int height = (int)(61.5D * sl.displayMetrics.density);
    		
    		if(count <= 3)
    			sl.remoteListView.getLayoutParams().height = height * 3;
    		else
    			sl.remoteListView.getLayoutParams().height = height * count;
		}
	}
}
