/*
 * Drives the news page through NewsScreen against a local proxy server that is started before each
 * test and stopped after it, even when the test fails. Each test builds a fresh NewsScreen, which
 * opens MainActivity at the news page. It then polls with NewsScreen.waitUntil, which runs started
 * services and the main looper, until the page shows the expected fragment, tab count or row
 * count, and only then asserts on what is shown. The tests cover listing the newspapers, a
 * newspaper's feed tabs and topic dialog, deleting a feed straight through the content provider,
 * and opening an article and going back.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import pellarex.android.rssnews.providers.RssNewsProvider;
import pellarex.android.rssnews.ui.FeedContainerFragment;
import pellarex.android.rssnews.ui.NewspaperFragment;
import pellarex.android.rssnews.ui.NewspapersFragment;
import pellarex.android.rssnews.ui.WebPageFragment;

import bratania.android.fad7.BaseFragment;
import bratania.android.simpleprovider.SimpleProviderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import offline.radio.mexico.R;
import stubs.server.LocalServer;

/**
 * The news page: newspapers, a newspaper's feeds, an article, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsManagerFragmentTest {

    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        server = LocalServer.startAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newspapersAreLoadedFromTheShippedSetAndListed() throws Exception {
        final NewsScreen news = new NewsScreen();
        // Waits for exactly two rows rather than any row, so the assertion below compares both
        // names and not a list still being filled.
        news.waitUntil("the newspapers", () -> news.shown() instanceof NewspapersFragment
                && ((NewspapersFragment) news.shown()).getRecyclerView().getChildCount() == 2);
        // The names are read row by row through NEWSPAPER_NAME, so the expected list is in display
        // order, top to bottom.
        assertEquals(Arrays.asList("El Universal", "La Jornada"),
                NewsScreen.texts(((NewspapersFragment) news.shown()).getRecyclerView(), NewsScreen.NEWSPAPER_NAME));
    }

    @Test
    public void aNewspapersClickShowsItsFeedsAsTabsAndTheTopicDialogSwitchesThem() throws Exception {
        final NewsScreen news = new NewsScreen();
        final NewspaperFragment newspaper = news.openNewspaper("La Jornada");
        final TabLayout tabs = newspaper.getView().findViewById(R.id.rn__650a8c99__tab_layout);
        // The tabs are built from the newspaper's feeds once they are loaded, so their count is
        // polled before their labels are read.
        news.waitUntil("the tabs", () -> tabs.getTabCount() == 3);
        assertEquals(Arrays.asList("Cultura", "Últimas noticias", "Opinión"), Arrays.asList(tabs.getTabAt(0).getText().toString(),
                tabs.getTabAt(1).getText().toString(), tabs.getTabAt(2).getText().toString()));

        // The topic dialog switches the tab.
        shadowOf(news.main).clickMenuItem(R.id.rn__650a8c99__action__select_topic);
        // The menu click shows the dialog fragment asynchronously, so the test waits until it is
        // registered under BaseFragment's class name in the newspaper's fragment manager.
        news.waitUntil("the topics", () -> newspaper.getFragmentManager().findFragmentByTag(BaseFragment.class.getName()) != null);
        final AlertDialog topics = (AlertDialog) ((BaseFragment) newspaper.getFragmentManager()
                .findFragmentByTag(BaseFragment.class.getName())).getDialog();
        // Position 2 and id 2 pick the third topic, which should select the tab at index 2
        // ("Opinión").
        topics.getListView().performItemClick(null, 2, 2);
        // Both must hold: the third tab is selected and the dialog has closed after the choice.
        news.waitUntil("the third tab", () -> tabs.getSelectedTabPosition() == 2 && !topics.isShowing());
    }

    @Test
    public void whenANewspapersFeedIsRemovedItsPageGoesWithItsTab() throws Exception {
        final NewsScreen news = new NewsScreen();
        final NewspaperFragment newspaper = news.openNewspaper("La Jornada");
        final TabLayout tabs = newspaper.getView().findViewById(R.id.rn__650a8c99__tab_layout);
        // Waits until feed 5021 has a page, so the deletion below removes a page that existed
        // rather than one that was never created.
        news.waitUntil("the first page", () -> pages(newspaper).contains(5021L));

        // The row is deleted through the provider, not the UI, so the tab and page can only
        // disappear through the newspaper's response to the data change.
        news.main.getContentResolver().delete(SimpleProviderUtils.getContentUri(news.main, RssNewsProvider.class,
                RssNewsProvider.FeedsTable.class), "feed_id=5021", null);
        news.waitUntil("the two tabs", () -> tabs.getTabCount() == 2);
        // The remaining feeds keep their order: what was the second tab becomes the first.
        assertEquals("Últimas noticias", tabs.getTabAt(0).getText().toString());
        // pages() sorts the ids, so this comparison does not depend on the order the fragment
        // manager holds the pages in.
        assertEquals(Arrays.asList(5022L, 5023L), pages(newspaper));
    }

    /** The feeds of the newspaper's pages, in order of their ids. */
    private static List<Long> pages(NewspaperFragment newspaper) {
        final List<Long> feedIds = new ArrayList<>();
        // Only FeedContainerFragment children are counted; any other child fragment of the
        // newspaper is ignored.
        for (Fragment page : newspaper.getChildFragmentManager().getFragments())
            if (page instanceof FeedContainerFragment) feedIds.add(((FeedContainerFragment) page).getFeedId());
        Collections.sort(feedIds);
        return feedIds;
    }

    @Test
    public void anItemsClickOpensItsArticleInTheWebPageAndBackReturnsToTheFeeds() throws Exception {
        final NewsScreen news = new NewsScreen();
        news.openNewspaper("El Universal");
        // Waits for all three items of feed 5011, so the row clicked next exists in the
        // RecyclerView.
        news.waitForItems(5011, 3);
        NewsScreen.click(news.feedList(5011).getRecyclerView(), NewsScreen.ITEM_TITLE, "Lluvias intensas en el Valle de México");
        news.waitUntil("the article", () -> news.shown() instanceof WebPageFragment);
        // The shadow WebView records the last URL it was asked to load, which must be the clicked
        // item's article link.
        assertEquals("http://www.el-universal.example/articulos/lluvias.html",
                shadowOf(((WebPageFragment) news.shown()).getWebView()).getLastLoadedUrl());

        news.main.onBackPressed();
        // Back must pop the article and show the newspaper fragment again, not the newspapers
        // list.
        news.waitUntil("the newspaper again", () -> news.shown() instanceof NewspaperFragment);
    }
}
