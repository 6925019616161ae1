// Stands in for the Facebook SDK (com.facebook), a sign-in and share service. Called members only.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

/** Told when the current profile changes, from construction until stopTracking. */
public abstract class ProfileTracker {
    static final List<ProfileTracker> trackers = new ArrayList<>();

    protected ProfileTracker() {
        trackers.add(this);
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
        trackers.remove(this);
    }
}
