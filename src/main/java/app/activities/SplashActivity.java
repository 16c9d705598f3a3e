/*
 * Starts background updates, then opens the main screen, sometimes after an interstitial ad. When
 * the show-interstitial flag resource is true, a Runnable checks every 250 ms until the ad is
 * ready or the maximum loading time has passed. If the ad shows, this screen finishes and
 * onAdClosed opens the main screen. handlerRef holds the polling Handler; stopPolling clears it on
 * back press or destroy, so no check runs afterwards.
 */
package app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import app.services.JobService;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;

import java.util.concurrent.atomic.AtomicReference;

import offline.radio.mexico.R;

public final class SplashActivity extends BaseAdsActivity {

    private static final String className = SplashActivity.class.getName();

    /**
     * Becomes null once polling stops; the Runnable reads it before reposting, so clearing it ends
     * the loop.
     */
    private final AtomicReference<Handler> handlerRef = new AtomicReference<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Starts the background services
        JobService.JobIntentBuilder.alarmsUpdaterForRadioSchedulesIntent(this).start();
        // These start on every onCreate, recreation included; both updaters are limited to
        // updating only when their data is empty.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(this)
                .setUpdateOnlyIfEmpty(true)
                .start();
        PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(this).setUpdateOnlyIfEmpty(true).start();

        setup().setTranslucentStatus(false)
                .setLayout(R.layout.activity__splash);
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.activity__splash__show_interstitial_ads)) {
            final long startTime = System.currentTimeMillis();
            handlerRef.set(new Handler());
            handlerRef.get().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) return;

                    // With a limit of 3000 ms, the poll at about the twelfth 250 ms interval opens
                    // the main screen without an ad.
                    if (System.currentTimeMillis() - startTime >=
                            getResources().getInteger(R.integer.activity__splash__interstitial_ads__max_loading_time)) {
                        if (AppSettings.getAppStartCount(getContext()) == 0)
                            AppSettings.incrementChannelPlayedCount(getContext());
                        openMainScreen();
                        return;
                    }

                    // When the interstitial shows, this screen finishes, and
                    // onAdClosed opens the main screen. When it fails to show, the
                    // main screen opens at once.
                    if (isInterstitialReady()) {
                        if (showInterstitialAd())
                            finish();
                        else openMainScreen();
                    } else {
                        final Handler handler = handlerRef.get();
                        if (!isFinishing() && handler != null)
                            handler.postDelayed(this, 250);
                    }
                }
            }, 250);
        } else {
            openMainScreen();
        }
    }// onCreate()

    @Override
    public void onBackPressed() {
        // stop the pending interstitial checks
        stopPolling();

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Drops pending polls, so the Runnable never runs after the activity is destroyed.
        stopPolling();

        super.onDestroy();
    }

    @Override
    protected void onAdClosed() {
        super.onAdClosed();
        openMainScreen();
    }

    // Removes the handler and its pending callbacks
    private void stopPolling() {
        // getAndSet clears the handler only once; later calls find null and do nothing.
        final Handler handler = handlerRef.getAndSet(null);
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    // Opens the main screen and closes this one
    private void openMainScreen() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }// openMainScreen()
}
