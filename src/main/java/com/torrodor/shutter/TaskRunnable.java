/*
 * Runnable that calls Main.showZoomToast for the activity it was built with.
 */
package com.torrodor.shutter;

class TaskRunnable implements Runnable {
	final Main activity;

	TaskRunnable(Main activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Main.showZoomToast(activity);
	}
}
