/*
 * Stand-in for the Google Analytics class Tracker (Play services analytics): on a phone it sends
 * hits to the analytics service, which is not here. Each hit is written to the log instead.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        final Map<String, String> hit = new LinkedHashMap<>();
        hit.put("trackingId", trackingId);
        hit.put("screenName", screenName);
        hit.putAll(params);
        Log.i(TAG, "Hit " + hit);
    }
}
