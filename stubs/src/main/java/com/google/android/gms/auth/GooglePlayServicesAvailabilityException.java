// Stands in for Google Play services' "services missing or outdated" auth failure (play-services-auth), which Maven
// Central does not serve. Called members only; the stand-in's GoogleAuthUtil never throws it.
package com.google.android.gms.auth;

import android.content.Intent;

/** Play services must be installed or updated before a token can be had. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
