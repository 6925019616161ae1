/*
 * Click handler that closes the mobile login dialog by calling its dismiss method; nothing else is
 * done here.
 */
package com.galnovio.wonderfie.member.gui;

import android.view.View;

class LoginMobileDismissClickListener implements View.OnClickListener {
    final MemberLoginMobileDialog dialog;

    LoginMobileDismissClickListener(MemberLoginMobileDialog loginMobileDialog) {
        this.dialog = loginMobileDialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
    }
}
