package app.ads2;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import offline.radio.mexico.R;

public final class AdMobHelper extends AdsBase {

    /**
     * Ads are only set up on API level 9 and later.
     */
    public static final boolean SDK_SUPPORTS_ADS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;

    public static final AdSize bannerAdSize = AdSize.SMART_BANNER;

    public static final String[] testDeviceIds = new String[]{
            "784D1D621525543268065F3009C2741A",
            "1CA34E41D21B5418CF8CB26132818310",
            "95181BC437D82A59D08F250057979F5B",
            "98ECAE90987E6A015ED7CB0C03565486",
            "678A6FE2A377161EAB1FA9842560D2F6"
    };

    /**
     * Holds the one AdRequest used by isTestDevice; it is filled on first use and never cleared.
     */
    private static final AtomicReference<AdRequest> cachedAdRequest = new AtomicReference<>();

    private static AdRequest getCachedAdRequest() {
        AdRequest adRequest = AdMobHelper.cachedAdRequest.get();
        if (adRequest == null) {
            adRequest = buildAdRequest();
            // Two threads may both build a request. Only the first compareAndSet publishes, and
            // the other drops its copy, so every caller gets the same instance.
            if (!cachedAdRequest.compareAndSet(null, adRequest))
                //another thread loaded cachedAdRequest
                adRequest = cachedAdRequest.get();
        }
        return adRequest;
    }

    /**
     * Checks if current device is a test device.
     *
     * @return {@code true} if current device is added to test devices.
     */
    public static boolean isTestDevice(final Context context) {
        // Uses the shared request, so the test-device list is not rebuilt on every check.
        return getCachedAdRequest().isTestDevice(context);
    }

    /**
     * This will build a NEW {@link AdRequest}. It also adds known test devices provided by
     * {@link #testDeviceIds}.
     *
     * @return a new {@link AdRequest} with test devices provided by {@link #testDeviceIds}.
     */
    public static AdRequest buildAdRequest() {
        // Unlike getCachedAdRequest, each call here returns a new request.
        final AdRequest.Builder builder = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        for (String tdid : testDeviceIds) builder.addTestDevice(tdid);
        return builder.build();
    }

    /**
     * Gets the app id.
     *
     * @return the app id from resource, regex-matched {@code ca-app-pub-[0-9]+~[0-9]+}. If it
     * doesn't match, the default setting will be returned. Or if current device is a known-test
     * device, the demo app id will be returned.
     */
    public static String getAppId(final Context context) {
        // Test devices get the fixed demo app id before the resource is read.
        if (isTestDevice(context))
            return "ca-app-pub-3940256099942544~3347511713";

        String result = context.getString(R.string.google__ad_mob__app_id);
        // The app id separates its numbers with '~'. For example, "ca-app-pub-123~456" passes,
        // while "ca-app-pub-123/456" or an empty string falls back to the default. The default
        // itself is not checked.
        if (TextUtils.isEmpty(result) || !result.matches("^ca-app-pub-[0-9]+~[0-9]+$"))
            result = context.getString(R.string.google__ad_mob__default__app_id);
        return result;
    }

    /**
     * Gets the banner ad unit id.
     *
     * @return the banner ad unit id from resource, regex-matched {@code ca-app-pub-[0-9]+/[0-9]+}.
     * If it doesn't match, the default setting will be returned.
     */
    public static String getBannerAdUnitId(final Context context) {
        // There is no test-device branch here, so the result is always the resource or the
        // default.
        String result = context.getString(R.string.google__ad_mob__banner_ad_unit_id);
        if (TextUtils.isEmpty(result) || !result.matches("^ca-app-pub-[0-9]+/[0-9]+$"))
            result = context.getString(R.string.google__ad_mob__default__banner_ad_unit_id);
        return result;
    }

    /**
     * Gets the native ad unit id.
     *
     * @return the native ad unit id from resource, regex-matched {@code ca-app-pub-[0-9]+/[0-9]+}.
     * If it doesn't match, the default setting will be returned. Or if current device is a known-
     * test device, the demo ad unit id will be returned.
     */
    public static String getNativeAdUnitId(final Context context) {
        if (isTestDevice(context))
            return "ca-app-pub-3940256099942544/2247696110";

        String result = context.getString(R.string.google__ad_mob__native_ad_advanced_ad_unit_id);
        // Ad unit ids use '/', e.g. "ca-app-pub-123/456"; any other form, including '~', falls
        // back to the default.
        if (TextUtils.isEmpty(result) || !result.matches("^ca-app-pub-[0-9]+/[0-9]+$"))
            result = context.getString(R.string.google__ad_mob__default__native_ad_advanced_ad_unit_id);
        return result;
    }

    /**
     * Gets the interstitial ad unit id.
     *
     * @return the interstitial ad unit id from resource, regex-matched {@code ca-app-pub-[0-9]+/[0-9]+}.
     * If it doesn't match, the default setting will be returned.
     */
    public static String getInterstitialAdUnitId(final Context context) {
        // Like the banner id, this has no test-device branch.
        String result = context.getString(R.string.google__ad_mob__interstitial_ad_unit_id);
        if (TextUtils.isEmpty(result) || !result.matches("^ca-app-pub-[0-9]+/[0-9]+$"))
            result = context.getString(R.string.google__ad_mob__default__interstitial_ad_unit_id);
        return result;
    }

    /**
     * Gets the rewarded video ad unit id.
     *
     * @return the rewarded video ad unit id from resource, regex-matched {@code ca-app-pub-[0-9]+/[0-9]+}.
     * If it doesn't match, the default setting will be returned. Or if current device is a known-
     * test device, the demo ad unit id will be returned.
     */
    public static String getRewardedAdUnitId(final Context context) {
        if (isTestDevice(context))
            return "ca-app-pub-3940256099942544/5224354917";

        String result = context.getString(R.string.google__ad_mob__rewarded_video_ad_unit_id);
        if (TextUtils.isEmpty(result) || !result.matches("^ca-app-pub-[0-9]+/[0-9]+$"))
            result = context.getString(R.string.google__ad_mob__default__rewarded_video_ad_unit_id);
        return result;
    }

    /**
     * Builds the options used for loading native ads.
     *
     * @return new {@link NativeAdOptions}.
     */
    public static NativeAdOptions buildNativeAdOptions() {
        // Builds new options on every call; nothing here is cached.
        final VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        return new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();
    }

    /**
     * The view must come from a layout holding the ids used below with matching view types. A
     * different type fails the casts with ClassCastException.
     */
    public static void populateAppInstallAdView(final NativeAppInstallAd appInstallAd, final NativeAppInstallAdView nativeAppInstallAdView) {
        final VideoController videoController = appInstallAd.getVideoController();
        final VideoController.VideoLifecycleCallbacks existingCallback = videoController.getVideoLifecycleCallbacks();
        // The wrapper replaces the controller's callbacks. Each event goes first to
        // existingCallback when one was present, so callbacks set earlier, such as the one in
        // AdsFragment, keep firing.
        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {

            @Override
            public void onVideoStart() {
                if (existingCallback != null) existingCallback.onVideoStart();
                super.onVideoStart();
            }

            @Override
            public void onVideoPlay() {
                if (existingCallback != null) existingCallback.onVideoPlay();
                super.onVideoPlay();
            }

            @Override
            public void onVideoPause() {
                if (existingCallback != null) existingCallback.onVideoPause();
                super.onVideoPause();
            }

            @Override
            public void onVideoMute(boolean isMuted) {
                if (existingCallback != null) existingCallback.onVideoMute(isMuted);
                super.onVideoMute(isMuted);
            }

            @Override
            public void onVideoEnd() {
                if (existingCallback != null) existingCallback.onVideoEnd();
                super.onVideoEnd();
            }
        });

        // Registers every asset view so the getters below return them; the casts that follow
        // assume these view types.
        nativeAppInstallAdView.setHeadlineView(nativeAppInstallAdView.findViewById(R.id.text__headline));
        nativeAppInstallAdView.setBodyView(nativeAppInstallAdView.findViewById(R.id.text__body));
        nativeAppInstallAdView.setCallToActionView(nativeAppInstallAdView.findViewById(R.id.button__call_to_action));
        nativeAppInstallAdView.setIconView(nativeAppInstallAdView.findViewById(R.id.image__app_icon));
        nativeAppInstallAdView.setPriceView(nativeAppInstallAdView.findViewById(R.id.text__price));
        nativeAppInstallAdView.setStarRatingView(nativeAppInstallAdView.findViewById(R.id.rating_bar__stars));
        nativeAppInstallAdView.setStoreView(nativeAppInstallAdView.findViewById(R.id.text__store));

        ((TextView) nativeAppInstallAdView.getHeadlineView()).setText(appInstallAd.getHeadline());
        ((TextView) nativeAppInstallAdView.getBodyView()).setText(appInstallAd.getBody());
        ((Button) nativeAppInstallAdView.getCallToActionView()).setText(appInstallAd.getCallToAction());
        ((ImageView) nativeAppInstallAdView.getIconView()).setImageDrawable(appInstallAd.getIcon().getDrawable());

        final MediaView mediaView = (MediaView) nativeAppInstallAdView.findViewById(R.id.media);
        final ImageView mainImageView = (ImageView) nativeAppInstallAdView.findViewById(R.id.image);

        // Shows the media view for video content, else the first image
        if (videoController.hasVideoContent()) {
            nativeAppInstallAdView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);
        } else {
            nativeAppInstallAdView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);

            final List<NativeAd.Image> images = appInstallAd.getImages();
            mainImageView.setImageDrawable(images.get(0).getDrawable());
        }

        // These assets may be missing, so check before trying to display them.
        if (appInstallAd.getPrice() == null) {
            // INVISIBLE rather than GONE keeps the view's space, so the layout does not shift when
            // an asset is absent.
            nativeAppInstallAdView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            nativeAppInstallAdView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) nativeAppInstallAdView.getPriceView()).setText(appInstallAd.getPrice());
        }

        if (appInstallAd.getStore() == null) {
            nativeAppInstallAdView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            nativeAppInstallAdView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) nativeAppInstallAdView.getStoreView()).setText(appInstallAd.getStore());
        }

        if (appInstallAd.getStarRating() == null) {
            nativeAppInstallAdView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) nativeAppInstallAdView.getStarRatingView()).setRating(appInstallAd.getStarRating().floatValue());
            // The rating is set before the bar is made visible.
            nativeAppInstallAdView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        //now this is last-step
        nativeAppInstallAdView.setNativeAd(appInstallAd);
    }

    /**
     * Here the call-to-action is a plain TextView, unlike the Button in the app-install layout.
     */
    public static void populateContentAdView(final NativeContentAd adMobContentAd, final NativeContentAdView contentAdView) {
        contentAdView.setHeadlineView(contentAdView.findViewById(R.id.text__headline));
        contentAdView.setImageView(contentAdView.findViewById(R.id.image));
        contentAdView.setBodyView(contentAdView.findViewById(R.id.text__body));
        contentAdView.setCallToActionView(contentAdView.findViewById(R.id.text__call_to_action));
        contentAdView.setLogoView(contentAdView.findViewById(R.id.image__logo));
        contentAdView.setAdvertiserView(contentAdView.findViewById(R.id.text__advertiser));

        ((TextView) contentAdView.getHeadlineView()).setText(adMobContentAd.getHeadline());
        ((TextView) contentAdView.getBodyView()).setText(adMobContentAd.getBody());
        ((TextView) contentAdView.getCallToActionView()).setText(adMobContentAd.getCallToAction());
        ((TextView) contentAdView.getAdvertiserView()).setText(adMobContentAd.getAdvertiser());

        final List<NativeAd.Image> images = adMobContentAd.getImages();

        // With no images, the image view keeps whatever the layout gave it.
        if (images.size() > 0)
            ((ImageView) contentAdView.getImageView()).setImageDrawable(images.get(0).getDrawable());

        // The logo may be missing, so it is checked.
        final NativeAd.Image logoImage = adMobContentAd.getLogo();
        if (logoImage == null) {
            contentAdView.getLogoView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) contentAdView.getLogoView()).setImageDrawable(logoImage.getDrawable());
            contentAdView.getLogoView().setVisibility(View.VISIBLE);
        }

        //now this is last-step
        contentAdView.setNativeAd(adMobContentAd);
    }
}
