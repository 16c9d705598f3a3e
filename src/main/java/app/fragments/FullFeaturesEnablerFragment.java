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

/**
 * Offers a rewarded video. When the reward is granted it turns on audio effects, schedules and
 * news, then opens the main screen.
 */
public final class FullFeaturesEnablerFragment extends bratania.android.fad7.a_2
        implements bratania.android.fad7.c<bratania.android.fad7.a_2>
{

    private static final String TAG = FullFeaturesEnablerFragment.class.getName();
    private static final bratania.android.b.a_2 LOG = App.createLogger("FullFeaturesEnablerFragment");

    private final bratania.android.b.a_2 logger = App.createLogger(LOG.b);

    private com.google.android.gms.ads.reward.b_2 rewardedAd;

    private View progressBar;
    private ImageView watchButton;

    /** Default constructor. */
    public FullFeaturesEnablerFragment()
    {
        super();
    }//FullFeaturesEnablerFragment()

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = null;

        do
        {
            // When e() holds and a(inflater) fails, no view is built and null is returned. The
            // do/while(false) serves as a block that can be left with break.
            if (e() && !a(inflater)) break;

            v = inflater.inflate(R.layout.fragment__full_features_enabler, container, false);

            progressBar = bratania.android.fad7.b.b_2.a(v, R.id.progress_bar);

            watchButton = (ImageView) bratania.android.fad7.b.b_2.a(v, R.id.button__watch);
            watchButton.setOnClickListener(clickListener);

            // The ad is usually not loaded yet at this point, so the button starts disabled. It is
            // re-evaluated in the load callback.
            updateWatchButton();
        }
        while (false);

        return v;
    }//a()

    @Override
    public void d(Bundle savedInstanceState)
    {
        super.d(savedInstanceState);

        final String unitId = AdMobHelper.getRewardedAdUnitId(o());
        // Without SDK support or a unit id, rewardedAd stays null. The lifecycle forwards and the
        // click handler all check for that.
        if (!AdMobHelper.SDK_SUPPORTS_ADS || TextUtils.isEmpty(unitId))
        {
            showError();
        } else
        {
            rewardedAd = com.google.android.gms.ads.i.a(o());
            rewardedAd.a(new com.google.android.gms.ads.reward.c()
            {
                @Override
                public void a(com.google.android.gms.ads.reward.a_2 rewardItem)
                {
                    logger.b("#onRewarded()");

                    // All three flags are set before the news update starts and before navigating
                    // away.
                    AppSettings.FeatureSettings.setAudioEffectsEnabled(o(), true);
                    AppSettings.FeatureSettings.setSchedulesEnabled(o(), true);
                    AppSettings.FeatureSettings.setNewsEnabled(o(), true);

                    RssNewsUpdaterService.IntentBuilder.newUpdater(o(), MainActivity.getNewsFeeds(o())).start();

                    /* Notify that all features are enabled. */
                    bratania.android.a.a_2.a(o(), "a9c2069d-fb12-404c-881f-0242d8f5f4df.ALL_FEATURES_ENABLED");

                    /* Bring the user to the main screen. */
                    new MainActivity.ActivityNavigator(o())
                            .prepare()
                            .start();
                }//a()

                @Override
                public void a(int i)
                {
                    logger.b("#onRewardedVideoAdFailedToLoad() >> " + i);
                    // The failure code is only logged; the user sees the same generic error dialog
                    // as for a missing setup.
                    showError();
                }//a()

                @Override
                public void a()
                {
                    logger.b("#onRewardedVideoAdLoaded()");
                    // Hides the spinner and re-checks whether the loaded ad allows watching.
                    progressBar.setVisibility(View.GONE);
                    updateWatchButton();
                }//a()

                @Override
                public void b()
                {
                    logger.b("#onRewardedVideoAdOpened()");
                }//b()

                @Override
                public void c()
                {
                    logger.b("#onRewardedVideoStarted()");
                }//c()

                @Override
                public void d()
                {
                    logger.b("#onRewardedVideoAdClosed()");

                    /* Remove this fragment. */
                    try
                    {
                        // Any failure while removing this fragment is logged and swallowed.
                        r().a().a(FullFeaturesEnablerFragment.this).e();
                    } catch (Throwable t)
                    {
                        logger.b(t);
                    }//try..catch
                }//d()

                @Override
                public void e()
                {
                    logger.b("#onRewardedVideoAdLeftApplication()");
                }//e()
            });
            rewardedAd.a(unitId, AdMobHelper.buildAdRequest());
        }//if..else
    }//d()

    @Override
    public void D()
    {
        super.D();

        // Each forward to the ad object is wrapped so that an error there never escapes the
        // lifecycle call. Here it runs after super; in E() and F() it runs before super.
        if (rewardedAd != null)
        {
            try
            {
                rewardedAd.b(o());
            } catch (Throwable t)
            {
                logger.b(t);
            }//try..catch
        }//if
    }//D()

    @Override
    public void E()
    {
        if (rewardedAd != null)
        {
            try
            {
                rewardedAd.a(o());
            } catch (Throwable t)
            {
                logger.b(t);
            }//try..catch
        }//if

        super.E();
    }//E()

    @Override
    public void F()
    {
        if (rewardedAd != null)
        {
            try
            {
                rewardedAd.c(o());
            } catch (Throwable t)
            {
                logger.b(t);
            }//try..catch
        }//if

        super.F();
    }//F()

    private final Messenger messenger = new Messenger(new bratania.android.fad7.b_2()
    {
        @Override
        public void a(bratania.android.fad7.a_2 fragment, int requestCode, Message result)
        {
            super.a(fragment, requestCode, result);

            switch (requestCode)
            {
                /* Request code of the error dialog shown by showError(). */
                case 0:
                    // Request code 0 is the one passed by showError(); closing that dialog calls
                    // b().
                    FullFeaturesEnablerFragment.this.b();
                    break;
            }//switch
        }//a()
    });

    @Override
    public Messenger a(bratania.android.fad7.a_2 fragment)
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
                    // Loaded state is re-checked at click time. Tapping before the ad is ready
                    // shows the error instead.
                    if (rewardedAd != null && rewardedAd.a())
                    {
                        rewardedAd.b();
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
        watchButton.setEnabled(rewardedAd != null && rewardedAd.a());
        if (watchButton.isEnabled())
        {
            watchButton.clearColorFilter();
        } else
        {
            int color = bratania.android.e.b_2.b(o(), R.color.fragment__full_features_enabler__button__watch__filter__disabled);
            // A fully transparent color means no tint, so the filter is cleared rather than
            // applying an invisible one.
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
        // Request code 0 links this dialog to the messenger handler above.
        new bratania.android.fad7.a_2(0, this)
                .h(R.string.msg__unknown_error_try_again)
                .d(Message.obtain(null, -13))
                .i(android.R.string.ok)
                .a(r());
    }//showError()

}//FullFeaturesEnablerFragment
