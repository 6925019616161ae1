/*
 * Click handler that switches the mobile login dialog back to its default login panel through the
 * static showDefaultLoginPanel.
 */
package com.galnovio.wonderfie.member.gui;

import android.view.View;

class LoginMobileClickListener implements View.OnClickListener {
    final MemberLoginMobileDialog dialog;

    LoginMobileClickListener(MemberLoginMobileDialog loginMobileDialog) {
        this.dialog = loginMobileDialog;
    }

    @Override
    public void onClick(View view) {
        MemberLoginMobileDialog.showDefaultLoginPanel(dialog);
    }
}
