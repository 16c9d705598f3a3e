/*
 * Tests the player service end to end against the local stub server: playing a channel, falling
 * back across its stream URLs, the sleep timer, and playing a podcast episode. Commands are sent
 * through PlayerIntentBuilder. A PlayerClient records the states the service reports and waits for
 * playing or stopped. Some tests first rewrite rows of the channel URL table through the content
 * provider, to make a stream dead or change its scheme. The server keeps the dead-stream reports
 * it receives, and the fallback test reads them back.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.ServiceRunner;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;

import com.brideria.radiostreams.core.radio.Radio;

import bratania.android.simpleprovider.SimpleProviderUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import offline.radio.mexico.R;
import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelPlayerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner services = new ServiceRunner();
    private LocalServer server;
    private PlayerClient player;

    @Before
    public void startServerAndPlayer() throws Exception {
        server = LocalServer.startAsProxy();
        PlayerClient.loadChannels(app, services);
        player = new PlayerClient(services);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The title and subtitle the foreground notification shows. */
    private String notificationText() {
        // Inflates the RemoteViews of the last foreground notification into real views and joins
        // title and subtitle with " / ". For channel 1001 this gives "Radio Capital / Ciudad de
        // México".
        final Notification notification = shadowOf(player.service).getLastForegroundNotification();
        final View view = notification.contentView.apply(app, null);
        return ((TextView) view.findViewById(R.id.text__title)).getText() + " / "
                + ((TextView) view.findViewById(R.id.text__subtitle)).getText();
    }

    @Test
    public void playReachesPlayingWithTheChannelsNotificationAndStateThenPauseStopsIt() throws Exception {
        RadioChannelPlayerService.PlayerIntentBuilder.playChannel(app, 1001).start();
        player.waitUntilPlaying();

        final Bundle state = player.state();
        assertEquals(1001L, state.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID));
        assertEquals("Radio Capital", state.getCharSequence(RadioChannelPlayerService.EXTRA_CHANNEL_DISPLAY_NAME).toString());
        assertEquals("Radio Capital / Ciudad de México", notificationText());
        // While 1001 plays it is stored as the last playing stream; after the pause the stored
        // value is -1.
        assertEquals(1001L, AppSettings.getLastPlayingStreamId(app));

        RadioChannelPlayerService.PlayerIntentBuilder.pausePlayer(app).start();
        player.waitUntilStopped();
        // Pausing also takes the service out of the foreground.
        assertTrue(shadowOf(player.service).isForegroundStopped());
        assertEquals(-1L, AppSettings.getLastPlayingStreamId(app));
    }

    @Test
    public void aDeadFirstUrlFallsBackToTheNextAndWhenAllFailTheStateIsErrorAndTheyAreReported() throws Exception {
        RadioChannelPlayerService.PlayerIntentBuilder.playChannel(app, 1002).start();
        player.waitUntilPlaying();
        // Channel 1002 reaches PLAYING, but only after an ERROR from its first URL.
        assertTrue(player.states.contains(Radio.RadioState.RADIO_STATE_ERROR));
        // The report arrives asynchronously, so the test waits for it. Its text shows the host,
        // radio_id 1002 and stream_id 0.
        player.waitUntil("the report", () -> server.getDeadStreamReports().size() == 1);
        assertEquals("[www.service-two.example radio_id=1002 stream_id=0]", server.getDeadStreamReports().toString());

        // Radio Nuevo León's only stream goes dead.
        final ContentValues dead = new ContentValues();
        // Channel 1021 has a single URL, so replacing it with a dead one leaves nothing to fall
        // back to.
        dead.put("url", "http://radio-nl.stream.example/offline.mp3");
        app.getContentResolver().update(SimpleProviderUtils.getContentUri(app, RadioChannelsProvider.class,
                RadioChannelsProvider.ChannelUrlTable.class), dead, "channel_id=?", new String[]{"1021"});
        // Clears the recorded states so the assertions below see only channel 1021's run.
        player.states.clear();
        RadioChannelPlayerService.PlayerIntentBuilder.playChannel(app, 1021).start();
        player.waitUntilStopped();
        // The state list is the failure message, so a failed assertion shows the sequence that
        // occurred.
        assertTrue(player.states.toString(), player.states.contains(Radio.RadioState.RADIO_STATE_ERROR));
        assertFalse(player.states.contains(Radio.RadioState.RADIO_STATE_PLAYING));
        player.waitUntil("the report", () -> server.getDeadStreamReports().size() == 2);
        // The second report, at index 1, belongs to radio 1021.
        assertEquals(1021L, server.getDeadStreamReports().get(1).radioId);
    }

    @Test
    public void aDeadMmsUrlFallsBackToAnHttpOneThatPlays() throws Exception {
        // Stereo Joya's dead first stream is an mms one.
        final ContentValues mms = new ContentValues();
        mms.put("url", "mms://stereo-joya.stream.example/offline.mp3");
        // The row is matched by its old url, so only that stream changes its scheme to mms.
        app.getContentResolver().update(SimpleProviderUtils.getContentUri(app, RadioChannelsProvider.class,
                RadioChannelsProvider.ChannelUrlTable.class), mms, "url=?", new String[]{"http://stereo-joya.stream.example/offline.mp3"});
        RadioChannelPlayerService.PlayerIntentBuilder.playChannel(app, 1002).start();
        // Waits for either outcome, so a failed fallback ends in the assertion with its state list
        // instead of a timeout.
        player.waitUntil("playing or stopped", () -> player.radioState() == Radio.RadioState.RADIO_STATE_PLAYING
                || player.states.contains(Radio.RadioState.RADIO_STATE_STOPPED));
        assertEquals(player.states.toString(), Radio.RadioState.RADIO_STATE_PLAYING, player.radioState());
        // Pauses and waits for the stop, so no stream is left open when the server stops.
        RadioChannelPlayerService.PlayerIntentBuilder.pausePlayer(app).start();
        player.waitUntilStopped();
    }

    @Test
    public void theSleepTimerStopsPlaybackWhenItsTimeIsReached() throws Exception {
        RadioChannelPlayerService.PlayerIntentBuilder.playChannel(app, 1011).start();
        player.waitUntilPlaying();

        // With stopTime set to now + 2000 ms, the check below accepts a stop in [stopTime,
        // stopTime + 30000).
        final long stopTime = System.currentTimeMillis() + 2000;
        RadioChannelPlayerService.PlayerIntentBuilder.updateStopTime(app, stopTime).start();
        player.waitUntilStopped();
        // Well before the stream's own end, a minute after it began.
        final long stoppedAt = System.currentTimeMillis();
        assertTrue(stoppedAt >= stopTime && stoppedAt < stopTime + 30000);
        // A stop by the timer counts as a clean stop, so no ERROR state may appear.
        assertFalse(player.states.contains(Radio.RadioState.RADIO_STATE_ERROR));
    }

    @Test
    public void aPodcastEpisodePlaysByItsIdUntilItEnds() throws Exception {
        // Podcast 7 and episode 70 are inserted directly, with no updater involved.
        PlayerClient.insert(app, RadioChannelsProvider.PodcastTable.class, "_id", 7, "title", "Ciencia");
        PlayerClient.insert(app, RadioChannelsProvider.PodcastEpisodeTable.class, "_id", 70, "podcast_id", 7,
                "title", "El átomo", "uri", "http://podcasts.stream.example/episodes/ciencia-1.mp3");

        RadioChannelPlayerService.PlayerIntentBuilder.playEpisode(app, 70).start();
        // The file is short (15 s): it plays, then the task ends with it.
        player.waitUntilPlaying();
        // The playing bundle carries player type 1 and the episode id 70.
        assertEquals(1, player.playing.getInt(RadioChannelPlayerService.EXTRA_PLAYER_TYPE));
        assertEquals(70L, player.playing.getLong(RadioChannelPlayerService.EXTRA_EPISODE_ID));
        // The foreground ends with the episode, which shows playback ran to the end.
        player.waitUntil("the episode ends", () -> shadowOf(player.service).isForegroundStopped());
    }
}
