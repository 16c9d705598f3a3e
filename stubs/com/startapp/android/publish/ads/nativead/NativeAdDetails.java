package com.startapp.android.publish.ads.nativead;

/*
 * Stand-in for the StartApp SDK, which is not served here: one native ad.
 */

import android.content.Context;

public interface NativeAdDetails {

    String getTitle();

    String getDescription();

    String getImageUrl();

    String getSecondaryImageUrl();

    void sendImpression(Context context);

    void sendClick(Context context);
}
