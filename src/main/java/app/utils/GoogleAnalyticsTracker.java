package app.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.concurrent.atomic.AtomicReference;

import offline.radio.mexico.R;

public final class GoogleAnalyticsTracker {

    /**
     * Get {@link Tracker} only if {@link R.bool#google_analytics__enabled}
     * is {@code true} and {@link R.string#google_analytics__tracking_id} is not empty.
     * <p>
     * If {@code false} or empty, {@code null} will be returned immediately.
     * </p>
     *
     * @return A {@link Tracker} or {@code null}
     */
    public static Tracker getTracker(Context context) {
        Tracker result = trackerRef.get();
        // The resource checks run on every call while nothing is cached, so a disabled build never
        // creates a tracker and keeps returning null.
        if (result == null) {
            if (!context.getResources().getBoolean(R.bool.google_analytics__enabled))
                return null;
            final String trackingId = context.getString(R.string.google_analytics__tracking_id);
            if (TextUtils.isEmpty(trackingId))
                return null;

            result = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(trackingId);
            // When two callers race, only the first tracker stored is kept, and the other caller
            // returns it instead of its own.
            if (!trackerRef.compareAndSet(null, result))
                result = trackerRef.get();
        }
        return result;
    }

    /**
     * @param screenName Name of screen.
     * @see #getTracker(Context)
     */
    public static void sendScreenName(Context context, String screenName) {
        final Tracker tracker = getTracker(context);
        if (tracker == null)
            return;

        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private static final AtomicReference<Tracker> trackerRef = new AtomicReference<>();

}
