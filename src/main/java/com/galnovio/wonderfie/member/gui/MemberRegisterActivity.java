/*
 * Hosts member registration in one of two fragments chosen by ThirdPartyConfig.loginType: "mobile"
 * selects the mobile fragment and any other value the email fragment. On first creation the
 * fragment is added under a tag. After recreation the existing one is looked up by that tag
 * instead of adding a duplicate. Back-key presses go to the mobile fragment first.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.view.KeyEvent;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.ThirdPartyConfig;

public class MemberRegisterActivity extends BaseActivity {

    private MemberRegisterMobileFragment mobileFragment;
    private MemberRegisterEmailFragment emailFragment;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_member_register);
    }


    @Override
    protected String getTitleText() {
        return getString(R.string.wf_member_register);
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.empty;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the mobile fragment can consume keys, and a true return skips the default handling.
        // With the email fragment mobileFragment stays null, so every key goes to the base class.
        if (mobileFragment != null && mobileFragment.handleBackKey(keyCode)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void readArguments(Bundle savedInstanceState) {
        if ("mobile".equals(ThirdPartyConfig.loginType)) {
            if (savedInstanceState == null) {
                mobileFragment = new MemberRegisterMobileFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, mobileFragment, "memberregistermobile").commit();
            } else {
                mobileFragment = (MemberRegisterMobileFragment) getSupportFragmentManager().findFragmentByTag("memberregistermobile");
            }
        } else {
            if (savedInstanceState == null) {
                emailFragment = new MemberRegisterEmailFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.ll_fragment, emailFragment, "memberregisteremail").commit();
            } else {
                emailFragment = (MemberRegisterEmailFragment) getSupportFragmentManager().findFragmentByTag("memberregisteremail");
            }
        }
    }
}
