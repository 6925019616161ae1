/*
 * Runs the email login form inside a host activity. The account field is prefilled from the
 * session, and a login tap sends the typed account and password through MemberRequestHandler,
 * whose result goes to EmailLoginCallback. Registration is started for result with code 14118, and
 * a RESULT_OK from it finishes the host with RESULT_OK through finishWithSuccess. The
 * forgot-password screen receives whatever account is currently typed.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.torrodor.hohemstudiox.R;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.request.MemberRequestHandler;

public class MemberLoginEmailFragment extends BaseFragment implements
		View.OnClickListener {
	private EditText accountEditText;
	private EditText passwordEditText;
	
	/**
	 * Does nothing once the fragment is detached, so a late callback cannot reach a missing
	 * activity.
	 */
	final void finishWithSuccess() {
		if (getActivity() != null) {
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}
	
	@Override
	protected int getContentLayoutRes() {
		return R.layout.member_login_email;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The fields are bound here, after the view exists. onClick relies on them being set.
		accountEditText = (EditText) getView().findViewById(R.id.et_account);
		passwordEditText = (EditText) getView().findViewById(R.id.et_password);
		
		String account = MemberSession.getInstance().getSystemMemberId();
		if (!TextUtils.isEmpty(account)) {
			accountEditText.setText(account);
			// Places the cursor after the prefilled account.
			accountEditText.setSelection(account.length());
		}

		getView().findViewById(R.id.btn_register).setOnClickListener(this);
		getView().findViewById(R.id.btn_login).setOnClickListener(this);
		getView().findViewById(R.id.btn_forgot_pwd).setOnClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Only a successful registration finishes the host; a cancelled one leaves the login form
		// open.
		if (requestCode == 14118
			&& resultCode == Activity.RESULT_OK) {
			finishWithSuccess();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		if (id == R.id.btn_login) {
			String account = accountEditText.getText().toString();
			String password = passwordEditText.getText().toString();
			
			// An empty account or password returns silently, with no request and no message.
			if (TextUtils.isEmpty(account)
				|| TextUtils.isEmpty(password)) {
				return;
			}
			
			Bundle extras = new Bundle();
			extras.putString("userid", account);
			extras.putString("passwd", password);
			
			// Forced refresh and a loading indicator are set before request id 2014111801 is sent.
			LoadOptions options = new LoadOptions(extras);
			options.setForceRefresh(true);
			options.setShowLoading(true);
			
			if (getActivity() != null) {
				new MemberRequestHandler(getActivity()).load(
						2014111801, options,
						new EmailLoginCallback(this));
			}
		} else if (id == R.id.btn_register) {
			String className = MemberRegisterActivity.class.getName();
			Intent intent = new Intent();
			intent.setClassName(getActivity(), className);
			startActivityForResult(intent, 14118);
		} else if (id == R.id.btn_forgot_pwd) {
			Bundle extras =  new Bundle();
			// This key is spelled userId, unlike the userid key sent with login.
			extras.putString("userId", accountEditText.getText().toString());
			
			ActivityLaunch launch = new ActivityLaunch();
			launch.setExtras(extras);

			startActivityByClass(launch, MemberForgotPwdActivity.class);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The field references are cleared only when the host activity itself is finishing.
		if (getActivity() != null && getActivity().isFinishing()) {
			accountEditText = null;
			passwordEditText = null;
		}
	}
	
	static void showAlert(MemberLoginEmailFragment fragment, String message) {
		if (fragment.getActivity() != null) {
			CommonDialog dialog = new CommonDialog(fragment.getActivity());
			// The message is looked up by name through NetworkClient.getStringByName before
			// display. Nothing is shown once the fragment is detached.
			dialog.setMessage(NetworkClient.getStringByName(message));
			dialog.setPositiveButton(android.R.string.ok, null);
			dialog.show();
		}
	}
}
