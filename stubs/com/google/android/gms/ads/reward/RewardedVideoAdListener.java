package com.google.android.gms.ads.reward;

/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: the listener of a rewarded video.
 */

public interface RewardedVideoAdListener {

    void onRewarded(RewardItem reward);

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdFailedToLoad(int errorCode);

    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();
}
