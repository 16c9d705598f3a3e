package com.startapp.android.publish.adsCommon.adListeners;

/*
 * Stand-in for the StartApp SDK, which is not served here: the listener of an ad display.
 */

import com.startapp.android.publish.adsCommon.Ad;

public interface AdDisplayListener {

    void adHidden(Ad ad);

    void adDisplayed(Ad ad);

    void adClicked(Ad ad);

    void adNotDisplayed(Ad ad);
}
