/*
 * Checks what the feed downloader service stores for single feeds, served by a local proxy server.
 * The @Before step starts the server and runs the newspaper updater so the feed rows exist. Each
 * test then starts the downloader for one feed id, runs the started services through ServiceRunner
 * and reads the stored items back from the provider. The server is stopped after every test.
 */
package pellarex.android.rssnews.services;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import app.ServiceRunner;

import pellarex.android.rssnews.providers.RssNewsProvider;

import bratania.android.simpleprovider.SimpleProviderUtils;

import java.time.Instant;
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

/**
 * The shipped newspapers' feeds as the downloader stores them from the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class RssFeedsDownloaderServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner services = new ServiceRunner();
    private LocalServer server;

    @Before
    public void loadTheNewspapers() throws Exception {
        server = LocalServer.startAsProxy();
        RssNewsUpdaterService.IntentBuilder.newUpdater(app, null).start();
        services.runStartedServices();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts the downloader for one feed, runs it, then returns one string per stored item of that
     * feed, with its requested columns joined by '|'. For title and image_url a row reads
     * "title|url". At least one column must be given, since the first is read unconditionally.
     */
    private List<String> download(long feedId, String... columns) throws Exception {
        RssFeedsDownloaderService.IntentBuilder.newFeedDownloader(app, feedId).start();
        services.runStartedServices();
        final List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(SimpleProviderUtils.getContentUri(app, RssNewsProvider.class,
                RssNewsProvider.RssFeedsTable.class), columns, "feed_id=" + feedId, null, null)) {
            while (c.moveToNext()) {
                final StringBuilder row = new StringBuilder(c.getString(0));
                for (int i = 1; i < columns.length; i++)
                    row.append('|').append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    private int contentType(long feedId) {
        try (Cursor c = app.getContentResolver().query(SimpleProviderUtils.getContentUri(app, RssNewsProvider.class,
                RssNewsProvider.FeedsTable.class), new String[]{"content_type"}, "feed_id=" + feedId, null, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void anAtomFeedIsReadAsWellAsAnRssOne() throws Exception {
        // publish_date is stored as epoch milliseconds, so the expected strings are built from
        // Instant. The 28 May item is expected before the 27 May one.
        assertEquals(Arrays.asList(
                "Feria del libro en el Zócalo|http://www.la-jornada.example/articulos/feria.html|Más de trescientas editoriales participan.|"
                        + Instant.parse("2018-05-28T10:00:00Z").toEpochMilli(),
                "Reabre el Museo de Antropología|http://www.la-jornada.example/articulos/museo.html|Tras meses de obras, las salas vuelven a abrir.|"
                        + Instant.parse("2018-05-27T09:00:00Z").toEpochMilli()),
                download(5021, "title", "target_url", "description", "publish_date"));
        // The test expects this Atom feed's content type to be recorded as the RSS constant.
        assertEquals(RssNewsProvider.FeedsTable.CONTENT_TYPE_RSS, contentType(5021));
    }

    @Test
    public void anItemKeepsTheThumbnailNearestTheImageSizeAndAPageIsMarkedAsOne() throws Exception {
        // 96dp: the 80 px thumbnail is nearer than the 320 px one.
        assertEquals("Lluvias intensas en el Valle de México|http://logos.stream.example/logos/lluvias-80.png",
                download(5011, "title", "image_url").get(1));
        // Feed 5022 is a page, not a feed: the download stores no items for it and records the
        // HTML content type instead.
        assertEquals(Arrays.asList(), download(5022, "title"));
        assertEquals(RssNewsProvider.FeedsTable.CONTENT_TYPE_HTML, contentType(5022));
    }
}
