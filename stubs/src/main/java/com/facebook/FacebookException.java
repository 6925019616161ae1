// Stands in for the Facebook SDK (com.facebook), a sign-in and share service. Called members only.
package com.facebook;

/** An error from a Facebook login or share. */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
