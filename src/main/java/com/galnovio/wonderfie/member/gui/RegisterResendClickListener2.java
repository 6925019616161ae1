/*
 * Click handler with the same effect as RegisterResendClickListener: it calls
 * MemberRegisterMobileFragment.sendVerifyCode for the fragment.
 */
package com.galnovio.wonderfie.member.gui;

import android.view.View;

class RegisterResendClickListener2 implements View.OnClickListener {
    final MemberRegisterMobileFragment fragment;

    RegisterResendClickListener2(MemberRegisterMobileFragment memberRegisterMobileFragment) {
        this.fragment = memberRegisterMobileFragment;
    }

    @Override
    public void onClick(View view) {
        MemberRegisterMobileFragment.sendVerifyCode(fragment);
    }
}
