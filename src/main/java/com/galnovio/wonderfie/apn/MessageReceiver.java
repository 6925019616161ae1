package com.galnovio.wonderfie.apn;

import org.json.JSONObject;

/**
 * Implementations are created reflectively from ApnDelegate's trigger table, so they need a no-arg
 * constructor.
 */
public interface MessageReceiver {
	/**
	 * Receives a push message.This method is called when a push message is received
	 *
	 * @param msg Message JsonObject
	 */
	void receiveMessage(JSONObject msg);
}
