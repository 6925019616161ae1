// Stands in for the Weibo SDK (com.sina.weibo.sdk), which no registry here serves. Called members only.
// No Weibo app or server is reachable here: a sign-in is cancelled unless a run or test names a local
// test account with -Dstub.signin.account=NAME (then it completes at once with a token for it).
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/** Runs a Weibo sign-in for an activity. */
public class SsoHandler {
    private final AuthInfo authInfo;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        String account = System.getProperty("stub.signin.account", "");
        if (account.isEmpty()) {
            listener.onCancel();
            return;
        }
        Bundle values = new Bundle();
        values.putString("access_token", "local-" + account);
        values.putString("expires_in", "86400");
        values.putString("uid", String.valueOf(account.hashCode() & 0x7fffffff));
        listener.onComplete(values);
    }

    /** Results come back at once in authorize, so there is nothing to take from an activity result. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
