package com.galnovio.wonderfie.member.gui;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/**
 * Receives Facebook login outcomes: a LoginResult on success, a FacebookException on error,
 * nothing on cancel.
 */
class FacebookLoginCallback implements FacebookCallback<LoginResult> {

    FacebookLoginCallback(MemberLoginDialogBase memberLoginDialogBase) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(FacebookException error) {
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
    }
}
