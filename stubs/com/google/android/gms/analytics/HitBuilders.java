package com.google.android.gms.analytics;

/*
 * Stand-in for Google Analytics (play-services-analytics), which is not served here: the builders of hits.
 */

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            final Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }
}
