/*
 * Runnable that calls CutSessionFiles.cleanOrphanSessions with the photo cut activity and does
 * nothing else.
 */
package com.galnovio.wonderfie.gui;

import com.galnovio.graphlibray.view.CutSessionFiles;

class ShowDialogTask implements Runnable {
	final PhotoCutActivity activity;
	
	ShowDialogTask(PhotoCutActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
        CutSessionFiles.cleanOrphanSessions(activity);
	}
}
