// Stands in for Google Analytics (play-services-analytics), which no registry here serves. Called members only.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Hands out trackers; hits are kept in memory until dispatched (dispatching drops them: no server).
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    final List<Map<String, String>> pendingHits = new ArrayList<>();
    private int dispatchPeriod = 1800;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        dispatchPeriod = seconds;
    }

    public void dispatchLocalHits() {
        synchronized (pendingHits) {
            pendingHits.clear();
        }
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }
}
