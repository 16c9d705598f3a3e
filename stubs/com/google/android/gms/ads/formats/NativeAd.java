package com.google.android.gms.ads.formats;

/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: the base of native ads, and their images.
 */

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {

        public abstract Drawable getDrawable();
    }
}
