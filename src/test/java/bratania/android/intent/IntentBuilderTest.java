/*
 * Checks IntentBuilder's post pending intents on a built Intent. The pending intents are attached,
 * read back, sent once, and then cleared. Sends are seen through Robolectric's record of
 * broadcasts.
 */
package bratania.android.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentBuilderTest {

    @Test
    public void postPendingIntentsAreAddedSentOnceAndCleared() {
        Application app = RuntimeEnvironment.getApplication();
        // A broadcast pending intent, so sending it shows up in the shadow application's broadcast
        // list with its action.
        PendingIntent done = PendingIntent.getBroadcast(app, 0, new Intent("test.DONE"), PendingIntent.FLAG_IMMUTABLE);
        Intent command = new IntentBuilder(app).addPostPendingIntents(done).build();

        // The single pending intent added to the builder is read back from the built intent.
        assertEquals(1, IntentBuilder.getPostPendingIntents(command).size());
        // Sending reports true when there was something to send.
        assertTrue(IntentBuilder.sendPostPendingIntents(command));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("test.DONE", shadowOf(app).getBroadcastIntents().get(0).getAction());

        IntentBuilder.clearPostPendingIntents(command);
        // After clearing, the getter gives null rather than an empty list.
        assertNull(IntentBuilder.getPostPendingIntents(command));
        // With nothing attached, sending returns false and the broadcast count stays at 1.
        assertFalse(IntentBuilder.sendPostPendingIntents(command));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }
}
