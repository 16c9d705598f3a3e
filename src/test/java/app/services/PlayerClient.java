package app.services;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import app.ServiceRunner;
import app.providers.RadioChannelsProvider;

import com.brideria.radiostreams.core.radio.Radio;

import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.wls.RadioChannelsUpdaterBinder;
import bratania.android.wls.ServiceCallback;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A bound client of the player, for tests: it records the radio state of each state message the
 * service sends (and the last bundle that tells playing), and waits (at most a minute) for a condition while started services get their commands.
 */
public final class PlayerClient extends ServiceCallback.Stub {

    public final List<Radio.RadioState> states = new CopyOnWriteArrayList<>();
    /** The state bundle of the last message that told playing. */
    public volatile Bundle playing;
    public final RadioChannelPlayerService service;
    private final ServiceRunner services;

    public PlayerClient(ServiceRunner services) throws Exception {
        this.services = services;
        service = services.get(RadioChannelPlayerService.class);
        RadioChannelsUpdaterBinder.Stub.asInterface(service.onBind(null)).registerCallback(this);
    }

    /** Loads the shipped regions and channels through the updater, as the app's start does. */
    public static void loadChannels(Context context, ServiceRunner services) throws Exception {
        RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(context).start();
        services.runStartedServices(RadioChannelPlayerService.class);
    }

    /** Stores a row of the player's data (a table of RadioChannelsProvider), as column, value, column, value... */
    public static void insert(Context context, Class<?> table, Object... columnsAndValues) {
        final ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        context.getContentResolver().insert(SimpleProviderUtils.getContentUri(context, RadioChannelsProvider.class, table), values);
    }

    /** The state bundle the screens read, or null when no task plays. */
    public Bundle state() throws Exception {
        return RadioChannelsUpdaterBinder.Stub.asInterface(service.onBind(null)).getState("PLAYER_STATE");
    }

    public Radio.RadioState radioState() throws Exception {
        final Bundle state = state();
        return state != null ? (Radio.RadioState) state.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE) : null;
    }

    public void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting until " + what + "; states " + states);
            services.runStartedServices(RadioChannelPlayerService.class);
            // The looper's clock goes on with the real one, so delayed messages come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    public void waitUntilPlaying() throws Exception {
        waitUntil("playing", () -> radioState() == Radio.RadioState.RADIO_STATE_PLAYING);
    }

    /** Until the task has ended: no state bundle, and the last state message says stopped. */
    public void waitUntilStopped() throws Exception {
        waitUntil("stopped", () -> state() == null && !states.isEmpty()
                && states.get(states.size() - 1) == Radio.RadioState.RADIO_STATE_STOPPED);
    }

    @Override
    public void onStateChanged(int state) {
    }

    @Override
    public void onMessageReceived(Message msg) {
        states.add((Radio.RadioState) msg.getData().getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE));
        if (states.get(states.size() - 1) == Radio.RadioState.RADIO_STATE_PLAYING) playing = msg.getData();
    }
}
