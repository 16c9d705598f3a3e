package com.startapp.android.publish.adsCommon;

/*
 * Stand-in for the StartApp SDK, which is not served here: an interstitial ad; it never loads, so it is never ready
 * and is not displayed.
 */

import android.content.Context;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public class StartAppAd extends Ad {

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
    }

    public boolean loadAd(AdEventListener listener) {
        report(listener, false);
        return true;
    }

    public boolean isReady() {
        return false;
    }

    public boolean showAd(AdDisplayListener listener) {
        if (listener != null) listener.adNotDisplayed(this);
        return false;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
