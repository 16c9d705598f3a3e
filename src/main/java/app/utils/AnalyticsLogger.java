package app.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import bratania.android.simpleprovider.utils.SqlUtils;

public final class AnalyticsLogger {

    /**
     * Log the event when user has listened to a radio station for 1 minute or more.
     *
     * @param radioChannelName Name of the radio station that user was listening for 1 minute. If longer than
     *                         {@code 40} characters, only first {@code 40} characters will be taken.
     */
    public static void logListenedToRadio(Context context, CharSequence radioChannelName) {
        String stationName = SqlUtils.normalize(radioChannelName, true);
        // Example: a 45-character name is cut to its first 40 characters; shorter names pass
        // unchanged.
        if (stationName != null && stationName.length() > 40)
            stationName = stationName.substring(0, 40);
        final Bundle params = new Bundle();
        params.putString("country_code", AppSettings.getCountryCode(context));
        // A null name leaves out station_name, but the event is still logged with country_code.
        if (stationName != null)
            params.putString("station_name", stationName);
        FirebaseAnalytics.getInstance(context)
                .logEvent("user_listened_to_radio_for_1plus_minutes", params);
    }

}
