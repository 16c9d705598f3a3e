/*
 * Drives the app's news screen through the NewsScreen and MainScreen helpers while a local proxy
 * server answers the feed downloads. Each test first opens El Universal and waits for the front
 * page's three items. It then changes one thing: a row inserted into the provider, the update menu
 * action, leaving and reopening the app, or the feed's URL moved to one that fails. Services and
 * the main looper are advanced by hand, and each step waits until the list shows the state it
 * checks.
 */
package pellarex.android.rssnews.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.fragments.MainScreen;
import app.fragments.NewsScreen;

import pellarex.android.rssnews.providers.RssNewsProvider;

import bratania.android.simpleprovider.SimpleProviderUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import offline.radio.mexico.R;
import stubs.server.LocalServer;

/**
 * A feed's page of the news: its items as the server gives them, the update, a server's error.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedListFragmentTest {

    /** El Universal's front page, the first tab. */
    private static final long PORTADA = 5011;
    /**
     * The front page's titles in the order the list shows them, newest first.
     */
    private static final List<String> PORTADA_TITLES = Arrays.asList("Nueva línea del Metro abre sus puertas",
            "Lluvias intensas en el Valle de México", "Festival de cine en Guadalajara");

    private LocalServer server;
    private NewsScreen news;

    @Before
    public void openTheFrontPage() throws Exception {
        server = LocalServer.startAsProxy();
        news = new NewsScreen();
        news.openNewspaper("El Universal");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aFeedDownloadedFromTheServerListsItsItemsNewestFirstWithTitleAndDescription() throws Exception {
        // waitForItems is given the feed id and the item count to wait for, and returns the shown
        // titles.
        assertEquals(PORTADA_TITLES, news.waitForItems(PORTADA, 3));
        // The description's HTML is shown as its text.
        assertEquals(Arrays.asList("La línea recorrerá doce estaciones.", "Se esperan lluvias fuertes durante la tarde.",
                "Cien películas en competencia."), NewsScreen.texts(news.feedList(PORTADA).getRecyclerView(), NewsScreen.ITEM_DESCRIPTION));
    }

    @Test
    public void updateReplacesTheItems() throws Exception {
        news.waitForItems(PORTADA, 3);
        // publish_date is set to now, newer than any server item, so the inserted row lists first
        // and the count goes from 3 to 4.
        final ContentValues old = new ContentValues();
        old.put("feed_id", PORTADA);
        old.put("title", "Noticia retirada");
        old.put("publish_date", System.currentTimeMillis());
        news.main.getContentResolver().insert(SimpleProviderUtils.getContentUri(news.main, RssNewsProvider.class,
                RssNewsProvider.RssFeedsTable.class), old);
        assertEquals("Noticia retirada", news.waitForItems(PORTADA, 4).get(0));

        // The update downloads the feed again. The inserted row, which the server does not have,
        // is gone, leaving the three titles.
        shadowOf(news.main).clickMenuItem(R.id.rn__650a8c99__action__update);
        assertEquals(PORTADA_TITLES, news.waitForItems(PORTADA, 3));
    }

    @Test
    public void theItemsStayListedWhenTheAppIsLeftAndOpenedAgain() throws Exception {
        news.waitForItems(PORTADA, 3);
        MainScreen.leaveAndOpenAgain(news.main);
        assertEquals(PORTADA_TITLES, news.waitForItems(PORTADA, 3));
    }

    @Test
    public void anUpdateFromAServerThatAnswersAnErrorLeavesTheListEmptyWithItsMessage() throws Exception {
        news.waitForItems(PORTADA, 3);
        // The first download has ended before the feed moves.
        news.services.runStartedServices();
        // This ensures that no download started with the old URL is left to run once the URL
        // changes.
        news.services.waitUntilIdle(news.services.get(pellarex.android.rssnews.services.RssFeedsDownloaderService.class));
        final ContentValues gone = new ContentValues();
        // Pointing the feed at a file the server lacks makes the next download fail.
        gone.put("url", "http://www.el-universal.example/rss/retirada.xml");
        news.main.getContentResolver().update(SimpleProviderUtils.getContentUri(news.main, RssNewsProvider.class,
                RssNewsProvider.FeedsTable.class), gone, "feed_id=" + PORTADA, null);

        // The update deletes the items, then the download fails (404): nothing comes back.
        shadowOf(news.main).clickMenuItem(R.id.rn__650a8c99__action__update);
        // The empty list appears before the failing download has run, so the services are run and
        // the looper advanced only afterwards.
        news.waitUntil("no items", () -> news.feedList(PORTADA) != null
                && news.feedList(PORTADA).getRecyclerView().getAdapter().getItemCount() == 0);
        news.services.runStartedServices();
        // One second on the main looper lets any outcome of the failed download reach the list
        // before it is checked again.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(0, news.feedList(PORTADA).getRecyclerView().getAdapter().getItemCount());
        final TextView message = news.feedList(PORTADA).getView().findViewById(R.id.fad7_f5f48ccd__fragment__recycler_view__text__message);
        assertEquals(View.VISIBLE, message.getVisibility());
        // After the failure, the expected message text is the loading-news string, not a separate
        // error text.
        assertEquals(news.main.getString(R.string.rn__650a8c99__msg__loading_news), message.getText().toString());
    }
}
