/*
 * Handles the result of a forgot-password request. An error opens a dialog with the server
 * message, looked up through NetworkClient. Success hides the input area, shows a success text
 * built with the mobile number, and relabels the confirm button as back.
 */
package com.galnovio.wonderfie.member.gui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torrodor.hohemstudiox.R;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

/**
 * 找回密码结果回调
 */
class ForgotPasswordCallback implements LoadCallback {

	final MemberForgotPwdActivity activity;

	final String mobile;

	ForgotPasswordCallback(MemberForgotPwdActivity activity, String mobile) {
		this.activity = activity;
		this.mobile = mobile;
	}

	@Override
	public void onLoaded(LoadResult result) {
		if (result.hasError()) {
			CommonDialog dialog = new CommonDialog(activity);
			dialog.setMessage(NetworkClient.getStringByName(result.getMessage()));
			dialog.setPositiveButton(android.R.string.ok, null);
			dialog.show();
		} else {
			// Marks the activity as submitted before its views are switched to the success state.
			activity.submitting = true;
			activity.findViewById(R.id.ll_edit).setVisibility(View.GONE);
			TextView msgView = (TextView) activity.findViewById(R.id.tv_desc);
			msgView.setVisibility(View.VISIBLE);
			msgView.setText(activity.getString(com.galnovio.wonderfiemember.R.string.wf_member_forgot_pwd_succeed, mobile));
			((Button) activity.findViewById(R.id.btn_confirm)).setText(com.galnovio.wonderfiemember.R.string.wf_basic_back);
		}
	}
}
