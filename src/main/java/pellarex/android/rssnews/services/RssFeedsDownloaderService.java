package pellarex.android.rssnews.services;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import pellarex.android.rssnews.ResourceIds;
import pellarex.android.rssnews.providers.RssNewsProvider;

import bratania.android.simpleprovider.utils.SqlUtils;
import bratania.android.wls.WakeLockService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javaxt.rss.Feed;
import javaxt.rss.Item;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * Service to download RSS Feeds.
 * <p>
 * Caller can set flag to tell this service to check for time. The service
 * performs checking by this formula {@code currentTimeMillis - lastDownload <=
 * downloadInterval}:
 * <ul>
 * <li>{@code currentTimeMillis} is current time;</li>
 * <li>{@code lastDownload} is the time that the feed was downloaded last time;
 * </li>
 * <li>{@code downloadInterval} is expected time to wait between two
 * downloading.</li>
 * </ul>
 *
 * @see IntentBuilder
 */
public final class RssFeedsDownloaderService extends WakeLockService {

    private static final String PREFIX = RssFeedsDownloaderService.class.getName();

    /**
     * Action: Downloading feeds specified by extra {@link #EXTRA_FEED_ID}. In
     * specific situation, if you don't set extra feed id (it is -1), or the
     * specified feed id is not found, this service will do nothing.
     * <p/>
     * Optional extras:
     * <ul>
     * <li>{@link #EXTRA_FEED_ID}</li>
     * <li>{@link #EXTRA_CHECK_FOR_TIME}</li>
     * </ul>
     */
    public static final String ACTION_DOWNLOAD_FEED = PREFIX + ".DOWNLOAD_FEED";

    /** Extra: ID of the feed. */
    public static final String EXTRA_FEED_ID = PREFIX + ".FEED_ID";

    /** Extra: whether to check for time. {@code boolean} type. */
    public static final String EXTRA_CHECK_FOR_TIME = PREFIX + ".CHECK_FOR_TIME";

    /** state: details. {@link Bundle} type. */
    public static final String EXTRA_STATE_IN_DETAILS = PREFIX + ".STATE_IN_DETAILS";

    /**
     * Extra: IDs of downloading feeds ({@code long[]}, sorted). This extra is
     * used only when requesting details.
     *
     * @see #EXTRA_STATE_IN_DETAILS
     */
    public static final String EXTRA_DOWNLOADING_FEED_IDS = PREFIX + ".DOWNLOADING_FEED_IDS";

    /** Holds the list of downloading feed IDs. */
    private final List<Long> downloadingFeedIds = Collections.synchronizedList(new ArrayList<Long>());

    /** {@inheritDoc} */
    @Override
    protected Bundle getStateBundle(String key) {
        Bundle ret = null;

        if (EXTRA_STATE_IN_DETAILS.equals(key)) {
            ret = new Bundle();
            // Copies the synchronized list in one call, then sorts ascending, as
            // EXTRA_DOWNLOADING_FEED_IDS promises.
            Long[] feedIdsArray = downloadingFeedIds.toArray(new Long[0]);
            long[] downloadingFeedIds = new long[feedIdsArray.length];
            for (int i = 0; i < feedIdsArray.length; i++) {
                downloadingFeedIds[i] = feedIdsArray[i].longValue();
            }
            Arrays.sort(downloadingFeedIds);
            ret.putLongArray(EXTRA_DOWNLOADING_FEED_IDS, downloadingFeedIds);
        } else
            ret = super.getStateBundle(key);

        return ret;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed straight to the superclass.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        if (ACTION_DOWNLOAD_FEED.equals(intent.getAction())) {
            executeTask(new FeedDownloader(intent));
            return START_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }// onStartCommand()

    /**
     * Handles downloading a single feed, for action
     * {@link RssFeedsDownloaderService#ACTION_DOWNLOAD_FEED}.
     */
    private class FeedDownloader implements Runnable {

        /** If this is {@code true}, post pending intents. */
        private boolean mOk = false;
        private final Intent mIntent;

        private String mFeedUrl;
        private long mFeedLastDownload;
        private Uri mRssFeedsContentUri;

        private final long mFeedId;

        public FeedDownloader(Intent intent) {
            super();
            mIntent = intent;
            mFeedId = intent.getLongExtra(EXTRA_FEED_ID, -1);
        }// FeedDownloader()

        /** {@inheritDoc} */
        @Override
        public void run() {
            // -1 is the default when EXTRA_FEED_ID was not set.
            if (mFeedId == -1)
                return;

            // A second request for a feed already in progress is dropped. The ID is added inside
            // the try, so the outer finally always removes it, even on the early returns.
            if (downloadingFeedIds.contains(mFeedId))
                return;

            if (!bratania.android.net.NetworkUtils.isNetworkConnected(getContext()))
                return;

            mRssFeedsContentUri = bratania.android.simpleprovider.SimpleProviderUtils.getContentUri(getContext(), RssNewsProvider.class,
                    RssNewsProvider.RssFeedsTable.class);

            try {
                downloadingFeedIds.add(mFeedId);
                if (!queryFeedDetails())
                    return;
                // Runs only when EXTRA_CHECK_FOR_TIME is true. The interval is the fixed 1,800,000
                // ms (30 min), so a feed downloaded 10 minutes ago is skipped without fetching.
                try {
                    // Check if we have to follow time checking
                    if (mIntent.getBooleanExtra(EXTRA_CHECK_FOR_TIME, false)
                            && System.currentTimeMillis() - mFeedLastDownload <= 1800000L) // 30
                        // mins
                        return;

                    if (TextUtils.isEmpty(mFeedUrl))
                        return;

                    if (!downloadFeeds())
                        return;

                    mOk = true;
                } finally {
                    // Runs on every exit of the inner block, but post pending intents are sent
                    // only after a full download and only if the thread was not interrupted.
                    if (!Thread.currentThread().isInterrupted() && mOk) {
                        RssFeedsDownloaderService.IntentBuilder.sendPostPendingIntents(mIntent);
                    }
                }
            } finally {
                downloadingFeedIds.remove(mFeedId);
            }
        }// run()

        /**
         * Queries feed details. Stores those details to {@link #mFeedUrl} and
         * {@link #mFeedLastDownload}.
         *
         * @return {@code true} if operation succeeds, {@code false} otherwise.
         */
        private boolean queryFeedDetails() {
            Cursor cursor = getContentResolver().query(
                    bratania.android.simpleprovider.SimpleProviderUtils.getContentUri(getContext(), RssNewsProvider.class,
                            RssNewsProvider.FeedsTable.class), null,
                    SqlUtils.join(new Object[]{"feed_id", '=', mFeedId}), null, null);
            try {
                // No row for this feed_id means nothing is downloaded and no post pending intents
                // are sent.
                if (cursor == null || !cursor.moveToFirst())
                    return false;

                String url = cursor.getString(cursor.getColumnIndex("url"));
                long lastDownload = cursor.getLong(cursor.getColumnIndex("last_download"));
                mFeedUrl = url;
                mFeedLastDownload = lastDownload;

                return true;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }// queryFeedDetails()

        /**
         * Downloads the feed.
         *
         * @return {@code true} if operation succeeds, {@code false} otherwise.
         */
        private boolean downloadFeeds() {
            HttpURLConnection conn = null;
            int contentType = RssNewsProvider.FeedsTable.CONTENT_TYPE_UNKNOWN;
            Feed[] feeds = null;
            try {
                conn = bratania.android.net.NetworkUtils.openConnection(mFeedUrl);
                conn.addRequestProperty(
                        "User-Agent",
                        "Mozilla/5.0 (X11; Fedora; Linux x86_64; rv:45.0) Gecko/20100101 Firefox/45.0");
                conn.connect();
                byte[] buf = new byte[8192];int n;
                InputStream in;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    in = conn.getInputStream();
                    // Reads until end of stream or until the worker thread is interrupted.
                    while ((n = in.read(buf)) >= 0 && !Thread.currentThread().isInterrupted()) {
                        if (n > 0)
                            baos.write(buf, 0, n);
                        // Gives up once 3 * 1024 * 1024 = 3,145,728 bytes are buffered. The return
                        // skips the provider update, so mOk stays false and no post pending
                        // intents are sent.
                        if (baos.size() >= 3 * 1024 * 1024)
                            return false;
                    } // while
                } finally {
                    // Closing a ByteArrayOutputStream has no effect, so toByteArray() below still
                    // returns the buffered bytes.
                    baos.close();
                }
                final byte[] content = baos.toByteArray();
                // -------------------------------------------------------------
                conn.disconnect();
                // Cleared so the finally block does not disconnect a second time.
                conn = null;
                // -------------------------------------------------------------
                Charset charset = Charset.defaultCharset();
                final String first1kb;
                // Only the first 1024 bytes are decoded, with the default charset, to look for an
                // XML declaration. It must open the trimmed text and carry both version and
                // encoding, in that order, to match.
                if (content.length > 0) {
                    first1kb = new String(content, 0, Math.min(1024, content.length)).trim();
                } else
                    first1kb = "";
                final Pattern pattern = Pattern
                        .compile("^<\\?xml[\\s]+version=\"[^\"]+\"[\\s]+encoding=\"[^\"]+\"\\?>");
                Matcher matcher = pattern.matcher(first1kb);
                if (matcher.find()) {
                    String encl = first1kb.substring(matcher.start(), matcher.end());
                    Pattern p2 = Pattern.compile("encoding=\"[^\"]+\"");
                    Matcher m2 = p2.matcher(encl);
                    if (m2.find()) {
                        // For encoding="ISO-8859-1" this yields the quoted "\"ISO-8859-1\"", and
                        // the quotes are stripped below before lookup.
                        final String charsetName = encl
                                .substring(m2.start(), m2.end())
                                .split("=", 2)[1];
                        try {
                            // An unknown or malformed charset name is logged, and the default
                            // charset is kept.
                            charset = Charset.forName(charsetName.substring(1, charsetName.length() - 1));
                        } catch (Throwable e) {
                            Log.e("RN_650A8C99_4.0.0", e.getMessage(), e);
                        }
                    }
                } // xml declaration

                final String fixedContent = new String(new String(content, charset.name())
                        .getBytes()).trim();

                Document document = Jsoup.parse(fixedContent, mFeedUrl, Parser.xmlParser());

                // Empty or unparsable content has no root element, which leads to contentType 0.
                final Element rootElement = document.children().first();
                final String rootTagName = rootElement != null ? rootElement.tagName() : null;
                // contentType is 0 for unknown or empty content, 1 (CONTENT_TYPE_RSS) for an "rss" or
                // "feed" root, and 2 (CONTENT_TYPE_HTML) for an "html" root. It is stored on the feed row
                // even when no items are parsed.
                if (rootTagName == null) {
                    contentType = RssNewsProvider.FeedsTable.CONTENT_TYPE_UNKNOWN;
                } else {
                    final String tagName = rootTagName.trim();
                    if ("rss".equalsIgnoreCase(tagName) | "feed".equalsIgnoreCase(tagName))
                        contentType = RssNewsProvider.FeedsTable.CONTENT_TYPE_RSS;
                    else if ("html".equalsIgnoreCase(tagName))
                        contentType = RssNewsProvider.FeedsTable.CONTENT_TYPE_HTML;
                    else
                        contentType = RssNewsProvider.FeedsTable.CONTENT_TYPE_UNKNOWN;
                }
                if (contentType == RssNewsProvider.FeedsTable.CONTENT_TYPE_RSS) {
                    // The jsoup document is converted to a W3C DOM for the javaxt parser. Only
                    // content of type RSS gets here, so feeds stays null for HTML or unknown
                    // roots.
                    feeds = new javaxt.rss.Parser(new W3CDom().fromJsoup(document)).getFeeds();
                }
            } catch (Throwable e) {
                Log.e("RN_650A8C99_4.0.0", e.getMessage(), e);
                return false;
            } finally {
                if (conn != null)
                    conn.disconnect();
            }

            // Add to content provider
            ArrayList<ContentProviderOperation> operations = bratania.android.simpleprovider.utils.OperationBuilders.newOperationList();
            // This operation, keyed on feed_id, is the first in the batch, so it is applied before
            // every item row added below. It is also added when feeds is null.
            operations.add(bratania.android.simpleprovider.utils.OperationBuilders.newDeleteWhere(mRssFeedsContentUri,
                    SqlUtils.join(new Object[]{"feed_id", '=', mFeedId}))
                    .build());
            if (feeds != null) {
                // getDimension() returns pixels, so the thumbnail widths are compared in pixels.
                final float requestImageWidth = getResources()
                        .getDimension(ResourceIds.Dimen.rn__650a8c99__feed__item__image__size);
                final int feedsLength = feeds.length;
                for (int i = 0; i < feedsLength; i++) {
                    final Item[] feedItems = feeds[i].getItems();
                    // Channels with no items add no rows.
                    if (feedItems == null || feedItems.length == 0)
                        continue;
                    for (Item item : feedItems) {
                        // Pick the thumbnail whose width is closest to the requested one
                        String bestImageUrl = null;
                        if (item.thumbnails != null) {
                            float foundSmallest = Float.MAX_VALUE;
                            for (int j = 0; j < item.thumbnails.size(); j++) {
                                Item.Thumbnail image = item.thumbnails.get(j);
                                if (TextUtils.isEmpty(image.url))
                                    continue;
                                // Thumbnails without a positive width score about Float.MAX_VALUE,
                                // so any sized one beats them. Because of "<=", a later tie wins,
                                // and if none are sized the last non-empty URL is kept. For
                                // example, a requested width of 96 with widths 80 and 120 gives
                                // distances 16 and 24, so 80 is picked.
                                final float dm = Math
                                        .abs((image.width > 0 ? image.width : Float.MAX_VALUE)
                                                - requestImageWidth);
                                if (dm <= foundSmallest) {
                                    foundSmallest = dm;
                                    bestImageUrl = image.url.trim();
                                }
                            } // for j
                        } // thumbnails

                        // A missing link is stored as null, and a missing date is stored as
                        // publish_date 0.
                        operations.add(bratania.android.simpleprovider.utils.OperationBuilders
                                .newInsert(mRssFeedsContentUri)
                                .withValue("feed_id", mFeedId)
                                .withValue("title", item.getTitle())
                                .withValue(
                                        "description",
                                        Jsoup.parse(item.getDescription()).text())
                                .withValue(
                                        "target_url",
                                        item.getLink() == null ? null : item.getLink()
                                                .toString())
                                .withValue(
                                        "image_url",
                                        bestImageUrl)
                                .withValue(
                                        "publish_date",
                                        item.getDate() == null ? 0L : item.getDate()
                                                .getTime()).build());
                    } // for loop
                } // for loop
            } // feeds != null

            try {
                // A failed batch leaves the feed as it was, not downloaded.
                getContentResolver().applyBatch(mRssFeedsContentUri.getAuthority(), operations);
            } catch (Throwable e) {
                Log.e("RN_650A8C99_4.0.0", e.getMessage(), e);
                return false;
            }

            ContentValues map = new ContentValues();
            // This timestamp is what the 30-minute check in run() compares against. It is written
            // only after the batch went through.
            map.put("last_download", System.currentTimeMillis());
            map.put("content_type", contentType);
            getContentResolver().update(
                    bratania.android.simpleprovider.SimpleProviderUtils.getContentUri(getContext(),
                            RssNewsProvider.class,
                            RssNewsProvider.FeedsTable.class),
                    map, SqlUtils.join(new Object[]{"feed_id", '=', mFeedId}), null);

            return true;
        }// downloadFeeds()
    }// FeedDownloader

    /** Intent builder for {@link RssFeedsDownloaderService}. */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        private static final Uri DUMMY_URI = new Uri.Builder().authority(
                "41f21422-ed6f-46d4-8512-c40cc0883c13").appendPath(PREFIX).build();

        /**
         * Creates an intent to download a feed.
         *
         * @param context Context.
         * @param feedId the feed ID.
         * @return the intent builder.
         */
        public static IntentBuilder newFeedDownloader(Context context, long feedId) {
            // The feed ID goes into the intent data as well as the extras. Intent equality ignores
            // extras, so this keeps PendingIntents for different feeds distinct.
            return new IntentBuilder(context, ACTION_DOWNLOAD_FEED,
                    DUMMY_URI.buildUpon().appendPath(ACTION_DOWNLOAD_FEED)
                            .appendQueryParameter(EXTRA_FEED_ID, Long.toString(feedId)).build())
                    .setFeedId(feedId);
        }// newFeedDownloader()

        /**
         * Creates new object with specified application context and action.
         *
         * @param context the application context.
         * @param action the action to set.
         * @param uri {@link #getIntent() intent}'s data. Because a
         *            {@link PendingIntent} can be unique by comparing its data,
         *            we should put extras to this {@code uri} instead.
         */
        private IntentBuilder(Context context, String action, Uri uri) {
            super(context, RssFeedsDownloaderService.class, action, uri);
        }// IntentBuilder()

        /**
         * Sets feed ID, specified by extra {@link #EXTRA_FEED_ID}.
         *
         * @param feedId the feed ID.
         * @param <T>  return type.
         * @return (returned) intent builder.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setFeedId(long feedId) {
            getIntent().putExtra(EXTRA_FEED_ID, feedId);
            return (T) this;
        }// setFeedId()

        /**
         * Sets {@link #EXTRA_CHECK_FOR_TIME} flag.
         * <p/>
         * This method should be used only with action
         * {@link #ACTION_DOWNLOAD_FEED}.
         *
         * @param value value of the flag. {@code true} or {@code false}.
         * @param <T> return type.
         * @return (returned) intent builder.
         */
        @SuppressWarnings("unchecked")
        public <T extends IntentBuilder> T setCheckForTime(boolean value) {
            getIntent().putExtra(EXTRA_CHECK_FOR_TIME, value);
            return (T) this;
        }// setCheckForTime()

    }// IntentBuilder
}
