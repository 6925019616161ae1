package com.galnovio.wonderfie.member.gui;

import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.login.LoginManager;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfiemember.R;

/**
 * Base of the screens that need a member: offers the login dialog, shows login errors, and hears
 * the login broadcast, on which onLoginSuccess runs.
 */
public abstract class MemberLoginBaseActivity extends BaseActivity {

	/**
	 * The SMS dialog when the stored login type is "mobile", else the provider list. The dialogs
	 * are made through the fragment factory by name, so this class builds without the login
	 * screens.
	 */
	public void showLoginOptions() {
		String dialog = "mobile".equals(MemberSession.getInstance().getLoginType())
				? "MemberLoginMobileDialog" : "MemberLoginDialog";
		FragmentManager manager = getSupportFragmentManager();
		((DialogFragment) manager.getFragmentFactory().instantiate(getClassLoader(),
				MemberLoginBaseActivity.class.getPackage().getName() + "." + dialog)).show(manager, "memberlogin");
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
		MemberSession.getInstance().markLoggedIn();
	}

	/**
	 * Runs after a login completes; subclasses react to the new member.
	 */
	protected void onLoginSuccess() {
	}
}
