/*
 * Shows a paged walkthrough of slides and unlocks extra features once the user watches a rewarded
 * video ad to the end. Slides are read from an array resource into SlidesAdapter. Each page change
 * retints the status bar and swaps the back, forward and done buttons. The done button is enabled
 * only after the rewarded ad has loaded, and pressing it plays the ad. A granted reward turns on
 * audio effects, schedules and news, then launches the main screen. A missing ad unit, a load
 * failure or a press before the ad is ready opens an error dialog with request code 99, whose
 * message finishes this screen.
 */
package app.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import app.App;
import app.ads2.AdMobHelper;
import app.fragments.SimpleInfoFragment;
import app.utils.AppSettings;
import app.widgets.ViewPagerIndicator;

import com.google.android.gms.ads.MobileAds;

import pellarex.android.rssnews.services.RssNewsUpdaterService;

import bratania.android.broadcast.Broadcasts;
import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.BaseFragment;
import bratania.android.fad7.FragmentMessageHandler;
import bratania.android.fad7.utils.ViewUtils;
import bratania.android.log.Logger;
import bratania.android.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

import offline.radio.mexico.R;

public final class FullFeaturesEnablerActivity extends BaseActivity {

    private static final String className = FullFeaturesEnablerActivity.class.getName();

    private ViewPager pager;
    private ViewPagerIndicator indicator;
    private View progressBar;
    private ImageView goBackButton, goForwardButton, doneButton;

    /**
     * Null when ads are unsupported or no ad unit ID exists; every use in this class checks for
     * null first.
     */
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;

    private final Logger logger3 = App.createLogger("FullFeaturesEnablerActivity");

    /**
     * Keeps the status bar and navigation buttons in step with the shown slide. On the first page
     * the back button turns INVISIBLE rather than GONE, so it keeps its space in the layout. On
     * the last page the forward button is replaced by the done button; with three slides, position
     * 2 hides forward and shows done.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            applyStatusBarColor(slidesAdapter.getSlides().get(position).args
                    .getInt(SimpleInfoFragment.ARG_BACKGROUND_DRAWABLE_ID));

            goBackButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
            final boolean canGoForward = position < slidesAdapter.getCount() - 1;
            goForwardButton.setVisibility(canGoForward ? View.VISIBLE : View.GONE);
            doneButton.setVisibility(canGoForward ? View.GONE : View.VISIBLE);

            // The visibility changes above leave enabled state and tint alone, so they are worked
            // out again from the ad state.
            updateDoneButton();
        }
    };

    private SlidesAdapter slidesAdapter;

    /**
     * Back and forward steps are clamped to the adapter's range, so a click on the first or last
     * page does nothing. The done button plays the ad only when it has loaded; otherwise it falls
     * back to the error dialog.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int currentItem = pager.getCurrentItem();
            switch (v.getId()) {
                case R.id.button__go_back:
                    if (currentItem > 0)
                        pager.setCurrentItem(currentItem - 1);
                    break;

                case R.id.button__go_forward:
                    if (currentItem < slidesAdapter.getCount() - 1)
                        pager.setCurrentItem(currentItem + 1);
                    break;

                case R.id.button__ok:
                    if (rewardedAd == null || !rewardedAd.isLoaded()) {
                        showErrorAndRetry();
                    } else {
                        rewardedAd.show();
                    }
                    break;
            }// switch
        }
    };
    /**
     * Receives messages from fragments created with request code 99, which is the error dialog
     * from showErrorAndRetry; any such message closes this screen, whatever its what value.
     */
    private final Messenger messenger = new Messenger(new FragmentMessageHandler() {
        @Override
        public void handleFragmentMessage(BaseFragment fragment, int requestCode, Message msg) {
            super.handleFragmentMessage(fragment, requestCode, msg);

            switch (requestCode) {
                case 99:
                    finish();
                    break;
            }// switch
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout and status bar options are set through setup() before super.onCreate; the views
        // found below come from this layout.
        setup().setTranslucentStatus(false)
                .setLayout(R.layout.activity__full_features_enabler);

        super.onCreate(savedInstanceState);

        pager = (ViewPager) ViewUtils.findView(this, R.id.pager);
        indicator = (ViewPagerIndicator) ViewUtils.findView(this, R.id.view_pager_indicator);
        progressBar = findViewById(R.id.progress_bar);
        goBackButton = (ImageView) ViewUtils.findView(this, R.id.button__go_back);
        goForwardButton = (ImageView) ViewUtils.findView(this, R.id.button__go_forward);
        doneButton = (ImageView) ViewUtils.findView(this, R.id.button__ok);

        pager.addOnPageChangeListener(pageChangeListener);
        slidesAdapter = new SlidesAdapter(this, getSupportFragmentManager());
        pager.setAdapter(slidesAdapter);
        indicator.setViewPager(pager);

        for (final View v : new View[]{goBackButton, goForwardButton, doneButton})
            v.setOnClickListener(clickListener);

        // Setting the adapter does not fire onPageSelected for page 0, so the first slide's color
        // is applied here by hand. This needs at least one slide in the array resource, or get(0)
        // throws.
        applyStatusBarColor(slidesAdapter.getSlides().get(0).args.getInt(SimpleInfoFragment.ARG_BACKGROUND_DRAWABLE_ID));
        updateGoBackFilter();
        updateGoForwardFilter();
        // rewardedAd is still null here, so the done button starts disabled and takes the disabled
        // tint.
        updateDoneButton();

        // Without a rewarded ad unit ID, only the error dialog is shown
        String adUnitId = AdMobHelper.getRewardedAdUnitId(this);
        if (!AdMobHelper.SDK_SUPPORTS_ADS || TextUtils.isEmpty(adUnitId)) {
            showErrorAndRetry();
        } else {
            rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
            rewardedAd.setRewardedVideoAdListener(new com.google.android.gms.ads.reward.RewardedVideoAdListener() {
                @Override
                public void onRewarded(com.google.android.gms.ads.reward.RewardItem reward) {
                    // Feature flags are stored before anything else. Then the news updater starts
                    // with the main screen's feeds, the broadcast goes out, this screen finishes,
                    // and the main screen is launched with new-task flags.
                    logger3.debug("#onRewarded()");
                    AppSettings.FeatureSettings.setAudioEffectsEnabled(getContext(), true);
                    AppSettings.FeatureSettings.setSchedulesEnabled(getContext(), true);
                    AppSettings.FeatureSettings.setNewsEnabled(getContext(), true);
                    RssNewsUpdaterService.IntentBuilder.newUpdater(getContext(), MainActivity.getNewsFeeds(getContext()))
                            .start();
                    Broadcasts.sendBroadcast(getContext(), "a9c2069d-fb12-404c-881f-0242d8f5f4df.ALL_FEATURES_ENABLED");
                    finish();
                    new MainActivity.ActivityNavigator(FullFeaturesEnablerActivity.this).addNewTaskFlags().launch();
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    // A load failure leaves the done button disabled and the progress bar still
                    // visible behind the error dialog.
                    logger3.debug("#onRewardedVideoAdFailedToLoad() >> " + errorCode);
                    showErrorAndRetry();
                }

                @Override
                public void onRewardedVideoAdLoaded() {
                    // Hiding the progress bar and recomputing the button lets the user start the
                    // video; updateDoneButton derives enabled state from isLoaded and picks the
                    // matching tint.
                    logger3.debug("#onRewardedVideoAdLoaded()");
                    progressBar.setVisibility(View.GONE);
                    doneButton.setEnabled(true);
                    updateDoneButton();
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    logger3.debug("#onRewardedVideoAdOpened()");
                }

                @Override
                public void onRewardedVideoStarted() {
                    logger3.debug("#onRewardedVideoStarted()");
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    // Closing the ad ends this screen whether or not a reward was earned; unless
                    // onRewarded ran first, no feature is enabled.
                    logger3.debug("#onRewardedVideoAdClosed()");
                    finish();
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    logger3.debug("#onRewardedVideoAdLeftApplication()");
                }
            });
            rewardedAd.loadAd(adUnitId, AdMobHelper.buildAdRequest());
        }
    }// onCreate()

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lifecycle events go to the ad object only when onCreate created one; the same check
        // guards pause and destroy.
        if (rewardedAd != null) {
            rewardedAd.resume(this);
        }
    }

    @Override
    protected void onPause() {
        if (rewardedAd != null) {
            rewardedAd.pause(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (rewardedAd != null) {
            rewardedAd.destroy(this);
        }
        super.onDestroy();
    }

    @Override
    public Messenger getMessenger(BaseFragment caller) {
        // Routes messages from the request-code-99 error dialog to messenger; other fragments use
        // the base class routing.
        switch (caller.getRequestCode()) {
            case 99:
                return messenger;

            default:
                return super.getMessenger(caller);
        }// switch
    }

    /**
     * Colors the status bar for the slide with the given background resource ID, and does nothing
     * before Lollipop, where Window.setStatusBarColor does not exist. An ID of 0 means the slide
     * style has no background; it skips the type lookup, which would throw for 0, and uses the
     * theme's colorPrimaryDark.
     */
    private void applyStatusBarColor(int slideBgResId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        Window window = getWindow();
        if (window == null) return;

        // use the slide background if it is a color resource, else the theme's dark primary color
        final int color = slideBgResId > 0 && "color".equals(getResources().getResourceTypeName(slideBgResId))
                ? ResourceUtils.getColor(this, slideBgResId)
                : ResourceUtils.getThemeColor(this, R.attr.colorPrimaryDark, -1);

        // Translucent status must be cleared and system bar drawing enabled, or the window ignores
        // setStatusBarColor.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }// applyStatusBarColor()

    /**
     * An alpha of 0 in the color resource means no tint. For example, #00000000 clears the filter,
     * while #80FF0000 tints the icon half-transparent red.
     */
    private void updateGoBackFilter() {
        final int color = ResourceUtils.getColor(this, R.color.activity__full_features_enabler__button__go_back__filter);
        if (Color.alpha(color) > 0)
            goBackButton.setColorFilter(color);
        else goBackButton.clearColorFilter();
    }

    /**
     * Same rule as updateGoBackFilter, applied to the forward button with its own color resource.
     */
    private void updateGoForwardFilter() {
        final int color = ResourceUtils.getColor(this, R.color.activity__full_features_enabler__button__go_forward__filter);
        if (Color.alpha(color) > 0)
            goForwardButton.setColorFilter(color);
        else goForwardButton.clearColorFilter();
    }

    /**
     * Enables the done button only while a loaded ad exists, then tints it from the enabled or
     * disabled color resource, using the same zero-alpha rule as the other buttons.
     */
    private void updateDoneButton() {
        doneButton.setEnabled(rewardedAd != null && rewardedAd.isLoaded());
        final int color = ResourceUtils.getColor(this, doneButton.isEnabled()
                ? R.color.activity__full_features_enabler__button__done__filter
                : R.color.activity__full_features_enabler__button__done__filter__disabled);
        if (Color.alpha(color) > 0)
            doneButton.setColorFilter(color);
        else doneButton.clearColorFilter();
    }

    /**
     * Opens a message dialog with request code 99. Its positive message, what -13, reaches
     * messenger through getMessenger and finishes the screen.
     */
    private void showErrorAndRetry() {
        // show error and retry
        new BaseFragment(99, this)
                .setMessage(R.string.msg__unknown_error_try_again)
                .setPositiveMessage(Message.obtain(null, -13))
                .setPositiveButton(android.R.string.ok)
                .show(getSupportFragmentManager());
    }// showErrorAndRetry()

    /**
     * Builds the slide list once, in its constructor. Each item of the slides array resource is a
     * style. Index 0 of the FullFeaturesEnablerActivity styleable gives the background resource
     * and index 1 the image; each is 0 when the style omits it. Both TypedArrays are recycled in
     * finally blocks, even if reading a slide throws.
     */
    private final class SlidesAdapter extends android.support.v4.app.FragmentPagerAdapter {

        private final List<ActivityWithFragments.FragmentInfo> slides;

        public SlidesAdapter(Context context, FragmentManager fm) {
            super(fm);
            slides = new ArrayList<>();
            TypedArray array = context.getResources().obtainTypedArray(R.array.activity__full_features_enabler__slides);
            try {
                for (int i = 0; i < array.length(); i++) {
                    TypedArray allAttrs = context.obtainStyledAttributes(array.getResourceId(i, 0),
                            offline.radio.mexico.R.styleable.FullFeaturesEnablerActivity);
                    try {
                        Bundle args = new Bundle();
                        args.putInt(SimpleInfoFragment.ARG_BACKGROUND_DRAWABLE_ID,
                                allAttrs.getResourceId(0, 0));
                        args.putInt(SimpleInfoFragment.ARG_IMAGE_DRAWABLE_ID,
                                allAttrs.getResourceId(1, 0));
                        slides.add(new ActivityWithFragments.FragmentInfo(SimpleInfoFragment.class, args));
                    } finally {
                        allAttrs.recycle();
                    }
                }// for
            } finally {
                array.recycle();
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Creates a new SimpleInfoFragment from the stored class and arguments;
            // FragmentPagerAdapter calls this only for positions whose fragment it does not
            // already hold.
            return slides.get(position).instantiate();
        }

        @Override
        public int getCount() {
            return slides.size();
        }

        /**
         * Returns the live list, which onCreate and the page listener read for each slide's
         * background ID.
         */
        public List<ActivityWithFragments.FragmentInfo> getSlides() {
            return slides;
        }

    }// SlidesAdapter
}
