/*
 * Handles the verification-code request. On error it toasts the message and re-enables the code
 * view with the resend text; on success it shows the sent text with 60 seconds and starts the
 * dialog's countdown.
 */
package com.galnovio.wonderfie.member.gui;

import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfiemember.R;

/**
 * 请求验证码完成回调处理
 */
class VerifyCodeCallback implements LoadCallback {

	final BindMobileDialog owner;

	VerifyCodeCallback(BindMobileDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onLoaded(LoadResult result) {
		if (result.hasError()) {
			Toast.makeText(WFApp.getInstance(), result.getMessage(), Toast.LENGTH_SHORT).show();
			owner.sendCodeView.setText(R.string.wf_verify_code_resend);
			owner.sendCodeView.setEnabled(true);
		} else {
			// 60 matches the countdown length in CountdownRunnable, so this text agrees with the
			// first tick, which also shows 60.
			owner.sendCodeView.setText(owner.activity.getString(R.string.wf_verify_code_sent, 60));
			BindMobileDialog.startCountdown(owner);
		}
	}
}
