/*
 * Receives the Google account chosen at sign-in and routes it. If NetworkClient reports Google
 * Plus enabled and no member is logged in, the account goes to signInWithAccount; otherwise it
 * goes to onAccountSelected. A null data message is ignored, and data.obj must hold a
 * GoogleSignInAccount or the cast throws.
 */
package com.torrodor.gui;

import android.os.Message;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.member.MemberSession;

class GoogleSignInCallback implements MessagePairCallback {

    final CreateYtLiveActivity activity;

    GoogleSignInCallback(CreateYtLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(Message message, Message data) {
        if (data != null) {
            if (NetworkClient.isGooglePlusEnabled() && !MemberSession.getInstance().isLogin()) {
                CreateYtLiveActivity.signInWithAccount(this.activity, (GoogleSignInAccount) data.obj);
            } else {
                this.activity.onAccountSelected((GoogleSignInAccount) data.obj);
            }
        }
    }
}
