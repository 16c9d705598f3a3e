/*
 * Robolectric tests for the audio effects screen. They check that it lists the equalizer's bands
 * and presets, and that closing it leaves no callback registered with the player service. They
 * also check that a band level and a bass boost strength set by taps are stored in
 * AudioEffectsProvider. The player applies the stored settings on its own audio session only while
 * the feature is unlocked. The device effects come from the DeviceAudioEffects shadows, whose
 * static MADE list is shared across tests and cleared before each one. The stored-settings tests
 * keep a fixed order: open the screen, tap, destroy the screen, run the started services, wait for
 * storage, then play a channel.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.ServiceRunner;
import app.activities.DialogWhenLargeActivity;
import app.providers.AudioEffectsProvider;
import app.providers.RadioChannelsProvider;
import app.services.PlayerClient;
import app.services.RadioChannelPlayerService;
import app.utils.AppSettings;

import bratania.android.wls.RadioChannelsUpdaterBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import offline.radio.mexico.R;
import stubs.server.LocalServer;

/**
 * All four shadows are needed together. Recorded notes each effect with its session, Engine gives
 * the equalizer five bands and two presets, and Strength and VirtualizerStrength let a strength be
 * set from 0.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceAudioEffects.Recorded.class, DeviceAudioEffects.Engine.class, DeviceAudioEffects.Strength.class,
        DeviceAudioEffects.VirtualizerStrength.class})
public class AudioEffectsFragmentTest {

    // Ties together the channel row and the URL row that playChannel inserts, and is the id the
    // play intent asks for.
    private static final long CHANNEL_ID = 1005;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner services = new ServiceRunner();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // MADE is static and outlives a test, so it is cleared to let playChannel see only the
        // effects made in this one.
        DeviceAudioEffects.MADE.clear();
        server = LocalServer.startAsProxy();
        services.get(RadioChannelPlayerService.class);
        // The screen's own silent session: Robolectric's player plays any source it is told of.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void tearDown() throws Exception {
        // Pauses whatever a test played and runs that intent before the server is stopped.
        RadioChannelPlayerService.PlayerIntentBuilder.pausePlayer(app).start();
        services.runStartedServices();
        server.stop();
    }

    private ActivityController<DialogWhenLargeActivity> openScreen() {
        // show() only starts an activity intent. The screen is built from that intent, and the
        // looper is idled so the lists are filled before a test reads them.
        AudioEffectsFragment.show(app);
        final ActivityController<DialogWhenLargeActivity> screen = Robolectric.buildActivity(
                DialogWhenLargeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** A tap, at a place given as a fraction of the view's size. */
    private static void tap(View view, float x, float y) {
        // A down event then an up event at the same point. A seek bar takes this as a touch at
        // that position.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Position in pixels is the fraction times the view's size; for example, 0.75 on a
            // view 400 px wide gives x = 300.
            final MotionEvent event = MotionEvent.obtain(0, 0, action, x * view.getWidth(), y * view.getHeight(), 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void theScreenListsTheEqualizersBandsAndPresets() {
        final DialogWhenLargeActivity screen = openScreen().get();

        final RecyclerView bands = screen.findViewById(R.id.recycler__equalizer);
        final List<String> frequencies = new ArrayList<>();
        for (int i = 0; i < bands.getChildCount(); i++)
            frequencies.add(((TextView) bands.getChildAt(i).findViewById(R.id.text__frequency)).getText().toString());
        // The labels follow Engine's CENTER_FREQUENCIES in milliHertz. For example, 60_000 shows
        // as "60\nHz", and 3_600_000, that is 3600 Hz, shows as "3\nkHz" with the fraction
        // dropped.
        assertEquals(Arrays.asList("60\nHz", "230\nHz", "910\nHz", "3\nkHz", "14\nkHz"), frequencies);

        final Spinner presets = screen.findViewById(R.id.spinner__presets);
        final List<Object> names = new ArrayList<>();
        for (int i = 0; i < presets.getCount(); i++) names.add(presets.getItemAtPosition(i));
        // Engine's two presets plus a "Custom" entry added by the screen. Position 0 is selected
        // because Engine starts at preset 0.
        assertEquals(Arrays.asList("Normal", "Rock", "Custom"), names);
        assertEquals(0, presets.getSelectedItemPosition());
    }

    @Test
    public void theClosedScreenLeavesNoCallbackWithThePlayer() throws Exception {
        // As on a device, an unbound connection hears no onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        final ActivityController<DialogWhenLargeActivity> screen = openScreen();
        // While the screen is open, exactly one callback is registered with the player service.
        assertEquals(1, ServiceRunner.callbacks(services.get(RadioChannelPlayerService.class)).size());
        // Runs the whole teardown, then idles the looper so the unbind is processed.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // With onServiceDisconnected turned off, the list empties only if the screen removes its
        // callback itself while closing.
        assertTrue(ServiceRunner.callbacks(services.get(RadioChannelPlayerService.class)).isEmpty());
    }

    /**
     * Raises the second band and the bass boost on the screen, leaves it, and waits until the
     * settings are stored. Returns the level and the strength the screen shows.
     */
    private short[] setBandLevelAndBassBoostOnTheScreen() throws Exception {
        final ActivityController<DialogWhenLargeActivity> controller = openScreen();
        // The second row is band index 1, the band checked later in the stored and applied levels.
        final View row = ((RecyclerView) controller.get().findViewById(R.id.recycler__equalizer)).getChildAt(1);
        final SeekBar band = row.findViewById(R.id.seek_bar__frequency), bass = controller.get().findViewById(R.id.seek_bar__bass_boost);
        // Taps through the row rather than the seek bar itself. The later checks only need the
        // resulting level to be above 0.
        tap(row, 0.5f, 0.25f);
        // Three quarters along the bass boost bar, so the strength ends up above 0.
        tap(bass, 0.75f, 0.5f);
        // Leaving the screen is what stores the settings; the services it started are then run.
        controller.pause().stop().destroy();
        services.runStartedServices();
        // loadSettings answers null until the bass boost row exists. Polls about 500 times at 10
        // ms, roughly 5 s, because the write does not finish on this thread.
        for (int i = 0; AudioEffectsProvider.loadSettings(app, AudioEffectsProvider.AudioEffectsTable.TYPE_BASS_BOOST) == null; i++) {
            if (i > 500) fail("the settings were not stored");
            Thread.sleep(10);
        }
        // A band's progress is its level above the engine's minimum, -1500 mB.
        return new short[]{(short) (band.getProgress() - 1500), (short) bass.getProgress()};
    }

    /** Plays a channel of the local server and returns the effects on the player's audio session once it has one. */
    private List<AudioEffect> playChannel() throws Exception {
        // Inserts a region, a channel in region 101, and one URL for CHANNEL_ID, so the player has
        // a stream on the local server to open.
        PlayerClient.insert(app, RadioChannelsProvider.RegionTable.class, "_id", 101, "display_name", "Ciudad de México");
        PlayerClient.insert(app, RadioChannelsProvider.RadioChannelTable.class, "channel_id", CHANNEL_ID, "display_name", "Ibero", "region_id", 101);
        PlayerClient.insert(app, RadioChannelsProvider.ChannelUrlTable.class, "channel_id", CHANNEL_ID, "id", 5005,
                "url", "http://ibero.stream.example/live.mp3", "type", "audio/mpeg", "item_order", 0);

        RadioChannelPlayerService.PlayerIntentBuilder.playChannel(app, CHANNEL_ID).start();
        // Runs only the player service's started intents.
        services.runStartedServices(RadioChannelPlayerService.class);
        // Gets the player's binder by calling onBind(null) directly and wraps it to ask for the
        // audio session.
        final RadioChannelsUpdaterBinder player = RadioChannelsUpdaterBinder.Stub.asInterface(
                services.get(RadioChannelPlayerService.class).onBind(null));
        int session;
        // A session id of 0 or below means the player has none yet. Polls up to about 1000 times
        // at 10 ms, idling the main looper each time.
        for (int i = 0; (session = player.getAudioSessionId("AUDIO_SESSION_ID")) <= 0; i++) {
            if (i > 1000) fail("the player never got an audio session");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        final List<AudioEffect> result = new ArrayList<>();
        // Keeps only effects made on the player's session, which leaves out any made for the
        // screen's own silent session.
        for (Map.Entry<Integer, AudioEffect> made : DeviceAudioEffects.MADE)
            if (made.getKey() == session) result.add(made.getValue());
        return result;
    }

    @Test
    public void levelsSetOnTheScreenAreStoredAndThePlayerAppliesThemWhileTheFeatureIsUnlocked() throws Exception {
        // The feature is unlocked before the screen opens and the levels are set.
        AppSettings.FeatureSettings.setAudioEffectsEnabled(app, true);
        final short[] shown = setBandLevelAndBassBoostOnTheScreen();
        // Both values must be above 0 so they differ from the defaults: Engine's preset 0 has all
        // levels at 0, and Strength's default strength is 0.
        assertTrue(shown[0] > 0 && shown[1] > 0);
        final Equalizer.Settings equalizer = AudioEffectsProvider.loadSettings(app, AudioEffectsProvider.AudioEffectsTable.TYPE_EQUALIZER);
        // The same level must appear both in the equalizer settings at band 1 and in the
        // band-level map under key 1.
        assertEquals(shown[0], equalizer.bandLevels[1]);
        assertEquals(shown[0], (short) AudioEffectsProvider.loadBandLevels(app).get((short) 1));
        assertEquals(shown[1], ((BassBoost.Settings) AudioEffectsProvider.loadSettings(app,
                AudioEffectsProvider.AudioEffectsTable.TYPE_BASS_BOOST)).strength);

        final List<AudioEffect> applied = playChannel();
        // Three effects are expected on the player's session; the message lists them if the count
        // differs.
        assertEquals(applied.toString(), 3, applied.size());
        for (AudioEffect effect : applied) {
            assertTrue(effect.getEnabled());
            // Only the equalizer's band 1 and the bass boost strength are compared. The remaining
            // effect is only checked as enabled.
            if (effect instanceof Equalizer) assertEquals(shown[0], ((Equalizer) effect).getBandLevel((short) 1));
            if (effect instanceof BassBoost) assertEquals(shown[1], ((BassBoost) effect).getRoundedStrength());
        }
    }

    @Test
    public void thePlayerAppliesNoEffectsWhileTheFeatureIsLocked() throws Exception {
        AppSettings.FeatureSettings.setAudioEffectsEnabled(app, true);
        setBandLevelAndBassBoostOnTheScreen();
        // Locks the feature after the settings are stored, so stored settings exist but must not
        // be applied.
        AppSettings.FeatureSettings.setAudioEffectsEnabled(app, false);

        // No effect at all may be made on the player's session.
        assertEquals(0, playChannel().size());
    }
}
