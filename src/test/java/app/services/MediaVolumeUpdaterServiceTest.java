/*
 * Presses the widget volume buttons by sending their PendingIntents, runs
 * MediaVolumeUpdaterService with the command each delivers, and checks both the music stream
 * volume and the states a bound callback receives. Each run binds a StateRecorder, starts the
 * command, waits for the service to go busy and back to idle, then destroys it.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Message;

import bratania.android.wls.RadioChannelsUpdaterBinder;
import bratania.android.wls.ServiceCallback;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MediaVolumeUpdaterServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Records the states a bound client gets; {@link #idleAgain} opens when the service is idle after being busy. */
    private static final class StateRecorder extends ServiceCallback.Stub {
        /**
         * A copy-on-write list, because callbacks can arrive on a thread other than the test
         * thread that reads them.
         */
        final List<Integer> states = new CopyOnWriteArrayList<Integer>();
        final CountDownLatch idleAgain = new CountDownLatch(1);

        @Override
        public void onStateChanged(int state) {
            states.add(state);
            // The latch opens only on an idle state (-1) seen after a busy one (-2). The first -1,
            // sent at registration, therefore does not release the wait.
            if (state == -1 && states.contains(-2)) idleAgain.countDown();
        }

        @Override
        public void onMessageReceived(Message msg) {
        }
    }

    /**
     * Sends a widget button's PendingIntent, starts the service with the command it delivers, as
     * the system would, and waits until the service reports idle.
     */
    private ServiceController<MediaVolumeUpdaterService> run(PendingIntent button, StateRecorder recorder) throws Exception {
        // Sending the PendingIntent only queues a started service. The test reads that intent and
        // builds the service itself with it.
        button.send();
        final Intent command = shadowOf(app).getNextStartedService();
        final ServiceController<MediaVolumeUpdaterService> controller =
                Robolectric.buildService(MediaVolumeUpdaterService.class, command).create();
        // The callback is registered before startCommand, so it sees the initial state and the
        // whole busy/idle sequence.
        RadioChannelsUpdaterBinder.Stub.asInterface(controller.get().onBind(command)).registerCallback(recorder);
        controller.startCommand(0, 1);
        // Waits at most five seconds for the service to return to idle.
        assertTrue(recorder.idleAgain.await(5, TimeUnit.SECONDS));
        // Idling the main looper lets posted work run before the service is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.destroy();
    }

    @Test
    public void volumeButtonsRaiseAndLowerMusicVolume() throws Exception {
        final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting from 5, one press up gives 6 and two presses down then give 4.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        run(MediaVolumeUpdaterService.MediaVolumeIntentBuilder.forVolumeUp(app)
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT), new StateRecorder());
        assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        run(MediaVolumeUpdaterService.MediaVolumeIntentBuilder.forVolumeDown(app)
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT), new StateRecorder());
        run(MediaVolumeUpdaterService.MediaVolumeIntentBuilder.forVolumeDown(app)
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT), new StateRecorder());
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void registeredCallbackGetsStateAtOnceThenBusyAndIdleAndServiceStopsItself() throws Exception {
        final StateRecorder recorder = new StateRecorder();
        final ServiceController<MediaVolumeUpdaterService> controller = run(MediaVolumeUpdaterService.MediaVolumeIntentBuilder
                .forVolumeUp(app).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT), recorder);

        // -1 on registration, -2 while working, and -1 again when done.
        assertEquals(Arrays.asList(-1, -2, -1), recorder.states);
        // The service must have called stopSelf itself once its work was done.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
