/*
 * Tests the podcasts page of MainActivity against a local proxy server, with a ServiceRunner that
 * runs services inside the test. The set-up loads only the podcast list: it runs the all-podcasts
 * updater by hand and discards every other started-service intent, then opens the activity at the
 * podcasts page and keeps its PodcastsFragment. The tests click rows, run the services those
 * clicks start, and poll the main looper until the titles or playing markers in the page's
 * RecyclerView match. The tear-down pauses the player and runs that command, then stops the
 * server.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import app.ServiceRunner;
import app.activities.MainActivity;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import bratania.android.wls.RadioChannelsUpdaterBinder;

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
import org.robolectric.shadows.ShadowLog;

import offline.radio.mexico.R;
import stubs.server.LocalServer;

/**
 * The podcasts page of the main screen with the local server: the country's podcasts, a podcast's
 * episodes, an episode played, and back.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastsFragmentTest {

    private static final int PODCAST_TITLE = R.id.adapter__podcasts__list_item__podcast__text__title;
    private static final int EPISODE_TITLE = R.id.adapter__podcast_episode__list_item__episode__text__title;
    /**
     * Expected podcast titles, in the order the list shows them.
     */
    private static final List<String> PODCASTS = Arrays.asList("Ciencia en Corto", "Historias de la Ciudad");
    /**
     * Expected episodes of Historias de la Ciudad, top to bottom.
     */
    private static final List<String> EPISODES = Arrays.asList("Coyoacán", "El Zócalo", "Los canales de Xochimilco");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner services = new ServiceRunner();
    private LocalServer server;
    private MainActivity main;
    /**
     * Set in the set-up; every title and row is read from its RecyclerView, which shows either the
     * podcasts or one podcast's episodes.
     */
    private PodcastsFragment page;

    @Before
    public void loadPodcastsAndOpenThePage() throws Exception {
        // Started first, so every request the updater and the page make below goes through it.
        server = LocalServer.startAsProxy();
        // Created before the activity exists, so they are bindable when its pages bind them.
        services.get(RadioChannelsUpdaterService.class);
        services.get(RadioChannelPlayerService.class);
        // The selection lives in fad7's state map under a constant key, for the whole JVM.
        new PodcastsFragment().getStateBundle().clear();

        // The podcasts only: the per-podcast updaters this run starts are dropped, so no episode
        // is loaded before a podcast's click.
        PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(app).start();
        // The intent the builder just queued is taken off the queue and handed straight to
        // onStartCommand, so the updater runs here and not through runStartedServices.
        final Intent all = shadowOf(app).getNextStartedService();
        services.get(PodcastUpdaterService.class).onStartCommand(all, 0, 1);
        // Waits for the updater's work to finish before the queue is drained, so the podcasts are
        // in the database when the activity opens.
        services.waitUntilIdle(services.get(PodcastUpdaterService.class));
        while (shadowOf(app).getNextStartedService() != null) ;

        // The navigator's intent opens the main screen at the podcasts page.
        main = Robolectric.buildActivity(MainActivity.class, new MainActivity.ActivityNavigator(app)
                .setTabIndex(MainActivity.PAGE_PODCASTS).getIntent()).setup().get();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof PodcastsFragment) page = (PodcastsFragment) f;
        // Fails the set-up if no PodcastsFragment was attached, since every test reads through
        // page.
        assertNotNull(page);
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    @After
    public void stopPlayerAndServer() throws Exception {
        // Pausing and then running the started services delivers the pause to the player, so no
        // playback outlives the test.
        RadioChannelPlayerService.PlayerIntentBuilder.pausePlayer(app).start();
        services.runStartedServices();
        server.stop();
    }

    @Test
    public void podcastsOfTheCountryAreListed() throws Exception {
        awaitTitles(PODCAST_TITLE, PODCASTS);
        // The list's cursor handed again stays open.
        MainScreen.leaveAndOpenAgain(main);
        // After the pause, stop, restart, start and resume cycle, both titles must still be
        // listed; a closed cursor would leave the list empty.
        awaitTitles(PODCAST_TITLE, PODCASTS);
    }

    @Test
    public void podcastClickListsItsEpisodesLoadedFromTheServer() throws Exception {
        // None of its episodes is in the database before the click (see the set-up).
        openEpisodesOfHistorias();
        MainScreen.leaveAndOpenAgain(main);
        // The episode list must also survive the cycle, as the podcast list does above.
        awaitTitles(EPISODE_TITLE, EPISODES);
    }

    @Test
    public void episodeClickPlaysItAndMarksItPlaying() throws Exception {
        openEpisodesOfHistorias();
        row(EPISODE_TITLE, "El Zócalo").performClick();
        // MainActivity turns the broadcast into the player's command; the player keeps playing.
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the commands the click led to, so the player receives the play command for the
        // episode.
        services.runStartedServices(RadioChannelPlayerService.class);

        // Read as the page reads it, through the player's binder.
        final RadioChannelsUpdaterBinder player = RadioChannelsUpdaterBinder.Stub.asInterface(
                services.get(RadioChannelPlayerService.class).onBind(null));
        // Polls for at most 501 extra rounds, each idling the main looper and sleeping 10 ms,
        // until the player and the list agree.
        for (int i = 0; ; i++) {
            // Reads the player's state bundle through the binder under the key "PLAYER_STATE"; it
            // is null until the player has published one.
            final Bundle state = player.getState("PLAYER_STATE");
            final View playing = row(EPISODE_TITLE, "El Zócalo")
                    .findViewById(R.id.adapter__podcast_episode__list_item__episode__image__playing_effect);
            final View other = row(EPISODE_TITLE, "Coyoacán")
                    .findViewById(R.id.adapter__podcast_episode__list_item__episode__image__playing_effect);
            // Passes only when the player reports episode 3011, El Zócalo's row shows its playing
            // marker, and Coyoacán's marker is gone.
            if (state != null && state.getLong(RadioChannelPlayerService.EXTRA_EPISODE_ID) == 3011L
                    && playing.getVisibility() == View.VISIBLE && other.getVisibility() == View.GONE)
                break;
            // The failure message gives the last state and whether El Zócalo was marked, to show
            // which side lagged.
            if (i > 500) fail("player state " + state + "; El Zócalo marked: " + (playing.getVisibility() == View.VISIBLE));
            idle();
        }
    }

    @Test
    public void backFromTheEpisodesShowsThePodcasts() throws Exception {
        openEpisodesOfHistorias();
        main.onBackPressed();
        // Back from the episodes must bring back the podcast list in its original order.
        awaitTitles(PODCAST_TITLE, PODCASTS);
        // Each list's banner stays cached while the other list shows, so neither is destroyed.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("destroying"));
    }

    /** Clicks Historias de la Ciudad, runs the updater its click starts, and waits for its episodes. */
    private void openEpisodesOfHistorias() throws Exception {
        // Waits for the podcasts, so the row clicked next exists.
        awaitTitles(PODCAST_TITLE, PODCASTS);
        row(PODCAST_TITLE, "Historias de la Ciudad").performClick();
        // Peeks rather than takes, so the update stays queued and runStartedServices below still
        // runs it.
        final Intent update = shadowOf(app).peekNextStartedService();
        assertNotNull("the click started no update", update);
        // The click must request an update of podcast 301, the id expected for Historias de la
        // Ciudad.
        assertEquals(301L, update.getLongExtra(PodcastUpdaterService.EXTRA_PODCAST_ID, -1));
        // Runs the queued update, which fetches the episodes from the local server.
        services.runStartedServices();
        awaitTitles(EPISODE_TITLE, EPISODES);
    }

    private void awaitTitles(int titleId, List<String> expected) throws Exception {
        // Loops until the titles match; from round 501 onward assertEquals fails with both lists
        // shown, unless the lists match at that moment, in which case the loop ends at its next
        // check.
        for (int i = 0; !expected.equals(titles(titleId)); i++) {
            if (i > 500) assertEquals(expected, titles(titleId));
            idle();
        }
    }

    private List<String> titles(int titleId) {
        final List<String> result = new ArrayList<>();
        final RecyclerView list = page.getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without the title view give null here and are skipped, so rows of another kind
            // do not break the read.
            final TextView title = list.getChildAt(i).findViewById(titleId);
            if (title != null) result.add(title.getText().toString());
        }
        return result;
    }

    private View row(int titleId, String title) {
        final RecyclerView list = page.getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView view = list.getChildAt(i).findViewById(titleId);
            // contentEquals compares the shown CharSequence directly; the error lists the visible
            // titles to show what was there instead.
            if (view != null && title.contentEquals(view.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + title + " in " + titles(titleId));
    }

    /**
     * Runs the main looper's queued work, then sleeps so that background threads such as loaders
     * can advance before the next check.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
