/*
 * Handles the reply to a verification code request from the mobile login dialog. An error toasts
 * the message and re-enables verifyCodeView with the resend label. Success labels the view with
 * the sent text for 60 seconds and starts the dialog's countdown, which updates the label from
 * then on.
 */
package com.galnovio.wonderfie.member.gui;

import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfiemember.R;

class LoginMobileCodeCallback implements LoadCallback {
    final MemberLoginMobileDialog dialog;

    LoginMobileCodeCallback(MemberLoginMobileDialog loginMobileDialog) {
        this.dialog = loginMobileDialog;
    }

    @Override
    public void onLoaded(LoadResult loginResult) {
        if(loginResult.hasError()) {
            Toast.makeText(WFApp.getInstance(), loginResult.getMessage(),Toast.LENGTH_SHORT).show();
            dialog.verifyCodeView.setText(R.string.wf_verify_code_resend);
            dialog.verifyCodeView.setEnabled(true);
        } else {
            dialog.verifyCodeView.setText(dialog.activity.getString(R.string.wf_verify_code_sent, new Object[]{60}));
            MemberLoginMobileDialog.startCountdown(dialog);
        }

    }
}
