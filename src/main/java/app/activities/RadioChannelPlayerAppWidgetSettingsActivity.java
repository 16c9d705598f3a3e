/*
 * Lets the user pick a radio channel for a home screen widget that is being configured. onCreate
 * adds a RadioChannelManagerFragment with request code 99, and getMessenger routes its messages to
 * messenger. It sends what 0 and 3 when the fragment is created and destroyed, 1 on a region click
 * and 2 on a channel click. A channel click stores the channel ID for the widget in
 * AppWidgetsSettings, requests a redraw of that widget and returns RESULT_OK; every other exit
 * keeps RESULT_CANCELED. The title follows the fragment's child back stack through
 * backStackListener and shows the clicked region name while the stack has entries.
 */
package app.activities;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MenuItem;

import app.App;
import app.fragments.RadioChannelManagerFragment;
import app.services.RadioChannelPlayerAppWidgetsUpdaterService;
import app.utils.AppWidgetsSettings;
import app.utils.GoogleAnalyticsTracker;

import bratania.android.fad7.BaseFragment;
import bratania.android.fad7.FragmentMessageHandler;
import bratania.android.log.Logger;
import bratania.android.wls.ToastsService;

import offline.radio.mexico.R;

public class RadioChannelPlayerAppWidgetSettingsActivity extends BaseAdsActivity {

    private static final String className = RadioChannelPlayerAppWidgetSettingsActivity.class.getName();

    private static final String titleExtraKey = className + ".INTERNAL.TITLE";
    private static final String subTitleExtraKey = className + ".INTERNAL.SUB_TITLE";

    private final Logger logger = App.createLogger("RadioChannelPlayerAppWidgetSettingsActivity");

    private final Messenger messenger = new Messenger(new FragmentMessageHandler() {
        @Override
        public void handleFragmentMessage(BaseFragment fragment, int requestCode, Message msg) {
            super.handleFragmentMessage(fragment, requestCode, msg);

            switch (requestCode) {
                case 99:
                    switch (msg.what) {
                        case 2:
                            // A missing channel ID reads as -1 and ends the screen with
                            // RESULT_CANCELED.
                            final long id = msg.getData().getLong(RadioChannelManagerFragment.RADIO_CHANNEL_ID, -1);
                            if (id == -1) {
                                ToastsService.showToast(getContext(), R.string.msg__unknown_error_try_again);
                                finish();
                                break;
                            }

                            final int appWidgetId = getAppWidgetId();
                            // Stored per widget ID. Then only this widget is redrawn, and its ID
                            // goes back with RESULT_OK, as the widget host requires.
                            AppWidgetsSettings.setRadioChannelId(getContext(), appWidgetId, id);
                            RadioChannelPlayerAppWidgetsUpdaterService.WidgetUpdateRequest
                                    .create(getContext(), new int[]{appWidgetId})
                                    .start();
                            setResult(RESULT_OK, new Intent()
                                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
                            finish();
                            break;

                        case 1:
                            // Stores the region name in the intent so updateTitle can
                            // show it as the subtitle.
                            getIntent().putExtra(subTitleExtraKey,
                                    msg.getData().getCharSequence(RadioChannelManagerFragment.RADIO_REGION_NAME));
                            updateTitle();
                            break;

                        case 0:
                            // Registering on the fragment's child manager lets the title react to
                            // navigation inside the fragment; a failure is only logged, and the
                            // title then stops changing.
                            try {
                                fragment.getChildFragmentManager().addOnBackStackChangedListener(backStackListener);
                            } catch (Throwable e) {
                                logger.error(e);
                            }
                            break;

                        case 3:
                            try {
                                // Unregisters on the fragment's destroy message, so the listener
                                // is not left on that fragment's manager; errors are only logged.
                                fragment.getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
                            } catch (Throwable e) {
                                logger.error(e);
                            }
                            break;
                    }
                    break;
            }// switch
        }
    });

    /**
     * Recomputes the title on each change of the child back stack. Going from 0 to 1 entries shows
     * the region name, and going back to 0 restores the default title.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            updateTitle();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setup().useTranslucentStatus()
                .setLayout(R.layout.activity__app_widget__radio_channel_player__settings);
        super.onCreate(savedInstanceState);
        // Set first, so any early finish, including a back press, reports cancellation.
        setResult(RESULT_CANCELED);

        // Only a configure intent with a valid widget ID goes on; anything else finishes at once.
        if (!AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(getIntent().getAction())
                || getAppWidgetId() == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {
            // The default title, the app name formatted into ptext__s_widget, is kept in the
            // intent for updateTitle.
            getIntent().putExtra(titleExtraKey,
                    (CharSequence) getString(R.string.ptext__s_widget, getString(R.string.app_name)));
            updateTitle();

            // Runs only on a fresh start: after recreation the fragment manager restores the
            // existing fragment, and adding it again would create a duplicate.
            if (savedInstanceState == null) {
                // Messages 1 and 2 are the click callbacks, and 0 and 3 are the lifecycle hooks
                // that add and remove backStackListener.
                final RadioChannelManagerFragment fragment = (RadioChannelManagerFragment)
                        new RadioChannelManagerFragment()
                                .setOnRadioRegionClickListener(Message.obtain(null, 1))
                                .setOnRadioChannelClickedListener(Message.obtain(null, 2))
                                .setRequestCode(99)
                                .options()
                                .setOnCreateMessage(Message.obtain(null, 0))
                                .setOnDestroyMessage(Message.obtain(null, 3));
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment__radio_channel_manager, fragment)
                        .commit();
            }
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

    private void updateTitle() {
        // handle title
        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // Without an action bar, nothing changes.
        if (actionBar != null) {
            boolean shouldShowSubTitle = false;
            CharSequence subTitle = null;
            final android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment__radio_channel_manager);
            if (fragment instanceof RadioChannelManagerFragment) {
                final FragmentManager fm = fragment.getChildFragmentManager();
                // The subtitle and up button need fm.getBackStackEntryCount() above 0 and a non-empty region name.
                // Otherwise the default title is shown.
                shouldShowSubTitle = fm != null && fm.getBackStackEntryCount() > 0;
                // The region name comes from the extra written when message 1 arrives. One back
                // stack entry and region North shows North with an up arrow. One entry with no
                // stored name shows the default title but keeps the up arrow.
                subTitle = shouldShowSubTitle ? getIntent().getCharSequenceExtra(subTitleExtraKey) : null;
            }//if
            if (shouldShowSubTitle && !TextUtils.isEmpty(subTitle))
                setTitle(subTitle);
            else setTitle(getIntent().getCharSequenceExtra(titleExtraKey));
            actionBar.setDisplayHomeAsUpEnabled(shouldShowSubTitle);
        }
    }// updateTitle()
}
