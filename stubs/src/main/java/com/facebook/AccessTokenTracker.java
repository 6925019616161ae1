// Stands in for the Facebook SDK (com.facebook), a sign-in and share service. Called members only.
package com.facebook;

/** Told when the current token changes, from construction until stopTracking. */
public abstract class AccessTokenTracker {
    protected AccessTokenTracker() {
        AccessToken.trackers.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        AccessToken.trackers.remove(this);
    }
}
