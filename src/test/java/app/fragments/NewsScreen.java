package app.fragments;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.ServiceRunner;
import app.activities.MainActivity;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;

import pellarex.android.rssnews.services.RssFeedsDownloaderService;
import pellarex.android.rssnews.ui.FeedContainerFragment;
import pellarex.android.rssnews.ui.FeedListFragment;
import pellarex.android.rssnews.ui.NewspaperFragment;
import pellarex.android.rssnews.ui.NewspapersFragment;
import pellarex.android.rssnews.services.RssNewsUpdaterService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import offline.radio.mexico.R;

/**
 * The main screen opened at its news page, for the news tests: runs its services and loaders until
 * a condition holds, finds what the page shows and reads or clicks its list rows.
 */
public final class NewsScreen {

    public static final int NEWSPAPER_NAME = R.id.rn__650a8c99__fragment__newspapers__list_item__newspaper__text__display_name;
    public static final int ITEM_TITLE = R.id.rn__650a8c99__fragment__feed__list_item__feed_item__text__title;
    public static final int ITEM_DESCRIPTION = R.id.rn__650a8c99__fragment__feed__list_item__feed_item__text__description;

    public final ServiceRunner services = new ServiceRunner();
    public final MainActivity main;

    public NewsScreen() {
        // The page's stack is kept for the process, under one key; each test starts at the list.
        new NewsManagerFragment().getStateBundle().clear();
        // The test's own call: the news is unlocked, as the offer's reward unlocks it.
        AppSettings.FeatureSettings.setNewsEnabled(RuntimeEnvironment.getApplication(), true);
        // Bindable before the screens bind them.
        services.get(RadioChannelsUpdaterService.class);
        services.get(RadioChannelPlayerService.class);
        services.get(RssNewsUpdaterService.class);
        services.get(RssFeedsDownloaderService.class);
        main = Robolectric.buildActivity(MainActivity.class, new MainActivity.ActivityNavigator(
                RuntimeEnvironment.getApplication()).setTabIndex(MainActivity.PAGE_NEWS).build()).setup().get();
    }

    /**
     * Runs the started commands and the main looper until the condition holds, in at most 1000 rounds.
     */
    public void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            services.runStartedServices(RadioChannelPlayerService.class);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * What the news page shows: the newspapers, a newspaper's feeds or an article.
     */
    public Fragment shown() {
        for (Fragment page : main.getSupportFragmentManager().getFragments())
            if (page instanceof NewsManagerFragment)
                return page.getChildFragmentManager().findFragmentById(R.id.fragment__rss_news_manager__sub_fragment);
        return null;
    }

    /**
     * Opens the newspaper from the list of newspapers, once they are listed.
     */
    public NewspaperFragment openNewspaper(String name) throws Exception {
        waitUntil("the newspapers", () -> shown() instanceof NewspapersFragment
                && ((NewspapersFragment) shown()).getRecyclerView().getChildCount() > 0);
        click(((NewspapersFragment) shown()).getRecyclerView(), NEWSPAPER_NAME, name);
        waitUntil(name, () -> shown() instanceof NewspaperFragment);
        return (NewspaperFragment) shown();
    }

    /**
     * The list of the feed's items once the feed's page shows one, else null.
     */
    public FeedListFragment feedList(long feedId) {
        if (shown() instanceof NewspaperFragment)
            for (Fragment page : shown().getChildFragmentManager().getFragments())
                if (page instanceof FeedContainerFragment && ((FeedContainerFragment) page).getFeedId() == feedId) {
                    final Fragment sub = page.getChildFragmentManager().findFragmentById(
                            R.id.rn__650a8c99__fragment__feed_container__sub_fragment);
                    return sub instanceof FeedListFragment ? (FeedListFragment) sub : null;
                }
        return null;
    }

    /**
     * The feed's items once they are listed (their titles, top to bottom).
     */
    public List<String> waitForItems(long feedId, int count) throws Exception {
        waitUntil(count + " items", () -> feedList(feedId) != null && feedList(feedId).getRecyclerView().getChildCount() == count);
        return texts(feedList(feedId).getRecyclerView(), ITEM_TITLE);
    }

    /**
     * The texts of the views with the id in the list's rows, top to bottom.
     */
    public static List<String> texts(RecyclerView list, int id) {
        final List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    /**
     * Clicks the row whose view with the id shows the text.
     */
    public static void click(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            final View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(id)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        fail("no row shows " + text);
    }
}
