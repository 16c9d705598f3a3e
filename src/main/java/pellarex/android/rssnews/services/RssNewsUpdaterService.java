/*
 * Runs a news update in the background and mirrors the server's newspaper list into the app's
 * content provider. An update intent built by IntentBuilder reaches onStartCommand, which queues
 * an RssNewsUpdater task. The task's run() picks a source (a raw resource bundled with the app, or
 * an HTTPS request with Basic authorization) and keeps that choice in the field
 * rssNewsJsonInputStream, which downloadNewspapers() then reads. Gson maps the JSON onto the
 * nested Gson* classes, and saveNewspapersAndDownloadLogos() turns them into one batch of inserts,
 * updates and deletes. The finally block of run() always closes the stream, leaves foreground mode
 * and, unless the task was stopped, sends the post intents.
 */
package pellarex.android.rssnews.services;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import pellarex.android.rssnews.ResourceIds;
import pellarex.android.rssnews.NotificationIds;
import pellarex.android.rssnews.WebServices;
import pellarex.android.rssnews.providers.RssNewsProvider;
import pellarex.android.rssnews.providers.RssNewsSettings;

import bratania.android.net.NetworkUtils;
import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.utils.OperationBuilders;
import bratania.android.simpleprovider.utils.SqlUtils;
import bratania.android.wls.WakeLockService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Updating RSS news
 * 
 */
public final class RssNewsUpdaterService extends ForegroundService
{

    /**
     * Action to update news.
     */
    public static final String ACTION_UPDATE = RssNewsUpdaterService.class.getName() + ".UPDATE";

    /**
     * A {@link android.app.PendingIntent} which will be launched when the
     * notification is clicked.<br>
     * <br>
     * Type: {@link android.app.PendingIntent}.
     * 
     * @see android.app.PendingIntent
     */
    public static final String EXTRA_NOTIFICATION_CONTENT_PENDING_INTENT = RssNewsUpdaterService.class
            .getName() + ".NOTIFICATION_CONTENT_PENDING_INTENT";

    /**
     * Set to {@code true} to update only when Wi-Fi is available.<br>
     * <br>
     * Type: {@code boolean}.
     */
    public static final String EXTRA_UPDATE_VIA_WIFI_ONLY = RssNewsUpdaterService.class
            .getName() + ".UPDATE_VIA_WIFI_ONLY";

    /**
     * Set to {@code true} to skip the embedded database and always download
     * from the server.<br>
     * <br>
     * Type: {@code boolean}.
     */
    public static final String EXTRA_ALWAYS_UPDATE_FROM_SERVER = RssNewsUpdaterService.class
            .getName() + ".ALWAYS_UPDATE_FROM_SERVER";

    /**
     * Only ACTION_UPDATE is handled here; any other intent goes to WakeLockService unchanged.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // A sticky service that Android restarts after killing its process gets a null intent, so
        // there is no action to read and the superclass decides what to do.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();

        if (ACTION_UPDATE.equals(action))
        {
            // The task gets the intent, flags and startId, so it can read the extras and the
            // service can match it to this start request.
            executeTask(new RssNewsUpdater(intent, flags, startId));
            // START_STICKY asks the system to recreate the service if it is killed while this
            // update is queued or running.
            return START_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Downloads newspapers and their feeds, then saves them into the provider.
     */
    private final class RssNewsUpdater extends ForegroundTask
    {

        /**
         * Default JSON data.
         */
        private InputStream rssNewsJsonInputStream;

        /**
         * Runtime class name of the task, used as the log tag for non-OK HTTP response codes.
         */
        private final String CLASSNAME = getClass().getName();

        /**
         * Server settings are resolved once per task and supply the host, port, API path, query
         * parameter names, credentials and the date format used to parse updated_at.
         */
        private final WebServices.ServerConfig server;

        public RssNewsUpdater(final Intent intent, final int flags, final int startId)
        {
            super(intent, flags, startId);

            server = WebServices.ServerHolder.getServer(RssNewsUpdaterService.this.getContext());
        }

        @Override
        public void run()
        {
            try
            {
                // The embedded database is tried only when the caller did not set
                // EXTRA_ALWAYS_UPDATE_FROM_SERVER and the boolean resource enables embedded
                // databases; otherwise the stream stays null and the server is used.
                if (!getIntent().getBooleanExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, false)
                        && RssNewsUpdaterService.this.getResources().getBoolean(
                                ResourceIds.BoolIds.rn__650a8c99__web_service__use_embedded_databases_if_available))
                {
                    try
                    {
                        // The opened raw stream is kept in the field, which is how
                        // downloadNewspapers() learns that it should parse local data and not make
                        // a request.
                        rssNewsJsonInputStream =
                                RssNewsUpdaterService.this.getResources().openRawResource(
                                        ResourceIds.Raws.rn__650a8c99__rss_news__json);
                        Log.i("RN_650A8C99_4.0.0", CLASSNAME
                                + "#run() >> Using default JSON database from: "
                                + RssNewsUpdaterService.this.getResources().getResourceName(
                                        ResourceIds.Raws.rn__650a8c99__rss_news__json));
                    }
                    catch (final Resources.NotFoundException e)
                    {
                        // A missing raw resource is only logged, so the stream stays null and the
                        // code falls through to the network path.
                        Log.e("RN_650A8C99_4.0.0", e.getMessage(), e);
                    }
                }// if (useDefaultDatabaseIfAvailable)

                // Network checks apply only to the server path; the embedded data is read even
                // with no connection.
                if (rssNewsJsonInputStream == null)
                {
                    // With no connection the task returns before it enters foreground mode, but
                    // the finally block still runs and sends the post intents.
                    if (!NetworkUtils.isNetworkConnected(RssNewsUpdaterService.this.getContext()))
                        return;

                    // With Wi-Fi-only requested and Wi-Fi not enabled, the task ends here the same
                    // way as with no network.
                    if (getIntent().getBooleanExtra(EXTRA_UPDATE_VIA_WIFI_ONLY, false)
                            && !NetworkUtils.isWifiEnabled(RssNewsUpdaterService.this.getContext()))
                    {
                        /**
                         * No Wi-Fi, no update.
                         */
                        return;
                    }
                }// if (rssNewsJsonInputStream == null)

                final String startingNotificationText = RssNewsUpdaterService.this.getString(
                        ResourceIds.StringIds.rn__650a8c99__msg__updating_news);
                // The notification uses one string as both ticker and body, and the app label as
                // title. The content intent comes from the extra and may be null if the builder
                // was given null.
                startForeground(NotificationIds.getStartingNotificationId(RssNewsUpdaterService.this.getContext()),
                        ResourceIds.Drawables.rn__650a8c99__ic__stat__main,
                        (PendingIntent) getIntent().getParcelableExtra(
                                EXTRA_NOTIFICATION_CONTENT_PENDING_INTENT),
                        startingNotificationText,
                        /** contentTitle */
                        RssNewsUpdaterService.this.getApplicationInfo().loadLabel(
                                RssNewsUpdaterService.this.getPackageManager()), startingNotificationText);

                // A null or empty list changes nothing in the provider. Stored rows are kept and
                // the last-update time is not written.
                final List<GsonNewspaper> newspapers = downloadNewspapers();
                if (newspapers != null && !newspapers.isEmpty())
                    saveNewspapersAndDownloadLogos(newspapers);
            }// try
            finally
            {
                // Closes the embedded stream whichever path ran, even after an early return or an
                // exception. A close failure is only logged, so the steps after it still run.
                if (rssNewsJsonInputStream != null)
                {
                    try
                    {
                        rssNewsJsonInputStream.close();
                    }
                    catch (final IOException e)
                    {
                        Log.e("RN_650A8C99_4.0.0", e.getMessage(), e);
                    }
                }// if (rssNewsJsonInputStream != null)

                // Removes the notification and recycles the large icon bitmap. When the task
                // returned before startForeground, no icon is held.
                stopForeground();

                // Post intents are sent after a normal finish, after the early returns for missing
                // network or Wi-Fi, and after a failed download, but not after interruption or
                // cancellation.
                if (!isInterrupted() && !isCancelled())
                    sendPostPendingIntents();
            }// finally
        }// run()

        /**
         * Reads newspapers from the embedded database if it is open, otherwise
         * downloads them from the server.
         * 
         * @return a list of {@link GsonNewspaper}, or {@code null} if something
         *         went wrong.
         */
        private List<GsonNewspaper> downloadNewspapers()
        {
            // Stays null on every failure path, so callers see null for a parse error, a non-OK
            // response or a thrown exception alike.
            List<GsonNewspaper> ret = null;

            if (rssNewsJsonInputStream != null)
            {
                try
                {
                    // The IOException caught here can only come from closing the stream, because
                    // parse errors are caught and logged inside the parser.
                    ret = parseRssNewsJsonStreamAndCloseItWhenDone(rssNewsJsonInputStream);
                }
                catch (final IOException e)
                {
                    Log.e("RN_650A8C99_4.0.0", e.getMessage(), e);
                }
            }// if (rssNewsJsonInputStream != null)
            else
            {
                // Builds an https URL whose authority is host and port joined by a colon, whose
                // path is the API path, and whose query has the country code under the category
                // parameter plus the include parameter set to "feeds", so that each newspaper
                // comes back with its feeds.
                final String url =
                        (new Uri.Builder()).scheme("https")
                                .encodedAuthority(
                                        String.format("%s:%d", server.getHost(), server.getPort()))
                                .encodedPath(server.getApiPath())
                                .appendQueryParameter(
                                        server.getCategoryParam(),
                                        RssNewsUpdaterService.this.getString(
                                                ResourceIds.StringIds.rn__650a8c99__web_service__country_code))
                                .appendQueryParameter(server.getIncludeParam(), "feeds")
                                .build().toString();
                try
                {
                    final HttpURLConnection connection = NetworkUtils.openConnection(url);
                    // Basic authorization: the email and API key joined by a colon, encoded as
                    // Base64 with NO_WRAP, because a line break would end the header value early.
                    connection.setRequestProperty(
                            "Authorization",
                            "Basic "
                                    + Base64.encodeToString(
                                            String.format(
                                                    "%s:%s",
                                                    server.getEmail(),
                                                    new String(server.getApiKey())).getBytes(),
                                            Base64.NO_WRAP));
                    try
                    {
                        connection.connect();
                        // getResponseCode() reads the status line, so this is where a failed
                        // request first throws. The throw is caught by the outer catch and the
                        // method returns null.
                        int responseCode = connection.getResponseCode();
                        switch (responseCode)
                        {
                            case HttpURLConnection.HTTP_OK:
                                // On 200 the body is parsed and returned at once. The finally
                                // block still disconnects after the stream has been read and
                                // closed.
                                return parseRssNewsJsonStreamAndCloseItWhenDone(connection.getInputStream());
                            default:
                                // Any other status, redirects included, is only logged, and the
                                // method falls through to return null.
                                Log.d(CLASSNAME, "downloadNewspapers() >> responseCode="
                                        + responseCode);
                        }// switch
                    }// try
                    finally
                    {
                        // Runs after the body has been parsed or the status logged, so the
                        // connection is never closed while its stream is still being read.
                        connection.disconnect();
                    }// finally
                }// try
                catch (final Throwable t)
                {
                    // Catching Throwable keeps a network or runtime error from escaping run(), so
                    // the finally block there always gets to stop foreground mode.
                    Log.e("RN_650A8C99_4.0.0", t.getMessage(), t);
                }
            }// else

            return ret;
        }// downloadNewspapers()

        /**
         * Parsing the stream then close it.
         * 
         * @return a list of {@link GsonNewspaper} or {@code null} if something
         *         went wrong.
         */
        private List<GsonNewspaper> parseRssNewsJsonStreamAndCloseItWhenDone(
                final InputStream inputStream) throws IOException
        {
            try
            {
                // InputStreamReader is built with the platform default charset, so the JSON is
                // decoded with whatever encoding the device uses by default.
                final JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream));
                try
                {
                    // Gson fills GsonData by matching JSON keys to field names, so the top-level
                    // object needs a "data" array of newspapers.
                    final GsonData gsonData = (new Gson()).fromJson(jsonReader, GsonData.class);
                    // An empty document gives a null GsonData, and that becomes a null result, not
                    // an empty list.
                    return gsonData != null ? gsonData.data : null;
                }// try
                finally
                {
                    jsonReader.close();
                }// finally
            }// try
            catch (final Throwable t)
            {
                // Malformed JSON and mapping errors are logged, not thrown, and the method then
                // returns null. Only the close calls can throw IOException out of it.
                Log.e("RN_650A8C99_4.0.0", t.getMessage(), t);
            }
            finally
            {
                // The caller's stream is closed here whether parsing worked or not, so callers
                // must not read it afterwards.
                inputStream.close();
            }// finally

            return null;
        }// parseRssNewsJsonStreamAndCloseItWhenDone()

        /**
         * @param newspapers
         */
        private void saveNewspapersAndDownloadLogos(final List<GsonNewspaper> newspapers)
        {
            final Uri newspapersContentUri =
                    SimpleProviderUtils.getContentUri(RssNewsUpdaterService.this.getContext(),
                            RssNewsProvider.class, RssNewsProvider.NewspapersTable.class);
            final Uri feedsContentUri =
                    SimpleProviderUtils.getContentUri(RssNewsUpdaterService.this.getContext(),
                            RssNewsProvider.class, RssNewsProvider.FeedsTable.class);

            // Collects every insert, update and delete so that applyBatch runs them together after
            // the loop. Nothing reaches the provider until then.
            final ArrayList<ContentProviderOperation> operations =
                    new ArrayList<ContentProviderOperation>();
            /**
             * Those in the list below will be deleted. So, let's remove
             * ourselves when needed.
             */
            final List<RssNewsProvider.QueryOptions> allNewspapers =
                    getAllNewspapersAndMarkOld(newspapersContentUri, operations);

            // Incoming updated_at strings are parsed with the server's pattern into epoch
            // milliseconds, the unit stored in the updated_at column and compared below.
            final DateFormat sdf = new SimpleDateFormat(server.getDateFormat());
            // Orders entries by the offset field, which holds newspaper_id here. It must match the
            // order of the query so that binarySearch works.
            final Comparator<RssNewsProvider.QueryOptions> cmpByNewspaperId =
                    new Comparator<RssNewsProvider.QueryOptions>() {

                @Override
                public int compare(final RssNewsProvider.QueryOptions another1,
                        final RssNewsProvider.QueryOptions another2)
                {
                    // Negative, zero or positive as the first id is lower, equal to or higher than
                    // the second. For example, ids 7 and 9 give -2.
                    return (int) (another1.offset - another2.offset);
                }// compare()
            };// Comparator

            for (GsonNewspaper gsonItem : newspapers)
            {
                final long updatedAt;
                try
                {
                    // A missing or unparsable date skips only this newspaper. If the newspaper is
                    // already stored, it stays in allNewspapers and is deleted at the end.
                    updatedAt = sdf.parse(gsonItem.updated_at).getTime();
                }
                catch (final Throwable t)
                {
                    Log.e("RN_650A8C99_4.0.0", t.getMessage(), t);
                    continue;
                }// catch

                /**
                 * The stored newspapers are sorted by newspaper id, so binary
                 * search can be used.
                 */
                boolean itemJustModified = false;
                final RssNewsProvider.QueryOptions queryOptions = new RssNewsProvider.QueryOptions();
                // Only offset is set on this probe, because the comparator reads nothing else.
                queryOptions.offset = gsonItem.id;
                // Trace: with stored ids [3, 7, 9], incoming id 7 is found at index 1, while
                // incoming 12 gives a negative index and is inserted.
                int index = Collections.binarySearch(allNewspapers, queryOptions, cmpByNewspaperId);
                if (index >= 0)
                {
                    /** Remove it so that remaining ones can be removed later */
                    final RssNewsProvider.QueryOptions oldNewspaper = allNewspapers.get(index);
                    // Removing the match keeps the list sorted for later searches. A repeated
                    // incoming id no longer finds this row and goes down the insert path.
                    allNewspapers.remove(index);

                    // limit holds the stored _id, so the update targets exactly that row.
                    final ContentProviderOperation.Builder b =
                            OperationBuilders.newUpdate(ContentUris.withAppendedId(newspapersContentUri,
                                    oldNewspaper.limit));

                    /**
                     * Compare updated_at dates. If the new date is greater then
                     * we must update the newspaper, along with its feeds.
                     */
                    if (updatedAt > oldNewspaper.feedId)
                    {
                        b.withValue("display_name", gsonItem.name);
                        b.withValue("logo_uri", gsonItem.logo);
                        b.withValue("updated_at", updatedAt);
                        operations.add(b.build());

                        /**
                         * Delete related feeds.
                         */
                        operations.add(OperationBuilders.newDeleteWhere(
                                feedsContentUri,
                                SqlUtils.join(new Object[] { "newspaper_id", '=',
                                        oldNewspaper.offset })).build());
                        itemJustModified = true;
                    }// if (updatedAt > oldNewspaper.feedId)
                }// if (index >= 0)
                else
                {
                    // A newspaper not yet stored is inserted with the server's id as newspaper_id,
                    // and its feeds are added below.
                    final ContentProviderOperation.Builder b = OperationBuilders.newInsert(newspapersContentUri);
                    b.withValue("newspaper_id", gsonItem.id);
                    b.withValue("display_name", gsonItem.name);
                    b.withValue("logo_uri", gsonItem.logo);
                    b.withValue("updated_at", updatedAt);
                    operations.add(b.build());
                    itemJustModified = true;
                }// else

                // Feeds are written only for rows inserted or updated in this pass. An unchanged
                // newspaper keeps its stored feeds.
                if (itemJustModified && gsonItem.feeds != null && gsonItem.feeds.data != null)
                {
                    for (int i = 0; i < gsonItem.feeds.data.size(); i++)
                    {
                        final GsonNewspaperFeed feed = gsonItem.feeds.data.get(i);
                        final ContentProviderOperation.Builder b = OperationBuilders.newInsert(feedsContentUri);
                        b.withValue("feed_id", feed.id);
                        b.withValue("newspaper_id", gsonItem.id);
                        b.withValue("display_name", feed.name);
                        // A null url stays null, and any other url is stored without surrounding
                        // whitespace.
                        b.withValue("url",
                                feed.url != null ? feed.url.trim() : null);
                        // item_order keeps the server's order. For example, the third feed in the
                        // array gets 2.
                        b.withValue("item_order", i);
                        operations.add(b.build());
                    }// for
                }// if (itemJustModified)
            }// for

            // Adds deletes for the rows the server did not list, after all inserts and updates in
            // the same batch.
            deleteNewspapers(allNewspapers, operations);

            try
            {
                // If the batch throws, the error is logged and the last-update time is not
                // changed. Android applies each operation in turn, so a provider without
                // transactions may keep the steps that ran before the failure.
                RssNewsUpdaterService.this.getContentResolver().applyBatch(
                        newspapersContentUri.getAuthority(), operations);
                // Written only after applyBatch returns, so it reflects the last update that
                // completed.
                RssNewsSettings.setLastUpdate(RssNewsUpdaterService.this.getContext(), System.currentTimeMillis());
            }// try
            catch (final Throwable t)
            {
                Log.e("RN_650A8C99_4.0.0", t.getMessage(), t);
            }// catch
        }// saveNewspapersAndDownloadLogos()

        /**
         * Querying all newspapers, sorted by newspaper id.
         * 
         * @param newspapersContentUri
         * @param operations
         *            the list of pending operations.
         * @return all newspapers.
         */
        private List<RssNewsProvider.QueryOptions> getAllNewspapersAndMarkOld(final Uri newspapersContentUri,
                List<ContentProviderOperation> operations)
        {
            final List<RssNewsProvider.QueryOptions> ret = new ArrayList<RssNewsProvider.QueryOptions>();

            // Only the columns copied into QueryOptions below are requested.
            final String[] projection =
                    {
                            "_id", "newspaper_id",
                            "logo_uri", "updated_at"
                    };

            // The sort on newspaper_id is what makes the binary search in
            // saveNewspapersAndDownloadLogos valid. The list it returns is never re-sorted.
            final Cursor cursor =
                    RssNewsUpdaterService.this.getContentResolver().query(newspapersContentUri,
                            projection, null, null, "newspaper_id");
            // A null cursor or no rows gives an empty list, so every incoming newspaper is
            // inserted.
            if (cursor != null)
                try
                {
                    if (cursor.moveToFirst())
                    {
                        final int indxRowId = cursor.getColumnIndex("_id");
                        final int indxNewspaperId = cursor
                                .getColumnIndex("newspaper_id");
                        final int indxLogoUri = cursor.getColumnIndex("logo_uri");
                        final int indxUpdatedAt = cursor.getColumnIndex("updated_at");

                        do
                        {
                            // QueryOptions is used as a plain holder: limit is the row _id, offset
                            // is newspaper_id, sortOrder is logo_uri and feedId is updated_at.
                            RssNewsProvider.QueryOptions queryOptions = new RssNewsProvider.QueryOptions();
                            queryOptions.limit = cursor.getLong(indxRowId);
                            queryOptions.offset = cursor.getLong(indxNewspaperId);
                            queryOptions.sortOrder = cursor.getString(indxLogoUri);
                            queryOptions.feedId = cursor.getLong(indxUpdatedAt);
                            ret.add(queryOptions);
                        }// do
                        while (cursor.moveToNext());
                    }// if (cursor.moveToFirst())
                }// try
                finally
                {
                    // The cursor is closed even if a column read throws, and the exception is
                    // passed on to the caller.
                    cursor.close();
                }// finally

            return ret;
        }// getAllNewspapersAndMarkOld()

        /**
         * @param newspapers
         * @param operations
         *            the list that we add deletion operation into.
         */
        private void deleteNewspapers(final List<RssNewsProvider.QueryOptions> newspapers,
                List<ContentProviderOperation> operations)
        {
            final Uri newspapersContentUri =
                    SimpleProviderUtils.getContentUri(RssNewsUpdaterService.this.getContext(),
                            RssNewsProvider.class, RssNewsProvider.NewspapersTable.class);
            final Uri feedsContentUri =
                    SimpleProviderUtils.getContentUri(RssNewsUpdaterService.this.getContext(),
                            RssNewsProvider.class, RssNewsProvider.FeedsTable.class);

            // Each leftover newspaper gets a delete of its feeds by newspaper_id, then a delete of
            // its own row by _id.
            for (RssNewsProvider.QueryOptions queryOptions : newspapers)
            {
                operations.add(OperationBuilders.newDeleteWhere(
                        feedsContentUri,
                        SqlUtils.join(new Object[] { "newspaper_id", '=', queryOptions.offset }))
                        .build());
                operations.add(OperationBuilders.newDelete(
                        ContentUris.withAppendedId(newspapersContentUri, queryOptions.limit)).build());
            }// for
        }// deleteNewspapers()
    }// RssNewsUpdater

    /**
     * Builds Intent for {@link RssNewsUpdaterService}.
     * 
     * <p>
     * Sample use:
     * </p>
     * 
     * <pre>
     * RssNewsUpdaterService.IntentBuilder.newUpdater(...)
     *       .setNotificationContentPendingIntent(...)
     *       .setUpdateViaWiFiOnly(true);
     * </pre>
     * 
     * @see RssNewsUpdaterService
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder
    {

        /** This is to prevent from NULL URI. */
        private static final Uri DUMMY_URI = new Uri.Builder().authority(
                RssNewsUpdaterService.class.getName()).build();

        /**
         * Starts new building for new Intent to update feeds.
         * 
         * @param context
         *            context.
         * @param notificationContentPendingIntent
         *            this value will be passed as argument of
         *            {@link #setNotificationContentPendingIntent(PendingIntent)}
         *            .
         * @return new {@code IntentBuilder} object.
         * @see #setNotificationContentPendingIntent(PendingIntent)
         */
        public static IntentBuilder newUpdater(final Context context,
                final PendingIntent notificationContentPendingIntent)
        {
            // Adds ACTION_UPDATE as a path segment to a Uri whose authority is the service's class
            // name, so the intent carries a non-null data Uri tied to this action.
            return new IntentBuilder(context, ACTION_UPDATE, DUMMY_URI.buildUpon()
                    .appendPath(ACTION_UPDATE).build())
                    .setNotificationContentPendingIntent(notificationContentPendingIntent);
        }// newUpdater()

        /**
         * 
         * 
         * @param context
         *            the context.
         * @param action
         *            the action. Must be one of static actions.
         * @param data
         *            just data.
         */
        private IntentBuilder(final Context context, final String action, final Uri data)
        {
            // Passes the service class, action and data to the base builder. The constructor is
            // private, so updater intents are built only through newUpdater.
            super(context, RssNewsUpdaterService.class, action, data);
        }// Constructor

        /**
         * A {@link android.app.PendingIntent} which will be launched when the
         * notification is clicked.
         * 
         * @param contentIntent
         *            the pending intent.
         * @return this object for chaining.
         * @see RssNewsUpdaterService#EXTRA_NOTIFICATION_CONTENT_PENDING_INTENT
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setNotificationContentPendingIntent(
                final PendingIntent contentIntent)
        {
            // putExtra accepts a null PendingIntent, and run() then passes null as the
            // notification's content intent.
            getIntent().putExtra(EXTRA_NOTIFICATION_CONTENT_PENDING_INTENT, contentIntent);
            // The unchecked cast returns this same builder as whatever type the caller's
            // assignment names. A target subtype that this builder is not fails with
            // ClassCastException at the call site.
            return (T) this;
        }// setNotificationContentPendingIntent()

        /**
         * If you set this {@code true}, the service only runs update if and
         * only if a Wi-Fi connection is available.
         * 
         * @param updateViaWiFiOnly
         *            {@code true} to only update via Wi-Fi.
         * @return this object for chaining.
         * @see RssNewsUpdaterService#EXTRA_UPDATE_VIA_WIFI_ONLY
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setUpdateViaWiFiOnly(final boolean updateViaWiFiOnly)
        {
            // Read in run() only when the embedded database is not used. With embedded data the
            // Wi-Fi check is skipped.
            getIntent().putExtra(EXTRA_UPDATE_VIA_WIFI_ONLY, updateViaWiFiOnly);
            return (T) this;
        }// setUpdateViaWiFiOnly()

        /**
         * If you set this {@code true}, the embedded database is skipped and
         * the news is always downloaded from the server.
         * 
         * @param alwaysUpdateFromServer
         * @return this object for chaining.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setAlwaysUpdateFromServer(
                final boolean alwaysUpdateFromServer)
        {
            // When true, run() does not open the raw resource even if the boolean resource allows
            // embedded databases.
            getIntent().putExtra(EXTRA_ALWAYS_UPDATE_FROM_SERVER, alwaysUpdateFromServer);
            return (T) this;
        }// setAlwaysUpdateFromServer()
    }// static class IntentBuilder

    /**
     * Special classes for {@link com.google.gson.Gson}.
     */
    private static class GsonData
    {
        /**
         * Holds the top-level "data" array. If the key is missing it stays null, and the caller
         * gets a null list.
         */
        public List<GsonNewspaper> data;
    }// class GsonData

    private static class GsonNewspaper
    {
        /**
         * Server id of the newspaper. It is stored as newspaper_id, is the key for the binary
         * search, and links the newspaper's feeds.
         */
        public long id;

        public String name;

        public String logo;

        public String url;

        /**
         * Date string parsed with the server's date format. A newspaper whose value cannot be
         * parsed is skipped.
         */
        public String updated_at;

        /**
         * Nested object whose "data" array lists the feeds. A null value or a null array means no
         * feed rows are written.
         */
        public GsonNewspaperFeeds feeds;
    }// class GsonNewspaper

    private static class GsonNewspaperFeeds
    {
        /**
         * Gson fills package-private fields too, so the missing public modifier does not stop this
         * list from being read.
         */
        List<GsonNewspaperFeed> data;
    }// class GsonNewspaperFeeds
    
    private static class GsonNewspaperFeed
    {
        /**
         * Stored as feed_id. Feeds are deleted by newspaper_id, not by this id.
         */
        public long id;

        public String name;
        
        /**
         * Trimmed before it is saved to the url column.
         */
        public String url;
    }// class GsonNewspaperFeed
}// RssNewsUpdaterService
