package com.galnovio.wonderfie.member.gui;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.login.LoginManager;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.ThirdPartyConfig;
import com.galnovio.wonderfiemember.R;

/**
 * Base of the screens that need a member: offers the login dialog, shows login errors, and hears
 * the login broadcast, on which onLoginSuccess runs.
 */
public abstract class MemberLoginBaseActivity extends BaseActivity {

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
	 * Runs after a login completes; subclasses react to the new member.
	 */
	protected void onLoginSuccess() {
	}
}
