/*
 * Drives the search for channels by part of their name, on a main screen that MainScreen starts
 * and stops. In the first test, the menu item's intent-for-result is built into a separate
 * DialogWhenLargeActivity. Its list is checked empty of query and then with one, and its OK result
 * is passed back to the main activity, which must send a PLAY command for the chosen channel. The
 * second test types into the regions page's box and watches Robolectric's log for the ad row
 * leaving and coming back during composing. It then clears the query to bring the regions back and
 * picks a match, which both plays the channel and starts MainActivity on the now-playing tab.
 */
package app.fragments;

import static app.fragments.MainScreen.row;
import static app.fragments.MainScreen.texts;
import static app.fragments.MainScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import app.activities.DialogWhenLargeActivity;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.widgets.SearchViewEx;

import bratania.android.simpleprovider.SimpleProviderUtils;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import offline.radio.mexico.R;

/**
 * Finding channels by part of their name: the search screen opened from the regions page's menu,
 * and the regions page's own search box.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioChannelSearchTest {

    /**
     * Started with true in setUp and stopped in tearDown; provides the application, the main
     * activity and the services these tests use.
     */
    private MainScreen screen;

    @Before
    public void startServerAndServices() throws Exception {
        screen = new MainScreen().start(true);
    }

    @After
    public void stopServer() {
        screen.stop();
    }

    @Test
    public void theSearchScreenFindsChannelsByPartOfTheirNameAndReturnsThePickToPlay() throws Exception {
        // As the now-playing page marks a favourite.
        final ContentValues favorite = new ContentValues();
        // Channel 1012 is marked a favourite, so the search screen has one channel to list before
        // anything is typed.
        favorite.put("favorite", 1);
        screen.app.getContentResolver().update(SimpleProviderUtils.getContentUri(screen.app, RadioChannelsProvider.class,
                RadioChannelsProvider.RadioChannelTable.class), favorite, "channel_id = 1012", null);

        shadowOf(screen.activity).clickMenuItem(R.id.fragment__radio_regions__action__external_search);
        final ShadowActivity.IntentForResult request = shadowOf(screen.activity).getNextStartedActivityForResult();
        // The search screen runs in its own activity, built from the intent the menu click started
        // for result.
        final DialogWhenLargeActivity dialog = Robolectric.buildActivity(DialogWhenLargeActivity.class, request.intent).setup().get();
        // The search fragment must be the dialog activity's first fragment.
        final RadioChannelsFragment search = (RadioChannelsFragment) dialog.getSupportFragmentManager().getFragments().get(0);
        final SearchView box = (SearchView) shadowOf(dialog).getOptionsMenu()
                .findItem(R.id.fragment__radio_channels__action__search).getActionView();

        // Before anything is typed: the favourites.
        waitUntil("the favourites are shown", () -> texts(search).contains("La Tapatía"));
        // texts gives each row's texts in row order, the channel name and then its region, so one
        // favourite makes two entries.
        assertEquals(Arrays.asList("La Tapatía", "Jalisco"), texts(search));

        // Passing false sets the text without submitting it. The lower-case query matches names
        // that start with capitals, so the match ignores case.
        box.setQuery("radio c", false);
        waitUntil("the channels found are shown", () -> texts(search).contains("Radio Centro"));
        assertEquals(Arrays.asList("Radio Capital", "Ciudad de México", "Radio Centro", "Ciudad de México"), texts(search));

        row(search.getRecyclerView(), "Radio Centro").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // Robolectric does not carry a result from one activity to another, so the dialog's result
        // code and intent are handed to the main activity by hand.
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        // The chosen row's channel id must reach the player's next PLAY command.
        assertEquals(1003L, screen.nextPlayCommand().getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1));
    }

    /**
     * True if any captured log message contains the text; the log builds up over the whole test,
     * so a match can come from any earlier step.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.msg.contains(text)) return true;
        return false;
    }

    @Test
    public void theRegionsPagesSearchBoxFindsChannelsPlaysThePickAndOpensTheNowPlayingPage() throws Exception {
        final RadioRegionsFragment regions = (RadioRegionsFragment) screen.radioPageContent();
        final SearchView box = regions.getView().findViewById(R.id.search);

        box.setQuery("radio c", false);
        waitUntil("the channels found are shown", () -> texts(regions).contains("Radio Centro"));
        // On the regions page the search box's own text is among the texts, so the query comes
        // first.
        assertEquals(Arrays.asList("radio c", "Radio Capital", "Ciudad de México", "Radio Centro", "Ciudad de México"),
                texts(regions));

        // The keyboard's editing hides the list's ads, and its end shows them again: the banner
        // comes back from the cache, not destroyed.
        final InputConnection input = ((SearchViewEx) box).getSearchViewSearchAutoCompleteEx().onCreateInputConnection(new EditorInfo());
        waitUntil("the ad row is gone", () -> logged("#onAdViewHolderRecycled()"));
        input.finishComposingText();
        waitUntil("the ad row is back", () -> logged("Getting AdView #0 from cache"));
        // No message containing "destroying" has been logged so far, so the banner was reused
        // rather than rebuilt.
        assertFalse(logged("destroying"));

        // An empty query brings back the regions list, with upper-case region names each followed
        // by a station count.
        box.setQuery("", false);
        waitUntil("the regions are back", () -> texts(regions).contains("JALISCO"));
        assertEquals(Arrays.asList("CIUDAD DE MÉXICO", "3 stations", "JALISCO", "2 stations", "NUEVO LEÓN", "2 stations"),
                texts(regions));

        box.setQuery("tapat", false);
        waitUntil("the channel found is shown", () -> texts(regions).contains("La Tapatía"));
        // A single click both sends a PLAY command and starts an activity; both are checked below.
        row(regions.getRecyclerView(), "La Tapatía").performClick();
        assertEquals(1012L, screen.nextPlayCommand().getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1));
        final Intent nowPlaying = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), nowPlaying.getComponent().getClassName());
        // The started MainActivity must open on the now-playing tab.
        assertEquals(MainActivity.PAGE_NOW_PLAYING, nowPlaying.getIntExtra(MainActivity.EXTRA_CURRENT_TAB_INDEX, -1));
    }
}
