package com.google.android.gms.ads;

/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: the SDK's entry point.
 */

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
