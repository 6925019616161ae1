/*
 * Creates a user from a Google sign-in account on whatever thread runs this, then posts the
 * outcome to the activity's handler for the UI work. There the progress indicator is dismissed; a
 * result with an error shows its message as a tip, and one without an error calls onLoginFailed.
 */
package com.torrodor.gui;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.thirdpart.api.ThirdPartLogin;

class GoogleAccountFetchRunnable implements Runnable {

    final CreateYtLiveActivity activity;
    final GoogleSignInAccount account;

    GoogleAccountFetchRunnable(CreateYtLiveActivity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public void run() {
        // result is final so the posted runnable can capture it after this call returns.
        final LoadResult result = new ThirdPartLogin(activity)
                .createUserFromGoogle(account);

        activity.handler.post(new Runnable() {

            @Override
            public void run() {
                WFApp.getInstance().dismissProgress();
                if (result.hasError()) {
                    activity.showTip(null, result.getMessage(), 0, 1000);
                } else {
                    activity.onLoginFailed();
                }
            }
        });
    }
}
