/*
 * Click handler that resets the login dialog to its default view through setupDefaultView, rather
 * than closing it.
 */
package com.galnovio.wonderfie.member.gui;

import android.view.View;

/**
 * 登录/注册对话框关闭点击事件
 */
class DialogDismissClickListener implements View.OnClickListener {

	final MemberLoginDialog dialog;

	DialogDismissClickListener(MemberLoginDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.setupDefaultView();
	}
}
