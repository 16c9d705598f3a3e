package com.startapp.android.publish.adsCommon.adListeners;

/*
 * Stand-in for the StartApp SDK, which is not served here: the listener of an ad load.
 */

import com.startapp.android.publish.adsCommon.Ad;

public interface AdEventListener {

    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
