/*
 * Forwards the response message's arg1 to the fragment's onActivityResultCode; the request message
 * is not read.
 */
package com.galnovio.wonderfie.gui;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;

class ArgHandlerCallback implements MessagePairCallback {
	final BaseFragment activity;
	
	ArgHandlerCallback(BaseFragment activity) {
		this.activity = activity;
	}
	
	@Override
	public void handle(Message request, Message response) {
		activity.onActivityResultCode(response.arg1);
	}
}
