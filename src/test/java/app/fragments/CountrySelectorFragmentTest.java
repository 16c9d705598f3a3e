/*
 * Tests the country selector that MainActivity's menu opens. Choosing another country stores its
 * code, pauses the player, and queues a CPOExecutor batch. That batch empties the region, channel
 * and channel URL tables, then starts the regions updater and the podcast updater. Confirming the
 * current country starts nothing and leaves the tables as they were. Setup loads the shipped
 * regions, opens the selector through the menu, and drains the started-service queue, so each test
 * sees only what Done starts.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import app.ServiceRunner;
import app.activities.DialogWhenLargeActivity;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;

import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.services.CPOExecutor;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import offline.radio.mexico.R;
import stubs.server.LocalServer;

/**
 * The country picked in the selector that MainActivity's menu opens, with Mexico's shipped regions
 * and channels loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class CountrySelectorFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner services = new ServiceRunner();
    private LocalServer server;
    private DialogWhenLargeActivity screen;
    private CountrySelectorFragment selector;

    @Before
    public void loadChannelsAndOpenTheSelector() throws Exception {
        server = LocalServer.startAsProxy();
        services.get(RadioChannelsUpdaterService.class);
        services.get(RadioChannelPlayerService.class);
        // Fills the tables before the selector opens; the first test's check that channel URLs
        // exist depends on this load.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).setUpdateOnlyIfEmpty(true).start();
        services.runStartedServices();

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The menu click only starts an activity intent, so the screen is built from that intent
        // next.
        shadowOf(main).clickMenuItem(R.id.action__country);
        screen = Robolectric.buildActivity(DialogWhenLargeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Searches the screen's fragments for the selector; if there were more than one, the last
        // would be kept.
        for (Fragment f : screen.getSupportFragmentManager().getFragments())
            if (f instanceof CountrySelectorFragment) selector = (CountrySelectorFragment) f;
        assertNotNull(selector);
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Taps a country's row (one shown at the top of the list), or none if null, then Done. */
    private void chooseAndTapDone(String name) {
        final RecyclerView list = selector.getRecyclerView();
        // Only rows currently laid out are searched. A null name skips the loop, so only Done is
        // tapped, and a name not shown clicks nothing.
        for (int i = 0; name != null && i < list.getChildCount(); i++)
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.text__name)).getText().toString()))
                list.getChildAt(i).performClick();
        shadowOf(screen).clickMenuItem(R.id.action__done);
        // In both tests, Done must finish the selector's screen.
        assertTrue("the selector's screen stays open", screen.isFinishing());
    }

    /** The rows of the regions, channels and channel URLs tables. */
    private int[] rowCounts() {
        // Counts follow the list's order: regions, then channels, then channel URLs.
        final int[] counts = new int[3];
        int i = 0;
        for (Class<?> table : Arrays.asList(RadioChannelsProvider.RegionTable.class,
                RadioChannelsProvider.RadioChannelTable.class, RadioChannelsProvider.ChannelUrlTable.class))
            try (Cursor cursor = app.getContentResolver().query(SimpleProviderUtils.getContentUri(app,
                    RadioChannelsProvider.class, table), null, null, null, null)) {
                // Each cursor is closed by the try-with-resources after its count is read.
                counts[i++] = cursor.getCount();
            }
        return counts;
    }

    @Test
    public void anotherCountryIsStoredThePlayerPausedTheChannelsClearedAndTheUpdatersStarted() {
        // The failure message shows all three counts; a non-empty URL table shows the setup load
        // took place.
        assertTrue(Arrays.toString(rowCounts()), rowCounts()[2] > 0);
        chooseAndTapDone("Argentina");
        assertEquals("AR", AppSettings.getCountryCode(app));

        // Services started on Done are checked in order: the pause first, then the CPOExecutor
        // batch.
        assertEquals(RadioChannelPlayerService.PAUSE_ACTION, shadowOf(app).getNextStartedService().getAction());
        final Intent batch = shadowOf(app).getNextStartedService();
        assertEquals(CPOExecutor.class.getName(), batch.getComponent().getClassName());
        // The batch is only queued, so it is run here as an intent service with create() then
        // handleIntent().
        Robolectric.buildIntentService(CPOExecutor.class, batch).create().handleIntent();
        // After the batch, all three tables are empty.
        assertEquals("[0, 0, 0]", Arrays.toString(rowCounts()));

        // Once the tables are cleared, the batch starts the updaters for the new country.
        assertEquals(RadioChannelsUpdaterService.ACTION_UPDATE_ALL_REGIONS, shadowOf(app).getNextStartedService().getAction());
        // The podcast updater is started after the regions updater.
        assertEquals(PodcastUpdaterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theCurrentCountryChangesNothing() {
        final String rows = Arrays.toString(rowCounts());
        // Mexico, the current country, is the one checked when the selector opens.
        chooseAndTapDone(null);
        // Not even the pause is started when the country does not change.
        assertNull(shadowOf(app).getNextStartedService());
        // Compares the row counts from before and after as strings, so all three tables must be
        // unchanged.
        assertEquals(rows, Arrays.toString(rowCounts()));
    }
}
