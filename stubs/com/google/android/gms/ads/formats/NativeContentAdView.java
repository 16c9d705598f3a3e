/*
 * Stores each asset view by name in the base class's map.
 */
package com.google.android.gms.ads.formats;

/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: the view that holds a NativeContentAd's assets.
 */

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public final class NativeContentAdView extends NativeAdView {

    private NativeContentAd nativeAd;

    public NativeContentAdView(Context context) {
        super(context);
    }

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHeadlineView(View view) {
        setAsset("Headline", view);
    }

    public View getHeadlineView() {
        return getAsset("Headline");
    }

    public void setImageView(View view) {
        setAsset("Image", view);
    }

    public View getImageView() {
        return getAsset("Image");
    }

    public void setBodyView(View view) {
        setAsset("Body", view);
    }

    public View getBodyView() {
        return getAsset("Body");
    }

    public void setCallToActionView(View view) {
        setAsset("CallToAction", view);
    }

    public View getCallToActionView() {
        return getAsset("CallToAction");
    }

    public void setLogoView(View view) {
        setAsset("Logo", view);
    }

    public View getLogoView() {
        return getAsset("Logo");
    }

    public void setAdvertiserView(View view) {
        setAsset("Advertiser", view);
    }

    public View getAdvertiserView() {
        return getAsset("Advertiser");
    }

    /**
     * Only stores the ad; the SDK registers the view with it for impressions and clicks.
     */
    public void setNativeAd(NativeContentAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
