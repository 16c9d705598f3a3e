package com.startapp.android.publish.adsCommon;

/*
 * Stand-in for the StartApp SDK, which is not served here: the base of its ads. No ad is served here: a load reports
 * failure to its listener, on the main thread.
 */

import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public abstract class Ad {

    protected void reportFailure(final AdEventListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailedToReceiveAd(Ad.this);
            }
        });
    }
}
