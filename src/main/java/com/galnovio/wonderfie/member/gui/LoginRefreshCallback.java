/*
 * Message-pair callback that ignores both messages and calls the login base activity's
 * logoutFacebook.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Message;

import com.galnovio.wonderfie.image.MessagePairCallback;

class LoginRefreshCallback implements MessagePairCallback {

	final MemberLoginBaseActivity activity;

	LoginRefreshCallback(MemberLoginBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handle(Message m1, Message m2) {
		activity.logoutFacebook();
	}
}
