/*
 * Checks the CPOExecutor service from end to end against RssNewsProvider's feeds table. Three rows
 * are inserted through the content resolver. A batch holding one delete-where operation, plus a
 * post pending intent, is queued through CPOExecutor.IntentBuilder. The recorded service intent is
 * then handled directly on a created service. The test expects only the rows that did not match to
 * remain, and the pending intent to have been sent after the batch.
 */
package bratania.android.simpleprovider.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.utils.OperationBuilders;
import bratania.android.simpleprovider.utils.SqlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pellarex.android.rssnews.providers.RssNewsProvider;

@RunWith(RobolectricTestRunner.class)
public class CPOExecutorTest {

    @Test
    public void theBatchIsAppliedThenThePostPendingIntentIsSent() {
        Application app = RuntimeEnvironment.getApplication();
        // The content Uri is built from the provider class and the table class. Its authority is
        // reused below to address the batch.
        Uri items = SimpleProviderUtils.getContentUri(app, RssNewsProvider.class, RssNewsProvider.RssFeedsTable.class);
        // Feed ids 1, 1 and 2 give two rows that match the delete and one that does not.
        for (long feedId : new long[]{1, 1, 2}) {
            ContentValues values = new ContentValues();
            values.put("feed_id", feedId);
            app.getContentResolver().insert(items, values);
        }

        // As FeedContainerFragment's "update" deletes a feed's items, then starts its downloader.
        PendingIntent done = PendingIntent.getBroadcast(app, 0, new Intent("test.DONE"), PendingIntent.FLAG_IMMUTABLE);
        // The delete's selection is joined from the column name, '=' and 1L.
        CPOExecutor.IntentBuilder.newInstance(app, null, items.getAuthority())
                .addOperation(OperationBuilders.newDeleteWhere(items,
                        SqlUtils.join(new Object[]{"feed_id", '=', 1L})).build())
                .addPostPendingIntents(done)
                .startService();
        // Under Robolectric, startService only records the intent and nothing runs. The intent is
        // taken back here so it can be handled by hand.
        Intent started = shadowOf(app).getNextStartedService();
        // onHandleIntent is called directly, so the batch and the send happen on the test thread
        // before the next line.
        Robolectric.buildService(CPOExecutor.class, started).create().get().onHandleIntent(started);

        Cursor cursor = app.getContentResolver().query(items, new String[]{"feed_id"}, null, null, null);
        // 3 rows minus the 2 deleted leaves 1. That row must be the one with feed id 2.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(2, cursor.getLong(0));
        cursor.close();
        // The pending intent's broadcast is recorded once the batch has been applied.
        assertEquals("test.DONE", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
