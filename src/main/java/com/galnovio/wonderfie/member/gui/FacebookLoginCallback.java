package com.galnovio.wonderfie.member.gui;

import android.os.Message;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.MemberApi;
import com.galnovio.wonderfiemember.R;

/**
 * Receives Facebook login outcomes. A LoginResult registers the Facebook user as the member
 * "fb#<id>" (login type "fb", which logout matches) off the UI thread, and the login dialog then
 * completes as for the other providers; cancel and error show the login error.
 */
class FacebookLoginCallback implements FacebookCallback<LoginResult> {

    final MemberLoginDialogBase base;

    FacebookLoginCallback(MemberLoginDialogBase memberLoginDialogBase) {
        this.base = memberLoginDialogBase;
    }

    @Override
    public void onCancel() {
        base.showLoginError(WFApp.getInstance().getString(R.string.wf_member_login_canceled));
    }

    @Override
    public void onError(FacebookException error) {
        base.showLoginError(error.getMessage());
    }

    @Override
    public void onSuccess(final LoginResult loginResult) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = loginResult.getAccessToken().getUserId();
                Message msg = new Message();
                msg.obj = MemberApi.register2("fb#" + id, id, "", "", "", "", "fb");
                new LoginDialogCallback(base).handle(null, msg);
            }
        }).start();
    }
}
