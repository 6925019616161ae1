/*
 * Runnable that calls Main.clearPendingTask for its activity, passing null.
 */
package com.torrodor.stick;

class ResetRunnable implements Runnable {
	final Main activity;

	ResetRunnable(Main activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Main.clearPendingTask(activity, null);
	}
}
