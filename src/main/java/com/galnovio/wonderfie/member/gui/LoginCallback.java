/*
 * Receives the message pair from a login attempt on MemberLoginActivity and handles it on the UI
 * thread. The LoadResult in the second message's obj decides between showing the login error and
 * finishing the activity with a result.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Message;

import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.image.MessagePairCallback;

class LoginCallback implements MessagePairCallback {

    final MemberLoginActivity activity;

    LoginCallback(MemberLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(Message m1, Message m2) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null second message is ignored; when one is present, its obj must be a
                // LoadResult or the cast fails.
                if (m2 != null) {
                    LoadResult result = (LoadResult) m2.obj;
                    if (result.hasError()) {
                        MemberLoginBaseActivity.showLoginError(result.getMessage());
                    } else {
                        MemberLoginActivity.finishWithResult(activity);
                    }
                }
            }
        });
    }
}
