/*
 * Restyles the task's follow button from the updated set and closes the progress dialog.
 */
package com.galnovio.wonderfie.member.follow;

import com.galnovio.wonderfie.WFApp;

class UiUpdater implements Runnable {
	final FollowTask task;

	UiUpdater(FollowTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.adapter.updateFollowButton(task.view);
		WFApp.getInstance().dismissProgress();
	}
}
