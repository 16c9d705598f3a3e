/*
 * Tests the channel updater service: loading the shipped region and channel data, refreshing from
 * the local server, leaving data alone when the server is down, and deleting regions the server
 * drops. Every test begins from the same load, started as SplashActivity starts it and run to its
 * end in setup. The rows helper flattens query results into slash-joined strings, so whole tables
 * compare in order. setFavorite marks a channel so a test can check that the mark survives a
 * refresh. The last test drives the chain of started services by hand.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import app.ServiceRunner;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;

import bratania.android.simpleprovider.SimpleProviderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelsUpdaterServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner services = new ServiceRunner();
    private final Uri regions = SimpleProviderUtils.getContentUri(app, RadioChannelsProvider.class,
            RadioChannelsProvider.RegionTable.class);
    private final Uri channels = SimpleProviderUtils.getContentUri(app, RadioChannelsProvider.class,
            RadioChannelsProvider.RadioChannelTable.class);
    private LocalServer server;

    @Before
    public void loadShippedData() throws Exception {
        server = LocalServer.startAsProxy();
        // As SplashActivity starts it.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).setUpdateOnlyIfEmpty(true).start();
        services.runStartedServices();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The rows of a table as "column/column/...;" strings, in the table's sort order. */
    private List<String> rows(Uri uri, String selection, String... columns) {
        final List<String> rows = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(uri, columns, selection, null, null)) {
            while (cursor.moveToNext()) {
                final StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) row.append(i > 0 ? "/" : "").append(cursor.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Sets favorite 1 and last_played 1234. The assertion on exactly one updated row fails at once
     * if the channel id is missing or matches more than one row.
     */
    private void setFavorite(long channelId) {
        final ContentValues values = new ContentValues();
        values.put("favorite", 1);
        values.put("last_played", 1234L);
        assertEquals(1, app.getContentResolver().update(channels, values, "channel_id = " + channelId, null));
    }

    @Test
    public void allRegionsAndTheirChannelsComeFromTheShippedDataOnceOnly() throws Exception {
        assertEquals(Arrays.asList("101/Ciudad de México/3", "102/Jalisco/2", "103/Nuevo León/2"),
                rows(regions, null, "_id", "display_name", "sub_channel_count"));
        // The expected order is the query's own (1001, 1003, 1002), not ascending id.
        assertEquals(Arrays.asList("1001/101", "1003/101", "1002/101"),
                rows(channels, "region_id = 101", "channel_id", "region_id"));
        assertEquals(3, rows(SimpleProviderUtils.getContentUri(app, RadioChannelsProvider.class,
                RadioChannelsProvider.ChannelUrlTable.class), "channel_id = 1001", "url").size());

        // With rows present, the next start does nothing: no region updater is queued.
        app.getContentResolver().delete(channels, "region_id = 102", null);
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).setUpdateOnlyIfEmpty(true).start();
        // Exactly one command runs, the updater itself, which shows it queued no region updater.
        assertEquals(1, services.runStartedServices());
        assertTrue(rows(channels, "region_id = 102", "channel_id").isEmpty());
    }

    @Test
    public void serverRefreshAddsTheServersRegionsAndKeepsAFavourite() throws Exception {
        // Marks 1002 before the refresh, so the check below shows whether the refresh keeps the
        // mark.
        setFavorite(1002);
        // As CommonReceiver's periodic refresh starts it.
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app)
                .setAlwaysUpdateFromServer(true).setUpdateOnAllAvailableNetworks(true).start();
        services.runStartedServices();

        // Region 104 exists only on the server, so its presence shows the refresh reached the
        // server.
        assertEquals(Arrays.asList("101/Ciudad de México", "102/Jalisco", "103/Nuevo León", "104/Yucatán"),
                rows(regions, null, "_id", "display_name"));
        // Channel 1002 keeps both favorite 1 and last_played 1234 through the refresh.
        assertEquals(Arrays.asList("1002/1/1234"), rows(channels, "favorite = 1", "channel_id", "favorite", "last_played"));
        assertTrue(rows(channels, "region_id = 104", "channel_id").size() > 0);
    }

    @Test
    public void withTheServerDownARefreshChangesNothingAndTheServiceStops() throws Exception {
        setFavorite(1002);
        server.stop();
        // Requests still go to the stopped server's port, so they fail at once and never leave the host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app)
                .setAlwaysUpdateFromServer(true).setUpdateOnAllAvailableNetworks(true).start();
        // Two commands are queued: a refresh of all regions and one of region 101 alone.
        RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(app, 101).setAlwaysUpdateFromServer(true).start();
        final int commands = services.runStartedServices();

        // The three shipped regions remain, and so does 1002's favorite mark.
        assertEquals(3, rows(regions, null, "_id").size());
        assertEquals(Arrays.asList("1001/0", "1003/0", "1002/1"), rows(channels, "region_id = 101", "channel_id", "favorite"));
        // A count of 2 means only the two queued commands ran.
        assertEquals("no region updater or file cleaner follows", 2, commands);
        assertTrue(shadowOf(services.get(RadioChannelsUpdaterService.class)).isStoppedBySelf());
    }

    @Test
    public void aRefreshThatDropsRegionsDeletesTheirChannelsAndTheirUrls() throws Exception {
        // The country detected after the shipped data was loaded has other regions on the server.
        AppSettings.setCountryCode(app, "AR");
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(app).setAlwaysUpdateFromServer(true).start();
        // The deletes are chained through IntentServices: each is run to its end here.
        Intent command;
        // Takes started intents until none remain, with i as the start id from 1. IntentServices
        // are built and handled synchronously, while other services get onStartCommand and
        // waitUntilIdle. Idling the main looper after each step lets posted work start the next
        // service before the next poll.
        for (int i = 1; (command = shadowOf(app).getNextStartedService()) != null; i++) {
            final Class<?> cls = Class.forName(command.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls))
                Robolectric.buildIntentService(cls.asSubclass(IntentService.class), command).create().handleIntent();
            else {
                final Service service = services.get(cls.asSubclass(Service.class));
                service.onStartCommand(command, 0, i);
                services.waitUntilIdle(service);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Only the server's regions 201 and 202 remain.
        assertEquals(Arrays.asList("201", "202"), rows(regions, null, "_id"));
        final List<String> channelIds = rows(channels, null, "channel_id");
        // Both lists are sorted, since the two queries need not share an order. DISTINCT folds a
        // channel's several URLs into one entry, so equal lists mean each remaining channel has
        // URLs and none belong to deleted channels.
        channelIds.sort(null);
        final List<String> urlChannelIds = rows(SimpleProviderUtils.getContentUri(app, RadioChannelsProvider.class,
                RadioChannelsProvider.ChannelUrlTable.class), null, "DISTINCT channel_id");
        urlChannelIds.sort(null);
        assertEquals(channelIds, urlChannelIds);
    }
}
