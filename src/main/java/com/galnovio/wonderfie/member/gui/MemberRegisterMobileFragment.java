/*
 * Two-step mobile registration screen that shows a form and later slides a second view in over it,
 * both inside one FrameLayout. onActivityCreated takes the first two children of that container,
 * attaches separate listener classes to the register, next and verify-code buttons, and points the
 * agreement link at MemberPrivacyActivity. It then removes the second view until it is needed. The
 * static helpers take the fragment as an argument so those listener classes can drive it:
 * sendVerifyCode sends the SMS request, startWatchThread starts the countdown thread, and
 * animateSlideIn attaches the second view. handleBackKey undoes the slide.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.member.request.SmsRequestHandler;

public class MemberRegisterMobileFragment extends BaseFragment {

	FrameLayout container;
	View mainView;
	View slideView;

	EditText accountInput, mobileInput, verifyCodeInput;
	private Button registerButton;
	private TextView agreementText;
	Button nextButton;
	Thread watchThread;
	long lastActivityTime;
	TextView messageText;
	Button verifyCodeButton;

	@Override
	protected int getContentLayoutRes() {
		return R.layout.member_register_mobile;
	}

	/**
	 * Shows the dialog only while the fragment is attached to an activity. When it is not
	 * attached, the message is dropped and nothing is shown.
	 */
	static void showMessageDialog(MemberRegisterMobileFragment fragment, String message) {
		if (fragment.getActivity() != null) {
			CommonDialog alert = new CommonDialog(fragment.getActivity());
			alert.setMessage(message);
			alert.setPositiveButton(android.R.string.ok, null);
			alert.show();
		}
	}

	/**
	 * Returns without any effect if either the account or the mobile field is empty. Otherwise
	 * both buttons are disabled and the verify button shows a sending label before the request
	 * starts, so it cannot be sent twice while one is running. Nothing in this method enables them
	 * again; the callback receives the fragment and the number.
	 */
	static void sendVerifyCode(MemberRegisterMobileFragment fragment) {
		String mobile = fragment.mobileInput.getText().toString();
		if (TextUtils.isEmpty(fragment.accountInput.getText().toString())) {
			return;
		}
		if (TextUtils.isEmpty(mobile)) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("mobile", mobile);
		LoadOptions options = new LoadOptions(bundle);
		options.setForceRefresh(true);
		options.setShowLoading(true);

		fragment.nextButton.setEnabled(false);
		fragment.verifyCodeButton.setEnabled(false);
		fragment.verifyCodeButton.setText(R.string.wf_verify_code_sending);
		new SmsRequestHandler(fragment.getActivity()).load(2015112602, options,
				new RegisterMobileSendCodeCallback(fragment, mobile));
	}

	/**
	 * Each call resets lastActivityTime. The thread is created and started only while watchThread
	 * is null, so later calls only move the timestamp forward and never start a second countdown.
	 */
	static void startWatchThread(MemberRegisterMobileFragment fragment) {
		// reset time
		fragment.lastActivityTime = System.currentTimeMillis();
		if (fragment.watchThread == null) {
			fragment.watchThread = new Thread(new RegisterMobileCountdownTask(fragment));
			// 启动线程
			fragment.watchThread.start();
		}
	}

	static void animateSlideIn(MemberRegisterMobileFragment fragment) {
		// addView appends, so slideView is drawn above mainView. Without an activity the view is
		// still attached, but with no animation or listener.
		fragment.container.addView(fragment.slideView);
		if (fragment.getActivity() != null) {
			Animation animation = AnimationUtils.loadAnimation(fragment.getActivity(), R.anim.slide_right_in);
			animation.setAnimationListener(new RegisterMobileSecondViewAnimationListener(fragment));
			fragment.slideView.setAnimation(animation);
		}

	}

	/**
	 * Returns true only for the back key while slideView is attached. mainView is put back at
	 * index 0 so it sits under slideView while the slide-out animation runs. In every other case
	 * it returns false, so the caller handles back as usual.
	 */
	public boolean handleBackKey(int keyCode) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (slideView.getParent() != null) {
				if (mainView.getParent() == null) {
					container.addView(mainView, 0);
				}
				if (getActivity() != null) {
					Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_out);
					animation.setAnimationListener(new RegisterMobileFirstViewAnimationListener(this));
					slideView.setAnimation(animation);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final Handler handler = new Handler();
		container = (FrameLayout) getView().findViewById(R.id.fl_container);
		// The layout must have the form view at index 0 and the slide view at index 1 of
		// fl_container.
		mainView = container.getChildAt(0);
		slideView = container.getChildAt(1);

		accountInput = (EditText) getView().findViewById(R.id.et_account);
		mobileInput = (EditText) getView().findViewById(R.id.et_mobile);
		verifyCodeInput = (EditText) getView().findViewById(R.id.et_verify_code);
		registerButton = (Button) getView().findViewById(R.id.btn_register);
		nextButton = (Button) getView().findViewById(R.id.btn_next);
		verifyCodeButton = (Button) getView().findViewById(R.id.btn_verify_code);
		agreementText = (TextView) getView().findViewById(R.id.tv_agreement);
		messageText = (TextView) getView().findViewById(R.id.tv_message);

		// The agreement title is wrapped in an anchor with an empty href, then inserted into the
		// surrounding sentence through the string's format argument.
		String urlLink = "<a href=\"\"><u>" + getString(R.string.wf_member_register_agreement) + "</u></a>";
		String html = getString(R.string.wf_member_register_agree_auto, urlLink);
		Spanned linkText = Html.fromHtml(html);
		agreementText.setText(linkText);
		agreementText.setMovementMethod(LinkMovementMethod.getInstance());

		// Html.fromHtml turns the anchor into a URLSpan. Each one is replaced over the same
		// character range by PrivacyLinkSpan, so a tap opens an in-app screen. clearSpans also
		// removes the underline from the u tag, but ClickableSpan underlines link text by default.
		CharSequence text = agreementText.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) agreementText.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			style.clearSpans();// should clear old spans
			for (URLSpan url : urls) {
				PrivacyLinkSpan myURLSpan = new PrivacyLinkSpan();
				style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			agreementText.setText(style);
		}

		registerButton.setOnClickListener(new RegisterSubmitClickListener(this));

		nextButton.setOnClickListener(new RegisterResendClickListener(this));

		verifyCodeButton.setOnClickListener(new RegisterResendClickListener2(this));

		// The slide view is detached after setup, so only the form shows until animateSlideIn adds
		// it back.
		container.removeView(slideView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// References are cleared only when the activity is gone or finishing. The other views and
		// buttons keep their references.
		if (getActivity() == null || getActivity().isFinishing()) {
			accountInput = null;
			mobileInput = null;
			registerButton = null;
			agreementText = null;
		}
	}

	/**
	 * Link span that opens MemberPrivacyActivity with no launch options instead of following a
	 * URL.
	 */
	private class PrivacyLinkSpan extends ClickableSpan {

		@Override
		public void onClick(View widget) {
			startActivityByClass(null, MemberPrivacyActivity.class);
		}
	}
}
