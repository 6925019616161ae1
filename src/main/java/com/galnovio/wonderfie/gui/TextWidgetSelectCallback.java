/*
 * Casts the response message's obj to the selected text widget, opens the text dialog for it, then
 * clears the image widgets. The request message is unused, and any other widget type in obj throws
 * ClassCastException.
 */
package com.galnovio.wonderfie.gui;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;
import com.galnovio.wonderfie.view.multiview.PinchWidget;

class TextWidgetSelectCallback implements MessagePairCallback {
	final ChangeBackgroundActiviy activity;
	
	TextWidgetSelectCallback(ChangeBackgroundActiviy activity) {
        this.activity = activity;
    }
	
	@Override
	public void handle(Message request, Message response) {
		PinchTextWidget widget = (PinchTextWidget) ((PinchWidget) response.obj);
		activity.showTextDialog(widget);
		ChangeBackgroundActiviy.clearImageWidgets(activity);
	}
}
