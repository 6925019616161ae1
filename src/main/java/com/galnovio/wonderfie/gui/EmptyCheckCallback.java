/*
 * When a message round trip completes, restores the background editor's text tabs only if the text
 * touch view has no focused widget; otherwise it does nothing.
 */
package com.galnovio.wonderfie.gui;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;

class EmptyCheckCallback implements MessagePairCallback {
	final ChangeBackgroundActiviy activity;
	
	EmptyCheckCallback(ChangeBackgroundActiviy activity) {
        this.activity = activity;
    }
	
	@Override
	public void handle(Message request, Message response) {
		if (activity.textTouchView.getFocusedWidget() == null) {
			ChangeBackgroundActiviy.restoreTextTabs(activity);
		}
	}
}
