// Stands in for the QQ open SDK (com.tencent.tauth), which no registry here serves. Called members only.
// No QQ app or QQ server is reachable here: a login is cancelled unless a run or test names a local test
// account with -Dstub.signin.account=NAME (then it completes at once as "qq-NAME"); shares are cancelled.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

/** One QQ session per app id. */
public class Tencent {
    private static Tencent instance;

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        if (instance == null || !instance.token.appIdEquals(appId)) {
            instance = new Tencent(appId);
        }
        return instance;
    }

    public QQToken getQQToken() {
        return token;
    }

    public boolean isSessionValid() {
        return token.getAccessToken() != null;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        String account = System.getProperty("stub.signin.account", "");
        if (account.isEmpty()) {
            listener.onCancel();
            return 0;
        }
        token.setAccessToken("local-" + account, "qq-" + account);
        try {
            listener.onComplete(new JSONObject().put("ret", 0).put("openid", token.getOpenId())
                    .put("access_token", token.getAccessToken()));
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
        }
        return 0;
    }

    public void logout(Context context) {
        token.setAccessToken(null, null);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onCancel();
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        listener.onCancel();
    }

    /** Hands a result that came back in an activity result ("response", JSON text) to the listener. */
    public static boolean handleResultData(Intent data, IUiListener listener) {
        String response = data == null ? null : data.getStringExtra("response");
        if (response == null) {
            listener.onCancel();
            return false;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.getMessage(), response));
        }
        return true;
    }
}
