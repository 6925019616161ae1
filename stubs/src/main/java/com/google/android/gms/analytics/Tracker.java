// Stands in for Google Analytics (play-services-analytics), which no registry here serves. Called members only.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds its fields (tracking id, app version, screen) to each hit and queues it with its owner.
 */
public class Tracker {
    private final GoogleAnalytics owner;
    private final Map<String, String> fields = new HashMap<>();

    Tracker(GoogleAnalytics owner, String trackingId) {
        this.owner = owner;
        fields.put("&tid", trackingId);
    }

    public void setAppVersion(String version) {
        fields.put("&av", version);
    }

    public void setScreenName(String name) {
        fields.put("&cd", name);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(fields);
        all.putAll(hit);
        synchronized (owner.pendingHits) {
            owner.pendingHits.add(all);
        }
    }
}
