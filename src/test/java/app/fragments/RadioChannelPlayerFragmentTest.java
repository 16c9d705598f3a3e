/*
 * Checks the now-playing page under Robolectric, with the local server started as a proxy and the
 * channels loaded before each test. One test opens MainActivity on the now-playing tab and starts
 * channel 1001 through the player's intent builder. It then checks that the page shows the channel
 * and still shows it after a detach and an attach, that the favourite toggle writes the channel's
 * provider row, and that the picked sleep time becomes the player's stop time. The other test
 * destroys the main screen and checks that no callback of the page stays registered with the
 * player service. Conditions that depend on services or loaders are polled with PlayerClient's
 * waitUntil rather than asserted at once.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import app.ServiceRunner;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.services.PlayerClient;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import bratania.android.simpleprovider.SimpleProviderUtils;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import offline.radio.mexico.R;
import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelPlayerFragmentTest {

    /**
     * The Robolectric application, used for provider queries and for the player's intent builder.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single runner is shared by the channel loading, the updater service and the PlayerClient,
     * so they all work on the same service instances.
     */
    private final ServiceRunner services = new ServiceRunner();
    private LocalServer server;
    private PlayerClient player;

    @Before
    public void startServerAndServices() throws Exception {
        // Started before any channel loading and stopped in stopServer.
        server = LocalServer.startAsProxy();
        PlayerClient.loadChannels(app, services);
        services.get(RadioChannelsUpdaterService.class);
        // Built last, on the runner the channels were just loaded with.
        player = new PlayerClient(services);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns the first RadioChannelPlayerFragment among the activity's fragments, or null if none
     * is added; callers use the result directly, so the page must already be added.
     */
    private static Fragment page(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
            if (fragment instanceof RadioChannelPlayerFragment) return fragment;
        return null;
    }

    /**
     * Returns the text of the TextView with this id on the page, or null while the page has no
     * view, which leaves the polled conditions false instead of met.
     */
    private static String shown(MainActivity main, int id) {
        final View page = page(main).getView();
        return page != null ? String.valueOf(((TextView) page.findViewById(id)).getText()) : null;
    }

    /**
     * A depth-first search of the view tree: the view itself if it is of the class, else the first
     * match among its children in child order, else null.
     */
    private static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) return cls.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Reads the favorite column of the channel's row in the channels provider; the row must exist,
     * and try-with-resources closes the cursor.
     */
    private int favorite(long channelId) {
        try (Cursor cursor = app.getContentResolver().query(SimpleProviderUtils.getContentUri(app, RadioChannelsProvider.class,
                RadioChannelsProvider.RadioChannelTable.class), null, "channel_id=?", new String[]{Long.toString(channelId)}, null)) {
            cursor.moveToFirst();
            return cursor.getInt(cursor.getColumnIndex("favorite"));
        }
    }

    @Test
    public void theNowPlayingPageShowsThePlayingChannelItsFavouriteToggleUpdatesItAndItsTimerSetsTheStopTime() throws Exception {
        // The navigator's intent carries the tab index, so the activity starts on the now-playing
        // page.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new MainActivity.ActivityNavigator(app).setTabIndex(MainActivity.PAGE_NOW_PLAYING).getIntent()).setup().get();
        RadioChannelPlayerService.PlayerIntentBuilder.playChannel(app, 1001).start();
        player.waitUntilPlaying();
        player.waitUntil("the page shows the channel", () -> "Radio Capital".equals(shown(main, R.id.text__radio_channel__display_name)));
        assertEquals("Ciudad de México", shown(main, R.id.text__radio_channel__region_name));

        // Out of the pager's reach the page is detached, and attached again when it comes back: its
        // view is made anew, and the loader hands back the cursor it has.
        final FragmentManager fragments = main.getSupportFragmentManager();
        // The page object is kept so that the same instance can be detached, attached and clicked
        // afterwards.
        final Fragment page = page(main);
        // commitNow runs each transaction at once, so the detach is finished before the attach
        // starts.
        fragments.beginTransaction().detach(page).commitNow();
        fragments.beginTransaction().attach(page).commitNow();
        player.waitUntil("the page is back", () -> "Radio Capital".equals(shown(main, R.id.text__radio_channel__display_name)));

        // It must not be a favourite beforehand, or the click would not show as a change from 0 to
        // 1.
        assertEquals(0, favorite(1001));
        page.getView().findViewById(R.id.image__favorite).performClick();
        // Polled, because the test does not rely on the provider write being done when
        // performClick returns.
        player.waitUntil("the channel is a favourite", () -> favorite(1001) == 1);

        // The sleep timer: a time picked in the page's TimePickerFragment becomes the player's stop time.
        final Calendar time = Calendar.getInstance();
        // Two minutes ahead: at 10:15:40 the picker is set to 10:17.
        time.add(Calendar.MINUTE, 2);
        // The picker gives a time of today.
        assumeTrue(time.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        page.getView().findViewById(R.id.image__stop_time).performClick();
        // The click only queues the dialog fragment's transaction; this runs it so that the tag
        // lookup finds the fragment.
        fragments.executePendingTransactions();
        final AlertDialog picker = (AlertDialog) ((TimePickerFragment) fragments.findFragmentByTag(TimePickerFragment.class.getName())).getDialog();
        final TimePicker timePicker = find(picker.getWindow().getDecorView(), TimePicker.class);
        timePicker.setHour(time.get(Calendar.HOUR_OF_DAY));
        timePicker.setMinute(time.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker has minute resolution, so the expected stop time drops seconds and
        // milliseconds: 10:17:40.123 becomes 10:17:00.000.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        // Compared with the stop time in the player service's state bundle.
        player.waitUntil("the stop time is set", () -> player.state().getLong(RadioChannelPlayerService.EXTRA_STOP_TIME) == time.getTimeInMillis());
    }

    @Test
    public void theClosedMainScreenLeavesNoCallbackOfTheNowPlayingPageWithThePlayer() throws Exception {
        // As on a device, an unbound connection hears no onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new MainActivity.ActivityNavigator(app).setTabIndex(MainActivity.PAGE_NOW_PLAYING).getIntent()).setup();
        // A callback counts when its class is nested in RadioChannelPlayerFragment. Waiting for
        // one first keeps the final assertFalse from passing before the page had registered at
        // all.
        player.waitUntil("the page listens to the player", () -> ServiceRunner.callbacks(player.service).stream()
                .anyMatch(callback -> callback.getClass().getEnclosingClass() == RadioChannelPlayerFragment.class));
        main.pause().stop().destroy();
        // Runs the main-looper tasks posted during teardown before the callbacks are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ServiceRunner.callbacks(player.service).stream()
                .anyMatch(callback -> callback.getClass().getEnclosingClass() == RadioChannelPlayerFragment.class));
    }
}
