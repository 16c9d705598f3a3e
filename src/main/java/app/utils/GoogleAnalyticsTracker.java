package app.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.b_2;
import com.google.android.gms.analytics.c;
import com.google.android.gms.analytics.e;

import java.util.concurrent.atomic.AtomicReference;

import offline.radio.mexico.R;

public final class GoogleAnalyticsTracker {

    /**
     * Get {@link e} only if {@link R.bool#google_analytics__enabled}
     * is {@code true} and {@link R.string#google_analytics__tracking_id} is not empty.
     * <p>
     * If {@code false} or empty, {@code null} will be returned immediately.
     * </p>
     *
     * @return A {@link e} or {@code null}
     */
    public static e getTracker(Context context) {
        e result = trackerRef.get();
        // The resource checks run on every call while nothing is cached, so a disabled build never
        // creates a tracker and keeps returning null.
        if (result == null) {
            if (!context.getResources().getBoolean(R.bool.google_analytics__enabled))
                return null;
            final String trackingId = context.getString(R.string.google_analytics__tracking_id);
            if (TextUtils.isEmpty(trackingId))
                return null;

            result = b_2.a(context.getApplicationContext()).a(trackingId);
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
        final e tracker = getTracker(context);
        if (tracker == null)
            return;

        tracker.a(screenName);
        tracker.a(new c.b_2().a());
    }

    private static final AtomicReference<e> trackerRef = new AtomicReference<>();

}
