/*
 * Chooses an upload server from the list the gateway saved, using per-network speed records in the
 * "uploadSpeed" preferences, then prepares a GatewayRequest to that server's service path. The
 * server list and preferences live on a static instance that the public constructor creates
 * lazily, while each public object keeps its own request and chosen server. upload sends the
 * request through NetworkClient.parseServerResponse and then updates the speed record. Selection
 * prefers a server with no record and otherwise takes the highest recorded speed.
 */
package com.galnovio.wonderfie.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.manager.NetworkMonitor;
import com.galnovio.wonderfiebasic.R;

import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;

public class UploadServerSelector {
	/**
	 * Null when no server was chosen or the URL failed to parse; addFile and addParam are then
	 * ignored and upload returns an error result.
	 */
	private GatewayRequest gateway;
	private String selectedServer;
	private JSONArray servers;
	private SharedPreferences prefs;
	/**
	 * Holds only the shared list and preferences; it is never used to send anything itself.
	 */
	private static UploadServerSelector instance;

	private UploadServerSelector() {
		prefs = WFApp.getInstance()
				.getSharedPreferences("uploadSpeed", Context.MODE_PRIVATE);
	}

	/**
	 * Keys records by Wi-Fi SSID plus address, so each network keeps its own speeds, e.g.
	 * "ssid_host".
	 */
	private String speedKey(String address) {
		return NetworkMonitor.getInstance().getSsid() + "_" + address;
	}

	public UploadServerSelector(String fun, String op) {
		if (instance == null)
			instance = new UploadServerSelector();
		// The list is parsed once per process; later changes to the saved list are not picked up.
		if (instance.servers == null) {
			GatewayRequest.getInstance();
			String servers = WFApp.getInstance().getDataPreferences()
					.getString("UploadServer", "");
			// With no saved list, clears the cached gateway to force a refresh, which saves
			// "UploadServer", and then reads it again.
			if (TextUtils.isEmpty(servers)) {
				GatewayRequest.getInstance().clearGateway();
				String gw = GatewayRequest.getInstance().getGateway();
				if (!TextUtils.isEmpty(gw)) {
					GatewayRequest.getInstance();
					servers = WFApp.getInstance().getDataPreferences()
							.getString("UploadServer", "");
				}
			}
			if (!TextUtils.isEmpty(servers)) {
				try {
					// A parse error leaves servers null, so the next construction tries again.
					instance.servers = new JSONArray(servers);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		String selected = "";
		if (instance.servers != null) {
			Log.logDebug(UploadServerSelector.class, instance.servers.toString());

			// -999 is the "no record" value, and -1 marks a server that failed repeatedly.
			int speed = -999;
			boolean allDown = true;
			int length = instance.servers.length();
			for (int i = 0; i < length; i++) {
				try {
					String oneServer = instance.servers.getString(i);
					String key = instance.speedKey(oneServer);
					int s = instance.prefs.getInt(key, -999);
					// A server with no record is picked immediately so it gets measured.
					if (s == -999) {
						selected = oneServer;
						allDown = false;
						break;
					}
					if (s != -1)
						allDown = false;
					// The strict comparison keeps the earlier server on ties. For example, {A:300,
					// B:-1, C:500} selects C.
					if (speed < s) {
						speed = s;
						selected = oneServer;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// True only if every server is at -1. The records are cleared so all servers are
			// retried later; this time the first server is used, since only the first -1 beats
			// -999.
			if (allDown) {
				for (int i = 0; i < length; i++) {
					try {
						String key = instance.speedKey(instance.servers
								.getString(i));
						instance.prefs.edit().remove(key).commit();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		selectedServer = selected;
		if (TextUtils.isEmpty(selectedServer)) {
			return;
		}
		try {
			String fullUrl = null;
			GatewayRequest.getInstance();
			// The scheme follows the httpsOn flag saved with the gateway.
			if (WFApp.getInstance().getDataPreferences()
					.getBoolean("httpsOn", false)) {
				StringBuilder r = new StringBuilder();
				r.append("https://").append(selectedServer)
						.append("/")
						.append(GatewayRequest.servicePath());
				fullUrl = r.toString();
			} else {
				StringBuilder r = new StringBuilder();
				r.append("http://").append(selectedServer)
						.append("/")
						.append(GatewayRequest.servicePath());
				fullUrl = r.toString();
			}
			gateway = new GatewayRequest(fullUrl, fun, op, true, false);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

	}

	public void addFile(String filePath, String fieldName) {
		if (gateway != null) {
			gateway.addFile(filePath, fieldName);
		}
	}

	public void addParam(String name, String value) {
		if (gateway != null)
			gateway.addParam(name, value);
	}

	public LoadResult upload() {
		if (gateway == null) {
			return NetworkClient.errorResult(WFApp.getInstance()
					.getString(R.string.wf_basic_server_error));
		}
		// getSpeed stays -1 unless a file upload through HttpRequest completed.
		LoadResult r = NetworkClient.parseServerResponse(gateway);
		int speed = gateway.getSpeed();

		String key = speedKey(selectedServer);
		if (instance == null)
			instance = new UploadServerSelector();
		int temp = instance.prefs.getInt(key, -999);

		Log.logDebug(UploadServerSelector.class, selectedServer + "-speed:" + speed);
		Log.logDebug(UploadServerSelector.class, "temp:" + temp);
		SharedPreferences.Editor e = instance.prefs.edit();
		// The first record stores the measured speed whatever the result was.
		if (temp == -999) {
			e.putInt(key, speed);
		} else {
			if (!r.hasError()) {
				if (temp == -1) {
					e.putInt(key, speed);
				} else
					e.putInt(key, (temp + speed) / 2);
				e.putInt(key + "_failcount", 0);
			} else {

				int count = instance.prefs.getInt(key + "_failcount", 0);
				Log.logDebug(UploadServerSelector.class, "count:" + count);
				// The third consecutive failure after a record exists marks the server -1 and
				// restarts the count.
				if (count == 2) {
					e.putInt(key, -1);
					e.putInt(key + "_failcount", 0);
				} else
					e.putInt(key + "_failcount", ++count);
			}
		}
		e.commit();
		return r;
	}
}
