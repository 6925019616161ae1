package com.galnovio.wonderfie.member.gui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.galnovio.pictureselector.NetworkClient;
import com.facebook.login.LoginResult;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberApi;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.ThirdPartyConfig;
import com.galnovio.wonderfie.member.thirdpart.api.FBDelegate;
import com.galnovio.wonderfiemember.R;

import java.util.Arrays;

/**
 * Base of the screens that need a member: offers the login dialog, shows login errors, and hears
 * the login broadcast, on which onLoginSuccess runs.
 */
public abstract class MemberLoginBaseActivity extends BaseActivity {

	private CallbackManager facebookCallbacks;

	/**
	 * Facebook sign-in and share for the screen; null unless Facebook is enabled.
	 */
	protected FBDelegate facebookDelegate;

	@Override
	protected void onPreCreate(Bundle savedInstanceState) {
		if (NetworkClient.isFacebookEnabled()) {
			facebookDelegate = new FBDelegate();
			facebookDelegate.registerCallbacks();
		}
	}

	/**
	 * The SMS dialog when the configured login type is "mobile", else the provider list.
	 */
	public void showLoginOptions() {
		DialogFragment dialog = "mobile".equals(ThirdPartyConfig.loginType)
				? new MemberLoginMobileDialog() : new MemberLoginDialog();
		dialog.show(getSupportFragmentManager(), "memberlogin");
	}

	/**
	 * The member's own sign-in screen (started from the login dialog) ends with RESULT_OK once its
	 * login request has stored the session; the member is then marked logged in. The providers'
	 * sign-in screens are started from this activity, so their results go on to the login dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment dialog = getSupportFragmentManager().findFragmentByTag("memberlogin");
		if (dialog != null) {
			dialog.onActivityResult(requestCode, resultCode, data);
		}
		if (requestCode == 14117 && resultCode == RESULT_OK) {
			MemberSession.getInstance().markLoggedIn();
		}
		// The Facebook SDK reports a share's outcome through the result.
		if (facebookDelegate != null) {
			facebookDelegate.onActivityResult(requestCode, resultCode, data);
		}
		// the Facebook login of the live screens (loginWithFacebook)
		if (facebookCallbacks != null) {
			facebookCallbacks.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Fragment dialog = getSupportFragmentManager().findFragmentByTag("memberlogin");
		if (dialog != null) {
			dialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public void logoutFacebook() {
		LoginManager.getInstance().logOut();
	}

	/**
	 * An empty error falls back to the generic login-failed text.
	 */
	public static void showLoginError(String error) {
		if (TextUtils.isEmpty(error)) {
			error = WFApp.getInstance().getString(R.string.wf_member_login_failed);
		}
		Toast.makeText(WFApp.getInstance(), error, Toast.LENGTH_LONG).show();
	}

	@Override
	protected boolean hasAuthActions() {
		return true;
	}

	@Override
	public void onUiRefresh() {
		super.onUiRefresh();
		onLoginSuccess();
	}

	/**
	 * Runs when a third-party sign-in has registered the member with the server (the name is the
	 * callers'): the login completes through checkMemberBinding.
	 */
	public void onLoginFailed() {
		checkMemberBinding();
	}

	/**
	 * Completes a registered login; screens that need a bound mobile number ask for it first.
	 */
	protected void checkMemberBinding() {
		onLoginSuccess();
	}

	/**
	 * Runs when a login is registered and again after the login broadcast; it completes the login
	 * the first time. Subclasses react to the new member.
	 */
	protected void onLoginSuccess() {
		if (!MemberSession.getInstance().isLogin()) {
			MemberSession.getInstance().markLoggedIn();
		}
	}

	/**
	 * Facebook login with the permissions a live video needs; the Facebook account is then
	 * registered as the member "fb#id" and the login completes through onLoginSuccess.
	 */
	public void loginWithFacebook() {
		if (facebookCallbacks != null) {
			LoginManager.getInstance().unregisterCallback(facebookCallbacks);
		}
		facebookCallbacks = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(facebookCallbacks, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(final LoginResult result) {
				final String userId = "fb#" + result.getAccessToken().getUserId();
				new Thread(() -> {
					final LoadResult registered = MemberApi.register2(userId, "", "", "", "", "", "fb");
					runOnUiThread(() -> {
						if (registered.hasError()) {
							showLoginError(registered.getMessage());
						} else {
							onLoginSuccess();
						}
					});
				}).start();
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException error) {
				showLoginError(error.getMessage());
			}
		});
		LoginManager.getInstance().logIn(this, Arrays.asList("publish_video", "manage_pages", "publish_pages",
				"publish_to_groups", "groups_access_member_info"));
	}

}
