// Stands in for the Facebook SDK (com.facebook), a sign-in and share service. Called members only.
package com.facebook.login;

import com.facebook.AccessToken;

/** A completed login. */
public class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
