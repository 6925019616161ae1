// Stands in for the Facebook SDK (com.facebook), which GUIDE.md puts among the stand-ins. Called members only.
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
