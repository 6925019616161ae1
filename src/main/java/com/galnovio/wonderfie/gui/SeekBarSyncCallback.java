/*
 * When a message round trip completes, restores the text tabs. If the sun tab is current, it also
 * copies the current widget's brightness, hue, saturation and contrast into the four seek bars.
 */
package com.galnovio.wonderfie.gui;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.view.multiview.PinchWidget;

class SeekBarSyncCallback implements MessagePairCallback {
	final ChangeBackgroundActiviy activity;
	
	SeekBarSyncCallback(ChangeBackgroundActiviy activity) {
		this.activity = activity;
	}
	
	@Override
	public void handle(Message request, Message response) {
		ChangeBackgroundActiviy.restoreTextTabs(activity);
		
		// sync the seek bars with the current widget
		if (activity.currentTab == activity.sunButton) {
			PinchWidget widget = activity.getCurrentWidget();
			
	        // Only brightnessBar is null-checked; when it is null, none of the four bars are
	        // touched.
	        if (activity.brightnessBar != null) {
	        	activity.brightnessBar.setProgress(widget.getBrightness());
	        	activity.hueBar.setProgress(widget.getHue());
	        	activity.saturationBar.setProgress(widget.getSaturation());
	        	activity.contrastBar.setProgress(widget.getContrast());
	        }
		}
	}
}
