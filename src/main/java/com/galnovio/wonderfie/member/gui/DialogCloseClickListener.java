/*
 * Close-button handler for the bind dialog: it cancels the dialog, which fires its cancel
 * listener, and clears the reference so a repeat tap does nothing.
 */
package com.galnovio.wonderfie.member.gui;

import android.view.View;

/**
 * 绑定手机号对话框关闭按钮事件
 */
class DialogCloseClickListener implements View.OnClickListener {

	final BindMobileDialog bindDialog;

	DialogCloseClickListener(BindMobileDialog bindDialog) {
		this.bindDialog = bindDialog;
	}

	@Override
	public void onClick(View v) {
		if (bindDialog.dialog != null) {
			bindDialog.dialog.cancel();
			bindDialog.dialog = null;
		}
	}
}
