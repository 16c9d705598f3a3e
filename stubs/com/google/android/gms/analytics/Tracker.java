package com.google.android.gms.analytics;

/*
 * Stand-in for Google Analytics (play-services-analytics), which is not served here: a tracker; hits are dropped.
 */

import java.util.Map;

public final class Tracker {

    private final String trackingId;
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
    }
}
