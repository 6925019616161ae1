package com.torrodor.shutter;

/**
 * Posted task that shows the zoom toast on the activity.
 */
class TaskRunnable implements Runnable {
	final Main activity;

	TaskRunnable(Main a) {
		this.activity = a;
	}

	@Override
	public void run() {
		Main.showZoomToast(activity);
	}
}
