package app.activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import app.fragments.AudioEffectsFragment;
import app.fragments.BaseFragment;
import app.fragments.CountryCodeGetterFragment;
import app.fragments.CountrySelectorFragment;
import app.fragments.FullFeaturesEnablerFragment;
import app.fragments.NewsManagerFragment;
import app.fragments.PodcastsFragment;
import app.fragments.RadioChannelManagerFragment;
import app.fragments.RadioChannelPlayerFragment;
import app.fragments.RadioChannelPlayerServiceLoadingFragment;
import app.fragments.RadioChannelsFragment;
import app.fragments.RatingFragment;
import app.fragments.SchedulesFragment;
import app.receivers.CommonReceiver;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;
import app.utils.AppSettings.AdsSettings;
import app.utils.AppSettings.FeatureSettings;

import bratania.android.broadcast.Broadcasts;
import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.FragmentMessageHandler;
import bratania.android.fad7.utils.ViewUtils;
import bratania.android.intent.ActivityIntentBuilder;

import java.util.ArrayList;
import java.util.List;

import offline.radio.mexico.R;

/**
 * The main screen: the app's pages in a pager with tabs, and its menu.
 */
public final class MainActivity extends BaseAdsActivity {

    private static final String PREFIX = "a9c2069d-fb12-404c-881f-0242d8f5f4df.";

    /**
     * The index of the page shown, kept in this activity's intent, where the pages read it.
     */
    public static final String EXTRA_CURRENT_TAB_INDEX = PREFIX + "PARENT_ACTIVITY.CURRENT_TAB_INDEX";

    /**
     * Broadcasts (through {@link Broadcasts}) the main screen acts on while it lives; the first two
     * carry the channel's or episode's id in {@link #EXTRA_ID}.
     */
    public static final String ACTION_PLAY_RADIO_CHANNEL = PREFIX + "PLAY_RADIO_CHANNEL";
    public static final String ACTION_PLAY_PODCAST_EPISODE = PREFIX + "PLAY_PODCAST_EPISODE";
    public static final String ACTION_SHOW_RATING = PREFIX + "SHOW_RATING";
    public static final String EXTRA_ID = PREFIX + "ID";

    /**
     * Broadcasts of the features the rewarded video unlocks: the player's reminder that they are
     * locked (the main screen offers them), and their unlocking.
     */
    public static final String ACTION_SHOW_FULL_FEATURES_REMINDER = PREFIX + "SHOW_FULL_FEATURES_REMINDER";
    public static final String ACTION_ALL_FEATURES_ENABLED = PREFIX + "ALL_FEATURES_ENABLED";

    public static final int PAGE_RADIO = 0;
    public static final int PAGE_FAVORITES = 1;
    public static final int PAGE_RECENT = 2;
    public static final int PAGE_NOW_PLAYING = 3;
    public static final int PAGE_PODCASTS = 4;
    public static final int PAGE_NEWS = 5;

    /**
     * A pending intent that opens the news page.
     */
    public static PendingIntent getNewsFeeds(Context context) {
        return new ActivityNavigator(context).setTabIndex(PAGE_NEWS).prepare()
                .createPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Tells the user that the channel could not be played: the message, or by default that the
     * channel is not available.
     */
    public static void notifyPlaybackFailed(final Context context, final CharSequence message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message != null ? message : context.getText(R.string.msg__radio_channel_not_available),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The user has played a few channels: the main screen, if it is open, asks for a rating.
     */
    public static void onChannelPlayedCountReached(Context context) {
        Broadcasts.sendBroadcast(context, ACTION_SHOW_RATING);
    }

    private final List<Fragment> pages = new ArrayList<>();
    private final List<Integer> pageIndexes = new ArrayList<>();
    private final List<Integer> pageTitles = new ArrayList<>();
    private ViewPager pager;
    private int shownPage = PAGE_RADIO;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_PLAY_RADIO_CHANNEL.equals(action))
                RadioChannelPlayerService.PlayerIntentBuilder.playChannel(context, intent.getLongExtra(EXTRA_ID, -1)).start();
            else if (ACTION_PLAY_PODCAST_EPISODE.equals(action))
                RadioChannelPlayerService.PlayerIntentBuilder.playEpisode(context, intent.getLongExtra(EXTRA_ID, -1)).start();
            else if (ACTION_SHOW_RATING.equals(action) && !isFinishing())
                new RatingFragment().show(getSupportFragmentManager());
            else if (ACTION_SHOW_FULL_FEATURES_REMINDER.equals(action) && !isFinishing())
                new FullFeaturesEnablerFragment().show(getSupportFragmentManager());
            else if (ACTION_ALL_FEATURES_ENABLED.equals(action))
                supportInvalidateOptionsMenu();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setup().setLayout(R.layout.activity__main);
        super.onCreate(savedInstanceState);
        // BaseActivity has just resumed the last play: the screen waits until the player is ready.
        if (savedInstanceState == null) {
            RadioChannelPlayerServiceLoadingFragment.newInstance().show(getSupportFragmentManager());
            // A start of the app ends here: it is counted once, and the periodic server refresh is
            // set (a boot sets it again).
            AppSettings.incrementAppStartCount(this);
            CommonReceiver.scheduleDailyUpdate(this);
        }

        addPage(PAGE_RADIO, R.string.page__radio, new RadioChannelManagerFragment(), null);
        addPage(PAGE_FAVORITES, R.string.page__favorites, new RadioChannelsFragment(), RadioChannelsFragment.EXTRA_SHOW_FAVORITES_ONLY);
        addPage(PAGE_RECENT, R.string.page__recent, new RadioChannelsFragment(), RadioChannelsFragment.EXTRA_SHOW_RECENT_PLAYED_ONLY);
        addPage(PAGE_NOW_PLAYING, R.string.page__now_playing, new RadioChannelPlayerFragment(), null);
        addPage(PAGE_PODCASTS, R.string.page__podcasts, new PodcastsFragment(), null);
        addPage(PAGE_NEWS, R.string.page__news, new NewsManagerFragment(), null);

        pager = (ViewPager) ViewUtils.findView(this, R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(pageTitles.get(position));
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The news page is locked like the other features: its tab opens the offer instead,
                // and the pager goes back to the page shown before once the tab bar has settled.
                if (pageIndexes.get(position) == PAGE_NEWS && offerIfLocked(FeatureSettings.isNewsEnabled(MainActivity.this))) {
                    pager.post(new Runnable() {
                        @Override
                        public void run() {
                            showPage(shownPage);
                        }
                    });
                    return;
                }
                shownPage = pageIndexes.get(position);
                getIntent().putExtra(EXTRA_CURRENT_TAB_INDEX, shownPage);
            }
        });
        ((TabLayout) ViewUtils.findView(this, R.id.tab_layout)).setupWithViewPager(pager);
        showPage(getIntent().getIntExtra(EXTRA_CURRENT_TAB_INDEX, PAGE_RADIO));

        Broadcasts.registerReceiver(this, receiver, Broadcasts.createIntentFilter(null,
                ACTION_PLAY_RADIO_CHANNEL, ACTION_PLAY_PODCAST_EPISODE, ACTION_SHOW_RATING,
                ACTION_SHOW_FULL_FEATURES_REMINDER, ACTION_ALL_FEATURES_ENABLED));

        // The first start: with no country code, CountryCodeGetterFragment finds and stores it.
        if (savedInstanceState == null && TextUtils.isEmpty(AppSettings.getCountryCode(this)))
            new CountryCodeGetterFragment().show(getSupportFragmentManager());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showPage(intent.getIntExtra(EXTRA_CURRENT_TAB_INDEX, pageIndexes.get(pager.getCurrentItem())));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public Messenger getMessenger(bratania.android.fad7.BaseFragment caller) {
        return caller instanceof RadioChannelPlayerServiceLoadingFragment ? loadingMessenger : super.getMessenger(caller);
    }

    /**
     * The player is ready (what -13): the loading dialog goes.
     */
    private final Messenger loadingMessenger = new Messenger(new FragmentMessageHandler() {
        @Override
        public void handleFragmentMessage(bratania.android.fad7.BaseFragment fragment, int requestCode, Message msg) {
            if (msg.what == -13)
                fragment.dismissAllowingStateLoss();
        }
    });

    private void addPage(int index, int titleResId, Fragment fragment, String flag) {
        final Bundle args = fragment.getArguments();
        args.putInt(BaseFragment.ARG_INDEX, index);
        if (flag != null) args.putBoolean(flag, true);
        pages.add(fragment);
        pageIndexes.add(index);
        pageTitles.add(titleResId);
    }

    private void showPage(int index) {
        final int position = pageIndexes.indexOf(index);
        if (position < 0) return;
        getIntent().putExtra(EXTRA_CURRENT_TAB_INDEX, index);
        pager.setCurrentItem(position, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity__main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action__unlock_all_features).setVisible(!FeatureSettings.isAllFeaturesEnabled(this));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action__unlock_all_features:
                showFullFeaturesOffer();
                return true;
            case R.id.action__schedules:
                if (!offerIfLocked(FeatureSettings.isSchedulesEnabled(this)))
                    SchedulesFragment.launch(this);
                return true;
            case R.id.action__audio_effects:
                if (!offerIfLocked(FeatureSettings.isAudioEffectsEnabled(this)))
                    AudioEffectsFragment.show(this);
                return true;
            case R.id.action__rate_us:
                new RatingFragment().show(getSupportFragmentManager());
                return true;
            case R.id.action__country:
                new ActivityWithFragments.IntentBuilder(this, DialogWhenLargeActivity.class)
                        .setFragment(CountrySelectorFragment.class).setTitle(R.string.action__country).start();
                return true;
            case R.id.action__exit:
                if (!AdsSettings.isExitMenuItemPopupEnabled(this) || !showExitConfirmation(true))
                    finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The entry of a feature the rewarded video unlocks (news, schedules, audio effects): while the
     * feature is locked ({@code unlocked} from {@link FeatureSettings}) it opens the offer to unlock
     * all features and answers {@code true}; otherwise it answers {@code false}, and the entry opens
     * its screen.
     */
    boolean offerIfLocked(boolean unlocked) {
        if (unlocked) return false;
        showFullFeaturesOffer();
        return true;
    }

    private void showFullFeaturesOffer() {
        startActivity(new Intent(this, FullFeaturesEnablerActivity.class));
    }

    /**
     * Builds the intent that opens the main screen, at a page.
     */
    public static class ActivityNavigator extends ActivityIntentBuilder {

        public ActivityNavigator(Context context) {
            super(context, new Intent(context, MainActivity.class));
        }

        /**
         * The page to show (one of the {@code PAGE_*} indexes).
         */
        public ActivityNavigator setTabIndex(int index) {
            getIntent().putExtra(EXTRA_CURRENT_TAB_INDEX, index);
            return this;
        }

        public ActivityNavigator clearTop() {
            return addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        /**
         * Ready to be started from any context: in a task of its own, over what the main screen
         * shows.
         */
        public ActivityNavigator prepare() {
            return addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
    }
}
