package com.pelbetix;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pelbetix.services.UncaughtExceptionHandler;

import java.util.EnumMap;
import java.util.Map;

public class PelbetixApplication extends Application {

    /**
     * The analytics property the app reports to; empty, so the trackers' hits name no property.
     */
    private static final String TRACKING_ID = "";

    public enum TrackerName {
        AppTracker
    }

    private final Map<TrackerName, Tracker> trackers = new EnumMap<>(TrackerName.class);

    @Override
    public void onCreate() {
        super.onCreate();
        // Crashes are reported to the server before the previous handler ends the app.
        Thread.setDefaultUncaughtExceptionHandler(
                new UncaughtExceptionHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
    }

    public synchronized Tracker tracker(TrackerName trackerName) {
        Tracker tracker = trackers.get(trackerName);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
            trackers.put(trackerName, tracker);
        }
        return tracker;
    }
}
