/*
 * Takes an account name, prefilled from the launching intent when one is given, and on confirm
 * sends it through MemberRequestHandler with forced refresh and a loading indicator.
 * ForgotPasswordCallback receives this activity and the account. The submitting flag turns the
 * same confirm button from "send" into "close".
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.member.request.MemberRequestHandler;

/**
 * Forgotten password: sends the account (extra "userId", editable) to mem/pwdLookup. Once the
 * server has sent the new password, ForgotPasswordCallback sets submitting and the confirm button
 * only closes the screen.
 */
public class MemberForgotPwdActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Package-private so ForgotPasswordCallback, in the same package, can set it; once set, a tap
	 * on confirm finishes the screen instead of sending again.
	 */
	boolean submitting;

	private EditText accountEdit;

	@Override
	protected int getContentViewRes() {
		return R.layout.member_forgot_pwd;
	}

	@Override
	protected void readArguments(Bundle savedInstanceState) {
		accountEdit = (EditText) findViewById(R.id.et_account);
		String account = getIntent().getStringExtra("userId");
		if (!TextUtils.isEmpty(account)) {
			accountEdit.setText(account);
		}
		findViewById(R.id.btn_confirm).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (submitting) {
			finish();
			return;
		}
		String account = accountEdit.getText().toString();
		// An empty account sends nothing and shows no message.
		if (TextUtils.isEmpty(account)) {
			return;
		}
		LoadOptions options = new LoadOptions(account);
		options.setForceRefresh(true);
		options.setShowLoading(true);
		// The request id selects the operation inside MemberRequestHandler; the callback needs the
		// account as well as the activity.
		new MemberRequestHandler(this).load(2014122501, options, new ForgotPasswordCallback(this, account));
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_member_forgot_pwd);
	}

	@Override
	protected String getPageName() {
		return getString(R.string.ga_member_forgot_pwd);
	}
}
