/*
 * Adds ads to activities: a banner in R.id.ad_view_container, a main interstitial from AdMob with
 * a StartApp fallback, a separate StartApp interstitial for the player screen, and a native ad
 * shown in an exit dialog. onCreate starts the interstitial and native loads, and each
 * setContentView override starts the banner. Failure listeners switch to StartApp. Native ads land
 * in the pending fields, and showExitConfirmation opens the nested AdsExitDialogFragment only when
 * one is ready; that fragment reads those fields from its host. Lifecycle callbacks track
 * visibility, which gates interstitials, and forward pause, resume and destroy to the ad objects.
 */
package app.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.App;
import app.ads2.AdMobHelper;
import app.ads2.AdsBase;
import app.ads2.StartAppHelper;
import app.fragments.AdsFragment;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings.AdsSettings;
import app.widgets.NativeAdView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import bratania.android.fad7.BaseFragment;
import bratania.android.fad7.utils.ViewUtils;
import bratania.android.log.Logger;

import java.util.ArrayList;

import offline.radio.mexico.R;

/**
 * Base class for all activities that support Google and StartApp ads.
 */
public abstract class BaseAdsActivity extends BaseActivity {

    private static final String CLASS_NAME = BaseAdsActivity.class.getName();

    private final Logger logger = App.createLogger("BaseAdsActivity");

    /**
     * Set true in onStart and onResume and false in onPause and onStop. Interstitials are shown
     * only while it is true.
     */
    private boolean isVisible = false;

    /**
     * Stays null when no view with R.id.ad_view_container is found, which turns setupBannerAd,
     * showAdView and setAdContainerVisible into no-ops.
     */
    private ViewGroup adContainer;

    /* ads */
    private AdView bannerAdView;
    private InterstitialAd interstitialAd;
    private StartAppAd startAppInterstitialAd, startAppPlayerInterstitialAd;
    /**
     * The pending pair holds the latest AdMob native ad and the view populated from it, for the
     * exit dialog. Each load callback clears the other format's pending view, so after any load at
     * most one of the two views is set.
     */
    private com.google.android.gms.ads.formats.NativeAppInstallAd nativeAppInstallAd, pendingNativeAppInstallAd;
    private NativeContentAd nativeContentAd, pendingNativeContentAd;
    private NativeAppInstallAdView nativeAppInstallView, pendingNativeAppInstallView;
    private NativeContentAdView nativeContentView, pendingNativeContentView;
    private StartAppNativeAd startAppNativeAd;
    /**
     * Holds the first ad of the StartApp native batch. When it is set, the exit dialog shows it
     * instead of the AdMob views.
     */
    private NativeAdDetails startAppNativeDetails;
    /**
     * When true, a failed AdMob banner load empties the ad container.
     */
    private boolean bannerFallbackEnabled = true;
    private boolean interstitialShowing = false;

    /**
     * A failed banner clears the container when the fallback is enabled. A loaded banner adds the
     * first available ad view to the container.
     */
    private final com.google.android.gms.ads.AdListener bannerAdListener = new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            logger.debug("AdMob banner ad >> onAdFailedToLoad() >> " + errorCode);
            if (bannerFallbackEnabled) showAdView(false);
        }

        @Override
        public void onAdLoaded() {
            logger.debug("AdMob banner ad >> onAdLoaded()");
            showAdView(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The container is looked up only once, here.
        adContainer = (ViewGroup) ViewUtils.findView(this, R.id.ad_view_container);

        final String interstitialAdUnitId = AdMobHelper.getInterstitialAdUnitId(this);

        // AdMob is used only when the SDK supports ads and an interstitial unit id is configured.
        // Otherwise the StartApp interstitial is loaded straight away.
        if (AdMobHelper.SDK_SUPPORTS_ADS && !TextUtils.isEmpty(interstitialAdUnitId)) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(interstitialAdUnitId);
            interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    interstitialShowing = true;
                }

                // A failed AdMob load sets up StartApp as the fallback.
                // setupStartAppInterstitialAd creates that ad only once, so repeated failures
                // reuse it.
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    logger.debug("AdMob interstitial ad >> onAdFailedToLoad() >> " + errorCode);

                    /*StartApp*/
                    setupStartAppInterstitialAd();
                }

                @Override
                public void onAdLoaded() {
                    logger.debug("AdMob interstitial ad >> onAdLoaded()");
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    interstitialShowing = false;
                    // Preloads the next interstitial unless the activity is finishing, then lets
                    // subclasses react through onAdClosed().
                    if (!isFinishing()) interstitialAd.loadAd(AdMobHelper.buildAdRequest());
                    BaseAdsActivity.this.onAdClosed();
                }
            });
            interstitialAd.loadAd(AdMobHelper.buildAdRequest());

        } else {
            /*StartApp*/
            setupStartAppInterstitialAd();
        }// if-else

        /*StartApp*/
        setupStartAppPlayerInterstitial();

                /*native*/
        loadNativeAds();

        // The AdsFragment is added only on a fresh start, because after recreation the fragment
        // manager restores it and adding it again would create a second copy.
        if (savedInstanceState == null
                && findViewById(R.id.fragment__ads__container) != null) {
            logger.debug("#onCreate() >> Building AdsFragment for R.layout#fragment__ads__container...");
            getSupportFragmentManager().beginTransaction().add(R.id.fragment__ads__container, new AdsFragment()).commit();
        }
    }// onCreate()

    /**
     * Each setContentView variant starts the banner after the layout is set. setupBannerAd creates
     * and loads the AdView only on its first call, so repeated layouts do not reload it.
     */
    @Override
    public void setContentView(int id) {
        super.setContentView(id);
        setupBannerAd();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupBannerAd();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setupBannerAd();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isVisible = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;

        // Forwards resume to the banner and to both StartApp interstitials, skipping any that are
        // null.
        if (bannerAdView != null) bannerAdView.resume();

        /*StartApp*/
        for (StartAppAd ad : new StartAppAd[]{startAppInterstitialAd, startAppPlayerInterstitialAd})
            if (ad != null) ad.onResume();
    }

    @Override
    protected void onPause() {
        // The banner is paused before super.onPause, which is the reverse of the order in
        // onResume.
        if (bannerAdView != null) bannerAdView.pause();
        super.onPause();
        isVisible = false;

        /*StartApp*/
        for (StartAppAd ad : new StartAppAd[]{startAppInterstitialAd, startAppPlayerInterstitialAd})
            if (ad != null) ad.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isVisible = false;
    }

    @Override
    protected void onDestroy() {
        // showInterstitialAd shows nothing unless isVisible is true. The other steps destroy the
        // banner and both native ads.
        showInterstitialAd();
        interstitialAd = null;
        if (bannerAdView != null) bannerAdView.destroy();
        if (nativeAppInstallAd != null) nativeAppInstallAd.destroy();
        if (nativeContentAd != null) nativeContentAd.destroy();

        releaseNativeAds();

        super.onDestroy();
    }

    /**
     * Destroys both pending native ads and drops their views. It also runs before each new AdMob
     * native load, so only the newest batch is kept.
     */
    private void releaseNativeAds() {
        if (pendingNativeAppInstallAd != null) pendingNativeAppInstallAd.destroy();
        if (pendingNativeContentAd != null) pendingNativeContentAd.destroy();
        pendingNativeAppInstallAd = null;
        pendingNativeAppInstallView = null;
        pendingNativeContentAd = null;
        pendingNativeContentView = null;
    }// releaseNativeAds()

    @Override
    public void onBackPressed() {
        // Fragments get the back press first. For MainActivity, the exit dialog comes next when
        // the setting allows it and an ad is pending, and the default handling runs only if
        // neither applies.
        if (handleBackInFragments(getSupportFragmentManager())) return;

        if (getClass() == MainActivity.class
                && AdsSettings.isBackButtonExitPopupEnabled(this)
                && showExitConfirmation(false)) {
            return;
        }

        super.onBackPressed();
    }

    /**
     * Returns true only if it showed the dialog, which needs a pending AdMob view or StartApp
     * native details. With confirmMessage it adds the exit-confirmation text and relabels the
     * buttons: the negative button reads yes and leaves, pausing playback, while the positive
     * button reads no and stays.
     */
    protected final boolean showExitConfirmation(boolean confirmMessage) {
        if (pendingNativeAppInstallView != null
                || pendingNativeContentView != null
                || startAppNativeDetails != null) {
            final AdsExitDialogFragment fragment = new AdsExitDialogFragment();

            if (confirmMessage) {
                Bundle extras = fragment.getArguments();
                extras.putBoolean(AdsExitDialogFragment.EXTRA_FOR_EXIT, true);
                extras.putInt(AdsExitDialogFragment.EXTRA_MESSAGE, R.string.s__confirm_exiting_app);
                extras.putInt(AdsExitDialogFragment.EXTRA_NEGATIVE_TEXT, android.R.string.yes);
                extras.putInt(AdsExitDialogFragment.EXTRA_POSITIVE_TEXT, android.R.string.no);
            }

            fragment.show(getSupportFragmentManager());

            return true;

        } else return false;

    }// showExitConfirmation()

    /**
     * True when either main interstitial has an ad ready. AdMob is checked first, in the same
     * order as showInterstitialAd.
     */
    protected boolean isInterstitialReady() {
        return interstitialAd != null && interstitialAd.isLoaded()
                || startAppInterstitialAd != null && startAppInterstitialAd.isReady();
    }

    /**
     * Shows the AdMob interstitial if it is loaded, otherwise the StartApp one if it is ready. The
     * AdMob path returns true right after show(), and the StartApp path returns what showAd
     * reported. It returns false while the activity is not visible or when neither ad is ready.
     */
    protected boolean showInterstitialAd() {
        logger.debug("#showInterstitialAd()");

        if (!isVisible) return false;

        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            interstitialShowing = true;
        } else if (startAppInterstitialAd != null && startAppInterstitialAd.isReady()) {
            // interstitialShowing takes showAd's return value. adHidden clears it and calls
            // onAdClosed, the same hook the AdMob close path uses.
            interstitialShowing = startAppInterstitialAd.showAd(new AdDisplayListener() {
                @Override
                public void adHidden(Ad ad) {
                    logger.debug("StartApp#adHidden()");
                    interstitialShowing = false;
                    onAdClosed();
                }

                @Override
                public void adDisplayed(Ad ad) {
                }

                @Override
                public void adClicked(Ad ad) {
                }

                @Override
                public void adNotDisplayed(Ad ad) {
                }
            });
            return interstitialShowing;

        } else return false;

        return true;
    }// showInterstitialAd()

    /**
     * Uses only the player-screen StartApp ad. If the activity is not visible or the ad is not
     * ready, it returns false and onAdHidden does not run. After the ad hides, the callback runs
     * and setupStartAppPlayerInterstitial creates and loads a new player ad for next time.
     */
    protected boolean showPlayerInterstitial(final Runnable onAdHidden) {
        logger.debug("#showStartAppInterstitialAdOnPlayerScreen()");

        if (isVisible
                && startAppPlayerInterstitialAd != null && startAppPlayerInterstitialAd.isReady()) {
            interstitialShowing = startAppPlayerInterstitialAd.showAd(new AdDisplayListener() {
                @Override
                public void adHidden(Ad ad) {
                    logger.debug("StartApp#adHidden() -> on Player screen");
                    interstitialShowing = false;

                    if (onAdHidden != null) onAdHidden.run();
                    setupStartAppPlayerInterstitial();
                }

                @Override
                public void adDisplayed(Ad ad) {
                }

                @Override
                public void adClicked(Ad ad) {
                }

                @Override
                public void adNotDisplayed(Ad ad) {
                }
            });
            return interstitialShowing;
        }

        return false;
    }// showPlayerInterstitial()

    /**
     * Hook that runs when a main interstitial, from AdMob or StartApp, closes. It is empty here.
     */
    protected void onAdClosed() {
    }

    @SuppressLint("InlinedApi")
    protected void setupBannerAd() {
        if (!AdMobHelper.SDK_SUPPORTS_ADS
                || adContainer == null) return;

        final AdRequest adRequest = AdMobHelper.buildAdRequest();

        if (!AdsBase.isNormalBannerEnabled(this)) {
            /* Result is currently ignored. */
        }

        if (bannerAdView == null) {
            bannerAdView = new AdView(this);
            bannerAdView.setAdSize(AdMobHelper.bannerAdSize);
            bannerAdView.setAdUnitId(AdMobHelper.getBannerAdUnitId(this));

            /*Set listener.*/
            bannerAdView.setAdListener(bannerAdListener);

            /*Perform ad loading.*/
            bannerAdView.loadAd(adRequest);
        }// if
    }// setupBannerAd()

    /**
     * Clears the container first. With useAdMob it then adds the first non-null view among the
     * banner, the app-install view and the content view, centred horizontally. With useAdMob
     * false, or with no views, the container is left empty.
     */
    protected void showAdView(boolean useAdMob) {
        if (adContainer == null) return;
        adContainer.removeAllViews();

        if (!useAdMob
                || (bannerAdView == null && nativeAppInstallView == null && nativeContentView == null))
            return;

        for (View ad : new View[]{bannerAdView, nativeAppInstallView, nativeContentView}) {
            if (ad == null) continue;

            LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            adParams.gravity = Gravity.CENTER_HORIZONTAL;
            adContainer.addView(ad, adParams);
            break;
        }
    }// showAdView()

    public void setAdContainerVisible(boolean visible) {
        if (adContainer != null) adContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void loadNativeAds() {

        if (!AdMobHelper.SDK_SUPPORTS_ADS) {
            /* Result is currently ignored. */
        }

        // Does nothing unless the native popup setting is on. With AdMob, an empty native unit id
        // also stops it. Otherwise the old pending ads are released and one loader requests both
        // formats. A failed AdMob load, or no SDK support, falls back to StartApp native ads.
        if (!AdsSettings.isPopupNativeEnabled(getContext())) return;

        /*AdMob*/
        if (AdMobHelper.SDK_SUPPORTS_ADS) {
            final AdRequest adRequest = AdMobHelper.buildAdRequest();
            final String nativeAdId = AdMobHelper.getNativeAdUnitId(getContext());
            if (TextUtils.isEmpty(nativeAdId)) return;
            releaseNativeAds();

            final com.google.android.gms.ads.AdLoader.Builder builder = new com.google.android.gms.ads.AdLoader.Builder(getContext(), nativeAdId);
            // Each format callback stores its own ad and inflated view and drops the other
            // format's, so the exit dialog works with a single AdMob native ad.
            builder.forAppInstallAd(new com.google.android.gms.ads.formats.NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(com.google.android.gms.ads.formats.NativeAppInstallAd ad) {
                    pendingNativeAppInstallAd = ad;
                    pendingNativeAppInstallView = (NativeAppInstallAdView) getLayoutInflater().inflate(R.layout.google__ad_mob__native_ad_advanced__app_install,
                            null);
                    AdMobHelper.populateAppInstallAdView(ad, pendingNativeAppInstallView);
                    /*Always close content view.*/
                    pendingNativeContentView = null;
                    if (pendingNativeContentAd != null) pendingNativeContentAd.destroy();
                }
            });
            // Mirrors the app-install callback: a content ad clears the pending app-install view
            // and destroys that ad.
            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd ad) {
                    pendingNativeContentAd = ad;
                    pendingNativeContentView = (NativeContentAdView) getLayoutInflater().inflate(R.layout.google__ad_mob__native_ad_advanced__content,
                            null);
                    AdMobHelper.populateContentAdView(ad, pendingNativeContentView);
                    /*Always close app install view.*/
                    pendingNativeAppInstallView = null;
                    if (pendingNativeAppInstallAd != null) pendingNativeAppInstallAd.destroy();
                }
            });
            builder.withNativeAdOptions(AdMobHelper.buildNativeAdOptions());
            builder.withAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    logger.debug("ForNativeAdFragment: AdMob native ad advanced >> onAdLoaded()");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    logger.debug("ForNativeAdFragment: AdMob native ad advanced >> onAdFailedToLoad() >> " + errorCode);
                    setupStartAppNativeAd();
                }
            }).build().loadAd(adRequest);

        } else {/*StartApp*/
            setupStartAppNativeAd();
        }// if-else
    }// loadNativeAds()

    /**
     * Only the first call creates and loads the StartApp native ad, and later calls do nothing. On
     * receipt, the first returned ad becomes startAppNativeDetails, or null when the batch is
     * empty.
     */
    private void setupStartAppNativeAd() {
        if (startAppNativeAd == null) {
            logger.debug("#setupStartAppNativeAdForNativeAdFragment()");
            startAppNativeAd = new StartAppNativeAd(getContext());
            startAppNativeAd.loadAd(StartAppHelper.buildNativeAdPreferences(), new AdEventListener() {
                @Override
                public void onReceiveAd(Ad ad) {
                    logger.debug("StartApp -> native -> onReceiveAd()");
                    ArrayList<NativeAdDetails> nativeAds = startAppNativeAd.getNativeAds();
                    startAppNativeDetails = (nativeAds != null && !nativeAds.isEmpty()) ? nativeAds.get(0) : null;
                }

                @Override
                public void onFailedToReceiveAd(Ad ad) {
                    logger.debug("StartApp -> native -> onFailedToReceiveAd()");
                }
            });
        }
    }// setupStartAppNativeAd()

    /**
     * The ad is created and loaded only once per activity. Later calls, such as a second AdMob
     * failure, keep the existing object.
     */
    private void setupStartAppInterstitialAd() {
        if (startAppInterstitialAd == null) {
            logger.debug("#setupStartAppInterstitialAds()");
            startAppInterstitialAd = new StartAppAd(this);
            startAppInterstitialAd.loadAd(new AdEventListener() {
                @Override
                public void onReceiveAd(Ad ad) {
                    logger.debug("StartApp#onReceiveAd()");
                }

                @Override
                public void onFailedToReceiveAd(Ad ad) {
                    logger.debug("StartApp#onFailedToReceiveAd()");
                }
            });
        }
    }// setupStartAppInterstitialAd()

    /**
     * Unlike the main interstitial, this replaces the ad object on every call, which is how
     * showPlayerInterstitial gets a fresh ad after one hides. When the setting is off, nothing is
     * created and showPlayerInterstitial returns false.
     */
    private void setupStartAppPlayerInterstitial() {
        if (AdsSettings.isStartAppInterstitialOnPlayerScreen(this)) {
            logger.debug("#setupStartAppInterstitialAdsOnPlayerScreen()");
            startAppPlayerInterstitialAd = new StartAppAd(this);
            startAppPlayerInterstitialAd.loadAd(new AdEventListener() {
                @Override
                public void onReceiveAd(Ad ad) {
                    logger.debug("StartApp#onReceiveAd() -> on Player screen");
                }

                @Override
                public void onFailedToReceiveAd(Ad ad) {
                    logger.debug("StartApp#onFailedToReceiveAd() -> on Player screen");
                }
            });
        }
    }

    /**
     * Reads the pending native ad from its host, so the host must be a BaseAdsActivity. It relies
     * on showExitConfirmation() having checked that an ad is pending, except when restored with its host.
     */
    public static final class AdsExitDialogFragment
            extends BaseFragment {

        private static final String CLASS_NAME = AdsExitDialogFragment.class.getName();

        /**
         * These are the argument keys. The message and button texts may be string resource ids or
         * CharSequence values, and FOR_EXIT makes the negative button also pause playback.
         */
        public static final String EXTRA_FOR_EXIT = CLASS_NAME + ".FOR_EXIT";
        public static final String EXTRA_MESSAGE = CLASS_NAME + ".MESSAGE";
        public static final String EXTRA_NEGATIVE_TEXT = CLASS_NAME + ".NEGATIVE_TEXT";
        public static final String EXTRA_POSITIVE_TEXT = CLASS_NAME + ".POSITIVE_TEXT";

        private ViewGroup bodyContainer;
        private TextView messageView, negativeView, positiveView;

        private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The negative button calls finishActivity() and, when FOR_EXIT is set, pauses the
                // player. The positive button dismisses the dialog and posts loadNativeAds to the
                // host's UI thread. Both buttons empty the body so the ad view is detached.
                switch (v.getId()) {
                    case R.id.cmd__negative:
                        finishActivity();
                        bodyContainer.removeAllViews();
                        if (getArguments().getBoolean(EXTRA_FOR_EXIT, false))
                            RadioChannelPlayerService.PlayerIntentBuilder.pausePlayer(getContext()).start();
                        break;// cmd__negative

                    case R.id.cmd__positive:
                        dismiss();
                        bodyContainer.removeAllViews();
                        /*Build more ads.*/
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((BaseAdsActivity) getActivity()).loadNativeAds();
                            }
                        });
                        break;// cmd__positive
                }// switch
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Set not cancelable, so the dialog is meant to close through its two buttons.
            setCancelable(false);
            setIcon(R.mipmap.ic_launcher);
            setStyle(STYLE_NO_TITLE, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup mainView = null;

            // Inflates when the fragment is used as a plain fragment, or as a dialog when
            // shouldInflateView agrees. Otherwise null is returned and bodyContainer and the text
            // views stay unset.
            if (!getShowsDialog() || shouldInflateView(inflater)) {
                mainView = (ViewGroup) inflater.inflate(R.layout.activity__main__fragment__native_ad, container, false);
                bodyContainer = (ViewGroup) ViewUtils.findView(mainView, R.id.body);

                messageView = (TextView) ViewUtils.findView(mainView, R.id.text__message);
                negativeView = (TextView) ViewUtils.findView(mainView, R.id.text__negative);
                positiveView = (TextView) ViewUtils.findView(mainView, R.id.text__positive);
            }

            return mainView;
        }// onCreateView()

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            View v = null;

            // StartApp details are preferred over the AdMob views. Between the AdMob views, the
            // app-install view is preferred over the content view.
            if (((BaseAdsActivity) getActivity()).startAppNativeDetails != null)
                v = new NativeAdView(getContext()).bindAd(((BaseAdsActivity) getActivity()).startAppNativeDetails);
            else
                v = ((BaseAdsActivity) getActivity()).pendingNativeAppInstallView != null
                        ? ((BaseAdsActivity) getActivity()).pendingNativeAppInstallView
                        : ((BaseAdsActivity) getActivity()).pendingNativeContentView;

            // The same ad view may still be attached to an earlier dialog's container. A view can
            // have only one parent, so it is detached first. -1 and -2 are MATCH_PARENT width and
            // WRAP_CONTENT height. A dialog restored with its recreated activity may come before
            // any ad has loaded again, and then shows none.
            ViewParent vp = v != null ? v.getParent() : null;
            if (vp instanceof ViewGroup) ((ViewGroup) vp).removeAllViews();
            if (v != null) bodyContainer.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // An extra may be an Integer, which goes through getString(int) first, or a value cast
            // directly to CharSequence.
            if (getArguments().containsKey(EXTRA_MESSAGE)) {
                Object msg = getArguments().get(EXTRA_MESSAGE);
                if (msg instanceof Integer) msg = getString(((Integer) msg).intValue());
                messageView.setText((CharSequence) msg);
                messageView.setVisibility(View.VISIBLE);

            } else messageView.setVisibility(View.GONE);

            // Without an explicit text, the negative and positive buttons fall back to the
            // minimize and stay labels.
            if (getArguments().containsKey(EXTRA_NEGATIVE_TEXT)) {
                Object txt = getArguments().get(EXTRA_NEGATIVE_TEXT);
                if (txt instanceof Integer) txt = getString(((Integer) txt).intValue());
                negativeView.setText((CharSequence) txt);

            } else negativeView.setText(R.string.msg__minimize_app);

            if (getArguments().containsKey(EXTRA_POSITIVE_TEXT)) {
                Object txt = getArguments().get(EXTRA_POSITIVE_TEXT);
                if (txt instanceof Integer) txt = getString(((Integer) txt).intValue());
                positiveView.setText((CharSequence) txt);

            } else positiveView.setText(R.string.msg__stay_in_app);

            // Both buttons share one listener, which tells them apart by view id.
            for (int id : new int[]{R.id.cmd__negative, R.id.cmd__positive})
                view.findViewById(id).setOnClickListener(buttonClickListener);
        }

        /**
         * Detaches the ad view before super.onDestroy() so it can be attached elsewhere later.
         */
        @Override
        public void onDestroy() {
            // bodyContainer is null when onCreateView returned no view, so the check avoids
            // touching it.
            if (bodyContainer != null) bodyContainer.removeAllViews();
            super.onDestroy();
        }

    }// AdsExitDialogFragment
}
