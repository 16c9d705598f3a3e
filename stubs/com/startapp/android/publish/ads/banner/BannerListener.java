package com.startapp.android.publish.ads.banner;

/*
 * Stand-in for the StartApp SDK, which is not served here: the listener of a banner.
 */

import android.view.View;

public interface BannerListener {

    void onReceiveAd(View banner);

    void onFailedToReceiveAd(View banner);

    void onClick(View banner);
}
