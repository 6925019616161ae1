/*
 * Submit handler for mobile registration. It reads account, mobile and code from the fragment's
 * inputs and packs them into a Bundle under the keys name, smscode and mobile. It then loads
 * request 2015112604 through SmsRequestHandler with loading shown, and the reply goes to
 * RegisterMobileResultCallback.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.member.request.SmsRequestHandler;
import com.galnovio.wonderfiemember.R;

class RegisterSubmitClickListener implements View.OnClickListener {
    final MemberRegisterMobileFragment fragment;

    RegisterSubmitClickListener(MemberRegisterMobileFragment memberRegisterMobileFragment) {
        this.fragment = memberRegisterMobileFragment;
    }

    @Override
    public void onClick(View view) {
        String stringName = fragment.accountInput.getText().toString();
        String stringMobile = fragment.mobileInput.getText().toString();
        String stringCode = fragment.verifyCodeInput.getText().toString();
        // Any empty field, or a code that is not exactly 6 characters such as 12345, returns
        // silently without telling the user.
        if(TextUtils.isEmpty(stringName) || TextUtils.isEmpty(stringMobile) || TextUtils.isEmpty(stringCode) || stringCode.length() != 6) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("name", stringName);
        bundle.putString("smscode", stringCode);
        bundle.putString("mobile", stringMobile);
        LoadOptions options = new LoadOptions(bundle);
        options.setShowLoading(true);
        options.setSilent(true);
        options.setTag(fragment.getString(R.string.wf_basic_loading));
        // The handler is built from fragment.getActivity() at click time, so the fragment must be
        // attached when the button is pressed.
        new SmsRequestHandler(fragment.getActivity()).load(2015112604, options, new RegisterMobileResultCallback(fragment));
    }
}
