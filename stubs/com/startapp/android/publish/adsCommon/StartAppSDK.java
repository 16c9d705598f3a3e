package com.startapp.android.publish.adsCommon;

/*
 * Stand-in for the StartApp SDK, which is not served here: its set-up.
 */

import android.content.Context;

public final class StartAppSDK {

    public static void init(Context context, String appId, boolean returnAdsEnabled) {
    }
}
