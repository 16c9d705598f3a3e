/*
 * Keeps the local podcast and episode tables in step with a remote web service, running each
 * update as a background task of a wake-lock service. onStartCommand turns an update-all intent
 * into an AllPodcastsUpdater and a single-podcast intent into a PodcastUpdater. The all-podcasts
 * task downloads the podcast list and replaces the podcast rows in one batch, resetting
 * last_update to 0. It then deletes episodes of podcasts that are no longer listed, and may start
 * one single-podcast intent per podcast. The single-podcast task runs only for a stored podcast
 * whose last_update is 0: it downloads that podcast's episodes, keeps each surviving episode's
 * favorite and last_played values, and stamps last_update with the current time.
 */
package app.services;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import app.App;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import bratania.android.simpleprovider.utils.SqlUtils;
import bratania.android.wls.WakeLockService;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import offline.radio.mexico.R;

/**
 * Service that downloads podcasts and their episodes and stores them in the database.
 */
public final class PodcastUpdaterService extends WakeLockService {

    /** The class name. */
    private static final String CLASS_NAME = PodcastUpdaterService.class.getName();

    /**
     * Use this Action to update all podcasts.
     */
    public static final String ACTION_UPDATE_ALL_PODCASTS = CLASS_NAME + ".UPDATE_ALL_PODCASTS";

    /**
     * Use this Action to update podcast episodes on a single podcast. Also make sure the {@code podcast_id} is set correctly
     * before use.
     */
    public static final String ACTION_UPDATE_PODCAST = CLASS_NAME + ".UPDATE_PODCAST";

    /**
     * Use this Extra to decide whether to update episodes or podcasts on all available networks. Defaults to {@code true}.
     */
    public static final String EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS = CLASS_NAME + ".UPDATE_ON_ALL_AVAILABLE_NETWORKS";

    /**
     * The Extra for podcast ID.
     */
    public static final String EXTRA_PODCAST_ID = CLASS_NAME + ".PODCAST_ID";

    /**
     * Use this Extra to make this service update podcasts only if there are none in the database.
     */
    public static final String EXTRA_UPDATE_ONLY_IF_EMPTY = CLASS_NAME + ".UPDATE_ONLY_IF_EMPTY";

    /**
     * Shared by both task classes to log request URLs, response codes and batch counts, and to log
     * every caught error.
     */
    private final bratania.android.log.Logger logger = App.createLogger("PodcastUpdaterService");

    /** Whether all podcasts are being updated. */
    private final AtomicBoolean updating = new AtomicBoolean(false);

    /** IDs of podcasts being updated. */
    private final List<Long> runningPodcastIds = new CopyOnWriteArrayList<Long>();

    /**
     * Dispatches on the intent's action. Each known action queues one task through executeTask.
     * Any other action, and a null intent, is left to WakeLockService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can pass a null intent when it restarts a sticky service, so there is no
        // action to read and the base class decides what to return.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        if (ACTION_UPDATE_ALL_PODCASTS.equals(intent.getAction()))
            executeTask(new AllPodcastsUpdater(intent));
        else if (ACTION_UPDATE_PODCAST.equals(intent.getAction()))
            executeTask(new PodcastUpdater(intent));
        else
            return super.onStartCommand(intent, flags, startId);
        // START_STICKY is returned only for the two actions handled here.
        return START_STICKY;
    }

    /**
     * Task that refreshes the whole podcast list. It is guarded by the service-wide updating flag,
     * so a second update-all intent that arrives while one is running returns at once and is not
     * reported as finished.
     */
    protected final class AllPodcastsUpdater extends RadioChannelsUpdaterService.ForegroundTask {

        /** The class name. */
        private final String CLASSNAME = this.getClass().getName();

        private final Intent intent;
        /**
         * The server settings are read once, when the task is built, so the URL, credentials and
         * date pattern stay fixed for the whole run.
         */
        private final RadioWebService.Server server;

        public AllPodcastsUpdater(Intent intent) {
            super(PodcastUpdaterService.this, 3);
            this.intent = intent;
            this.server = RadioWebService.ServerFactory.getServer(PodcastUpdaterService.this.getContext());
        }

        @Override
        public void run() {
            // compareAndSet makes the check and the claim one atomic step, so only the task that
            // flips false to true goes on. A task that loses returns before the try, so it never
            // clears a flag it does not hold.
            if (!updating.compareAndSet(false, true))
                return;
            // Single-element array holding the outcome that the finally block reads;
            // notifyTaskFinished is called only when it ends up true.
            final boolean[] result = new boolean[] { false };
            try {
                // Gives up when there is no connection, or when the intent sets the all-networks
                // extra to false and isWifiEnabled reports false. The extra defaults to true, so
                // by default any connection is enough. Returning here leaves the result false.
                if (!bratania.android.net.NetworkUtils.isNetworkConnected(PodcastUpdaterService.this.getContext())
                        || !(intent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, true)
                                || bratania.android.net.NetworkUtils.isWifiEnabled(PodcastUpdaterService.this.getContext())))
                    return;

                // The notification is shown only once the network check has passed; the finally
                // block calls stopForeground on every path through the try.
                startForeground(getString(R.string.msg__updating_podcasts));

                // With the update-only-if-empty extra, the result is set to true before the count
                // query. An intent whose table already holds podcasts is therefore still reported
                // as finished, even though nothing is downloaded.
                if (intent.getBooleanExtra(EXTRA_UPDATE_ONLY_IF_EMPTY, false)) {
                    /* With this Extra, the Intent is finished even if nothing gets downloaded. */
                    result[0] = true;

                    /* Check if there's any podcast saved in database. If yes, ignore this update. */
                    Cursor cursor = getContentResolver().query(
                            bratania.android.simpleprovider.SimpleProviderUtils.getContentUri(PodcastUpdaterService.this.getContext(), RadioChannelsProvider.class,
                                    RadioChannelsProvider.PodcastTable.class),
                            new String[] { "COUNT(*)" },
                            null,
                            null,
                            null);
                    if (cursor != null) {
                        try {
                            // A COUNT(*) above 0 means podcasts are stored, so returning here
                            // skips the download while the finally block still reports the intent
                            // as finished. An empty cursor or a count of 0 falls through to the
                            // download.
                            if (cursor.moveToFirst() && cursor.getInt(0) > 0)
                                return;
                        } finally {
                            if (cursor != null)
                                cursor.close();
                        }
                    }
                }

                // Each step runs only if the one before it succeeded. A null download, a failed
                // batch or a negative delete count ends the run with the result still false,
                // unless the only-if-empty extra had already set it to true.
                List<Podcast> podcasts = downloadPodcasts();
                if (podcasts == null || !updatePodcasts(podcasts) || !removeUnusedEpisodes(podcasts) || !removeSchedulesWithInvalidEpisodes())
                    return;

                // This step returns true in every case, so reaching this line marks the run as
                // finished.
                result[0] = downloadAllPodcastsEpisodes(podcasts);

            } finally {
                // Releasing the flag in finally means early returns and exceptions also free it
                // for the next update-all intent.
                stopForeground();
                updating.compareAndSet(true, false);
                // An interrupted thread suppresses the notification even after a successful
                // update.
                if (result[0] && !Thread.currentThread().isInterrupted())
                    PodcastUpdaterService.this.notifyTaskFinished(intent);
            }
        }

        /**
         * Replaces the stored podcast list with the downloaded one in a single applyBatch. The
         * first operation deletes rows whose _id is not in the downloaded list. It is followed by
         * one insert per podcast carrying the replace query parameter, so an existing row with the
         * same _id is overwritten. Every written row gets last_update 0, which lets PodcastUpdater
         * fetch its episodes again. Returns false if the batch throws.
         */
        private boolean updatePodcasts(List<Podcast> podcasts) {
            final Uri podcastTableUri = bratania.android.simpleprovider.SimpleProviderUtils.getContentUri(PodcastUpdaterService.this.getContext(),
                    RadioChannelsProvider.class, RadioChannelsProvider.PodcastTable.class);
            final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

            /* Use this to build "_id NOT IN (...)" */
            final StringBuilder idListBuilder = new StringBuilder();

            // The pattern comes from the server; SimpleDateFormat uses the device's default locale
            // and time zone, and a new instance is made on each call.
            final DateFormat dateFormat = new SimpleDateFormat(server.getDateFormat());
            long created_at = 0;
            long updated_at = 0;

            for (Podcast p : podcasts) {
                if (idListBuilder.length() > 0)
                    idListBuilder.append(',');
                // The id is appended before the dates are parsed. A podcast whose date fails to
                // parse therefore keeps its existing row: the NOT IN clause does not delete it and
                // no insert rewrites it.
                idListBuilder.append(Long.toString(p.id));

                try {
                    // Both dates are parsed before anything is added, so a null or malformed
                    // string throws here and the continue below skips that podcast.
                    created_at = dateFormat.parse(p.created_at).getTime();
                    updated_at = dateFormat.parse(p.updated_at).getTime();
                } catch (Throwable t) {
                    logger.error(t);
                    continue;
                }

                ops.add(bratania.android.simpleprovider.utils.OperationBuilders.newInsert(podcastTableUri.buildUpon().appendQueryParameter(
                        "8f0c7dd3-8671-464d-982e-fa8d93658938.replace", bratania.android.simpleprovider.SimpleProviderUtils.PARAM_VALUE_ENABLED).build())
                        .withValue("_id", p.id)
                        .withValue("title", p.title)
                        .withValue("image_uri", p.image)
                        .withValue("created_at", created_at)
                        .withValue("updated_at", updated_at)
                        .withValue("last_update", 0L)
                        .build());
            }

            // Inserted at index 0 so that the delete runs before the inserts in the batch. For
            // downloaded ids 4 and 9 the clause has the form _id NOT IN (4,9), which removes every
            // other podcast row.
            ops.add(0,
                    bratania.android.simpleprovider.utils.OperationBuilders.newDeleteWhere(podcastTableUri,
                            SqlUtils.join(new Object[] { "_id", "NOT", "IN", '(', idListBuilder, ')' }))
                            .build());

            try {
                ContentProviderResult[] results = getContentResolver().applyBatch(podcastTableUri.getAuthority(), ops);
                // Counts the results that carry a uri, which are the insert results; the count is
                // only logged.
                int result = 0;
                for (ContentProviderResult r : results)
                    if (r.uri != null)
                        ++result;
                logger.debug("#updatePodcasts() >> podcasts=" + podcasts.size() + " operations=" + ops.size() + " result="
                        + result);

                /* Save the last update time. */
                AppSettings.setPodcastsLastUpdate(PodcastUpdaterService.this.getContext(), System.currentTimeMillis());

                // The last-update time is saved only when the batch did not throw.
                return true;
            } catch (Throwable t) {
                logger.error(t);
            }

            return false;
        }

        /**
         * Deletes stored episodes whose podcast_id is not among the downloaded podcasts, such as
         * the episodes of podcasts that updatePodcasts has just removed. Any delete count of 0 or
         * more counts as success.
         */
        private boolean removeUnusedEpisodes(List<Podcast> podcasts) {
            /* Use this to build "podcast_id NOT IN (...)" */
            final StringBuilder idListBuilder = new StringBuilder();
            for (Podcast p : podcasts) {
                if (idListBuilder.length() > 0)
                    idListBuilder.append(',');
                idListBuilder.append(Long.toString(p.id));
            }

            return getContentResolver().delete(bratania.android.simpleprovider.SimpleProviderUtils.getContentUri(PodcastUpdaterService.this.getContext(),
                    RadioChannelsProvider.class, RadioChannelsProvider.PodcastEpisodeTable.class),
                    SqlUtils.join(new Object[] { "podcast_id", "NOT", "IN", '(', idListBuilder, ')' }),
                    null) >= 0;
        }

        /**
         * Returns true without touching the database, so this step never ends the run early.
         */
        private boolean removeSchedulesWithInvalidEpisodes() {
            return true;
        }

        /**
         * When the resource flag is set, sends one single-podcast intent per downloaded podcast.
         * Each intent becomes a PodcastUpdater, which downloads only if the podcast's last_update
         * is 0, as updatePodcasts has just written it. When the flag is off, no episodes are
         * fetched here. The method returns true either way.
         */
        private boolean downloadAllPodcastsEpisodes(List<Podcast> podcasts) {
            if (getResources()
                    .getBoolean(
                            R.bool.service__radio_channels_updater__download_all_regions_and_their_channels_at_once)) {
                // These intents carry no network extra, so each PodcastUpdater falls back to the
                // default of using any connected network.
                for (Podcast p : podcasts)
                    IntentBuilder.newPodcastUpdater(PodcastUpdaterService.this.getContext(), p.id).start();
            }

            return true;
        }

        /**
         * Downloads all podcasts. This method does not include episodes.
         * 
         * @return the podcasts, or {@code null} on failure.
         */
        private List<Podcast> downloadPodcasts() {
            final String url = new Uri.Builder()
                    .scheme(server.getScheme())
                    .encodedAuthority(String.format("%s:%d", server.getHost(), server.getPort()))
                    .encodedPath(server.getPodcastsPath())
                    .appendQueryParameter(server.getCountryCodeParam(), AppSettings.getCountryCode(PodcastUpdaterService.this.getContext()))
                    .build().toString();

            logger.debug("#downloadPodcasts() >> " + url);

            HttpURLConnection conn;
            try {
                // The Authorization value is Basic followed by the Base64 of username:password.
                // NO_WRAP keeps the encoded text on one line, with no line breaks inside the
                // header value.
                conn = RadioWebService.applyHeaders(server, bratania.android.net.NetworkUtils.openConnection(url));
                /* Add Authorization information */
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                        String.format("%s:%s", server.getUsername(), new String(server.getPassword())).getBytes(),
                        Base64.NO_WRAP));

                try {
                    conn.connect();

                    // Only HTTP 200 is read; any other code is logged and the method falls through
                    // to return null.
                    switch (conn.getResponseCode()) {
                        case HttpURLConnection.HTTP_OK:
                            JsonReader reader = new JsonReader(new InputStreamReader(conn.getInputStream()));
                            try {
                                // A top-level value that is not a JSON object makes beginObject
                                // throw, which is caught and logged below.
                                reader.beginObject();

                                while (reader.hasNext()) {
                                    // Fields other than data are skipped whole. The method returns
                                    // as soon as the data array has been read, so any fields after
                                    // it are never read; the finally blocks still close the reader
                                    // and disconnect.
                                    if ("data".equals(reader.nextName())) {
                                        List<Podcast> result = new ArrayList<>();
                                        Gson gson = new Gson();
                                        // Gson fills each array element into a Podcast by matching
                                        // JSON keys to field names.
                                        reader.beginArray();
                                        while (reader.hasNext())
                                            result.add(gson.fromJson(reader, Podcast.class));
                                        reader.endArray();
                                        return result;
                                    } else
                                        reader.skipValue();
                                }
                                // Reached only when the object has no data field, in which case
                                // the method returns null.
                                reader.endObject();
                            } finally {
                                reader.close();
                            }
                            break;
                        default:
                            logger.debug("#downloadPodcasts() >> responseCode=" + conn.getResponseCode());
                            break;
                    }
                } finally {
                    // Runs on every path once the connection has been opened, including the return
                    // from inside the data branch.
                    conn.disconnect();
                }
            } catch (Throwable t) {
                logger.error(t);
            }

            // null marks a failure and stops the caller's update; an empty data array gives an
            // empty list instead.
            return null;
        }
    }

    /**
     * Gson target for one podcast in the data array. A missing key leaves id at 0 and the strings
     * null. The two dates stay strings until updatePodcasts parses them with the server's pattern.
     */
    protected static final class Podcast {
        public long id;
        public String title;
        public String image;
        public String created_at;
        public String updated_at;
    }

    /**
     * Task that refreshes one podcast's episodes, started by an intent carrying EXTRA_PODCAST_ID.
     * runningPodcastIds keeps a second task for an id already in the list from going on.
     */
    protected final class PodcastUpdater extends RadioChannelsUpdaterService.ForegroundTask {

        private final Intent intent;
        private final long podcastId;
        private final RadioWebService.Server server;

        public PodcastUpdater(Intent intent) {
            super(PodcastUpdaterService.this, 3);
            this.intent = intent;
            // -1 is the fallback when the extra is missing.
            this.podcastId = intent.getLongExtra(EXTRA_PODCAST_ID, -1);
            this.server = RadioWebService.ServerFactory.getServer(PodcastUpdaterService.this.getContext());
        }

        @Override
        public void run() {
            if (runningPodcastIds.contains(podcastId))
                return;

            boolean result = false;
            try {
                // The id is added inside the try, so the finally block removes it again on every
                // path.
                runningPodcastIds.add(podcastId);

                Cursor cursor = getContentResolver().query(
                        bratania.android.simpleprovider.SimpleProviderUtils.getContentItemUri(PodcastUpdaterService.this.getContext(), RadioChannelsProvider.class,
                                RadioChannelsProvider.PodcastTable.class, podcastId),
                        null,
                        null,
                        null,
                        null);
                if (cursor == null)
                    return;
                try {
                    // Returns when the podcast row does not exist, or when its last_update is
                    // above 0 because episodes were stored after updatePodcasts last wrote 0
                    // there. So a podcast is fetched at most once per refresh of the podcast list.
                    if (!cursor.moveToFirst() || cursor.getLong(cursor.getColumnIndex("last_update")) > 0)
                        return;

                    // Same network rule as the all-podcasts task: any connection by default, or
                    // only while isWifiEnabled reports true when the extra is false.
                    if (!bratania.android.net.NetworkUtils.isNetworkConnected(PodcastUpdaterService.this.getContext())
                            || !(intent.getBooleanExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, true)
                                    || bratania.android.net.NetworkUtils.isWifiEnabled(PodcastUpdaterService.this.getContext())))
                        return;

                    // The stored title is used only in the notification text.
                    final String podcastTitle = cursor.getString(cursor.getColumnIndex("title"));
                    startForeground(getString(R.string.pmsg__updating_episodes_x, podcastTitle));

                    // downloadEpisodes returns null on failure, and updateEpisodes then changes nothing.
                    result = updateEpisodes(downloadEpisodes());
                } finally {
                    if (cursor != null)
                        cursor.close();
                }

            } finally {
                stopForeground();
                // podcastId is boxed to Long, so this calls remove(Object) and removes the id
                // instead of an index; a long cannot convert to int for remove(int).
                runningPodcastIds.remove(podcastId);
                // An interrupted thread suppresses the notification even when the episodes were
                // stored.
                if (result && !Thread.currentThread().isInterrupted())
                    PodcastUpdaterService.this.notifyTaskFinished(intent);
            }
        }

        /**
         * Uses the same request and parsing scheme as downloadPodcasts, but on the episodes path
         * with the podcast id as a query parameter. Returns the data array as PodcastEpisode
         * objects, or null for a non-200 response, a missing data field or any exception.
         */
        private List<PodcastEpisode> downloadEpisodes() {
            final String url = new Uri.Builder()
                    .scheme(server.getScheme())
                    .encodedAuthority(String.format("%s:%d", server.getHost(), server.getPort()))
                    .encodedPath(server.getPodcastEpisodesPath())
                    .appendQueryParameter(server.getPodcastIdParam(), Long.toString(podcastId))
                    .build().toString();

            logger.debug("#downloadEpisodes() >> " + url);

            HttpURLConnection conn;
            try {
                conn = RadioWebService.applyHeaders(server, bratania.android.net.NetworkUtils.openConnection(url));
                /* Add Authorization information */
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                        String.format("%s:%s", server.getUsername(), new String(server.getPassword())).getBytes(),
                        Base64.NO_WRAP));

                try {
                    conn.connect();

                    switch (conn.getResponseCode()) {
                        case HttpURLConnection.HTTP_OK:
                            JsonReader reader = new JsonReader(new InputStreamReader(conn.getInputStream()));
                            try {
                                reader.beginObject();

                                while (reader.hasNext()) {
                                    if ("data".equals(reader.nextName())) {
                                        final List<PodcastEpisode> result = new ArrayList<>();
                                        final Gson gson = new Gson();
                                        reader.beginArray();
                                        while (reader.hasNext())
                                            result.add(gson.fromJson(reader, PodcastEpisode.class));
                                        reader.endArray();

                                        return result;
                                    } else
                                        reader.skipValue();
                                }
                                reader.endObject();
                            } finally {
                                reader.close();
                            }
                            break;
                        default:
                            logger.debug("#downloadEpisodes() >> responseCode=" + conn.getResponseCode());
                            break;
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (Throwable t) {
                logger.error(t);
            }

            return null;
        }

        /**
         * Reads favorite and last_played for this podcast's stored episodes whose ids are in the
         * comma-separated list, keyed by _id. Each value is an Integer favorite followed by a Long
         * last_played, the exact types updateEpisodes casts to. Returns an empty map when the
         * query gives null or no rows.
         */
        private Map<Long, Object[]> getAllEpisodesDetails(CharSequence episodeIdList) {
            final Map<Long, Object[]> result = new HashMap<>();

            Cursor cursor = getContentResolver().query(
                    bratania.android.simpleprovider.SimpleProviderUtils.getContentUri(PodcastUpdaterService.this.getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.PodcastEpisodeTable.class),
                    new String[] { "_id", "favorite", "last_played" },
                    SqlUtils.join(new Object[] { "podcast_id", '=', podcastId,
                            "AND",
                            "_id", "IN", '(', episodeIdList, ')' }),
                    null,
                    null);
            if (cursor == null)
                return result;
            try {
                if (!cursor.moveToFirst())
                    return result;

                final int idIdx = cursor.getColumnIndex("_id");
                final int favoriteIdx = cursor.getColumnIndex("favorite");
                final int lastPlayedIdx = cursor.getColumnIndex("last_played");

                do {
                    result.put(cursor.getLong(idIdx), new Object[] { cursor.getInt(favoriteIdx), cursor.getLong(lastPlayedIdx) });
                } while (cursor.moveToNext());

            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return result;
        }

        /**
         * First deletes this podcast's stored episodes that the server no longer lists, then reads
         * favorite and last_played for those that remain. One batch then replace-inserts every
         * downloaded episode with those values carried over, and sets the podcast's last_update to
         * now. The delete runs on its own before the batch, so it stays applied even if the batch
         * throws and the method returns false.
         */
        private boolean updateEpisodes(List<PodcastEpisode> episodes) {
            // A failed download leaves the episodes and the podcast's last_update as they are.
            if (episodes == null)
                return false;
            final Uri episodeUri = bratania.android.simpleprovider.SimpleProviderUtils.getContentUri(PodcastUpdaterService.this.getContext(),
                    RadioChannelsProvider.class, RadioChannelsProvider.PodcastEpisodeTable.class)
                    .buildUpon()
                    .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.replace", bratania.android.simpleprovider.SimpleProviderUtils.PARAM_VALUE_ENABLED)
                    .build();
            final ArrayList<ContentProviderOperation> operations = bratania.android.simpleprovider.utils.OperationBuilders.newOperationList();
            // Ids are collected before any date is parsed, so an episode with a bad date keeps its
            // stored row: the delete leaves it out and the batch skips it. For example, downloaded
            // ids 11 and 12 give a clause of the form podcast_id = id AND _id NOT IN (11,12).
            final StringBuilder episodeIdList = new StringBuilder();

            /* First of all, delete episodes of this podcast that don't exist in the server anymore. */
            if (episodes != null) {
                for (PodcastEpisode e : episodes) {
                    if (episodeIdList.length() > 0)
                        episodeIdList.append(',');
                    episodeIdList.append(Long.toString(e.id));
                }
            }
            getContentResolver().delete(episodeUri,
                    SqlUtils.join(new Object[] { "podcast_id", '=', podcastId, "AND", "_id", "NOT", "IN", '(', episodeIdList, ')' }),
                    null);

            // Only ids that survived the delete can be found, so the map holds user values just
            // for episodes the server still lists.
            final Map<Long, Object[]> episodesDetails = getAllEpisodesDetails(episodeIdList);

            // The pattern comes from the server and uses the device's default locale and time
            // zone, as in updatePodcasts.
            final DateFormat dateFormat = new SimpleDateFormat(server.getDateFormat());
            long published_at = 0;

            if (episodes != null) {
                for (final PodcastEpisode e : episodes) {
                    try {
                        published_at = dateFormat.parse(e.published_at).getTime();
                    } catch (Throwable t) {
                        logger.error(t);
                        continue;
                    }

                    // The entry is read and then removed from the map. If the server lists the
                    // same id twice, the second insert finds nothing and writes favorite 0 and
                    // last_played 0. Episodes new to the database get these zero defaults too.
                    final Object[] episodeDetails = episodesDetails.get(e.id);
                    episodesDetails.remove(e.id);
                    operations.add(bratania.android.simpleprovider.utils.OperationBuilders.newInsert(episodeUri).withValue("_id", e.id)
                            .withValue("podcast_id", podcastId)
                            .withValue("title", e.title)
                            .withValue("image_uri", e.image)
                            .withValue("uri", e.url)
                            .withValue("published_at", published_at)
                            .withValue("favorite", episodeDetails != null ? ((Integer) episodeDetails[0]) : 0)
                            .withValue("last_played", episodeDetails != null ? ((Long) episodeDetails[1]) : 0L)
                            .build());
                }
            }

            // Added last, so last_update is set in the same batch as the inserts; a download with
            // zero episodes still stamps the podcast. The non-zero value makes later
            // PodcastUpdater runs for this podcast return early until updatePodcasts resets it to
            // 0.
            operations.add(bratania.android.simpleprovider.utils.OperationBuilders.newUpdate(bratania.android.simpleprovider.SimpleProviderUtils.getContentItemUri(
                    PodcastUpdaterService.this.getContext(), RadioChannelsProvider.class, RadioChannelsProvider.PodcastTable.class,
                    podcastId))
                    .withValue("last_update", System.currentTimeMillis())
                    .build());
            // Returns true only if applyBatch does not throw.
            try {
                getContentResolver().applyBatch(episodeUri.getAuthority(), operations);
                return true;
            } catch (Throwable t) {
                logger.error(t);
            }
            return false;
        }
    }

    /**
     * Gson target for one episode. url is stored in the uri column, and published_at is parsed
     * with the server's date pattern before it is stored.
     */
    protected static final class PodcastEpisode {
        public long id;
        public String title;
        public String image;
        public String url;
        public String published_at;
    }

    /**
     * Builds the intents that start this service; both factory methods pass a null uri. The
     * setters return the builder cast to whatever subtype the caller's assignment asks for, so
     * calls can be chained.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {
        /** The dummy URI. */
        private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASS_NAME).build();

        /**
         * Until a setter changes them, the only-if-empty and all-networks extras are absent, so
         * the task reads them as false and true.
         */
        public static IntentBuilder newAllPodcastsUpdater(Context context) {
            return new IntentBuilder(context, ACTION_UPDATE_ALL_PODCASTS, null);
        }

        /**
         * Sets the EXTRA_PODCAST_ID that PodcastUpdater reads; downloadAllPodcastsEpisodes starts
         * intents built here.
         */
        public static IntentBuilder newPodcastUpdater(Context context, long podcastId) {
            return new IntentBuilder(context, ACTION_UPDATE_PODCAST, null).setPodcastId(podcastId);
        }

        private IntentBuilder(Context context, String action, Uri uri) {
            super(context, PodcastUpdaterService.class, action, uri);
        }

        /**
         * false limits the update to times when isWifiEnabled reports true.
         */
        public <T extends IntentBuilder> T setUpdateOnAllAvailableNetworks(boolean update) {
            getIntent().putExtra(EXTRA_UPDATE_ON_ALL_AVAILABLE_NETWORKS, update);
            return (T) this;
        }

        /**
         * true makes the all-podcasts task skip the download when any podcast row exists, while
         * still reporting the intent as finished.
         */
        public <T extends IntentBuilder> T setUpdateOnlyIfEmpty(boolean updateIfOnlyEmpty) {
            getIntent().putExtra(EXTRA_UPDATE_ONLY_IF_EMPTY, updateIfOnlyEmpty);
            return (T) this;
        }

        /**
         * Read only by PodcastUpdater, so it has an effect only with the single-podcast action.
         */
        public <T extends IntentBuilder> T setPodcastId(long podcastId) {
            getIntent().putExtra(EXTRA_PODCAST_ID, podcastId);
            return (T) this;
        }
    }

}
