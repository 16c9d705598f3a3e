/*
 * Checks that TempFileCleanerService deletes only the files named in its command and then sends
 * the command's post pending intent. Two empty files are made in the app's private files
 * directory. One of them is queued for cleaning through the service's builder. The recorded
 * service intent is handled directly on a created service, and the test then checks which file
 * remains and that the broadcast went out.
 */
package bratania.android.tfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TempFileCleanerServiceTest {

    @Test
    public void theGivenFilesAreDeletedThenThePostPendingIntentIsSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creates empty files in the app's private files directory. getFileStreamPath later points
        // at the same place.
        app.openFileOutput("unused.png", Context.MODE_PRIVATE).close();
        app.openFileOutput("used.png", Context.MODE_PRIVATE).close();

        // As RadioChannelsUpdaterService cleans the images of removed channels before deleting them.
        PendingIntent next = PendingIntent.getBroadcast(app, 0, new Intent("test.NEXT"), PendingIntent.FLAG_IMMUTABLE);
        // Files are named relative to that directory. Only unused.png is listed.
        TempFileCleanerService.Builder.newBuilder(app)
                .addFiles(Collections.singletonList("unused.png"))
                .addPostPendingIntents(next)
                .startService();
        // startService only records the intent under Robolectric, so it is taken back and handled
        // by hand on the test thread.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(TempFileCleanerService.class, started).create().get().onHandleIntent(started);

        assertFalse(app.getFileStreamPath("unused.png").exists());
        // The file not listed must survive, so the service deletes by the given names and does not
        // clear the whole directory.
        assertTrue(app.getFileStreamPath("used.png").exists());
        // The post pending intent is sent after the files were handled.
        assertEquals("test.NEXT", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
