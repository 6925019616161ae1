/*
 * Click handler that asks the register fragment to send a verification code again through its
 * static sendVerifyCode, with no checks of its own.
 */
package com.galnovio.wonderfie.member.gui;

import android.view.View;

class RegisterResendClickListener implements View.OnClickListener {
    final MemberRegisterMobileFragment fragment;

    RegisterResendClickListener(MemberRegisterMobileFragment memberRegisterMobileFragment) {
        this.fragment = memberRegisterMobileFragment;
    }

    @Override
    public void onClick(View view) {
        MemberRegisterMobileFragment.sendVerifyCode(fragment);
    }
}
