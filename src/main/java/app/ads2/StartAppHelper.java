package app.ads2;

import android.content.Context;
import android.text.TextUtils;

import com.startapp.android.publish.ads.nativead.NativeAdPreferences;

import offline.radio.mexico.R;

public final class StartAppHelper extends AdsBase {

    /**
     * Gets the app id.
     *
     * @return the app id from resource, regex-matched {@code [0-9]+}. If it doesn't match, the default
     * setting will be returned.
     */
    public static String getStartAppId(final Context context) {
        String result = context.getString(R.string.ads__start_app__app_id);
        // Digits only: "12345" passes, while an empty string or "ab12" falls back to the default.
        if (TextUtils.isEmpty(result) || !result.matches("^[0-9]+$"))
            result = context.getString(R.string.ads__start_app__default__app_id);
        return result;
    }

    /**
     * Instance of {@link NativeAdPreferences} to use as preferences for loading Native Ads.
     */
    public static NativeAdPreferences buildNativeAdPreferences() {
        // Asks for a single ad; AdsFragment binds only the first one anyway.
        return new NativeAdPreferences()
                .setAdsNumber(1)
                .setAutoBitmapDownload(false)
                .setPrimaryImageSize(6);
    }
}
