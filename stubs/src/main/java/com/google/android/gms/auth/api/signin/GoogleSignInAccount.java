// Stands in for Google Sign-In's account (com.google.android.gms:play-services-auth), which Maven Central does
// not serve. Made by GoogleSignIn for the local test account.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/** A signed-in Google account: display name, e-mail, id and photo URL. */
public class GoogleSignInAccount {
    private final String name;

    GoogleSignInAccount(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return name;
    }

    public String getEmail() {
        return name.contains("@") ? name : name + "@localhost";
    }

    public String getId() {
        return String.valueOf(name.hashCode() & 0x7fffffff);
    }

    /** No photo for the local account. */
    public Uri getPhotoUrl() {
        return null;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{" + getEmail() + "}";
    }
}
