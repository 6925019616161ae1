/*
 * Validates and submits the change-password dialog. The checks run in order: all three fields
 * filled, new and confirm equal, and new different from old; each failure after the first shows a
 * message in errorView and stops. A valid form shows the progress bar and sends the old and new
 * passwords in a Bundle. The callback then either shows the server error inside the dialog or
 * dismisses the dialog.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfiemember.R;

/**
 * 修改密码点击事件
 */
class ChangePasswordClickListener implements CommonDialog.ButtonClickListener {

	final MemberProfileFragment fragment;

	final EditText oldPasswordEdit;

	final EditText newPasswordEdit;

	final EditText confirmPasswordEdit;

	final TextView errorView;

	final ProgressBar progressBar;

	final CommonDialog dialog;

	ChangePasswordClickListener(MemberProfileFragment fragment, EditText oldPasswordEdit, EditText newPasswordEdit,
			EditText confirmPasswordEdit, TextView errorView, ProgressBar progressBar, CommonDialog dialog) {
		this.fragment = fragment;
		this.oldPasswordEdit = oldPasswordEdit;
		this.newPasswordEdit = newPasswordEdit;
		this.confirmPasswordEdit = confirmPasswordEdit;
		this.errorView = errorView;
		this.progressBar = progressBar;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		String oldPassword = oldPasswordEdit.getText().toString();
		String newPassword = newPasswordEdit.getText().toString();
		String confirmPassword = confirmPasswordEdit.getText().toString();

		// Any empty field returns without a message.
		if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
			return;
		}
		// This is checked before the old/new comparison, so old "a", new "a", confirm "b" reports
		// a mismatch rather than a same-password error.
		if (!newPassword.equals(confirmPassword)) {
			errorView.setVisibility(View.VISIBLE);
			errorView.setText(R.string.wf_member_pwd_mismatch);
			return;
		}
		if (oldPassword.equals(newPassword)) {
			errorView.setVisibility(View.VISIBLE);
			errorView.setText(R.string.wf_member_pwd_same_error);
			return;
		}

		fragment.showToastRes(R.string.ga_member_profile_changepwd);

		// While the request runs the progress bar shows and any earlier error is hidden; the error
		// branch below reverses both.
		progressBar.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);

		Bundle bundle = new Bundle();
		bundle.putString("old", oldPassword);
		bundle.putString("newpwd", newPassword);
		LoadOptions options = new LoadOptions(bundle);
		// Only forced refresh is set here, with no shared loading indicator; the dialog's own
		// progress bar shows that work is going on.
		options.setForceRefresh(true);

		fragment.getMemberApi().load(2014111804, options, new LoadCallback() {
			@Override
			public void onLoaded(LoadResult result) {
				if (result.hasError()) {
					progressBar.setVisibility(View.GONE);
					errorView.setVisibility(View.VISIBLE);
					// The message is passed through NetworkClient.getStringByName before display.
					errorView.setText(NetworkClient.getStringByName(result.getMessage()));
				} else {
					// The dialog stays open on error, so the user can correct the input and try
					// again.
					dialog.dismiss();
				}
			}
		});
	}
}
