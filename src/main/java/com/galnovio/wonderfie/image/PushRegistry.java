package com.galnovio.wonderfie.image;

import android.content.Context;

import com.galnovio.wonderfie.WFApp;

/**
 * The push client's token that gateway requests carry: the client id the push service stores in
 * preferences "apn".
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
}
