package com.startapp.android.publish.ads.nativead;

/*
 * Stand-in for the StartApp SDK, which is not served here: the loader of native ads; a load delivers one plain
 * placeholder ad, titled "Ad", with no image to fetch.
 */

import android.content.Context;

import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.ArrayList;

public class StartAppNativeAd extends Ad {

    private final ArrayList<NativeAdDetails> nativeAds = new ArrayList<>();

    public StartAppNativeAd(Context context) {
    }

    public boolean loadAd(NativeAdPreferences preferences, AdEventListener listener) {
        nativeAds.clear();
        nativeAds.add(new PlaceholderAd());
        report(listener, true);
        return true;
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return nativeAds;
    }

    private static final class PlaceholderAd implements NativeAdDetails {

        @Override
        public String getTitle() {
            return "Ad";
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public String getImageUrl() {
            return null;
        }

        @Override
        public String getSecondaryImageUrl() {
            return null;
        }

        @Override
        public void sendImpression(Context context) {
        }

        @Override
        public void sendClick(Context context) {
        }
    }
}
