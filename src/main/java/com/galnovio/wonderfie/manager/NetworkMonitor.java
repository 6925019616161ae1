/*
 * Tracks connectivity for the app. Once registered, the broadcast receiver reacts to connectivity
 * changes by resuming or cancelling all WorkerThread work and by recording a coarse mobile network
 * class. The monitor also caches the Wi-Fi SSID and reports whether Wi-Fi is the active connected
 * network. Because the receiver is an inner class, it writes the ssid, lastChangeTime and
 * networkType fields of the monitor that registered it.
 */
package com.galnovio.wonderfie.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.WorkerThread;
import com.galnovio.wonderfie.log2.Log;

public class NetworkMonitor {
	private static NetworkMonitor instance;
	
	/**
	 * Starts at 1 and keeps its last value until a mobile connection with a recognised subtype
	 * arrives; Wi-Fi connections never change it.
	 */
	private int networkType=1;
	private String ssid;
	private long lastChangeTime=0;
	
	public static NetworkMonitor getInstance(){
		if(instance==null){
			instance = new NetworkMonitor();
		}
		return instance;
	}
	
	public String getSsid() {
		// WifiManager is queried only while no SSID is cached; the receiver clears the cache when
		// the network disconnects.
		if(TextUtils.isEmpty(ssid)){
			WifiManager wifiManager = (WifiManager)WFApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if(wifiInfo!=null){
				ssid = wifiInfo.getSSID();
			}
		}
		// With no SSID from Wi-Fi, the placeholder "mobileNetwork" is cached and returned, so this
		// method never returns null or empty.
		if(TextUtils.isEmpty(ssid)){
			ssid = "mobileNetwork";
		}
		return ssid;
	}
	
	public int getNetworkType() {
		return networkType;
	}
	
	public boolean isWifiConnected(){
		ConnectivityManager connectivityManager = (ConnectivityManager) WFApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// Only an active network that is connected counts; one that is still connecting returns
		// false.
		if(activeNetInfo != null && activeNetInfo.isConnected()){
			if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI){
				return true;
			}
		}
		return false;
	}
	
	static void updateNetworkType(NetworkMonitor monitor, int type){
		// Maps the mobile subtype to 2 (GPRS, EDGE, CDMA, 1xRTT, iDEN), 3 (UMTS, the HSPA family,
		// EVDO, eHRPD) or 4 (LTE); for example, NETWORK_TYPE_HSDPA sets 3.
		switch (type) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_GPRS:
				monitor.networkType = 2;
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				monitor.networkType = 3;
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				monitor.networkType = 4;
				break;
			// Unrecognised subtypes leave the previous value untouched.
			default:
				break;
		}
	}
	
	class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.logDebug(ConnectivityReceiver.class, "ConnectivityReceiver.onReceive()...");
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetInfo != null) {
				if (activeNetInfo.isConnected()) {
					// Connected broadcasts arriving within 2000 ms of the last handled one are
					// dropped. If one is handled at time t, a second at t+1500 is ignored and a
					// third at t+2500 is handled.
					if ((System.currentTimeMillis() - lastChangeTime) < 2000) {
						return;// avoid multiple notifications received
					}
					WorkerThread.getInstance().resumeAll();
					// The time is recorded only for handled events, so dropped broadcasts do not
					// extend the window.
					lastChangeTime = System.currentTimeMillis();
					Log.logDebug(ConnectivityReceiver.class, "Network connected");
					int type = activeNetInfo.getType();
					Log.logDebug(ConnectivityReceiver.class, "type:"+type);
					if (type == ConnectivityManager.TYPE_MOBILE || type == ConnectivityManager.TYPE_MOBILE_MMS
							|| type == ConnectivityManager.TYPE_MOBILE_SUPL || type == ConnectivityManager.TYPE_MOBILE_DUN
							|| type == ConnectivityManager.TYPE_MOBILE_HIPRI) {
						updateNetworkType(NetworkMonitor.this, activeNetInfo.getSubtype());
					}
					return;
				}
				// Reached only when an active network exists but is not connected: the cached SSID
				// is cleared and all worker tasks are cancelled. A null active network just logs.
				ssid = null;
				WorkerThread.getInstance().cancelAll();
			}
			Log.logInfo(ConnectivityReceiver.class, "Network unavailable");
		}
	}
	
	public void registerConnectivityReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Each call registers a new receiver instance, and none is kept for unregistering.
		ConnectivityReceiver receiver = new ConnectivityReceiver();
		WFApp.getInstance().registerReceiver(receiver, intentFilter);
	}
}
