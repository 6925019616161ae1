/*
 * Runnable that cancels the activity's pending task, then reports it finished with no result.
 */
package com.galnovio.wonderfie.gui;

class ActivityRunnable implements Runnable {

	final BaseActivity activity;

	ActivityRunnable(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.cancelPendingTask();
		activity.onTaskFinished(null);
	}

}
