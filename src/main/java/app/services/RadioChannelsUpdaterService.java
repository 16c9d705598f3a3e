/*
 * Runs a background service that fills and refreshes a local radio database of regions, channels
 * and channel stream URLs, either from JSON files bundled as assets or from a web server using
 * HTTP Basic authentication. onStartCommand turns each intent into an AllRegionsUpdater or
 * RegionUpdater task and hands it to executeTask of WakeLockService. The all-regions task replaces
 * the region table, queues the removal of channels whose region is gone, prunes schedules and can
 * start one region update per region through IntentBuilder. A region task rebuilds that region's
 * channel and URL rows in one batch, then recounts the region's sub_channel_count. Two shared
 * in-memory guards, allRegionsRunning and runningRegionIds, make a repeated request return at once
 * while the same work is still running.
 */
package app.services;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.Base64;

import app.App;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import bratania.android.log.Logger;
import bratania.android.net.NetworkUtils;
import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.OperationBuilders;
import bratania.android.simpleprovider.utils.SqlUtils;
import bratania.android.tfp.TempFileCleanerService;
import bratania.android.wls.WakeLockService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import offline.radio.mexico.R;

/**
 * A queue service which handles requests for updating radio channels.
 */
public class RadioChannelsUpdaterService extends WakeLockService {

    /**
     * Prefix for every action and extra name, so ACTION_UPDATE_REGION, for example, is this
     * class's fully qualified name followed by ".UPDATE_REGION".
     */
    private static final String
            serviceClassName = RadioChannelsUpdaterService.class.getName();
    /**
     * Queue up a request to update all regions.
     */
    public static final String ACTION_UPDATE_ALL_REGIONS =
            serviceClassName + ".UPDATE_ALL_REGIONS";
    /**
     * Queue up a request to update a region.
     */
    public static final String ACTION_UPDATE_REGION =
            serviceClassName + ".UPDATE_REGION";

    /**
     * Extra <code>boolean</code>: always update from server.
     */
    public static final String EXTRA_ALWAYS_UPDATE_FROM_SERVER =
            serviceClassName + ".ALWAYS_UPDATE_FROM_SERVER";

    /**
     * Extra <code>boolean</code> to indicate that channels can be updated on all available networks,
     * even the metered networks (mobile networks, etc.). Wifi is not a metered network.
     */
    public static final String EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS =
            serviceClassName + ".UPDATE_ON_ALL_AVAILABLE_NETWORKS";

    /**
     * Extra <code>boolean</code> to indicate that only <em>empty</em> tables can be updated.
     */
    public static final String EXTRA_UPDATE_ONLY_IF_EMPTY =
            serviceClassName + ".UPDATE_ONLY_IF_EMPTY";

    /**
     * Extra long: the region to refresh for ACTION_UPDATE_REGION. RegionUpdater reads it with a
     * default of -1, and its region lookup then returns no row, so the task ends without doing any
     * work.
     */
    public static final String EXTRA_REGION_ID =
            serviceClassName + ".REGION_ID";

    /**
     * Static logger for updateSubChannelCounts, which has no instance. The instance logger below
     * uses the same prefix and is the one the inner tasks write to.
     */
    private static final Logger LOG = App.createLogger("RadioChannelsUpdaterService");
    private final Logger logger = App.createLogger(LOG.prefix);

    /**
     * Set by AllRegionsUpdater.run with compareAndSet(false, true) and cleared in its finally
     * block, so only one all-regions update runs at a time. A request that arrives meanwhile
     * returns without notifying.
     */
    private final AtomicBoolean allRegionsRunning = new AtomicBoolean(false);
    /**
     * Ids of regions whose RegionUpdater is running. A copy-on-write list is used because tasks
     * add, check and remove ids from their own threads.
     */
    private final List<Long> runningRegionIds = new CopyOnWriteArrayList<Long>();

    /**
     * When this resource is false, both tasks still go ahead, but only while they are reading the
     * embedded asset database.
     */
    public static boolean isEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.service__radio_channels_updater__enabled);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so the base class decides what to do with it.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        // Each known action becomes a Runnable task. Every other action, including any the base
        // class defines, falls through to super.
        if (ACTION_UPDATE_ALL_REGIONS.equals(action)) {
            executeTask(new AllRegionsUpdater(intent));
        } else if (ACTION_UPDATE_REGION.equals(action)) {
            executeTask(new RegionUpdater(intent));
        } else//Unknown action, so let the super class handle it.
            return super.onStartCommand(intent, flags, startId);
        // Returned only after a task has been queued for one of this class's own actions.
        return START_STICKY;
    }

    /**
     * Updates field "sub_channel_count" of table "regions".
     * <br>
     * <br>
     * This method <em>DOES WORK ON CURRENT THREAD</em>.
     *
     * @param context any <code>Context</code> object.
     * @return <code>true</code> if successful; <code>false</code> otherwise.
     */
    private static boolean updateSubChannelCounts(Context context, String channelSelection,
                                                  String regionSelection) {
        // Works on any number of regions, chosen by the two selections. RegionUpdater passes
        // "radio_channels.region_id = id" and "_id = id" to recount a single region.
        final Uri radioChannelsBaseUri = SimpleProviderUtils.getContentUri(context, RadioChannelsProvider.class,
                RadioChannelsProvider.RadioChannelTable.class);

        // Groups channels by region and counts them. channelSelection is added to the join's ON
        // clause with AND, so it narrows which rows are counted. Example: regions 3 and 7 holding
        // 5 and 2 channels give the rows (3,5) and (7,2).
        final String sql = SqlUtils.join(
                "SELECT", "radio_channels.region_id", ',', "COUNT(*)", "AS", "COUNT",
                "FROM", "radio_channels",
                "INNER", "JOIN", "regions",
                "ON", "radio_channels.region_id", '=', "regions._id",
                (TextUtils.isEmpty(channelSelection) ? "" : SqlUtils.join("AND", channelSelection)),
                "GROUP", "BY", "radio_channels.region_id");
        // The selection argument holds a complete SELECT statement, so the URI carries the
        // provider's use_raw_sql parameter set to enabled, with no projection or arguments.
        final Cursor cursorRegionChannelCount = context.getContentResolver().query(
                radioChannelsBaseUri.buildUpon()
                        .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                                SimpleProviderUtils.PARAM_VALUE_ENABLED)
                        .build(), null, sql, null, null);
        try {
            final Uri regionsBaseUri = SimpleProviderUtils.getContentUri(context, RadioChannelsProvider.class,
                    RadioChannelsProvider.RegionTable.class);
            final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            long regionId;
            int count;
            // Collects every region id that got a count, for example "3,7". The final update then
            // uses it to exclude those regions.
            final StringBuilder countedRegionIds = new StringBuilder();
            // A null or empty cursor adds no per-region updates. Only the zeroing update below is
            // added to the batch.
            if (cursorRegionChannelCount != null && cursorRegionChannelCount.moveToFirst()) {
                final int columnRegionId = cursorRegionChannelCount.getColumnIndex("region_id");
                final int columnCount = cursorRegionChannelCount.getColumnIndex("COUNT");
                do {
                    regionId = cursorRegionChannelCount.getLong(columnRegionId);
                    count = cursorRegionChannelCount.getInt(columnCount);

                    if (countedRegionIds.length() > 0)
                        countedRegionIds.append(',');
                    countedRegionIds.append(Long.toString(regionId));

                    // Writes the counted value to that region's row, addressed by its id appended
                    // to the regions URI.
                    ops.add(OperationBuilders.newUpdate(ContentUris.withAppendedId(regionsBaseUri, regionId))
                            .withValue("sub_channel_count", count)
                            .build());
                } while (cursorRegionChannelCount.moveToNext());
            }

            // Regions that have no channel rows never appear in the grouped result, so this sets
            // their count to 0. With the example above and regionSelection "_id = 3", it becomes
            // roughly "_id NOT IN (3,7) AND _id = 3", which matches nothing.
            ops.add(OperationBuilders.newUpdateWhere(regionsBaseUri, SqlUtils.join(
                    "_id", "NOT", "IN", '(', countedRegionIds, ')',
                    (TextUtils.isEmpty(regionSelection) ? "" : SqlUtils.join("AND", regionSelection))))
                    .withValue("sub_channel_count", 0)
                    .build());
            // All updates go to the provider's authority in a single applyBatch call.
            context.getContentResolver().applyBatch(regionsBaseUri.getAuthority(), ops);
            return true;
        } catch (Throwable e) {
            // Any failure, whether from the query, from building the operations or from the batch,
            // is logged, and the method falls through to return false.
            LOG.error(e);
        } finally {
            if (cursorRegionChannelCount != null)
                cursorRegionChannelCount.close();
        }
        return false;
    }

    /**
     * This base class just manage things common to both subclasses.
     */
    protected static abstract class ForegroundTask implements Runnable {
        /**
         * The service that owns the notification and is moved in and out of the foreground state.
         */
        private final WakeLockService service;
        /**
         * Both subclasses pass 2, so an all-regions update and a region update share the same
         * notification slot.
         */
        private final int notificationId;
        /**
         * Cache for startForeground and stopForeground.
         */
        private Bitmap bmpAppIcon;

        protected ForegroundTask(WakeLockService service, int notificationId) {
            this.service = service;
            this.notificationId = notificationId;
        }

        /**
         * Starts foreground (or in another word, start service as foreground) with ID
         * {@link #notificationId}.
         *
         * @param tickerText the message to show in the notification.
         */
        protected void startForeground(CharSequence tickerText) {
            // Tapping the notification opens MainActivity on its radio page. FLAG_UPDATE_CURRENT
            // refreshes the extras of an existing pending intent that has the same request code 0.
            final PendingIntent mainPendingIntent = new MainActivity.ActivityNavigator(service)
                    .setTabIndex(MainActivity.PAGE_RADIO).prepare()
                    .createPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            final String appName = service.getString(R.string.app_name);
            // The launcher icon is decoded once per task and reused if startForeground is called
            // again. stopForeground recycles it.
            if (bmpAppIcon == null)
                bmpAppIcon = BitmapFactory.decodeResource(service.getResources(), R.mipmap.ic_launcher);
            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service)
                    .setContentIntent(mainPendingIntent)
                    .setContentTitle(appName)
                    .setTicker(appName)
                    .setContentText(tickerText)
                    .setAutoCancel(false)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic__stat__updater)
                    .setLargeIcon(bmpAppIcon);
            // The notification is ongoing and not auto-cancelled, so it stays visible until
            // stopForeground removes it.
            service.startForeground(notificationId, notificationBuilder.build());
        }

        /**
         * Passing true also removes the notification. This is safe to call even if startForeground
         * never ran, because the bitmap is only recycled when it is non-null.
         */
        protected void stopForeground() {
            service.stopForeground(true);
            if (bmpAppIcon != null) {
                bmpAppIcon.recycle();
                bmpAppIcon = null;
            }
        }
    }//ForegroundTask

    /**
     * Gson fills these public fields by matching them to the JSON keys of one channel object.
     * region_id arrives as a string and is parsed to a long when the channel is inserted.
     */
    private static final class Channel {
        public long id;
        public String name;
        public String dial;
        public String type;
        public String url;
        public String region_id;
        public List<Streaming> streamings;
        public String created_at;
        public String updated_at;
        public String logo;
    }

    /**
     * One extra stream of a channel. Its fields map to JSON keys of the same names and end up as
     * rows in the channel URL table.
     */
    protected static final class Streaming {
        public long stream_id;
        public String type;
        public String url;
    }

    /**
     * Downloads data from server with path specified in
     * {@link RadioWebService.Server#getRegionsPath()}, and updates table
     * {@linkplain RadioChannelsProvider.RegionTable Regions}.
     *
     * @see RadioWebService.Server#getRegionsPath()
     */
    protected class AllRegionsUpdater extends ForegroundTask {

        private final String CLASSNAME = AllRegionsUpdater.class.getName();
        private final Intent intent;
        private final boolean alwaysUpdateFromServer;
        private final RadioWebService.Server server;
        /**
         * Set by the asset probe in run. It decides whether downloadRegions reads the bundled JSON
         * or calls the server, and whether the network checks apply.
         */
        private final AtomicBoolean usingLocalDatabase = new AtomicBoolean(false);

        /**
         * @param intent must be not <code>null</code>; must be the original intent that started this
         *               service.
         */
        public AllRegionsUpdater(Intent intent) {
            // The intent's extras are read once here. The server settings are also fixed at
            // construction, not when run starts.
            super(RadioChannelsUpdaterService.this, 2);
            this.intent = intent;
            alwaysUpdateFromServer = intent.getBooleanExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, false);
            server = RadioWebService.ServerFactory.getServer(getContext());
        }

        @Override
        public void run() {
            // Runs the update only if no other all-regions task holds the flag. A losing task
            // skips everything, including the finally block below.
            if (allRegionsRunning.compareAndSet(false, true)) {
                boolean successful = false;
                try {
                    // The bundled database is used only when the caller did not force the server
                    // and the resource allows embedded data. The asset is opened and closed only
                    // to check that it exists; a missing file leaves usingLocalDatabase false.
                    if (!alwaysUpdateFromServer
                            && getResources().getBoolean(R.bool
                            .radio_web_service__use_embedded_databases_if_available)) {
                        try {
                            final InputStream is = getAssets().open(
                                    "databases/default_radio_database__regions__json");
                            is.close();
                            usingLocalDatabase.set(true);
                        } catch (Throwable e) {
                            usingLocalDatabase.set(false);
                            logger.error(e);
                        }
                    }

                    // Nothing is done when the service is disabled and only the server could
                    // supply data.
                    if (!isEnabled(getContext()) && !usingLocalDatabase.get())
                        return;

                    if (!usingLocalDatabase.get()) {
                        // The network checks apply only to server downloads. Returning here still
                        // runs the finally block, which stops the foreground state and clears the
                        // running flag, but successful stays false, so no finish is reported.
                        if (!NetworkUtils.isNetworkConnected(getContext()))
                            return;

                        // The extra defaults to true, so without it metered networks are allowed.
                        // When it is false, Wi-Fi must be enabled.
                        if (!intent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, true)
                                && !NetworkUtils.isWifiEnabled(getContext()))
                            return;
                    }

                    // Foreground starts only after every early-exit check has passed. The finally
                    // block stops it on every path after that.
                    startForeground(getString(R.string.msg__updating_channels));

                    // With this extra, an update happens only when the region table has no rows.
                    // For example, a COUNT(*) of 12 ends the task here, while 0 lets the download
                    // go ahead.
                    if (intent.getBooleanExtra(EXTRA_UPDATE_ONLY_IF_EMPTY, false)) {
                        boolean regionsUpdated = false;
                        // A null cursor or a missing first row leaves regionsUpdated false, which
                        // counts as an empty table.
                        final Cursor cursorCountRegions = getContentResolver().query(
                                SimpleProviderUtils.getContentUri(getContext(), RadioChannelsProvider.class,
                                        RadioChannelsProvider.RegionTable.class),
                                new String[]{"COUNT(*)"}, null, null, null);
                        // From here on the task is reported as finished, even if the download below fails.
                        successful = true;
                        try {
                            if (cursorCountRegions != null && cursorCountRegions.moveToFirst())
                                regionsUpdated = cursorCountRegions.getInt(0) > 0;
                        } finally {
                            if (cursorCountRegions != null)
                                cursorCountRegions.close();
                        }
                        if (regionsUpdated)
                            return;
                    }// EXTRA_UPDATE_ONLY_IF_EMPTY

                    // Each step runs only if the one before it succeeded, because &&
                    // short-circuits. A null or empty region list skips all of them, so existing
                    // regions are never wiped by an empty result.
                    final List<Region> regions = downloadRegions();
                    if (regions != null && !regions.isEmpty()
                            && updateRegions(regions)
                            && removeUnusedChannels(regions)
                            && removeSchedulesWithInvalidChannels())
                        successful = downloadAllRegionsChannels(regions);
                } finally {
                    // Runs even after an early return or an exception, so the notification is
                    // removed and the next all-regions request can run.
                    stopForeground();
                    allRegionsRunning.compareAndSet(true, false);
                    // A task whose thread was interrupted does not report completion, even if all
                    // its steps succeeded.
                    if (successful && !Thread.currentThread().isInterrupted())
                        notifyTaskFinished(intent);
                }
            }
        }

        /**
         * Downloads all regions from server.
         *
         * @return regions; or {@code null} if failed.
         */
        private List<Region> downloadRegions() {
            // Reads the bundled regions file instead of the network. An open or parse error is
            // logged and gives null.
            if (usingLocalDatabase.get()) {
                InputStream is = null;
                List<Region> regions = null;
                try {
                    final String jsonFilePath = "databases/default_radio_database__regions__json";
                    logger.info("#downloadRegions() >> parsing JSON from: " + jsonFilePath);
                    is = getAssets().open(jsonFilePath);
                    regions = parseJsonStreamOfRegionsAndCloseItWhenDone(is);
                } catch (Throwable e) {
                    logger.error(e);
                }
                return regions;
            }// local db

            final String url = new Uri.Builder()
                    .scheme(server.getScheme())
                    .encodedAuthority(String.format("%s:%d", server.getHost(), server.getPort()))
                    .encodedPath(server.getRegionsPath())
                    .appendQueryParameter(server.getCountryCodeParam(), AppSettings.getCountryCode(getContext()))
                    .build()
                    .toString();
            logger.debug("#downloadRegions() >> " + url);
            InputStream is = null;
            List<Region> regions = null;
            try {
                // The server's headers are applied first. Authorization is then set explicitly on
                // the same connection.
                final HttpURLConnection conn = RadioWebService.applyHeaders(server,
                        NetworkUtils.openConnection(url));
                // HTTP Basic credentials are Base64 of "username:password". NO_WRAP keeps the
                // encoded value on one line, as a header value needs.
                final String authorization = "Basic " + Base64.encodeToString(
                        String.format("%s:%s", server.getUsername(), new String(server.getPassword()))
                                .getBytes(),
                        Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", authorization);

                try {
                    conn.connect();
                    final int responseCode = conn.getResponseCode();
                    // Only 200 is parsed. Any other status is logged at debug level and leaves
                    // regions null.
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                            is = conn.getInputStream();
                            regions = parseJsonStreamOfRegionsAndCloseItWhenDone(is);
                            break;
                        default:
                            logger.debug("#downloadRegions() >> responseCode=" + responseCode);
                    }
                } finally {
                    // The connection is released whether or not the status was 200 or the parse
                    // threw.
                    conn.disconnect();
                }
            } catch (Throwable e) {
                logger.error(e);
            }
            return regions;
        }

        /**
         * Tries to parse JSON data which is downloaded from server.
         * After done, it closes the specified stream.
         *
         * @param is an input stream obtained from a connection.
         * @return a {@link Region} list if successful, no matter the list is empty or not.
         */
        private List<Region> parseJsonStreamOfRegionsAndCloseItWhenDone(InputStream is) throws IOException {
            // Streams the JSON with Gson's JsonReader instead of loading the whole body. The top
            // level must be an object, and the region array is read from its "data" key.
            try {
                final JsonReader reader = new JsonReader(new InputStreamReader(is));
                try {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        final String name = reader.nextName();
                        // The first "data" key ends the read: each array element is bound to a
                        // Region, and the method returns at once, without reading any keys after
                        // it. Other keys are skipped whole.
                        if ("data".equals(name)) {
                            final List<Region> regions = new ArrayList<Region>();
                            final Gson gson = new Gson();
                            reader.beginArray();
                            while (reader.hasNext())
                                regions.add(gson.fromJson(reader, Region.class));
                            reader.endArray();
                            return regions;
                        } else
                            reader.skipValue();
                    }// while
                    // Reached only when the object has no "data" key. The method then returns
                    // null.
                    reader.endObject();
                } finally {
                    reader.close();
                }
            } catch (Throwable e) {
                logger.error(e);
            } finally {
                is.close();
            }//try
            // Null means a parse failure or a missing "data" key. An empty "data" array instead
            // gives an empty list.
            return null;
        }

        /**
         * @param regions a non-null list.
         */
        private boolean updateRegions(List<Region> regions) {
            // Replaces the region table in one batch: regions missing from the new list are
            // deleted, and every listed region is written with its last_update reset to 0.
            final Uri uriRegions = SimpleProviderUtils.getContentUri(
                    getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RegionTable.class);
            final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            final StringBuilder excludedRegionIds = new StringBuilder();

            // Also builds the comma-separated id list, for example "3,7,12", that the delete step
            // uses to keep these regions.
            for (final Region region : regions) {
                if (excludedRegionIds.length() > 0)
                    excludedRegionIds.append(',');
                excludedRegionIds.append(Long.toString(region.id));

                int subChannelCount = 0;
                // radios is the server's channel count as a string. "14" gives 14, while an empty
                // or non-numeric value is logged and leaves 0.
                try {
                    if (!TextUtils.isEmpty(region.radios))
                        subChannelCount = Integer.parseInt(region.radios);
                } catch (Throwable e) {
                    logger.error(e);
                }

                // Each insert goes to the region URI with the provider's replace parameter
                // enabled, keyed by the server's region id. The display name falls back to
                // region_name when name is empty.
                ops.add(OperationBuilders.newInsert(
                        uriRegions.buildUpon()
                                .appendQueryParameter(
                                        "8f0c7dd3-8671-464d-982e-fa8d93658938.replace",
                                        SimpleProviderUtils.PARAM_VALUE_ENABLED)
                                .build())
                        .withValue("_id", region.id)
                        .withValue("display_name",
                                TextUtils.isEmpty(region.name) ? region.region_name : region.name)
                        .withValue("last_update", 0L)
                        .withValue("sub_channel_count", subChannelCount)
                        .build());
            }//for

            // Put at index 0 so the delete of regions that are no longer listed runs before the
            // inserts in the same batch. The regions list is non-empty here, so the id list is
            // never empty.
            ops.add(0, OperationBuilders.newDeleteWhere(uriRegions, SqlUtils.join(
                    "_id", "NOT", "IN", '(', excludedRegionIds, ')'
            )).build());
            boolean successful = false;
            try {
                // Only results that carry a URI are counted, so the debug line compares those rows
                // with the total number of operations, the delete included.
                final ContentProviderResult[] results = getContentResolver().applyBatch(
                        uriRegions.getAuthority(), ops);
                int count = 0;
                for (ContentProviderResult r : results) {
                    if (r.uri != null)
                        ++count;
                }
                logger.debug("#updateRegions() >> " + count + '/' + ops.size());
                // The time of the last successful refresh is saved to AppSettings only when the
                // batch did not throw.
                AppSettings.setRadioChannelsLastUpdate(getContext(), System.currentTimeMillis());
                successful = true;
            } catch (Throwable e) {
                logger.error(e);
            }
            return successful;
        }

        /**
         * Finds channel rows whose region is not in the new region list, then hands their removal
         * to other services instead of deleting them here.
         */
        private boolean removeUnusedChannels(List<Region> regions) {
            final StringBuilder regionIdArgs = new StringBuilder();
            for (final Region r : regions) {
                if (regionIdArgs.length() > 0)
                    regionIdArgs.append(',');
                regionIdArgs.append(Long.toString(r.id));
            }
            final Uri radioChannelsBaseUri = SimpleProviderUtils.getContentUri(
                    getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannelTable.class);
            // Raw SELECT of each such channel's row id, server channel id and cached image file.
            // Example: regions "3,7" give "... WHERE region_id NOT IN (3,7)".
            final String sql = SqlUtils.join(
                    "SELECT", "_id", ',', "channel_id", ',', "local_image_file", "FROM", "radio_channels",
                    "WHERE", "region_id", "NOT", "IN", '(', regionIdArgs, ')');
            final Cursor cursor = getContentResolver().query(
                    radioChannelsBaseUri.buildUpon()
                            .appendQueryParameter(
                                    "8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                                    SimpleProviderUtils.PARAM_VALUE_ENABLED)
                            .build(),
                    null, sql, null, null);
            try {
                // No orphaned channels means there is nothing to remove, which counts as success.
                if (cursor == null || !cursor.moveToFirst())
                    return true;

                final ArrayList<ContentProviderOperation> channelDeleteOps = OperationBuilders.newOperationList();
                final List<String> unusedImageFiles = new ArrayList<String>();
                final StringBuilder itemIdArgs = new StringBuilder(
                        SqlUtils.join("channel_id", "IN", '('));
                final int columnId = cursor.getColumnIndex("_id");
                final int columnImageFile = cursor.getColumnIndex("local_image_file");
                do {
                    final long itemId = cursor.getLong(columnId);
                    final String imageFile = cursor.getString(columnImageFile);
                    // Channel rows are deleted by their local _id, while URL rows are matched
                    // below by the server channel_id.
                    channelDeleteOps.add(OperationBuilders.newDelete(ContentUris.withAppendedId(radioChannelsBaseUri, itemId)).build());
                    // Each id is followed by ',' except on the last row, which closes the list
                    // with ')'. Example: ids 4, 9 give "channel_id IN (4,9)". The cursor is known to be
                    // non-empty here, so the list is never left unclosed.
                    itemIdArgs.append(Long.toString(cursor.getLong(cursor.getColumnIndex("channel_id"))))
                            .append(cursor.isLast() ? ')' : ',');
                    if (!TextUtils.isEmpty(imageFile))
                        unusedImageFiles.add(imageFile);
                } while (cursor.moveToNext());

                final String authority = radioChannelsBaseUri.getAuthority();
                // One delete-where on the channel URL table covers all the collected channel ids.
                final ContentProviderOperation channelUrlDeleteOp = OperationBuilders.newDeleteWhere(
                        SimpleProviderUtils.getContentUri(
                                getContext(), RadioChannelsProvider.class,
                                RadioChannelsProvider.ChannelUrlTable.class),
                        itemIdArgs.toString()).build();
                // Each CPOExecutor request gets a random UUID, so the two pending intents built
                // with request code 0 are told apart by that id.
                final PendingIntent pendingIntentChannelUrlDeleter =
                        CPOExecutor.IntentBuilder.newInstance(
                                getContext(), UUID.randomUUID().toString(), authority)
                                .addOperation(channelUrlDeleteOp)
                                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                //Let the channel deleter start the channel URL deleter.
                final CPOExecutor.IntentBuilder channelDeleter =
                        CPOExecutor.IntentBuilder.newInstance(
                                getContext(), UUID.randomUUID().toString(), authority)
                                .addOperations(channelDeleteOps)
                                .addPostPendingIntents(pendingIntentChannelUrlDeleter);

                // Starts a chain: the cleaner deletes the cached image files, then fires the
                // channel deleter, which then fires the URL deleter. A URL row is therefore
                // removed only after its channel row.
                TempFileCleanerService.Builder
                        .newBuilder(getContext())
                        .addFiles(unusedImageFiles)
                        .addPostPendingIntents(channelDeleter.buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                        .startService();
                // True means the removal was queued. The deletions themselves happen later in the
                // services above, after this method returns.
                return true;
            } catch (Throwable e) {
                logger.error(e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return false;
        }

        private boolean removeSchedulesWithInvalidChannels() {
            // Deletes every schedule whose channel_id is not among the channel ids currently in
            // the radio channel table. If that table is empty or cannot be queried, nothing is
            // deleted and the method reports success.
            final Cursor cursorRadioChannels = getContentResolver().query(
                    SimpleProviderUtils.getContentUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannelTable.class),
                    new String[]{"channel_id"}, null, null, null);
            try {
                if (cursorRadioChannels == null || !cursorRadioChannels.moveToFirst())
                    return true;
                final StringBuilder builderWhere = new StringBuilder();
                final int columnChannelId = cursorRadioChannels.getColumnIndex("channel_id");
                long channelId;
                do {
                    channelId = cursorRadioChannels.getLong(columnChannelId);
                    // The first id opens "channel_id NOT IN (" and each later id is preceded by a
                    // comma. The closing parenthesis is added after the loop, so ids 4 and 9 give
                    // "channel_id NOT IN (4,9)".
                    if (builderWhere.length() == 0)
                        builderWhere.append(SqlUtils.join("channel_id", "NOT", "IN", '('));
                    else
                        builderWhere.append(',');
                    builderWhere.append(Long.toString(channelId));
                } while (cursorRadioChannels.moveToNext());
                builderWhere.append(')');
                // No exception handling here: a failed delete is thrown to run, which still stops
                // the foreground state and clears the flag in its finally block.
                getContentResolver().delete(
                        SimpleProviderUtils.getContentUri(getContext(), RadioChannelsProvider.class,
                                RadioChannelsProvider.ScheduleTable.class),
                        builderWhere.toString(), null);
                return true;
            } finally {
                if (cursorRadioChannels != null)
                    cursorRadioChannels.close();
            }
        }

        /**
         * If enabled in resources, starts a {@linkplain RegionUpdater region updater} for each of
         * the given regions to download its channels.
         * <br>
         * <br>
         * This method <em>DOES WORK ON CURRENT THREAD</em>.
         *
         * @param regions a non-null list.
         */
        private boolean downloadAllRegionsChannels(List<Region> regions) {
            // When the resource is on, one ACTION_UPDATE_REGION intent is started per region and
            // passes on this task's alwaysUpdateFromServer setting. Those updates run later as
            // separate RegionUpdater tasks.
            if (getResources().getBoolean(
                    R.bool.service__radio_channels_updater__download_all_regions_and_their_channels_at_once))
                for (final Region region : regions)
                    IntentBuilder.newRegionUpdater(getContext(), region.id)
                            .setAlwaysUpdateFromServer(alwaysUpdateFromServer)
                            .start();
            // Always true, because starting the intents is not checked. Region updates that fail
            // later do not affect this task's success.
            return true;
        }
    }// AllRegionsUpdater

    /**
     * Gson binds one element of the "data" array to this class. radios is kept as a string and
     * parsed in updateRegions, and region_name is the fallback display name.
     */
    private static final class Region {
        public long id;
        public String name;
        public String radios;
        public String region_name;
    }

    /**
     * Downloads data from server with path specified in
     * {@link RadioWebService.Server#getRadiosPath()}, and updates <b>one region</b>.
     */
    protected final class RegionUpdater extends ForegroundTask {

        private final String CLASSNAME = getClass().getName();
        private final Intent intent;
        private final RadioWebService.Server server;
        private final long regionId;
        /**
         * Same role as in AllRegionsUpdater, but set separately for each region task.
         */
        private final AtomicBoolean usingLocalDatabase = new AtomicBoolean(false);

        /**
         * @param intent must be not <code>null</code>; must be the original intent that started this
         *               service.
         */
        public RegionUpdater(Intent intent) {
            // A missing EXTRA_REGION_ID becomes -1 here.
            super(RadioChannelsUpdaterService.this, 2);
            this.intent = intent;
            this.regionId = intent.getLongExtra(EXTRA_REGION_ID, -1);
            server = RadioWebService.ServerFactory.getServer(getContext());
        }

        @Override
        public void run() {
            // A second request for a region whose update is still running is dropped without
            // notifying. The check and the add below are separate steps on the shared list.
            if (runningRegionIds.contains(regionId))
                return;

            boolean successful = false;
            try {
                // Added inside the try, so the finally block removes the id on every path, early
                // returns and exceptions included.
                runningRegionIds.add(regionId);
                // The region must already exist locally, for example after an all-regions update.
                // Its row also supplies the display name for the notification.
                final Cursor cursorRegion = getContentResolver().query(
                        SimpleProviderUtils.getContentItemUri(getContext(), RadioChannelsProvider.class,
                                RadioChannelsProvider.RegionTable.class, regionId),
                        null, null, null, null);
                try {
                    if (cursorRegion == null || !cursorRegion.moveToFirst())
                        return;

                    // The probe checks for the bundled regions file, not this region's channel
                    // file. If the channel file is missing, downloadChannels logs the error and
                    // returns null, and updateChannels then returns false.
                    if (!intent.getBooleanExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, false)
                            && getResources().getBoolean(
                            R.bool.radio_web_service__use_embedded_databases_if_available)) {
                        try {
                            final InputStream is = getAssets().open(
                                    "databases/default_radio_database__regions__json");
                            is.close();
                            usingLocalDatabase.set(true);
                        } catch (Throwable e) {
                            usingLocalDatabase.set(false);
                            logger.error(e);
                        }
                    }

                    // The same enable and network rules as AllRegionsUpdater: a disabled service
                    // or a missing network only stops server downloads.
                    if (!isEnabled(getContext()) && !usingLocalDatabase.get())
                        return;

                    if (!usingLocalDatabase.get()) {
                        if (!NetworkUtils.isNetworkConnected(getContext()))
                            return;

                        if (!intent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, true)
                                && !NetworkUtils.isWifiEnabled(getContext()))
                            return;
                    }

                    // The region's name is put into the notification text through a format string
                    // resource.
                    final String displayName =
                            cursorRegion.getString(cursorRegion.getColumnIndex("display_name"));
                    startForeground(getString(R.string.pmsg__updating_channels_x, displayName));

                    final List<Channel> channels = downloadChannels();
                    // The count refresh runs only after the channel batch succeeds. It limits the
                    // counted channels and the regions touched to this single region.
                    successful = updateChannels(channels)
                            && updateSubChannelCounts(getContext(), SqlUtils.join(
                            "radio_channels.region_id", '=', regionId),
                            SqlUtils.join("_id", '=', regionId));
                } finally {
                    if (cursorRegion != null)
                        cursorRegion.close();
                }
            } finally {
                // Runs on every path after the id was added, so a later request for the same
                // region can run again.
                stopForeground();
                runningRegionIds.remove(regionId);
                if (successful && !Thread.currentThread().isInterrupted())
                    notifyTaskFinished(intent);
            }
        }

        /**
         * @return channels of this region; or {@code null} if failed.
         */
        private List<Channel> downloadChannels() {
            // Bundled data is kept in one asset file per region, named after the region id.
            if (usingLocalDatabase.get()) {
                List<Channel> channels = null;
                try {
                    // For region 5, the path becomes
                    // "databases/default_radio_database__region_5__channels__json".
                    final String jsonFilePath = "databases/"
                            + String.format("default_radio_database__region_%s__channels__json", regionId);
                    logger.info("#downloadChannels() >> parsing JSON from: " + jsonFilePath);
                    final InputStream is = getAssets().open(jsonFilePath);
                    channels = parseJsonStreamOfChannelsAndCloseItWhenDone(is);
                } catch (Throwable e) {
                    logger.error(e);
                }
                return channels;
            }

            // Same server URL as for regions, with the radios path and one more query parameter
            // holding this region's id.
            final String url = new Uri.Builder()
                    .scheme(server.getScheme())
                    .encodedAuthority(String.format("%s:%d", server.getHost(), server.getPort()))
                    .encodedPath(server.getRadiosPath())
                    .appendQueryParameter(server.getCountryCodeParam(), AppSettings.getCountryCode(getContext()))
                    .appendQueryParameter(server.getRegionParam(), Long.toString(regionId))
                    .build()
                    .toString();
            logger.debug("#downloadChannels() >> " + url);
            List<Channel> channels = null;
            try {
                final HttpURLConnection conn = RadioWebService.applyHeaders(server,
                        NetworkUtils.openConnection(url));
                // Same Basic authorization header as the region download, taken from the same
                // server settings.
                final String authorization = "Basic " + Base64.encodeToString(
                        String.format("%s:%s", server.getUsername(), new String(server.getPassword()))
                                .getBytes(),
                        Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", authorization);

                try {
                    conn.connect();
                    final int responseCode = conn.getResponseCode();
                    // Only 200 is parsed. Any other status leaves channels null, which
                    // updateChannels treats as a failed download.
                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                            channels = parseJsonStreamOfChannelsAndCloseItWhenDone(
                                    conn.getInputStream());
                            break;
                        default:
                            logger.debug("#downloadChannels() >> responseCode=" + responseCode);
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (Throwable e) {
                logger.error(e);
            }
            return channels;
        }

        /**
         * Tries to parse JSON data which is downloaded from server.
         * After done, it closes the specified stream.
         *
         * @param is an input stream obtained from a connection.
         * @return a channel list if successful, no matter the list is empty or not.
         */
        private List<Channel> parseJsonStreamOfChannelsAndCloseItWhenDone(InputStream is) throws IOException {
            // Same streaming parse as for regions. The channel array may sit under either "data"
            // or "radio", and the first of these keys found is used.
            try {
                final JsonReader reader = new JsonReader(new InputStreamReader(is));
                try {
                    reader.beginObject();
                    String name;
                    while (reader.hasNext()) {
                        name = reader.nextName();
                        // The array is read and the method returns without reading the keys that
                        // follow it.
                        if ("data".equals(name) || "radio".equals(name)) {
                            final List<Channel> channels = new ArrayList<Channel>();
                            final Gson gson = new Gson();
                            reader.beginArray();
                            while (reader.hasNext())
                                channels.add(gson.fromJson(reader, Channel.class));
                            reader.endArray();
                            return channels;
                        } else
                            reader.skipValue();
                    }// while
                    reader.endObject();
                } finally {
                    reader.close();
                }
            } catch (Throwable e) {
                logger.error(e);
            } finally {
                is.close();
            }//try
            return null;
        }

        /**
         * @return a list.
         */
        private List<Long> getAllFavoriteChannelIds() {
            // Server channel ids of this region's rows that are marked favorite, read before the
            // rows are deleted so the flag can be put back on the new rows.
            final List<Long> channelIds = new ArrayList<Long>();
            final Cursor cursor = getContentResolver().query(
                    SimpleProviderUtils.getContentUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannelTable.class),
                    new String[]{"channel_id"},
                    SqlUtils.join("favorite", '=', 1, "AND", "region_id", '=', regionId),
                    null, null);
            try {
                // A null or empty cursor gives an empty list, never null.
                if (cursor == null || !cursor.moveToFirst())
                    return channelIds;
                final int columnChannelId = cursor.getColumnIndex("channel_id");
                do {
                    channelIds.add(cursor.getLong(columnChannelId));
                } while (cursor.moveToNext());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return channelIds;
        }

        /**
         * Maps the server channel id to last_played for this region's channels that have ever been
         * played, so that value survives the rebuild.
         */
        private LongSparseArray<Long> getAllLastPlayedChannelIds() {
            final LongSparseArray<Long> channelIds = new LongSparseArray<Long>();
            final Cursor cursor = getContentResolver().query(
                    SimpleProviderUtils.getContentUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannelTable.class),
                    new String[]{"channel_id", "last_played"},
                    SqlUtils.join("last_played", '>', 0L, "AND", "region_id", '=', regionId),
                    null, null);
            try {
                if (cursor == null || !cursor.moveToFirst())
                    return channelIds;
                final int columnChannelId = cursor.getColumnIndex("channel_id");
                final int columnLastPlayed = cursor.getColumnIndex("last_played");
                do {
                    channelIds.put(cursor.getLong(columnChannelId), cursor.getLong(columnLastPlayed));
                } while (cursor.moveToNext());
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return channelIds;
        }

        private boolean updateChannels(List<Channel> channels) {
            // A failed download leaves the region's rows and its last_update as they are.
            if (channels == null)
                return false;
            // Both lookups must run before applyBatch, because the batch deletes the rows they
            // read from.
            final List<Long> favoriteChannelIds = getAllFavoriteChannelIds();
            final LongSparseArray<Long> lastPlayedChannelIds = getAllLastPlayedChannelIds();

            final String authority = SimpleProviderUtils.getAuthority(getContext(), RadioChannelsProvider.class);
            final Uri
                    radioChannelsBaseUri = SimpleProviderUtils.getContentUri(
                    getContext(), RadioChannelsProvider.class,
                    RadioChannelsProvider.RadioChannelTable.class),
                    channelUrlsBaseUri = SimpleProviderUtils.getContentUri(
                            getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.ChannelUrlTable.class);
            // All operations go into one batch, so deleting the old rows and inserting the new
            // ones are applied together or fail together.
            final ArrayList<ContentProviderOperation> ops = OperationBuilders.newOperationList();
            boolean successful = false;
            // Every channel row now stored for this region is deleted, together with its URL rows,
            // even when the downloaded list is empty.
            final Cursor cursorChannels = getContentResolver().query(
                    radioChannelsBaseUri,
                    new String[]{"_id", "channel_id"},
                    SqlUtils.join("region_id", '=', regionId),
                    null, null);
            try {
                if (cursorChannels != null && cursorChannels.moveToFirst()) {
                    final int columnId = cursorChannels.getColumnIndex("_id");
                    final int columnChannelId = cursorChannels.getColumnIndex("channel_id");
                    long itemId;
                    long channelId;
                    do {
                        itemId = cursorChannels.getLong(columnId);
                        channelId = cursorChannels.getLong(columnChannelId);
                        // The row is removed by its local _id, and its URLs by the server
                        // channel_id they share.
                        ops.add(OperationBuilders.newDelete(ContentUris.withAppendedId(
                                radioChannelsBaseUri, itemId)).build());
                        ops.add(OperationBuilders.newDeleteWhere(channelUrlsBaseUri,
                                SqlUtils.join("channel_id", '=', channelId)).build());
                    } while (cursorChannels.moveToNext());
                }
            } finally {
                if (cursorChannels != null)
                    cursorChannels.close();
            }

            // Date strings are parsed with the pattern the server settings supply.
            final SimpleDateFormat sdfServerTimeFormat = new SimpleDateFormat(
                    server.getDateFormat());
            if (channels != null) {
                for (final Channel c : channels) {
                    long createdAt, updatedAt;
                    try {
                        // A channel whose created_at or updated_at cannot be parsed is logged and
                        // skipped: no channel or URL rows are written for it.
                        createdAt = sdfServerTimeFormat.parse(c.created_at).getTime();
                        updatedAt = sdfServerTimeFormat.parse(c.updated_at).getTime();
                    } catch (Throwable e) {
                        logger.error(e);
                        continue;
                    }//try

                    // An id is removed once it is matched. If the response lists the same channel
                    // id twice, only the first insert gets the favorite flag and the saved
                    // last_played value.
                    boolean isFavorite = favoriteChannelIds.contains(c.id);
                    if (isFavorite)
                        favoriteChannelIds.remove(c.id);

                    // Channels never played get 0, the same value the lookup query excludes.
                    long lastPlayed = lastPlayedChannelIds.get(c.id, 0L);
                    if (lastPlayed > 0)
                        lastPlayedChannelIds.delete(c.id);

                    // The channel row stores the server id as channel_id, and the favorite flag is
                    // written as 1 or 0.
                    ops.add(OperationBuilders.newInsert(radioChannelsBaseUri)
                            .withValue("channel_id", c.id)
                            .withValue("display_name", c.name)
                            .withValue("dial", c.dial)
                            .withValue("logo_uri", c.logo)
                            .withValue("region_id", Long.parseLong(c.region_id))
                            .withValue("created_at", createdAt)
                            .withValue("updated_at", updatedAt)
                            .withValue("favorite", isFavorite ? 1 : 0)
                            .withValue("last_played", lastPlayed)
                            .build());
                    // The main url, if present, takes item_order 0, and the streamings follow in
                    // the order they appear. A url with two streamings gives orders 0, 1 and 2,
                    // while without a url the streamings start at 0.
                    int streamOrder = 0;
                    if (!TextUtils.isEmpty(c.url)) {
                        ops.add(OperationBuilders.newInsert(channelUrlsBaseUri)
                                .withValue("channel_id", c.id)
                                .withValue("url", c.url)
                                .withValue("type", c.type)
                                .withValue("item_order", streamOrder)
                                .build());
                        ++streamOrder;
                    }
                    // Only the streamings' URL rows carry the server's stream id, in the "id"
                    // column.
                    if (c.streamings != null) {
                        for (final Streaming s : c.streamings) {
                            ops.add(OperationBuilders.newInsert(channelUrlsBaseUri)
                                    .withValue("channel_id", c.id)
                                    .withValue("id", s.stream_id)
                                    .withValue("url", s.url)
                                    .withValue("type", s.type)
                                    .withValue("item_order", streamOrder)
                                    .build());
                            ++streamOrder;
                        }
                    }//c.streamings
                }//outer for
            }//channels

            // Added last, so the region's last_update changes in the same batch as its channels.
            ops.add(OperationBuilders.newUpdate(
                    SimpleProviderUtils.getContentItemUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.RegionTable.class, regionId))
                    .withValue("last_update", System.currentTimeMillis())
                    .build());
            try {
                // Runs on the provider authority. Any failure is logged and leaves successful
                // false, which also skips the count refresh in run.
                getContentResolver().applyBatch(authority, ops);
                AppSettings.setRadioChannelsLastUpdate(getContext(), System.currentTimeMillis());
                // Starts the temp file cleaner with a fixed id, and the same id is appended as a
                // path segment to the data URI of its intent.
                final TempFileCleanerService.Builder cleaner = TempFileCleanerService.Builder
                        .newBuilder(getContext())
                        .setId("e3561732-39d8-4887-8eb2-84f06046262f");
                cleaner.getIntent()
                        .setData(cleaner.getIntent().getData().buildUpon()
                                .appendPath("e3561732-39d8-4887-8eb2-84f06046262f")
                                .build());
                cleaner.start();
                successful = true;
            } catch (Throwable e) {
                logger.error(e);
            }
            return successful;
        }
    }

    /**
     * Builds intents for this service. The two static factories set the action, and the setters
     * add the extras that the tasks read.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {
        /**
         * A URI whose only part is an authority equal to this service's class name.
         */
        private static final Uri DUMMY_URI = new Uri.Builder()
                .authority(RadioChannelsUpdaterService.serviceClassName)
                .build();

        /**
         * Starts with no extras, so the defaults apply: the embedded data is allowed, every
         * network is allowed, and the update runs even when the table already has rows.
         */
        public static IntentBuilder newAllRegionsUpdater(Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_ALL_REGIONS, null);
        }

        /**
         * The region id is required in practice, because without it RegionUpdater falls back to -1
         * and does nothing.
         */
        public static IntentBuilder newRegionUpdater(Context context, long regionId) {
            return new IntentBuilder(context, ACTION_UPDATE_REGION, null)
                    .setRegionId(regionId);
        }

        /**
         * Constructor.
         *
         * @param context the context (for creating the intent).
         * @param action  the action.
         */
        private IntentBuilder(Context context, String action, Uri taskId) {
            // Every intent built here targets this service class. Both factories pass a null task
            // id.
            super(context, RadioChannelsUpdaterService.class, action, taskId);
        }

        /**
         * Sets value to extra named {@link RadioChannelsUpdaterService#EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS}.
         *
         * @param updateOnAllAvailableNetworks the same meaning with
         *                                     {@link RadioChannelsUpdaterService#EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS
         *                                     EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS}.
         * @param <T>                          to return the builder to continue chaining calls.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setUpdateOnAllAvailableNetworks(boolean updateOnAllAvailableNetworks) {
            // Like every setter here, it returns this cast to the caller's T. That type has to
            // match the builder's real class, because the cast is unchecked.
            getIntent().putExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, updateOnAllAvailableNetworks);
            return (T) this;
        }

        /**
         * Sets value to extra named {@link RadioChannelsUpdaterService#EXTRA_REGION_ID}.
         *
         * @param regionId the region ID.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setRegionId(long regionId) {
            // Read by RegionUpdater with getLongExtra, so the value must be stored as a long, as
            // this parameter is.
            getIntent().putExtra(EXTRA_REGION_ID, regionId);
            return (T) this;
        }

        /**
         * Sets EXTRA_UPDATE_ONLY_IF_EMPTY, which only AllRegionsUpdater reads. It has no effect on
         * a region update.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setUpdateOnlyIfEmpty(boolean updateOnlyIfEmpty) {
            getIntent().putExtra(EXTRA_UPDATE_ONLY_IF_EMPTY, updateOnlyIfEmpty);
            return (T) this;
        }

        /**
         * Sets value to extra named {@link RadioChannelsUpdaterService#EXTRA_ALWAYS_UPDATE_FROM_SERVER}.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setAlwaysUpdateFromServer(boolean alwaysUpdateFromServer) {
            // True makes both tasks skip the embedded asset database and download from the server,
            // still subject to the enable flag and the network checks.
            getIntent().putExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, alwaysUpdateFromServer);
            return (T) this;
        }
    }
}
