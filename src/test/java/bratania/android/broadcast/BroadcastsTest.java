/*
 * Checks that Broadcasts builds an IntentFilter from optional categories plus any number of
 * actions. It also checks that a broadcast sent through its helper is bound to the app's own
 * package and reaches the receiver registered through Broadcasts. A receiver that demands a
 * permission the app does not hold gets nothing.
 */
package bratania.android.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {

    /**
     * Keeps the last intent delivered, so null afterwards means the receiver was never called.
     */
    static class Recorder extends BroadcastReceiver {
        Intent received;

        @Override
        public void onReceive(Context context, Intent intent) {
            received = intent;
        }
    }

    @Test
    public void broadcastStaysInThePackageAndReachesOnlyPermittedReceivers() {
        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = Broadcasts.createIntentFilter(new String[]{"test.CATEGORY"}, "test.ONE", "test.TWO");
        assertTrue(filter.hasAction("test.ONE") && filter.hasAction("test.TWO") && filter.hasCategory("test.CATEGORY"));
        // Null categories and no actions must still give a filter, just an empty one.
        assertEquals(0, Broadcasts.createIntentFilter(null).countActions());

        Recorder internal = new Recorder();
        Recorder other = new Recorder();
        Broadcasts.registerReceiver(app, internal, Broadcasts.createIntentFilter(null, "test.TWO"));
        // Registered directly with a permission the sender is not expected to hold, so the system
        // must hold the broadcast back from it.
        app.registerReceiver(other, Broadcasts.createIntentFilter(null, "test.TWO"), "other.PERMISSION", null);

        Broadcasts.sendBroadcast(app, "test.TWO");
        // Robolectric delivers to registered receivers through the main looper, so without this
        // idle both receivers would still show null.
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        // The helper sets the sent intent's package to the app's own package name.
        assertEquals(app.getPackageName(), sent.getPackage());
        assertEquals("test.TWO", internal.received.getAction());
        assertNull(other.received);
    }
}
