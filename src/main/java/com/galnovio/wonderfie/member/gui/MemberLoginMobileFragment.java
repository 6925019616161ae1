/*
 * Lets a member log in with a mobile number and a six-character SMS code, or go to registration.
 * onActivityCreated fills in the bound mobile from MemberSession and routes the three buttons to
 * onClick. There, the verify button disables itself and sends the mobile number to
 * SmsRequestHandler, and the login button sends the mobile and the code. Registration runs
 * MemberRegisterActivity for a result; on RESULT_OK the host activity finishes with RESULT_OK. The
 * static helpers take the fragment as an argument, so code holding only a fragment reference can
 * start the countdown or show an error.
 */
package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.torrodor.hohemstudiox.R;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.request.SmsRequestHandler;

public class MemberLoginMobileFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Looked up in onActivityCreated and read on each click. They are nulled in onDestroy once the
	 * activity is finishing.
	 */
	private EditText mobileInput, verifyCodeInput;
	/**
	 * Disabled and relabelled when a code is requested. Nothing in this class enables it again.
	 */
	Button verifyCodeButton;
	/**
	 * Stays null until startCountdown runs. Once set, it stops any further countdown from
	 * starting.
	 */
	Thread countdownThread;
	

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The views are looked up here, not in a constructor, because getView() only returns the
		// inflated member_login_mobile layout after the view is created.
		mobileInput = (EditText) getView().findViewById(R.id.et_mobile);
		verifyCodeInput = (EditText) getView().findViewById(R.id.et_verify_code);
		verifyCodeButton = (Button) getView().findViewById(R.id.btn_verify_code);

		String bindMobile = MemberSession.getInstance().getBindMobile();
		// Puts the cursor after the prefilled number so the user can edit it at the end; an empty
		// or null bound mobile leaves the field blank.
		if (!TextUtils.isEmpty(bindMobile)) {
			mobileInput.setText(bindMobile);
			mobileInput.setSelection(bindMobile.length());
		}

		getView().findViewById(R.id.btn_verify_code).setOnClickListener(this);
		getView().findViewById(R.id.btn_login).setOnClickListener(this);
		getView().findViewById(R.id.btn_register).setOnClickListener(this);
	}

	@Override
	protected int getContentLayoutRes() {
		return R.layout.member_login_mobile;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 14118 is the request code the register button passes to startActivityForResult. Other
		// codes and non-OK results are ignored.
		if (requestCode == 14118) {
			if (resultCode == Activity.RESULT_OK) {
				finishWithResult();
			}
		}
	}

	/**
	 * Does nothing if the fragment is detached. Otherwise it reports success to whoever started
	 * the host activity and closes it.
	 */
	final void finishWithResult() {
		if (getActivity() != null) {
			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_login: {
				String mobile = mobileInput.getText().toString();
				String verifyCode = verifyCodeInput.getText().toString();
				// The request is sent only when the mobile is non-empty and the code is exactly
				// six characters; for example "12345" or "1234567" is silently ignored, with no
				// message.
				if (!TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(verifyCode)
						&& verifyCode.length() == 6) {
					Bundle bundle = new Bundle();
					bundle.putString("mobile", mobile);
					bundle.putString("smscode", verifyCode);
					LoadOptions options = new LoadOptions(bundle);
					// Forces a fresh request with a loading indicator rather than reusing an
					// earlier result.
					options.setForceRefresh(true);
					options.setShowLoading(true);

					// The request is skipped if the fragment has been detached, since the handler
					// needs an activity context.
					if (getActivity() != null) {
						new SmsRequestHandler(getActivity()).load(2015112603, options, new LoginMobileFragmentCallback(this));
					}
				}
			}
			break;

			case R.id.btn_verify_code: {
				String mobile = mobileInput.getText().toString();
				if (!TextUtils.isEmpty(mobile)) {
					Bundle bundle = new Bundle();
					bundle.putString("mobile", mobile);

					LoadOptions options = new LoadOptions(bundle);
					options.setForceRefresh(true);
					options.setShowLoading(true);
					// Disabling the button before the request is sent stops repeated taps from
					// sending more codes. If the fragment is detached, the request is skipped but
					// the button stays disabled.
					verifyCodeButton.setEnabled(false);
					verifyCodeButton.setText(R.string.wf_verify_code_sending);
					if (getActivity() != null) {
						new SmsRequestHandler(getActivity()).load(2015112601, options, new LoginMobileFragmentSendCodeCallback(this));
					}
				}
			}
			break;

			case R.id.btn_register:
				// Uses request code 14118, which onActivityResult checks.
				startActivityForResult(new Intent(getActivity(), MemberRegisterActivity.class), 14118);
				break;

			default:
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The input references are dropped only when the activity itself is going away, not when
		// only the fragment is destroyed.
		if (getActivity() != null && getActivity().isFinishing()) {
			mobileInput = null;
			verifyCodeInput = null;
		}
	}

	/**
	 * Starts at most one countdown per fragment, because the thread field is checked first. The
	 * start time is captured here and handed to the task.
	 */
	static void startCountdown(final MemberLoginMobileFragment fragment) {
		if (fragment.countdownThread == null) {
			long startTime = System.currentTimeMillis();
			fragment.countdownThread = new Thread(new LoginMobileFragmentCountdownTask(fragment, startTime));
			fragment.countdownThread.start();
		}
	}

	/**
	 * The message is first resolved through NetworkClient.getStringByName, and nothing is shown if
	 * the fragment has no activity.
	 */
	static void showErrorDialog(MemberLoginMobileFragment fragment, String error_msg) {
		if (fragment.getActivity() != null) {
			CommonDialog dialog = new CommonDialog(fragment.getActivity());
			dialog.setMessage(NetworkClient.getStringByName(error_msg));
			dialog.setPositiveButton(android.R.string.ok, null);
			dialog.show();
		}
	}
}
