// Stands in for Google Sign-In's account (com.google.android.gms:play-services-auth), which Maven Central does
// not serve, under the shrunk member names the code calls. Made by GoogleSignIn for the local test account.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/** A signed-in Google account: c() display name, d() e-mail, e() id, g() photo URL. */
public class GoogleSignInAccount {
    private final String name;

    GoogleSignInAccount(String name) {
        this.name = name;
    }

    public String c() {
        return name;
    }

    public String d() {
        return name.contains("@") ? name : name + "@localhost";
    }

    public String e() {
        return String.valueOf(name.hashCode() & 0x7fffffff);
    }

    /** No photo for the local account. */
    public Uri g() {
        return null;
    }

    @Override
    public String toString() {
        return "GoogleSignInAccount{" + d() + "}";
    }
}
