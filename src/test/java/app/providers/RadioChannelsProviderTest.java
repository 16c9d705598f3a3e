/*
 * Exercises the radio channels provider through the content resolver. Regions and channels are
 * inserted, then read back with a raw SQL join that labels each channel with its region name. One
 * test checks that a batch update notifies an open cursor's observer, and that the favourites
 * filter then picks up the change. The other plants a hand-made version 1 database file, so the
 * provider must upgrade it before the same insert-and-join path can work.
 */
package app.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.utils.OperationBuilders;
import bratania.android.simpleprovider.utils.SqlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioChannelsProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Content URI of the channels table, used for inserts, for updates and, with an extra
     * parameter, for raw queries.
     */
    private final Uri channels = SimpleProviderUtils.getContentUri(app, RadioChannelsProvider.class,
            RadioChannelsProvider.RadioChannelTable.class);

    /**
     * Region rows set _id explicitly so that channels can refer to them through region_id.
     */
    private void insertRegion(long id, String name) {
        ContentValues region = new ContentValues();
        region.put("_id", id);
        region.put("display_name", name);
        resolver.insert(SimpleProviderUtils.getContentUri(app, RadioChannelsProvider.class,
                RadioChannelsProvider.RegionTable.class), region);
    }

    /**
     * The region is not checked on insert; a channel whose region has no row is only dropped later
     * by the inner join.
     */
    private void insertChannel(long channelId, String name, long regionId) {
        ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("display_name", name);
        values.put("region_id", regionId);
        resolver.insert(channels, values);
    }

    /** The raw SELECT that RadioChannelsFragment builds for a region, with its favourites filter. */
    private Cursor queryRegion(long regionId, boolean onlyFavorites) {
        // The region name is selected under a long alias so it does not clash with the channel's
        // own display_name column; rows() reads it by that alias. WHERE 1=1 lets each later filter
        // simply begin with AND.
        StringBuilder selection = new StringBuilder(SqlUtils.join(new Object[]{
                "SELECT", "radio_channels.*", ',', "regions.display_name",
                "AS", "d21a5a88_bf51_4200_b91e_cf52d1b4a4e1_region_display_name",
                "FROM", "radio_channels", "INNER", "JOIN", "regions",
                "ON", "radio_channels.region_id", '=', "regions._id", "WHERE", "1=1"}));
        // With favourites on, the favorite = 1 condition comes before the region condition, and
        // both are chained onto 1=1 with AND.
        if (onlyFavorites)
            selection.append(SqlUtils.join(new Object[]{' ', "AND", "radio_channels.favorite", '=', 1}));
        selection.append(SqlUtils.join(new Object[]{' ', "AND", "radio_channels.region_id", '=', regionId}));
        // The use_raw_sql parameter makes the provider run the selection as a whole SELECT
        // statement rather than a WHERE clause. Projection, arguments and sort order are left
        // null.
        return resolver.query(channels.buildUpon()
                        .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                                SimpleProviderUtils.PARAM_VALUE_ENABLED).build(),
                null, selection.toString(), null, null);
    }

    /**
     * Flattens the cursor into "channel/region;" pairs in cursor order, for example "Radio
     * B/Norte;Radio A/Norte;", so a whole result can be compared in one assert.
     */
    private String rows(Cursor cursor) {
        StringBuilder result = new StringBuilder();
        while (cursor.moveToNext())
            result.append(cursor.getString(cursor.getColumnIndex("display_name"))).append('/')
                    .append(cursor.getString(cursor.getColumnIndex(
                            "d21a5a88_bf51_4200_b91e_cf52d1b4a4e1_region_display_name"))).append(';');
        return result.toString();
    }

    @Test
    public void channelsAreReadBackWithTheirRegionAndAFavouriteSetByAnUpdateReloadsThem() throws Exception {
        // Radio C points at region 8, which has no row, so the inner join leaves it out of region
        // 7's result.
        insertRegion(7, "Norte");
        insertChannel(20, "Radio B", 7);
        insertChannel(10, "Radio A", 7);
        insertChannel(30, "Radio C", 8);

        // The expected text lists Radio B before Radio A, the insertion order, because the query
        // has no ORDER BY.
        Cursor cursor = queryRegion(7, false);
        final AtomicBoolean changed = new AtomicBoolean();
        // The observer is registered before the update so the provider's change notification can
        // be caught on this cursor.
        cursor.registerContentObserver(new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed.set(true);
            }
        });
        assertEquals("Radio B/Norte;Radio A/Norte;", rows(cursor));

        // As RadioChannelPlayerFragment toggles a favourite: an update matched on channel_id.
        ArrayList<ContentProviderOperation> operations = OperationBuilders.newOperationList();
        // Matching on channel_id 20 targets Radio B only.
        operations.add(OperationBuilders.newUpdateWhere(channels,
                SqlUtils.join(new Object[]{"channel_id", '=', 20L})).withValue("favorite", 1).build());
        resolver.applyBatch(channels.getAuthority(), operations);

        // The flag is read right after applyBatch with no looper step. With a null Handler, the
        // observer's onChange runs without being posted.
        assertTrue(changed.get());
        cursor.close();
        // A fresh query is needed because the old cursor was closed. Only Radio B is now a
        // favourite, so it is the only row expected.
        cursor = queryRegion(7, true);
        assertEquals("Radio B/Norte;", rows(cursor));
        cursor.close();
    }

    @Test
    public void aVersion1DatabaseGetsItsRegionsOnUpgrade() throws Exception {
        // Version 1 had channels without last_played and region_id, urls without id, and no other table.
        final File file = app.getDatabasePath("radio-channels.sqlite");
        // The databases folder may not exist yet, and openOrCreateDatabase needs it.
        file.getParentFile().mkdirs();
        final SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("CREATE TABLE radio_channels (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, display_name TEXT,"
                + " channel_id INTEGER NOT NULL, local_image_file TEXT, logo_uri TEXT, dial TEXT,"
                + " updated_at INTEGER DEFAULT 0, favorite INTEGER DEFAULT 0, created_at INTEGER DEFAULT 0)");
        v1.execSQL("CREATE TABLE channel_urls (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + " channel_id INTEGER NOT NULL, type TEXT, url TEXT NOT NULL, item_order INTEGER NOT NULL)");
        // Stamping version 1 makes the provider's helper take its upgrade path on first access.
        // That upgrade has to add the regions table and the missing columns.
        v1.setVersion(1);
        v1.close();

        // The provider is first touched here, so these inserts and the join only succeed if the
        // upgrade has run.
        insertRegion(7, "Norte");
        insertChannel(10, "Radio A", 7);
        Cursor cursor = queryRegion(7, false);
        assertEquals("Radio A/Norte;", rows(cursor));
        cursor.close();
    }
}
