/*
 * Submit handler that reads the current text of the dialog's mobile and verification code fields.
 * It passes both, without checking them, to MemberLoginMobileDialog.verifySmsCode.
 */
package com.galnovio.wonderfie.member.gui;

import android.view.View;

class LoginMobileSubmitClickListener implements View.OnClickListener {
    final MemberLoginMobileDialog dialog;

    LoginMobileSubmitClickListener(MemberLoginMobileDialog loginMobileDialog) {
        this.dialog = loginMobileDialog;
    }

    @Override
    public void onClick(View view) {
        MemberLoginMobileDialog.verifySmsCode(this.dialog, this.dialog.mobileEdit.getText().toString(), this.dialog.verifyCodeEdit.getText().toString());
    }
}
