/*
 * Writes the filter manager's current bitmap to org.png in the grab cut session directory and
 * records that path in the session; on IOException the path is not recorded.
 */
package com.galnovio.wonderfie.gui;

import java.io.IOException;

import com.galnovio.wonderfie.image.BitmapUtils;

class SaveOriginalTask implements Runnable {
	final GrabCutActivity activity;
	
	SaveOriginalTask(GrabCutActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		String originalPath = activity.session.getDirectory() + "org.png";
		try {
			BitmapUtils.saveJpeg(app.filter.FilterManager.getInstance().getBitmap(), originalPath);
			activity.session.saveFileName(originalPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
