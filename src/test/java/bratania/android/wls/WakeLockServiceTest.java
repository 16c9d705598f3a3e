/*
 * Checks when a WakeLockService sends a task's post pending intents, compared with its state
 * reports. A MediaVolumeUpdaterService is built with a command carrying one pending intent. A
 * callback is registered through the service's binder, and a task that sends the command's pending
 * intents is handed to executeTask. The callback records how many broadcasts exist at the first
 * state -1 that follows a -2, and releases a latch. The test expects exactly one broadcast at that
 * point.
 */
package bratania.android.wls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Message;

import app.services.MediaVolumeUpdaterService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WakeLockServiceTest {

    /**
     * A task as JobService's jobs are: it sends its command's post pending intents when its work
     * is done. The service reports idle only after the task has ended, so a client told "idle"
     * finds them sent.
     */
    @Test
    public void postPendingIntentsAreSentOnceTheTaskHasEnded() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final PendingIntent done = PendingIntent.getBroadcast(app, 0, new Intent("test.DONE"), PendingIntent.FLAG_IMMUTABLE);
        final Intent command = MediaVolumeUpdaterService.MediaVolumeIntentBuilder.forVolumeUp(app)
                .addPostPendingIntents(done).getIntent();
        // The service is only created, not started. Tasks are handed to it directly below.
        final WakeLockService service = Robolectric.buildService(MediaVolumeUpdaterService.class, command).create().get();

        // A one-element array so the anonymous callback can change it. Its value is -1 until a -2
        // state is seen, -2 after that, and then the broadcast count.
        final int[] broadcastsWhenIdle = {-1};
        final CountDownLatch idle = new CountDownLatch(1);
        // asInterface wraps the binder that onBind returns, and the callback is registered through
        // it.
        RadioChannelsUpdaterBinder.Stub.asInterface(service.onBind(command)).registerCallback(new ServiceCallback.Stub() {
            @Override
            public void onStateChanged(int state) {
                // Only a -1 that comes after a -2 is counted, so a -1 reported before the task
                // starts does not release the latch early.
                if (state == -1 && broadcastsWhenIdle[0] == -2) {
                    broadcastsWhenIdle[0] = shadowOf(app).getBroadcastIntents().size();
                    idle.countDown();
                } else if (state == -2) broadcastsWhenIdle[0] = -2;
            }

            @Override
            public void onMessageReceived(Message msg) {
            }
        });
        // The task is built from the same command, so sendPostPendingIntents sends the pending
        // intent attached to it.
        service.executeTask(new ServiceTask(command, 0, 1) {
            @Override
            public void run() {
                // The send is skipped if the task was interrupted or cancelled.
                if (!isInterrupted() && !isCancelled()) sendPostPendingIntents();
            }
        });

        // Waits at most five seconds, whichever thread the callback arrives on. A false result
        // fails the test instead of hanging it.
        assertTrue(idle.await(5, TimeUnit.SECONDS));
        // One broadcast already present when the -1 arrives shows the send came before the report.
        assertEquals(1, broadcastsWhenIdle[0]);
        assertEquals("test.DONE", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
