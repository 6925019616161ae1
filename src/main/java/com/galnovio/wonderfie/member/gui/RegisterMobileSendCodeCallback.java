/*
 * Handles the send-code reply for the register screen, given the mobile number the code went to.
 * An error shows the message looked up by NetworkClient.getStringByName and restores the resend
 * button. Success shows a hint naming the number, labels the button for 60 s, starts the watch
 * thread and slides the code view in.
 */
package com.galnovio.wonderfie.member.gui;

import android.text.Html;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfiemember.R;

class RegisterMobileSendCodeCallback implements LoadCallback {
    final MemberRegisterMobileFragment fragment;
    final String mobile;

    RegisterMobileSendCodeCallback(MemberRegisterMobileFragment fragment, String mobile) {
        this.fragment = fragment;
        this.mobile = mobile;
    }

    @Override
    public void onLoaded(LoadResult loginResult) {
        // Re-enabled before the branch, so the next button works again after either outcome.
        this.fragment.nextButton.setEnabled(true);
        if(loginResult.hasError()) {
            String errorMsg = NetworkClient.getStringByName(loginResult.getMessage());
            MemberRegisterMobileFragment.showMessageDialog(this.fragment, errorMsg);
            this.fragment.verifyCodeButton.setText(R.string.wf_verify_code_resend);
            this.fragment.verifyCodeButton.setEnabled(true);
            return;
        }

        // The mobile number is wrapped in a colored font tag and rendered by Html.fromHtml. For
        // example, a number M appears in blue inside the sent-to text.
        String hint = this.fragment.getString(R.string.wf_verify_code_sent_mobile, new Object[]{(new StringBuilder()).append("<font color=\"#3c7af2\">").append(this.mobile).append("</font>").toString()});
        this.fragment.messageText.setText(Html.fromHtml(hint));
        this.fragment.verifyCodeButton.setText(this.fragment.getString(R.string.wf_verify_code_sent, new Object[]{60}));
        MemberRegisterMobileFragment.startWatchThread(this.fragment);
        // Slides in only when slideView isn't attached. On a resend from the slid-in view it still
        // has a parent, so the slide-in animation does not run twice.
        if(this.fragment.slideView.getParent() == null) {
            MemberRegisterMobileFragment.animateSlideIn(this.fragment);
        }
    }
}
