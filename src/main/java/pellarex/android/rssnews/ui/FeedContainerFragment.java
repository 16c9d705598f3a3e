/*
 * Shows one feed by loading its row from the feeds table and choosing a child fragment by the
 * row's content type. HTML feeds get a web page for the row's URL, RSS feeds get a feed list, and
 * any other type, or no row yet, gets a loading placeholder. The loader starts in
 * onActivityCreated, and each delivered cursor goes through bindCursor. bindCursor closes the
 * cursor it replaces, asks the downloader service to refresh the feed and swaps the child. The
 * update action deletes the feed's rows in RssFeedsTable through a content-provider batch and
 * starts a feed download.
 */
package pellarex.android.rssnews.ui;

import android.app.PendingIntent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import pellarex.android.rssnews.ResourceIds;
import pellarex.android.rssnews.providers.RssNewsProvider;
import pellarex.android.rssnews.services.RssFeedsDownloaderService;

import bratania.android.simpleprovider.services.CPOExecutor;

/**
 * This fragment is a container. It contains a feed-list (handled by {@link FeedListFragment})
 * or an article page (handled by {@link WebPageFragment}). It will check the feed's content type
 * and have the right fragment displayed.
 */
public final class FeedContainerFragment extends bratania.android.fad7.BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = FeedContainerFragment.class.getName();

    /**
     * Argument: ID of the feed from which to load articles.
     */
    public static final String ARG_FEED_ID = TAG + ".FEED_ID";

    /**
     * The feed ID goes into the existing arguments Bundle, so arguments must be set before this
     * call; returning this allows chaining.
     */
    public <T extends FeedContainerFragment> T setFeedId(long feedId) {
        getArguments().putLong(ARG_FEED_ID, feedId);
        return (T) this;
    }

    public long getFeedId() {
        // -1 means no feed ID was stored.
        return getArguments().getLong(ARG_FEED_ID, -1);
    }

    /**
     * Each instance takes its own code from RequestCodes and uses it as its loader ID, which every
     * loader callback checks.
     */
    private final int loaderId = bratania.android.util.RequestCodes.nextCode();

    /*
     * FRAGMENT IMPLEMENTATION
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(ResourceIds.MenuIds.rn__650a8c99__fragment__feed_container, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ResourceIds.ViewIds.rn__650a8c99__action__update) {
            // Builds a delete of this feed's RssFeedsTable rows where feed_id equals getFeedId,
            // with a feed download attached as a post pending intent.
            final Uri uri = bratania.android.simpleprovider.SimpleProviderUtils.getContentUri(getContext(),
                    RssNewsProvider.class, RssNewsProvider.RssFeedsTable.class);
            CPOExecutor.IntentBuilder.newInstance(getContext(), null, uri.getAuthority())
                    .addOperation(bratania.android.simpleprovider.utils.OperationBuilders.newDeleteWhere(uri,
                            bratania.android.simpleprovider.utils.SqlUtils.join(new Object[]{"feed_id", '=', getFeedId()}))
                            .build())
                    .addPostPendingIntents(RssFeedsDownloaderService.IntentBuilder.newFeedDownloader
                            (getContext(), getFeedId()).buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                    .startService();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIds.LayoutIds.rn__650a8c99__fragment__feed_container, container, false);
    }

    /*
     * ACTIVITY IMPLEMENTATION
     */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this ID, so a recreated activity gets the last
        // cursor instead of a new query.
        getLoaderManager().initLoader(loaderId, null, this);
    }

    /*
     * LOADER MANAGER IMPLEMENTATION
     */

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == loaderId) {
            final Uri uri = bratania.android.simpleprovider.SimpleProviderUtils.getContentUri(getContext(),
                    RssNewsProvider.class, RssNewsProvider.FeedsTable.class);
            return new android.support.v4.content.CursorLoader(getContext(), uri, null,
                    bratania.android.simpleprovider.utils.SqlUtils.join(new Object[]{"feed_id", '=', getFeedId()}),
                    null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == loaderId)
            bindCursor(data);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        if (loader.getId() == loaderId)
            bindCursor(null);
    }

    /*
     * PRIVATE METHODS
     */

    private Cursor cursor;

    private void bindCursor(Cursor newCursor) {
        // The old cursor is closed only when a different one replaces it; a reset passes null and
        // so closes the last cursor.
        if (cursor != null && cursor != newCursor)
            cursor.close();
        cursor = newCursor;

        // The sub-fragment is only swapped while this fragment is in a usable state.
        if (!isAdded()
                || isDetached()
                || isRemoving())
            return;

        // While the fragment is not resumed, the cursor is kept but no child fragment is shown
        // until the next delivery.
        if (!isResumed())
            return;

        final int contentType;
        final String url;
        // moveToFirst is false for an empty result, which is handled like a missing row.
        if (newCursor != null && newCursor.moveToFirst()) {
            contentType = newCursor.getInt(newCursor.getColumnIndex("content_type"));
            url = newCursor.getString(newCursor.getColumnIndex("url"));
        } else {
            contentType = RssNewsProvider.FeedsTable.CONTENT_TYPE_UNKNOWN;
            url = null;
        }

        final bratania.android.fad7.BaseFragment subFragment;
        switch (contentType) {
            case RssNewsProvider.FeedsTable.CONTENT_TYPE_HTML:
                // An HTML feed with a null or empty URL shows the loading fragment instead of a
                // web page.
                subFragment = TextUtils.isEmpty(url)
                        ? new LoadingFragment()
                        : new WebPageFragment().setTarget(url);
                break;
            case RssNewsProvider.FeedsTable.CONTENT_TYPE_RSS:
                subFragment = new FeedListFragment().setFeedId(getFeedId());
                break;
            default:
                subFragment = new LoadingFragment();
                break;
        }
        // Every bind that gets this far also starts a downloader for this feed with
        // setCheckForTime(true).
        RssFeedsDownloaderService.IntentBuilder.newFeedDownloader
                (getContext(), getFeedId())
                .setCheckForTime(true).start();
        // replace swaps out whatever child fragment the container held.
        getChildFragmentManager().beginTransaction()
                .replace(ResourceIds.ViewIds.rn__650a8c99__fragment__feed_container__sub_fragment, subFragment)
                .commit();
    }
}
