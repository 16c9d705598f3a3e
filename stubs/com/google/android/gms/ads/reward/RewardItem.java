package com.google.android.gms.ads.reward;

/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: the reward of a rewarded video.
 */

public interface RewardItem {
}
