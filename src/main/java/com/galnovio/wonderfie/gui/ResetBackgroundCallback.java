/*
 * Restores the background editor's text tabs each time a message round trip completes, without the
 * focused-widget check that EmptyCheckCallback makes.
 */
package com.galnovio.wonderfie.gui;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;

class ResetBackgroundCallback implements MessagePairCallback {
	final ChangeBackgroundActiviy activity;
	
	ResetBackgroundCallback(ChangeBackgroundActiviy activity) {
        this.activity = activity;
    }
	
	@Override
	public void handle(Message request, Message response) {
		ChangeBackgroundActiviy.restoreTextTabs(activity);
	}
}
