/*
 * Lets the user pick a podcast episode for a home screen widget that is being configured. onCreate
 * adds a PodcastsFragment with request code 99 and two reply messages: what 0 for view changes and
 * what 1 for episode clicks. getMessenger routes these to messenger. An episode click writes a row
 * linking the widget ID to the episode through RadioChannelsProvider, asks the updater service to
 * redraw that widget and returns RESULT_OK. Any exit before that leaves the RESULT_CANCELED set in
 * onCreate.
 */
package app.activities;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MenuItem;

import app.fragments.PodcastsFragment;
import app.providers.RadioChannelsProvider;
import app.services.PodcastEpisodeAppWidgetsUpdaterService;
import app.utils.GoogleAnalyticsTracker;

import bratania.android.fad7.BaseFragment;
import bratania.android.fad7.FragmentMessageHandler;
import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.wls.ToastsService;

import offline.radio.mexico.R;

public class PodcastEpisodeAppWidgetSettingsActivity extends BaseAdsActivity {

    private static final String className = PodcastEpisodeAppWidgetSettingsActivity.class.getName();

    private static final String titleExtraKey = className + ".INTERNAL.TITLE";
    private static final String subTitleExtraKey = className + ".INTERNAL.SUB_TITLE";

    private final Messenger messenger = new Messenger(new FragmentMessageHandler() {
        @Override
        public void handleFragmentMessage(BaseFragment fragment, int requestCode, Message msg) {
            super.handleFragmentMessage(fragment, requestCode, msg);

            switch (requestCode) {
                case 99:
                    switch (msg.what) {
                        case 1:
                            // A missing EPISODE_ID reads as -1; the screen then shows an error
                            // toast and finishes with RESULT_CANCELED.
                            final long id = msg.getData().getLong(PodcastsFragment.EPISODE_ID, -1);
                            if (id == -1) {
                                ToastsService.showToast(getContext(), R.string.msg__unknown_error_try_again);
                                finish();
                                break;
                            }//if

                            final int appWidgetId = getAppWidgetId();
                            final ContentValues cv = new ContentValues();
                            // The row pairs the widget ID, stored as _id, with the chosen episode
                            // ID; the insert URI carries an extra query parameter set to
                            // PARAM_VALUE_ENABLED.
                            cv.put("_id", appWidgetId);
                            cv.put("episode_id", id);
                            final Uri uri = SimpleProviderUtils.getContentUri(getContext(), RadioChannelsProvider.class,
                                    RadioChannelsProvider.PodcastEpisodeAppWidgetTable.class)
                                    .buildUpon()
                                    .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.replace",
                                            SimpleProviderUtils.PARAM_VALUE_ENABLED)
                                    .build();
                            final Uri insertedUri = getContentResolver().insert(uri, cv);
                            // A null URI from the insert counts as failure and ends the screen,
                            // still with RESULT_CANCELED.
                            if (insertedUri == null) {
                                ToastsService.showToast(getContext(), R.string.msg__unknown_error_try_again);
                                finish();
                                break;
                            }

                            // Only this widget's ID is passed, so other widgets are not redrawn
                            // here.
                            PodcastEpisodeAppWidgetsUpdaterService.WidgetUpdateIntentBuilder.create(getContext(),
                                    new int[]{appWidgetId})
                                    .start();
                            // The widget host expects the configured ID back in EXTRA_APPWIDGET_ID
                            // together with RESULT_OK.
                            setResult(RESULT_OK, new Intent()
                                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
                            finish();
                            break;

                        case 0:
                            updateTitle();
                            break;
                    }
                    break;
            }// switch
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment's arguments are built before super.onCreate because setup().addFragment
        // takes them; request code 99 ties the fragment's messages to messenger.
        final Bundle args = new Bundle();
        BaseFragment.initArguments(args);
        args.putInt(BaseFragment.ARG_REQUEST_CODE, 99);
        args.putParcelable(PodcastsFragment.ON_VIEW_CHANGE_LISTENER, Message.obtain(null, 0));
        args.putParcelable(PodcastsFragment.ON_EPISODE_CLICK_LISTENER, Message.obtain(null, 1));
        setup().useTranslucentStatus().setLayout(R.layout.activity__app_widget__podcast_episode__settings)
                .addFragment(PodcastsFragment.class, R.id.fragment__podcasts, args);
        super.onCreate(savedInstanceState);
        // Set before any check, so every early finish, such as a back press or a bad intent,
        // reports cancellation.
        setResult(RESULT_CANCELED);

        // Only a configure intent with a valid widget ID goes on; anything else finishes at once.
        if (!AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(getIntent().getAction())
                || getAppWidgetId() == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {
            // The default title is kept in the intent so updateTitle can fall back to it later.
            getIntent().putExtra(titleExtraKey, (CharSequence) getString(R.string.podcasts));
            updateTitle();
            GoogleAnalyticsTracker.sendScreenName(getContext(), "App Widget Settings");
        }//if
    }// onCreate()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button acts as a back press.
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Reads the app widget ID from the launching intent
    private int getAppWidgetId() {
        // Returns INVALID_APPWIDGET_ID when the extra is absent, and onCreate finishes in that
        // case.
        return getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public Messenger getMessenger(BaseFragment caller) {
        switch (caller.getRequestCode()) {
            case 99:
                return messenger;

            default:
                return super.getMessenger(caller);
        }// switch
    }

    // Updates the title and the up button from the podcasts fragment's current view
    private void updateTitle() {
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;

        CharSequence subTitle = null;
        boolean shouldShowSubTitle = false;
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment__podcasts);
        if (fragment instanceof PodcastsFragment) {
            // Only active view index 1 uses the selected podcast title. Index 1 with title X shows
            // X and an up arrow. Index 1 with an empty title shows the default title but keeps the
            // up arrow. Any other index shows the default title without the arrow.
            shouldShowSubTitle = ((PodcastsFragment) fragment).getActiveViewIndex() == 1;
            subTitle = shouldShowSubTitle ? ((PodcastsFragment) fragment).getSelectedPodcastTitle() : null;
        }
        if (shouldShowSubTitle && !TextUtils.isEmpty(subTitle))
            setTitle(subTitle);
        else setTitle(getIntent().getCharSequenceExtra(titleExtraKey));
        actionBar.setDisplayHomeAsUpEnabled(shouldShowSubTitle);
    }// updateTitle()
}
