/*
 * Shares the previewed photo through TwitterLogin.postStatus with an empty status text when handle
 * is called. handle first shows a blocking progress for the activity, then starts a new thread
 * that makes the post. The success and failure callbacks each pass the activity and a localized
 * result string to PhotoPreviewActivity.runOnMainThread.
 */
package com.galnovio.wonderfie.photo.gui;

import android.os.Message;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.member.thirdpart.api.TwitterLogin;
import com.galnovio.wonderfiemember.R;

class PhotoPreviewShareCallback implements MessagePairCallback {

	final PhotoPreviewActivity activity;
	final TwitterLogin api;

	PhotoPreviewShareCallback(PhotoPreviewActivity activity, TwitterLogin api) {
		this.activity = activity;
		this.api = api;
	}

	@Override
	public void handle(Message success, Message fail) {
		WFApp.getInstance().showBlockingProgress(activity, "", "", false);

		new Thread(new Runnable() {

			@Override
			public void run() {
				// The photo path is read from the activity when the thread runs, not when handle
				// is called.
				api.postStatus("", activity.getPhotoPath(),
						new MessagePairCallback() {

							@Override
							public void handle(Message success, Message fail) {
								PhotoPreviewActivity
										.runOnMainThread(
												activity,
												WFApp.getInstance()
														.getString(
																R.string.wf_member_share_succeed));
							}
						}, new MessagePairCallback() {

							@Override
							public void handle(Message success, Message fail) {
								PhotoPreviewActivity
										.runOnMainThread(
												activity,
												WFApp.getInstance()
														.getString(
																R.string.wf_member_share_failed));
							}
						});
			}
		}).start();
	}

}
