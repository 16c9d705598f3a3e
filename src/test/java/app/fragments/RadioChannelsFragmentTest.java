/*
 * Checks that the favourites and recently played pages of the main screen follow the player. play
 * starts a channel through the player's intent builder and runs the started services. The tests
 * then poll a page's RecyclerView texts until the expected channel appears, and then assert the
 * full list.
 */
package app.fragments;

import static app.fragments.MainScreen.texts;
import static app.fragments.MainScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import app.activities.MainActivity;
import app.services.RadioChannelPlayerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import offline.radio.mexico.R;

/**
 * Pages 1 and 2 of the main screen: the favourite channels and the recently played ones.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioChannelsFragmentTest {

    private MainScreen screen;

    @Before
    public void startServerAndServices() throws Exception {
        screen = new MainScreen().start(true);
    }

    @After
    public void stopServer() {
        screen.stop();
    }

    /**
     * The services are run right after the command, so the PLAY command is handled before the test
     * starts polling the pages.
     */
    private void play(long channelId) throws Exception {
        RadioChannelPlayerService.PlayerIntentBuilder.playChannel(screen.app, channelId).start();
        screen.runServices();
    }

    /**
     * The texts of the page's list rows, in row order, with the channel name followed by its
     * region.
     */
    private List<String> channels(int page) {
        return texts(((RadioChannelsFragment) screen.page(page)).getRecyclerView(), new ArrayList<String>());
    }

    @Test
    public void aFavouriteSetOnTheNowPlayingPageAppearsOnTheFavouritesPage() throws Exception {
        // An empty favourites page shows the no-favourites message as its first text; only that
        // first entry is compared.
        assertEquals(Arrays.asList(screen.app.getString(R.string.msg__no_favorite_radios)),
                texts(screen.page(MainActivity.PAGE_FAVORITES)).subList(0, 1));

        play(1012);
        final Fragment nowPlaying = screen.page(MainActivity.PAGE_NOW_PLAYING);
        waitUntil("the now-playing page shows the channel", () -> texts(nowPlaying).contains("La Tapatía"));
        nowPlaying.getView().findViewById(R.id.image__favorite).performClick();
        // Runs the service work the click started, so that the favourite reaches the provider.
        screen.runServices();

        waitUntil("the favourites page lists it", () -> channels(MainActivity.PAGE_FAVORITES).contains("La Tapatía"));
        assertEquals(Arrays.asList("La Tapatía", "Jalisco"), channels(MainActivity.PAGE_FAVORITES));
    }

    @Test
    public void aPlayedChannelAppearsFirstOnTheRecentlyPlayedPage() throws Exception {
        // Unlike the favourites page, the recent page has no rows at all before anything is
        // played.
        assertEquals(Arrays.asList(), channels(MainActivity.PAGE_RECENT));

        play(1021);
        waitUntil("the recent page lists it", () -> channels(MainActivity.PAGE_RECENT).contains("Radio Nuevo León"));
        play(1002);
        waitUntil("the recent page lists the next", () -> channels(MainActivity.PAGE_RECENT).contains("Stereo Joya"));
        // The channel played last comes first: 1002, played after 1021, is listed above it.
        assertEquals(Arrays.asList("Stereo Joya", "Ciudad de México", "Radio Nuevo León", "Nuevo León"),
                channels(MainActivity.PAGE_RECENT));
        // Each row, separators too, has an id of its own.
        final RecyclerView list = ((RadioChannelsFragment) screen.page(MainActivity.PAGE_RECENT)).getRecyclerView();
        final Set<Long> ids = new HashSet<>();
        // A repeated id makes add return false and fails the test. Only the rows attached to the
        // RecyclerView are checked.
        for (int i = 0; i < list.getChildCount(); i++)
            assertTrue(ids.add(list.getChildItemId(list.getChildAt(i))));
    }
}
