// Stands in for Google Play services' auth failure that the user can resolve (play-services-auth), which Maven
// Central does not serve. Called members only; the stand-in's GoogleAuthUtil never throws it.
package com.google.android.gms.auth;

import android.content.Intent;

/** A token needs the user's consent first: the intent asks for it. */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
