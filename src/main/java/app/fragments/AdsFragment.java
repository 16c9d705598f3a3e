/*
 * Shows one ad inside the layout's container view, trying AdMob first and falling back to
 * StartApp. Setup picks a banner or a native ad from the integer resources that AdsBase compares.
 * Load callbacks store a view in a field and call updateAdContainer, which shows the first
 * non-null view in a fixed order, with StartApp views ahead of AdMob ones. AdMob load failures
 * call setupStartAppBannerAd, which builds its view at most once per fragment. The banner follows
 * resume, pause and destroy, and the native ads are destroyed with the fragment.
 */
package app.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.App;
import app.ads2.AdMobHelper;
import app.ads2.AdsBase;
import app.ads2.StartAppHelper;
import app.widgets.NativeAdView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.ads.nativead.NativeAdDetails;
import com.startapp.android.publish.ads.nativead.StartAppNativeAd;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import bratania.android.fad7.utils.ViewUtils;
import bratania.android.log.Logger;

import java.util.ArrayList;

import offline.radio.mexico.R;

/**
 * Provides ads functionalities. Ad views are added to {@link #adContainer}.
 */
public class AdsFragment extends BaseFragment {

    @SuppressWarnings("unused")
    private static final String TAG = AdsFragment.class.getName();

    private final Logger logger = App.createLogger("AdsFragment");

    /**
     * AdMob banner ad view.
     */
    private AdView adMobBannerView;

    /**
     * AdMob Advanced native ad(s).
     */
    private NativeContentAd adMobContentAd;
    /**
     * Nulled when an app-install ad loads, so only one native view stays a candidate in
     * updateAdContainer.
     */
    private NativeContentAdView contentAdView;
    private NativeAppInstallAd adMobAppInstallAd;
    /**
     * Nulled when a content ad loads; it comes before contentAdView in updateAdContainer's order,
     * so leaving it set would hide a newer content ad.
     */
    private NativeAppInstallAdView appInstallAdView;

    /**
     * StartApp banner ad view.
     */
    private Banner startAppBanner;

    /**
     * StartApp native ad(s).
     */
    private StartAppNativeAd startAppNativeAd;
    /**
     * Created before its ad is requested, so it can go into the container while the ad is still
     * loading.
     */
    private NativeAdView startAppNativeView;

    /**
     * Null until onViewCreated finds it; the setup methods and updateAdContainer return early
     * while it is null.
     */
    private ViewGroup adContainer;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment__ads, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adContainer = (ViewGroup) ViewUtils.findView(view, R.id.ad_view_container);

        // AdMob's failed loads fall back to StartApp, so StartApp is set up here only without
        // AdMob; with the show-ads argument false neither is.
        if (AdMobHelper.SDK_SUPPORTS_ADS)
            setupAdMobBannerAd();
        else if (getArguments().getBoolean(".SHOULD_SHOW_ADS", true))
            setupStartAppBannerAd();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the AdMob banner gets resume and pause calls; native and StartApp ads get none
        // here.
        if (adMobBannerView != null)
            adMobBannerView.resume();
    }

    @Override
    public void onPause() {
        if (adMobBannerView != null)
            adMobBannerView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The AdMob banner and native ads are released before super; no StartApp object gets a
        // teardown call.
        if (adMobBannerView != null)
            adMobBannerView.destroy();
        if (adMobAppInstallAd != null)
            adMobAppInstallAd.destroy();
        if (adMobContentAd != null)
            adMobContentAd.destroy();

        super.onDestroy();
    }

    /**
     * GONE lets the hidden container take no layout space; this does nothing before the view has
     * been created.
     */
    protected final void setAdContainerVisible(final boolean visible) {
        if (adContainer != null)
            adContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks if normal banner ads are enabled, instead of native ads.
     *
     * @return {@code true} if normal banner ads are enabled, {@code false} otherwise.
     */
    protected boolean useAdMobBanner() {
        // Passes getContext() on, so it is only meaningful while the fragment is attached.
        return AdsBase.isNormalBannerEnabled(getContext());
    }

    /**
     * Checks if native ads are enabled, instead of normal banner ads.
     *
     * @return {@code true} if native ads are enabled, {@code false} otherwise.
     */
    protected boolean useAdMobNative() {
        // Both setup methods check this only after useAdMobBanner, so if both resource comparisons
        // held, the banner would win.
        return AdsBase.isNativeBannerEnabled(getContext());
    }

    /**
     * First, this method checks {@code ".SHOULD_SHOW_ADS"} in fragment arguments. If it is {@code
     * false}, this method does nothing. Otherwise we try to setup an AdMob banner or native ad. If
     * it fails to load, we call {@link #setupStartAppBannerAd()}.
     */
    protected void setupAdMobBannerAd() {
        logger.debug("#setupAdMobBannerAd()");

        // Loads nothing when the SDK check fails, when the show-ads argument is false (a missing
        // argument counts as true) or before the view exists.
        if (!AdMobHelper.SDK_SUPPORTS_ADS
                || !getArguments().getBoolean(".SHOULD_SHOW_ADS", true)
                || adContainer == null) return;

        // One new request carrying the test devices from AdMobHelper, used by either the banner or
        // the native loader below.
        final AdRequest adRequest = AdMobHelper.buildAdRequest();

        if (useAdMobBanner()) {
            // The banner is created and loaded only once, so later calls in banner mode do
            // nothing; native mode has no such guard and loads again on every call.
            if (adMobBannerView == null) {
                final AdListener listener = new AdListener() {

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        logger.debug("AdMob banner ad >> onAdFailedToLoad() >> " + errorCode);
                        // Empties the container before StartApp takes over, so a failed banner
                        // leaves no blank space behind.
                        updateAdContainer(false);
                        setupStartAppBannerAd();
                    }

                    @Override
                    public void onAdLoaded() {
                        logger.debug("AdMob banner ad >> onAdLoaded()");
                        // The banner view was created but never added, so this call is what puts
                        // it into the container.
                        updateAdContainer(true);
                    }
                };

                adMobBannerView = new AdView(getContext());
                adMobBannerView.setAdUnitId(AdMobHelper.getBannerAdUnitId(getContext()));
                adMobBannerView.setAdSize(AdMobHelper.bannerAdSize);
                adMobBannerView.setAdListener(listener);
                adMobBannerView.loadAd(adRequest);
            }
        } else if (useAdMobNative()) {

            // On a test device AdMobHelper returns the demo native unit id instead of the resource
            // value.
            final AdLoader.Builder builder = new AdLoader.Builder(getContext(), AdMobHelper.getNativeAdUnitId(getContext()));

            // One loader accepts both native formats, and whichever format arrives fills its own
            // view and drops the other format.
            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                    // A reload, such as the one after a video ends, replaces the previous
                    // app-install ad, so the old one is destroyed first.
                    if (adMobAppInstallAd != null)
                        adMobAppInstallAd.destroy();
                    adMobAppInstallAd = appInstallAd;
                    // Set before populateAppInstallAdView, which keeps what getVideoLifecycleCallbacks() returns and
                    // forwards events to it, so this callback stays active.
                    adMobAppInstallAd.getVideoController().setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {

                        @Override
                        public void onVideoEnd() {
                            // Requests a new ad
                            super.onVideoEnd();
                            // In native mode this builds a new AdLoader and requests another ad,
                            // so every finished video brings a fresh ad.
                            setupAdMobBannerAd();
                        }
                    });

                    // Inflated with no parent; updateAdContainer adds it later with its own layout
                    // params.
                    appInstallAdView = (NativeAppInstallAdView) getLayoutInflater()
                            .inflate(R.layout.google__ad_mob__native_ad_advanced__app_install, null);
                    AdMobHelper.populateAppInstallAdView(appInstallAd, appInstallAdView);

                    // Keeps only one native format as a candidate for the container.
                    contentAdView = null;
                    if (adMobContentAd != null)
                        adMobContentAd.destroy();

                    updateAdContainer(true);
                }
            });

            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd contentAd) {
                    adMobContentAd = contentAd;

                    contentAdView = (NativeContentAdView) getLayoutInflater()
                            .inflate(R.layout.google__ad_mob__native_ad_advanced__content, null);
                    AdMobHelper.populateContentAdView(contentAd, contentAdView);

                    // appInstallAdView comes before contentAdView in updateAdContainer's order, so
                    // it must be null for the content ad to show.
                    appInstallAdView = null;
                    if (adMobAppInstallAd != null)
                        adMobAppInstallAd.destroy();

                    updateAdContainer(true);
                }
            });

            // Native video ads start muted, as set in AdMobHelper.buildNativeAdOptions.
            builder.withNativeAdOptions(AdMobHelper.buildNativeAdOptions());

            AdListener listener = new AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    logger.debug("AdMob native ad advanced >> onAdFailedToLoad() >> " + errorCode);
                    // Unlike the banner path, the container is not emptied first, so a native ad
                    // already shown stays until updateAdContainer rebuilds it.
                    setupStartAppBannerAd();
                }

                @Override
                public void onAdLoaded() {
                    // The views are added by the format listeners above, so nothing more happens
                    // here.
                    logger.debug("AdMob native ad advanced >> onAdLoaded()");
                }
            };

            builder.withAdListener(listener).build().loadAd(adRequest);
        }
    }

    /**
     * Setup StartApp ads: banner OR native-Advanced.
     */
    protected void setupStartAppBannerAd() {
        logger.debug("#setupStartAppBannerAd()");

        if (adContainer == null)
            return;

        // StartApp views are built at most once per fragment, so repeated AdMob failures never
        // start a second StartApp request.
        if (startAppBanner == null && startAppNativeView == null) {
            // Uses the same resource choice as the AdMob path, so the fallback keeps the banner or
            // native format.
            if (useAdMobBanner()) {
                /*
                 * Prepare the Banner Ad by creating it in a programmatic way.
                 */
                startAppBanner = new Banner(getContext(), new BannerListener() {
                    @Override
                    public void onReceiveAd(View banner) {
                        logger.debug("StartApp -> banner -> onReceiveAd()");
                        // If the banner is already the only child, updateAdContainer returns
                        // without touching it.
                        updateAdContainer(true);
                    }

                    @Override
                    public void onFailedToReceiveAd(View banner) {
                        // Nothing is removed on failure; the banner placed in the container when
                        // it was created stays there.
                        logger.error("StartApp -> banner -> onFailedToReceiveAd()");
                    }

                    @Override
                    public void onClick(View banner) {}
                });

            } else if (useAdMobNative()) {
                startAppNativeView = new NativeAdView(getContext());
                startAppNativeAd = new StartAppNativeAd(getContext());
                startAppNativeAd.loadAd(StartAppHelper.buildNativeAdPreferences(), new AdEventListener() {
                    @Override
                    public void onReceiveAd(Ad ad) {
                        // Only the first native ad is bound, which matches the preferences asking
                        // for one ad; a null or empty list binds null.
                        final ArrayList<NativeAdDetails> adDetails = startAppNativeAd.getNativeAds();
                        logger.debug("StartApp -> native -> onReceiveAd() >> " + (adDetails != null ? adDetails.size() : -1) + " ad(s)");
                        startAppNativeView.bindAd(adDetails != null && !adDetails.isEmpty() ? adDetails.get(0) : null);
                    }

                    @Override
                    public void onFailedToReceiveAd(Ad ad) {
                        logger.debug("StartApp -> native -> onFailedToReceiveAd()");
                        // Binds null, the same value used for an empty result above.
                        startAppNativeView.bindAd(null);
                    }
                });
            }

            // Runs right after the StartApp view is created and before any ad arrives, so the view
            // is placed at once and the later callbacks find it already shown.
            updateAdContainer(true);
        }
    }

    /**
     * @param adLoaded {@code true} if an ad was loaded successfully (so we can show ad view).
     *                 If {@code false}, remove all views from container.
     */
    protected void updateAdContainer(final boolean adLoaded) {
        if (adContainer == null)
            return;

        if (adLoaded) {
            View adView = null;

            // Only a single child is checked; with zero or several children the container is
            // always rebuilt.
            if (adContainer.getChildCount() == 1)
                adView = adContainer.getChildAt(0);

            // A StartApp view that is already shown stays
            if (adView != null) {
                // Returning here also keeps a later AdMob load from pushing StartApp out, since
                // the StartApp views lead the order below.
                if (startAppBanner == adView || startAppNativeView == adView)
                    return;
            }

            // Otherwise remove current views and show the first available ad view
            adContainer.removeAllViews();
            // Order is StartApp banner, StartApp native, AdMob banner, app-install, then content.
            // For example, with only adMobBannerView and contentAdView set, the banner is added
            // and the loop stops.
            for (View view : new View[]{
                    startAppBanner,
                    startAppNativeView,
                    adMobBannerView,
                    appInstallAdView,
                    contentAdView}) {
                if (view != null) {
                    // Remember to set center-horizontal
                    final LinearLayout.LayoutParams ad_layout_params
                            = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    ad_layout_params.gravity = Gravity.CENTER_HORIZONTAL;

                    adContainer.addView(view, ad_layout_params);
                    // Stops at the first non-null view, so the container never holds more than one
                    // ad view.
                    break;
                }
            }
        } else {
            // In this class only the failed AdMob banner load passes false, which empties the
            // container before the StartApp fallback.
            adContainer.removeAllViews();
        }
    }
}
