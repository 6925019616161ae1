package com.torrodor.stick;

/**
 * Task that only clears the activity's pending task.
 */
class ResetRunnable implements Runnable {
	final Main activity;

	ResetRunnable(Main a) {
		this.activity = a;
	}

	@Override
	public void run() {
		Main.clearPendingTask(activity, null);
	}
}
