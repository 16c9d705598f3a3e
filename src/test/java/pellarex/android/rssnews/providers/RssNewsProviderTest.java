/*
 * Exercises the news content provider through the application's ContentResolver under Robolectric.
 * Rows are inserted by a helper and read back as a semicolon-joined string of display names. They
 * are also deleted by item URI and written in an all-or-nothing batch. Each test builds its table
 * URIs from the provider and table classes via SimpleProviderUtils, so it relies only on the
 * resolver. Nothing is cleaned up between tests; each relies on Robolectric giving it a fresh
 * application and so an empty database.
 */
package pellarex.android.rssnews.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.utils.OperationBuilders;
import bratania.android.simpleprovider.utils.SqlUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RssNewsProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Uri newspapers = SimpleProviderUtils.getContentUri(app, RssNewsProvider.class,
            RssNewsProvider.NewspapersTable.class);

    /**
     * Inserts one newspaper and returns the row id that parseId takes from the last path segment
     * of the URI the insert answers. Every call stores newspaper id 1; only the display name
     * varies.
     */
    private long insertNewspaper(String name) {
        ContentValues values = new ContentValues();
        values.put(RssNewsProvider.NewspapersTable.COLUMN_NEWSPAPER_ID, 1);
        values.put(RssNewsProvider.NewspapersTable.COLUMN_DISPLAY_NAME, name);
        return ContentUris.parseId(resolver.insert(newspapers, values));
    }

    /**
     * Drains the cursor from its current position, so it must be given one still before its first
     * row, and a second call on the same cursor gives an empty string. Rows named a, b, c give
     * "a;b;c;".
     */
    private String names(Cursor cursor) {
        StringBuilder result = new StringBuilder();
        while (cursor.moveToNext())
            result.append(cursor.getString(cursor.getColumnIndex("display_name"))).append(';');
        return result.toString();
    }

    @Test
    public void rowsComeInTheTableOrderAndAnItemIsDeletedByItsUriWithNotice() {
        long beta = insertNewspaper("beta");
        insertNewspaper("Alpha");
        insertNewspaper("gamma");

        // beta was inserted first, yet the expected order puts Alpha before it, so the order
        // checked is the provider's own, not insertion order.
        Cursor cursor = resolver.query(newspapers, null, null, null, null);
        final AtomicBoolean changed = new AtomicBoolean();
        // A ContentObserver built with a null handler has onChange called directly on the
        // notifying thread, so the flag can be checked right after the delete with no looper to
        // run.
        cursor.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed.set(true);
            }
        });
        assertEquals("Alpha;beta;gamma;", names(cursor));

        Uri item = SimpleProviderUtils.getContentItemUri(app, RssNewsProvider.class,
                RssNewsProvider.NewspapersTable.class, beta);
        // The item URI carries beta's row id, so the delete needs no selection and must report
        // exactly one row.
        assertEquals(1, resolver.delete(item, null, null));
        assertTrue(changed.get());
        cursor.close();
        cursor = resolver.query(newspapers, null, null, null, null);
        assertEquals("Alpha;gamma;", names(cursor));
        cursor.close();
    }

    @Test
    public void queryWithNoRowsGivesAnEmptyCursor() {
        // No feed rows are inserted in this test, so feed id 9 matches nothing; the query must
        // still return a cursor, with zero rows.
        Cursor cursor = resolver.query(
                SimpleProviderUtils.getContentUri(app, RssNewsProvider.class, RssNewsProvider.RssFeedsTable.class),
                null, SqlUtils.join(new Object[]{"feed_id", '=', 9L}), null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void aBatchWithAFailingOperationAppliesNothing() throws Exception {
        Uri feeds = SimpleProviderUtils.getContentUri(app, RssNewsProvider.class, RssNewsProvider.FeedsTable.class);
        ArrayList<ContentProviderOperation> operations = OperationBuilders.newOperationList();
        // This first insert is complete and would succeed alone; it must not survive the second
        // one's failure.
        operations.add(OperationBuilders.newInsert(feeds).withValue("feed_id", 1).withValue("newspaper_id", 1)
                .withValue("item_order", 0).build());
        // item_order is NOT NULL.
        operations.add(OperationBuilders.newInsert(feeds).withValue("feed_id", 2).withValue("newspaper_id", 1).build());
        // fail() throws an AssertionError, which is an Error, so the catch below cannot swallow
        // it. Either of the two exception types it takes counts as the batch failing.
        try {
            resolver.applyBatch(feeds.getAuthority(), operations);
            fail();
        } catch (RuntimeException | OperationApplicationException expected) {
        }
        // Zero rows means the provider applied the batch as one unit and undid the first insert
        // too.
        Cursor cursor = resolver.query(feeds, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }
}
