package com.google.android.gms.ads.reward;

/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads), which is not served here: a rewarded video. Like a store that answers unpaid, it never
 * loads and never rewards by itself: a load reports no fill. Only a test's own call to
 * {@link #deliverReward(RewardItem)} makes it reward its listener.
 */

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

public final class RewardedVideoAd {

    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest adRequest) {
        final RewardedVideoAdListener target = listener;
        if (target == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onRewardedVideoAdFailedToLoad(AdLoader.ERROR_CODE_NO_FILL);
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void resume(Context context) {
    }

    public void pause(Context context) {
    }

    public void destroy(Context context) {
        listener = null;
    }

    /**
     * For tests only: the video was watched, and its listener is rewarded.
     */
    public void deliverReward(RewardItem reward) {
        if (listener != null) listener.onRewarded(reward);
    }
}
