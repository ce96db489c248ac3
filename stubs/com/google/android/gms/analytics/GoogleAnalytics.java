/*
 * Stand-in for the Google Analytics class GoogleAnalytics (Play services analytics): on a phone it
 * sends hits to the analytics service, which is not here (analytics is not served at all). Its
 * trackers write each hit to the log.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
