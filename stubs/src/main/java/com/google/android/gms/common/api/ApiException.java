// Stands in for Play services' ApiException (com.google.android.gms:play-services-base), which Maven Central
// does not serve. Called members only.
package com.google.android.gms.common.api;

/** A failed Play services call with its status code (12501: the user cancelled a sign-in). */
public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super(statusCode + ": ");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
