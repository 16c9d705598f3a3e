package com.google.android.gms.analytics;

/*
 * Stand-in for Google Analytics (play-services-analytics), which is not served here: its entry point. Nothing is sent anywhere.
 */

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
