/*
 * Offers a rewarded video ad; once the reward is granted, it turns on audio effects, schedules and
 * news. onCreateView wires the watch button. onActivityCreated then loads the ad, or shows an
 * error dialog when the SDK is unsupported or no unit id is configured. The load callback hides
 * the progress bar and enables the button. The ad object follows the fragment's resume, pause and
 * destroy calls. The error dialog reports back through the messenger with request code 0, which
 * dismisses this fragment.
 */
package app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.App;
import app.ads2.AdMobHelper;
import app.activities.MainActivity;
import app.utils.AppSettings;

import pellarex.android.rssnews.services.RssNewsUpdaterService;

import offline.radio.mexico.R;

public final class FullFeaturesEnablerFragment extends bratania.android.fad7.BaseFragment
        implements bratania.android.fad7.MessengerProvider<bratania.android.fad7.BaseFragment>
{

    private static final String TAG = FullFeaturesEnablerFragment.class.getName();
    private static final bratania.android.log.Logger LOG = App.createLogger("FullFeaturesEnablerFragment");

    /**
     * A per-instance logger using the same prefix as the static LOG.
     */
    private final bratania.android.log.Logger logger = App.createLogger(LOG.prefix);

    /**
     * Stays null when ads are unsupported or the unit id is empty, so every use checks it first.
     */
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;

    private View progressBar;
    private ImageView watchButton;

    /** Default constructor. */
    public FullFeaturesEnablerFragment()
    {
        super();
    }//FullFeaturesEnablerFragment()

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = null;

        do
        {
            // When the fragment is shown as a dialog and the base class says no view should be
            // inflated, a null view is returned and no widgets are wired.
            if (getShowsDialog() && !shouldInflateView(inflater)) break;

            v = inflater.inflate(R.layout.fragment__full_features_enabler, container, false);

            progressBar = bratania.android.fad7.utils.ViewUtils.findView(v, R.id.progress_bar);

            watchButton = (ImageView) bratania.android.fad7.utils.ViewUtils.findView(v, R.id.button__watch);
            watchButton.setOnClickListener(clickListener);

            // rewardedAd is still null here, because onActivityCreated runs after onCreateView, so
            // the button starts out disabled and tinted.
            updateWatchButton();
        }
        while (false);

        return v;
    }//a()

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        final String unitId = AdMobHelper.getRewardedAdUnitId(getContext());
        // TextUtils.isEmpty treats null as empty, so a missing unit id and an empty one both lead
        // to the error dialog, and no ad object is created.
        if (!AdMobHelper.SDK_SUPPORTS_ADS || TextUtils.isEmpty(unitId))
        {
            showError();
        } else
        {
            rewardedAd = com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance(getContext());
            rewardedAd.setRewardedVideoAdListener(new com.google.android.gms.ads.reward.RewardedVideoAdListener()
            {
                @Override
                public void onRewarded(com.google.android.gms.ads.reward.RewardItem rewardItem)
                {
                    logger.debug("#onRewarded()");

                    // All three feature flags are written before the news update starts and the
                    // main screen is launched.
                    AppSettings.FeatureSettings.setAudioEffectsEnabled(getContext(), true);
                    AppSettings.FeatureSettings.setSchedulesEnabled(getContext(), true);
                    AppSettings.FeatureSettings.setNewsEnabled(getContext(), true);

                    // News is enabled now, so a news update is started right away using the feeds
                    // MainActivity supplies.
                    RssNewsUpdaterService.IntentBuilder.newUpdater(getContext(), MainActivity.getNewsFeeds(getContext())).start();

                    /* Notify that all features are enabled. */
                    bratania.android.broadcast.Broadcasts.sendBroadcast(getContext(), "a9c2069d-fb12-404c-881f-0242d8f5f4df.ALL_FEATURES_ENABLED");

                    /* Bring the user to the main screen. */
                    new MainActivity.ActivityNavigator(getContext())
                            .prepare()
                            .launch();
                }//a()

                @Override
                public void onRewardedVideoAdFailedToLoad(int i)
                {
                    logger.debug("#onRewardedVideoAdFailedToLoad() >> " + i);
                    // The progress bar stays visible and the button stays disabled; the error
                    // dialog is the only way forward, and it closes this fragment.
                    showError();
                }//a()

                @Override
                public void onRewardedVideoAdLoaded()
                {
                    logger.debug("#onRewardedVideoAdLoaded()");
                    // Hiding the progress bar and then calling updateWatchButton enables the
                    // button, because isLoaded() is now true.
                    progressBar.setVisibility(View.GONE);
                    updateWatchButton();
                }//a()

                @Override
                public void onRewardedVideoAdOpened()
                {
                    logger.debug("#onRewardedVideoAdOpened()");
                }//b()

                @Override
                public void onRewardedVideoStarted()
                {
                    logger.debug("#onRewardedVideoStarted()");
                }//c()

                @Override
                public void onRewardedVideoAdClosed()
                {
                    logger.debug("#onRewardedVideoAdClosed()");

                    /* Remove this fragment. */
                    try
                    {
                        // commitAllowingStateLoss lets the removal go through even if the activity
                        // has already saved its state. Any throwable is logged instead of
                        // propagated.
                        getFragmentManager().beginTransaction().remove(FullFeaturesEnablerFragment.this).commitAllowingStateLoss();
                    } catch (Throwable t)
                    {
                        logger.error(t);
                    }//try..catch
                }//d()

                @Override
                public void onRewardedVideoAdLeftApplication()
                {
                    logger.debug("#onRewardedVideoAdLeftApplication()");
                }//e()
            });
            rewardedAd.loadAd(unitId, AdMobHelper.buildAdRequest());
        }//if..else
    }//d()

    @Override
    public void onResume()
    {
        super.onResume();

        if (rewardedAd != null)
        {
            try
            {
                rewardedAd.resume(getContext());
            } catch (Throwable t)
            {
                logger.error(t);
            }//try..catch
        }//if
    }//D()

    @Override
    public void onPause()
    {
        // The ad is paused before super.onPause(), which mirrors onResume, where it resumes after
        // the superclass.
        if (rewardedAd != null)
        {
            try
            {
                rewardedAd.pause(getContext());
            } catch (Throwable t)
            {
                logger.error(t);
            }//try..catch
        }//if

        super.onPause();
    }//E()

    @Override
    public void onDestroy()
    {
        if (rewardedAd != null)
        {
            try
            {
                rewardedAd.destroy(getContext());
            } catch (Throwable t)
            {
                logger.error(t);
            }//try..catch
        }//if

        super.onDestroy();
    }//F()

    /**
     * Receives the results of dialogs that name this fragment as their target; the base handler
     * runs before the request code is checked.
     */
    private final Messenger messenger = new Messenger(new bratania.android.fad7.FragmentMessageHandler()
    {
        @Override
        public void handleFragmentMessage(bratania.android.fad7.BaseFragment fragment, int requestCode, Message result)
        {
            super.handleFragmentMessage(fragment, requestCode, result);

            switch (requestCode)
            {
                /* Request code of the error dialog shown by showError(). */
                case 0:
                    // Closes this fragment once the user acknowledges the error.
                    FullFeaturesEnablerFragment.this.dismiss();
                    break;
            }//switch
        }//a()
    });

    @Override
    public Messenger getMessenger(bratania.android.fad7.BaseFragment fragment)
    {
        return messenger;
    }//a()

    private final View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.button__watch:
                    // Checked again at click time, so a click when the ad is missing or not loaded
                    // shows the error dialog instead of calling show().
                    if (rewardedAd != null && rewardedAd.isLoaded())
                    {
                        rewardedAd.show();
                    } else
                    {
                        showError();
                    }//if..else
                    break;
            }//switch
        }//onClick()
    };//clickListener

    private void updateWatchButton()
    {
        // Enabled only when an ad exists and has finished loading.
        watchButton.setEnabled(rewardedAd != null && rewardedAd.isLoaded());
        if (watchButton.isEnabled())
        {
            watchButton.clearColorFilter();
        } else
        {
            int color = bratania.android.util.ResourceUtils.getColor(getContext(), R.color.fragment__full_features_enabler__button__watch__filter__disabled);
            // A fully transparent disabled color means no tint. For example, 0x00000000 has alpha
            // 0, so the filter is cleared instead of applied.
            if (Color.alpha(color) > 0)
            {
                watchButton.setColorFilter(color);
            } else
            {
                watchButton.clearColorFilter();
            }//if..else
        }//if..else
    }//updateWatchButton()

    private void showError()
    {
        // Request code 0 with this fragment as target routes the dialog's result to the messenger
        // above.
        new bratania.android.fad7.BaseFragment(0, this)
                .setMessage(R.string.msg__unknown_error_try_again)
                .setPositiveMessage(Message.obtain(null, -13))
                .setPositiveButton(android.R.string.ok)
                .show(getFragmentManager());
    }//showError()

}//FullFeaturesEnablerFragment
