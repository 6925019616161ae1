/*
 * Handles the register button on the email registration fragment. It requires the agreement box to
 * be checked and the user name, password and email to be filled. Only then does it send them in a
 * Bundle through a member request handler, with the loading string set as the options' tag.
 * RegisterResultCallback handles the reply.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.member.request.MemberRequestHandler;
import com.galnovio.wonderfiemember.R;

class RegisterClickListener implements View.OnClickListener {

	final MemberRegisterEmailFragment fragment;

	RegisterClickListener(MemberRegisterEmailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		// Without agreement, a short toast explains why and nothing is sent.
		if (!fragment.agreeCheckBox.isChecked()) {
			Toast.makeText(fragment.getActivity(), R.string.wf_member_register_disagree, Toast.LENGTH_SHORT).show();
			return;
		}

		String userName = fragment.accountInput.getText().toString();
		String password = fragment.passwordInput.getText().toString();
		String email = fragment.emailInput.getText().toString();
		// Empty fields return without a message, and no email format check is made here.
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password) || TextUtils.isEmpty(email)) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("name", userName);
		bundle.putString("passwd", password);
		bundle.putString("email", email);
		LoadOptions options = new LoadOptions(bundle);
		options.setForceRefresh(true);
		options.setShowLoading(true);
		options.setTag(fragment.getString(R.string.wf_basic_loading));
		new MemberRequestHandler(fragment.getActivity()).load(2014111802, options, new RegisterResultCallback(fragment));
	}
}
