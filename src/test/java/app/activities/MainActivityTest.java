/*
 * Robolectric tests of the splash and main screens: the splash starting the updaters and then the
 * main screen with its pages, page switching, locked menu entries and the news page, start
 * counting with the refresh alarm, and the play-channel broadcast. Before each test a LocalServer
 * is started as a proxy and the updater and player services are obtained through ServiceRunner,
 * and the server is stopped after it. Several tests first drain the shadow queues of started
 * services or activities, so the next entry read comes from the step under test.
 */
package app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import app.ServiceRunner;
import app.providers.RadioChannelsProvider;
import app.receivers.CommonReceiver;
import app.services.JobService;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;

import bratania.android.broadcast.Broadcasts;
import bratania.android.simpleprovider.SimpleProviderUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import offline.radio.mexico.R;
import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner services = new ServiceRunner();
    private LocalServer server;

    @Before
    public void startServerAndServices() throws Exception {
        server = LocalServer.startAsProxy();
        // The screens bind these two.
        services.get(RadioChannelsUpdaterService.class);
        services.get(RadioChannelPlayerService.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void splashStartsTheUpdatersThenTheMainScreenWithItsPages() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // Only class names are compared, and containsAll lets other services start too, in any
        // order; the list itself is the failure message.
        final List<String> started = new ArrayList<>();
        for (Intent service : shadowOf(app).getAllStartedServices())
            started.add(service.getComponent().getClassName());
        assertTrue(started.toString(), started.containsAll(java.util.Arrays.asList(JobService.class.getName(),
                RadioChannelsUpdaterService.class.getName(), PodcastUpdaterService.class.getName())));

        // Runs the started updaters, which fill the provider that the region query below reads.
        services.runStartedServices(RadioChannelPlayerService.class);
        final List<String> regions = new ArrayList<>();
        // try-with-resources closes the cursor even when a read or an assert fails.
        try (Cursor cursor = app.getContentResolver().query(SimpleProviderUtils.getContentUri(app,
                RadioChannelsProvider.class, RadioChannelsProvider.RegionTable.class), null, null, null, null)) {
            while (cursor.moveToNext())
                regions.add(cursor.getString(cursor.getColumnIndex(RadioChannelsProvider.RegionTable.COLUMN_DISPLAY_NAME)));
        }
        // The shipped regions of Mexico; the last one has only its region_name.
        assertEquals(java.util.Arrays.asList("Ciudad de México", "Jalisco", "Nuevo León"), regions);

        Intent next = null;
        // The splash opens the main screen after a delay, so each round moves the main looper's
        // clock 250 ms ahead and sleeps 50 ms for background threads; 100 rounds allow 25 s of
        // looper time and 5 s of real time.
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the splash screen never opened the main screen", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Building from the splash's intent gives the main screen the extras the splash sent.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final ViewPager pager = main.findViewById(R.id.pager);
        // The adapter holds six pages, and its title at PAGE_NOW_PLAYING is the now-playing
        // string.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(main.getString(R.string.page__now_playing), pager.getAdapter().getPageTitle(MainActivity.PAGE_NOW_PLAYING));
    }

    @Test
    public void everyPageCanBeShownAgainAfterThePagerDroppedItsView() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ViewPager pager = main.findViewById(R.id.pager);
        for (int page : new int[]{MainActivity.PAGE_NOW_PLAYING, MainActivity.PAGE_RADIO, MainActivity.PAGE_PODCASTS,
                MainActivity.PAGE_FAVORITES, MainActivity.PAGE_NOW_PLAYING}) {
            // Each jump skips the smooth scroll and is followed by an idle, so the pager creates
            // and drops page views before the next jump; the test passes if every page shows again
            // without error and the pager ends on now playing.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(MainActivity.PAGE_NOW_PLAYING, pager.getCurrentItem());
    }

    @Test
    public void aLockedFeaturesEntryOpensTheOfferAndItsScreenOnceUnlocked() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;

        // Activities started during setup were drained above; with schedules locked the entry
        // opens the enabler screen, and after the setting is switched on the same entry opens
        // DialogWhenLargeActivity.
        shadowOf(main).clickMenuItem(R.id.action__schedules);
        assertEquals(FullFeaturesEnablerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        AppSettings.FeatureSettings.setSchedulesEnabled(app, true);
        shadowOf(main).clickMenuItem(R.id.action__schedules);
        assertEquals(DialogWhenLargeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLockedNewsPageOpensOneOfferAndThePagerStaysOnThePageBefore() {
        // The news updater's notification opens a new main screen at the news page.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(MainActivity.getNewsFeeds(app)).getSavedIntent()).setup().get();
        // Lets the screen's posted work for the news page run.
        shadowOf(Looper.getMainLooper()).idle();
        final ViewPager pager = main.findViewById(R.id.pager);
        // Landing on the locked news page leaves the pager on PAGE_RADIO and starts exactly one
        // offer.
        assertEquals(MainActivity.PAGE_RADIO, pager.getCurrentItem());
        assertEquals(1, offersOpened(main));

        // Jumps to PAGE_RECENT first and then selects the news tab, so the page the pager should
        // stay on is known.
        pager.setCurrentItem(MainActivity.PAGE_RECENT, false);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(MainActivity.PAGE_NEWS).select();
        shadowOf(Looper.getMainLooper()).idle();
        // offersOpened drains the queue on each call, so this 1 counts only the offer started by
        // the tab selection.
        assertEquals(MainActivity.PAGE_RECENT, pager.getCurrentItem());
        assertEquals(1, offersOpened(main));
    }

    private static int offersOpened(MainActivity main) {
        // Empties the queue of started activities and counts those aimed at the enabler screen;
        // ComponentName equality compares package and class.
        int count = 0;
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; )
            if (new ComponentName(main, FullFeaturesEnablerActivity.class).equals(next.getComponent())) count++;
        return count;
    }

    @Test
    public void eachStartCountsOnceAndSetsTheServerRefresh() {
        final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // recreate runs a second create on a new instance, yet the start count stays at 1.
        main.recreate();
        assertEquals(1, AppSettings.getAppStartCount(app));
        // The next scheduled alarm's PendingIntent targets CommonReceiver and repeats every 2 ×
        // INTERVAL_DAY, that is 172,800,000 ms.
        final ShadowAlarmManager.ScheduledAlarm refresh = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        assertEquals(CommonReceiver.class.getName(), shadowOf(refresh.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(2 * AlarmManager.INTERVAL_DAY, refresh.getIntervalMs());
    }

    @Test
    public void playRadioChannelBroadcastStartsThePlayerWithThatChannel() {
        Robolectric.buildActivity(MainActivity.class).setup();
        while (shadowOf(app).getNextStartedService() != null) ;

        // The queue of started services was drained above, so the next one read is the player
        // started by this broadcast.
        Broadcasts.sendBroadcast(app, new Intent(MainActivity.ACTION_PLAY_RADIO_CHANNEL).putExtra(MainActivity.EXTRA_ID, 1001L));
        shadowOf(Looper.getMainLooper()).idle();

        final Intent play = shadowOf(app).getNextStartedService();
        assertEquals(RadioChannelPlayerService.class.getName(), play.getComponent().getClassName());
        assertEquals(RadioChannelPlayerService.PLAY_ACTION, play.getAction());
        // With -1 as the default a missing extra fails instead of passing.
        assertEquals(1001L, play.getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1));
    }
}
