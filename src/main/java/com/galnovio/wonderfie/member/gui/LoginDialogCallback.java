/*
 * Does the same for the login dialog: on the UI thread it reads the LoadResult from the second
 * message and either shows the error through the dialog base or completes the login.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Message;

import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.image.MessagePairCallback;

/**
 * 登录对话框完成回调
 */
class LoginDialogCallback implements MessagePairCallback {

	final MemberLoginDialogBase base;

	LoginDialogCallback(MemberLoginDialogBase base) {
		this.base = base;
	}

	@Override
	public void handle(Message m1, Message m2) {
		base.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Nothing happens when no second message arrives.
				if (m2 != null) {
					LoadResult result = (LoadResult) m2.obj;
					if (result.hasError()) {
						base.showLoginError(result.getMessage());
					} else {
						base.completeLogin();
					}
				}
			}
		});
	}
}
