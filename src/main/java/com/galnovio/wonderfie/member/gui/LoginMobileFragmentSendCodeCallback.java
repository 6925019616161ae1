/*
 * Handles the send-code reply for MemberLoginMobileFragment. An error shows the message in the
 * fragment's error dialog and re-enables verifyCodeButton with the resend label so the user can
 * try again. Success labels the button with the sent text for 60 seconds and starts the fragment's
 * countdown, which takes over the label.
 */
package com.galnovio.wonderfie.member.gui;

import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfiemember.R;

class LoginMobileFragmentSendCodeCallback implements LoadCallback {
    final MemberLoginMobileFragment fragment;

    LoginMobileFragmentSendCodeCallback(MemberLoginMobileFragment loginMobileFragment) {
        this.fragment = loginMobileFragment;
    }

    @Override
    public void onLoaded(LoadResult loginResult) {
        if(loginResult.hasError()) {
            MemberLoginMobileFragment.showErrorDialog(this.fragment, loginResult.getMessage());
            this.fragment.verifyCodeButton.setText(R.string.wf_verify_code_resend);
            this.fragment.verifyCodeButton.setEnabled(true);
        } else {
            this.fragment.verifyCodeButton.setText(this.fragment.getString(R.string.wf_verify_code_sent, new Object[]{60}));
            MemberLoginMobileFragment.startCountdown(this.fragment);
        }

    }
}
