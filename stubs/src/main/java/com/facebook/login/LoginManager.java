// Stands in for the Facebook SDK (com.facebook), a sign-in and share service. Called members only.
// No Facebook app or server is reachable here: a login is cancelled unless a run or test names a local
// test account with -Dstub.signin.account=NAME (then it completes at once with a token for "fb-NAME").
package com.facebook.login;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** Logs the user in and out and reports to the callback registered with a CallbackManager. */
public class LoginManager {
    private static LoginManager instance;

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        callbacks.put(manager, callback);
    }

    public void unregisterCallback(CallbackManager manager) {
        callbacks.remove(manager);
    }

    public void logIn(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logIn(Fragment fragment, Collection<String> permissions) {
        logIn(permissions);
    }

    private void logIn(Collection<String> permissions) {
        String account = System.getProperty("stub.signin.account", "");
        LoginResult result = null;
        if (!account.isEmpty()) {
            AccessToken token = new AccessToken("local-" + account, "fb-" + account, permissions,
                    System.currentTimeMillis() + 86400000L);
            AccessToken.setCurrentAccessToken(token);
            result = new LoginResult(token);
        }
        for (FacebookCallback<LoginResult> callback : callbacks.values().toArray(new FacebookCallback[0])) {
            if (result == null) {
                callback.onCancel();
            } else {
                callback.onSuccess(result);
            }
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
