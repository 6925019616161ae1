/*
 * Receives the mobile login dialog's login result. An error hands its message to the dialog's
 * showLoginError; any other result calls the dialog's completeLogin.
 */
package com.galnovio.wonderfie.member.gui;

import com.galnovio.wonderfie.loader.LoadCallback;
import com.galnovio.wonderfie.loader.LoadResult;

class LoginMobileCallback implements LoadCallback {
    final MemberLoginMobileDialog dialog;

    LoginMobileCallback(MemberLoginMobileDialog loginMobileDialog) {
        this.dialog = loginMobileDialog;
    }

    @Override
    public void onLoaded(LoadResult loginResult) {
        if(loginResult.hasError()) {
            dialog.showLoginError(loginResult.getMessage());
        } else {
            dialog.completeLogin();
        }

    }
}
