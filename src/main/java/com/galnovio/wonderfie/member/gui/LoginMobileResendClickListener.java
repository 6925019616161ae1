/*
 * Click handler for the dialog's resend control. It calls the static
 * MemberLoginMobileDialog.requestSmsCode for this dialog.
 */
package com.galnovio.wonderfie.member.gui;

import android.view.View;

class LoginMobileResendClickListener implements View.OnClickListener {
    final MemberLoginMobileDialog dialog;

    LoginMobileResendClickListener(MemberLoginMobileDialog loginMobileDialog) {
        this.dialog = loginMobileDialog;
    }

    @Override
    public void onClick(View view) {
        MemberLoginMobileDialog.requestSmsCode(this.dialog);
    }
}
