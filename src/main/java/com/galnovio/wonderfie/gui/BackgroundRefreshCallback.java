/*
 * Restores the background editor's panels and widgets when a request/response pair completes;
 * neither message is read.
 */
package com.galnovio.wonderfie.gui;

import android.os.Message;
import android.view.View;

import com.galnovio.wonderfie.image.MessagePairCallback;

class BackgroundRefreshCallback implements MessagePairCallback {
	final ChangeBackgroundActiviy activity;
	
	BackgroundRefreshCallback(ChangeBackgroundActiviy activity) {
        this.activity = activity;
    }
	
	@Override
    public void handle(Message request, Message response) {
        // The sub panel is hidden and the tabs reset only when the text tab layout is GONE;
        // clearing image widgets and updating the text widget happen every time.
        if (activity.textTabLayout.getVisibility() == View.GONE) {
        	activity.hideSubPanel(true);
        	ChangeBackgroundActiviy.resetTabs(activity);
        }
        
        ChangeBackgroundActiviy.clearImageWidgets(activity);
        ChangeBackgroundActiviy.updateTextWidget(activity);
    }
}
