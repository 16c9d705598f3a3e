/*
 * Tests page 0 of MainActivity, the regions and their channels, through MainScreen. A MainScreen
 * is built before each test, starting a local proxy server and creating the updater and player
 * services, and stopped after it. Each test starts the activity, with or without running the
 * updater and waiting for the regions, then polls with MainScreen.waitUntil and asserts on the
 * texts of radioPageContent, the view that page 0 shows. The tests cover the loading text and the
 * region list, a region's channels across a stop and restart and back, and a channel's click
 * reaching the player and marking the row.
 */
package app.fragments;

import static app.fragments.MainScreen.row;
import static app.fragments.MainScreen.texts;
import static app.fragments.MainScreen.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import offline.radio.mexico.R;

/**
 * Page 0 of the main screen: the regions, a region's channels, and a channel's click.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioChannelManagerFragmentTest {

    private MainScreen screen;

    @Before
    public void startServerAndServices() throws Exception {
        screen = new MainScreen();
    }

    @After
    public void stopServer() {
        // Destroys the player and stops the server, even when the test fails.
        screen.stop();
    }

    @Test
    public void regionsAreListedWithTheirStationCountsOnceTheUpdaterLoadedThem() throws Exception {
        // Without loading, the updater the page starts stays unrun, so the loading state can be
        // observed.
        screen.start(false);
        // The list is empty and the network up: the page starts the updater and tells its state meanwhile.
        waitUntil("the regions page starts the updater", () -> {
            // getAllStartedServices scans the queue without consuming it, so runServices below
            // still finds the update command.
            for (Intent intent : shadowOf(screen.app).getAllStartedServices())
                if (RadioChannelsUpdaterService.ACTION_UPDATE_ALL_REGIONS.equals(intent.getAction())) return true;
            return false;
        });
        // While the updater has not run, the page shows only the loading text.
        assertEquals(Arrays.asList(screen.app.getString(R.string.text__loading_radios)),
                texts(screen.radioPageContent()));

        screen.runServices();
        waitUntil("the regions are listed", () -> texts(screen.radioPageContent()).contains("JALISCO"));
        // texts flattens each row into its name and then its station count, so the three regions
        // give six strings.
        assertEquals(Arrays.asList("CIUDAD DE MÉXICO", "3 stations", "JALISCO", "2 stations", "NUEVO LEÓN", "2 stations"),
                texts(screen.radioPageContent()));
    }

    @Test
    public void aRegionsClickListsItsChannelsAndBackReturnsToTheRegions() throws Exception {
        screen.start(true);
        // Kept so the test can later check that back returns this same instance.
        final RadioRegionsFragment regions = (RadioRegionsFragment) screen.radioPageContent();

        row(regions.getRecyclerView(), "JALISCO").performClick();
        waitUntil("the region's channels are listed", () -> screen.radioPageContent() instanceof RadioChannelsFragment
                && texts(screen.radioPageContent()).contains("La Tapatía"));
        assertEquals(Arrays.asList("Radio Universidad de Guadalajara", "Jalisco", "La Tapatía", "Jalisco"),
                texts(screen.radioPageContent()));
        // The region's and the channels' cursors handed again stay open.
        MainScreen.leaveAndOpenAgain(screen.activity);
        // Lets the loaders deliver their cursors again before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Radio Universidad de Guadalajara", "Jalisco", "La Tapatía", "Jalisco"),
                texts(screen.radioPageContent()));

        screen.activity.onBackPressed();
        // Compares identity: back must restore the original regions fragment, not build a new one.
        waitUntil("the regions are back", () -> screen.radioPageContent() == regions);
        assertTrue(texts(regions).contains("JALISCO"));
    }

    @Test
    public void aChannelsClickStartsThePlayerWithThatChannelAndMarksItPlaying() throws Exception {
        screen.start(true);
        row(((RadioRegionsFragment) screen.radioPageContent()).getRecyclerView(), "JALISCO").performClick();
        waitUntil("the region's channels are listed", () -> screen.radioPageContent() instanceof RadioChannelsFragment
                && texts(screen.radioPageContent()).contains("La Tapatía"));
        final RadioChannelsFragment channels = (RadioChannelsFragment) screen.radioPageContent();

        row(channels.getRecyclerView(), "La Tapatía").performClick();
        // nextPlayCommand drops queued commands other than a play command and consumes the play
        // command it returns.
        final Intent play = screen.nextPlayCommand();
        // 1012 is the channel id expected for La Tapatía.
        assertEquals(1012L, play.getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1));

        // Delivered by hand because nextPlayCommand already took the command off the queue, so
        // runServices would never see it.
        screen.services.get(RadioChannelPlayerService.class).onStartCommand(play, 0, 1);
        // isShown holds only when the marker and every ancestor are visible, so a hidden row does
        // not pass.
        waitUntil("the playing channel is marked", () -> row(channels.getRecyclerView(), "La Tapatía")
                .findViewById(R.id.adapter__radio_channels__list_item__radio_channel__image__playing_effect).isShown());
    }
}
