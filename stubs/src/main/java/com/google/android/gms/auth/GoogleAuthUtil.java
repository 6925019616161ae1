// Stands in for Google Play services' OAuth token helper (com.google.android.gms:play-services-auth), which Maven
// Central does not serve. Called members only (those of the Google API client's GoogleAccountCredential). No Google
// server is reachable here: a token is handed out only for the local test account that a run or test names with
// -Dstub.signin.account=NAME; for any other account the request is refused.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/** OAuth 2 access tokens for a device account and scope. */
public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    /** A token for the account (its e-mail) and scope ("oauth2:" and the scopes). */
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        String account = System.getProperty("stub.signin.account", "");
        if (account.isEmpty() || accountName == null || !accountName.startsWith(account)) {
            throw new GoogleAuthException("no such account: " + accountName);
        }
        return "stub-token-" + account;
    }

    public static void invalidateToken(Context context, String token) {
    }
}
