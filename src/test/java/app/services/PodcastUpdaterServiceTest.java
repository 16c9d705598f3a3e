/*
 * Tests that the podcast updater service fills the podcast and episode tables from a local stub
 * server, and reads the results back through the app's content provider. Each test starts a fresh
 * LocalServer before it runs and stops it afterwards. Commands are queued with the service's
 * IntentBuilder and then run through ServiceRunner. The column helper turns a one-column query
 * into a list of strings, so whole results compare with assertEquals. The second test stops the
 * server so the queued episode downloads fail, then restarts it to show that a single-podcast
 * update fetches the missing episodes.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import app.ServiceRunner;
import app.providers.RadioChannelsProvider;

import bratania.android.simpleprovider.SimpleProviderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PodcastUpdaterServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner services = new ServiceRunner();
    /**
     * Both URIs are resolved once per test instance from the provider class and its table classes.
     */
    private final Uri podcasts = SimpleProviderUtils.getContentUri(app, RadioChannelsProvider.class,
            RadioChannelsProvider.PodcastTable.class);
    private final Uri episodes = SimpleProviderUtils.getContentUri(app, RadioChannelsProvider.class,
            RadioChannelsProvider.PodcastEpisodeTable.class);
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        server = LocalServer.startAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns one column's values in the order the cursor yields them, so expected lists must
     * follow that order. A null selection reads every row, and no match gives an empty list.
     * try-with-resources closes the cursor even when an assertion later fails.
     */
    private List<String> column(Uri uri, String column, String selection) {
        final List<String> values = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(uri, new String[]{column}, selection, null, null)) {
            while (cursor.moveToNext()) values.add(cursor.getString(0));
        }
        return values;
    }

    @Test
    public void theCountrysPodcastsAndTheirEpisodesAreLoaded() throws Exception {
        // As SplashActivity starts it.
        PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(app).setUpdateOnlyIfEmpty(true).start();
        // Runs the queued command and any services it starts, so the tables are filled before the
        // assertions.
        services.runStartedServices();

        assertEquals(Arrays.asList("Ciencia en Corto", "Historias de la Ciudad"), column(podcasts, "title", null));
        assertEquals(Arrays.asList("Coyoacán", "El Zócalo", "Los canales de Xochimilco"),
                column(episodes, "title", "podcast_id = 301"));
        // Podcast 302 has a single episode, whose uri points at the stub host.
        assertEquals(Arrays.asList("http://podcasts.stream.example/episodes/ciencia-1.mp3"),
                column(episodes, "uri", "podcast_id = 302"));
    }

    @Test
    public void episodesThatFailToDownloadAreFetchedWhenThePodcastIsOpenedAgain() throws Exception {
        PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(app).start();
        final PodcastUpdaterService service = services.get(PodcastUpdaterService.class);
        // Delivers only the updater's own intent by hand, with start id 1. The episode downloads
        // it starts stay queued until runStartedServices below, which lets the server be stopped
        // in between.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        services.waitUntilIdle(service);

        // The episode downloads it queued find the server down.
        server.stop();
        // Pointing the proxy at the stopped server's port makes the downloads fail at once instead
        // of reaching the network.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        services.runStartedServices();
        // After the failed downloads, podcast 301's last_update is still 0.
        assertEquals(Arrays.asList("0"), column(podcasts, "last_update", "_id = 301"));

        // As PodcastsFragment starts it when the podcast is opened.
        server = LocalServer.startAsProxy();
        // A fresh server is up before this single-podcast update runs, so its episode requests can
        // succeed.
        PodcastUpdaterService.IntentBuilder.newPodcastUpdater(app, 301).start();
        services.runStartedServices();
        // Podcast 301 ends with all three episodes seen in the first test.
        assertEquals(3, column(episodes, "_id", "podcast_id = 301").size());
    }
}
