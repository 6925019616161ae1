package com.galnovio.wonderfie.member.gui;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.ThirdPartyConfig;

/**
 * The member's own sign-in screen (request 14117 from the login dialog): hosts the account and
 * password fragment, or the SMS fragment when ThirdPartyConfig.loginType is "mobile", and ends
 * with RESULT_OK once the member is signed in.
 */
public class MemberLoginActivity extends BaseActivity {

	@Override
	protected int getContentViewRes() {
		return R.layout.empty;
	}

	@Override
	protected void readArguments(Bundle savedInstanceState) {
		// After recreation the fragment manager restores the fragment.
		if (savedInstanceState == null) {
			Fragment fragment = "mobile".equals(ThirdPartyConfig.loginType)
					? new MemberLoginMobileFragment() : new MemberLoginEmailFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, fragment, "memberlogin").commit();
		}
	}

	static void finishWithResult(Activity activity) {
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_member_login);
	}

	@Override
	protected String getPageName() {
		return getString(R.string.ga_member_login);
	}
}
