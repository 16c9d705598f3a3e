package com.startapp.android.publish.adsCommon;

/*
 * Stand-in for the StartApp SDK, which is not served here: the base of its ads. A load reports to its listener, on
 * the main thread: a failure, or (native ads only) a placeholder received.
 */

import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

public abstract class Ad {

    protected void report(final AdEventListener listener, final boolean received) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (received) listener.onReceiveAd(Ad.this);
                else listener.onFailedToReceiveAd(Ad.this);
            }
        });
    }
}
