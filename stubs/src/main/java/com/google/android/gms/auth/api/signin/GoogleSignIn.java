// Stands in for Google Sign-In (com.google.android.gms:play-services-auth), which Maven Central does not serve.
// Called members only. No Google account or server is reachable here: a sign-in is cancelled (status 12501)
// unless a run or test names a local test account with -Dstub.signin.account=NAME (then it completes at once).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/** Entry points of Google sign-in: the client, the last account and the result of the sign-in activity. */
public final class GoogleSignIn {
    /** The account signed in through this process, cleared by signOut/revokeAccess. */
    static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    /** The outcome of the sign-in activity that GoogleSignInClient's intent started. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String account = System.getProperty("stub.signin.account", "");
        if (account.isEmpty()) {
            return new Task<>(null, new ApiException(12501));
        }
        lastAccount = new GoogleSignInAccount(account);
        return new Task<>(lastAccount, null);
    }
}
