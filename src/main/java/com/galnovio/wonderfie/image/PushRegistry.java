package com.galnovio.wonderfie.image;

import android.content.Context;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.http.GatewayRequest;

import org.json.JSONObject;

/**
 * The push client's token that gateway requests carry: the client id the push service stores in
 * preferences "apn"; and the registration of that client with the gateway.
 */
public class PushRegistry {

	private static PushRegistry instance;

	public static synchronized PushRegistry getInstance() {
		if (instance == null) {
			instance = new PushRegistry();
		}
		return instance;
	}

	public String getPushToken(String defaultValue) {
		return WFApp.getInstance().getSharedPreferences("apn", Context.MODE_PRIVATE)
				.getString("rabbitmq_clientID", defaultValue);
	}

	/**
	 * Registers the push client's registration id with the gateway (op apn/register: the first
	 * commit names no op for it) and returns the salt the gateway answers, or "" when it did not.
	 */
	public String getSalt(String registrationId) {
		try {
			GatewayRequest req = new GatewayRequest("apn", "register", true, true);
			req.addParam("regid", registrationId);
			if (com.galnovio.pictureselector.NetworkClient.parseServerResponse(req).hasError()) {
				return "";
			}
			JSONObject reply = new JSONObject(req.getResponseBody());
			return reply.optInt("RetCode") == 1 ? reply.optString("Salt", "") : "";
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
