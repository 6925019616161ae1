// Stands in for Google Play services' auth failure (com.google.android.gms:play-services-auth), which Maven Central
// does not serve. Called members only.
package com.google.android.gms.auth;

/** A token could not be had for the account. */
public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
