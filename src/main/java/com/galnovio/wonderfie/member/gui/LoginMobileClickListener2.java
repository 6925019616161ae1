/*
 * Click handler that switches the mobile login dialog to its mobile login panel through the static
 * showMobileLoginPanel.
 */
package com.galnovio.wonderfie.member.gui;

import android.view.View;

class LoginMobileClickListener2 implements View.OnClickListener {
    final MemberLoginMobileDialog dialog;

    LoginMobileClickListener2(MemberLoginMobileDialog loginMobileDialog) {
        this.dialog = loginMobileDialog;
    }

    @Override
    public void onClick(View view) {
        MemberLoginMobileDialog.showMobileLoginPanel(dialog);
    }
}
