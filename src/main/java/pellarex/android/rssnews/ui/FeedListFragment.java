/*
 * Displays the items of one feed in a recycler list and keeps a bottom progress bar in step with
 * the downloader service. onActivityCreated() binds to RssFeedsDownloaderService and starts a
 * CursorLoader over RssFeedsTable, filtered by the feed id in the arguments. onLoadFinished()
 * hands each cursor to FeedAdapter, which caches column indexes in swapCursor() before any row is
 * bound. The service callback may arrive off the main thread, so its visibility change is posted
 * to the handler. Clicking an item broadcasts its link and title; when interstitial ads are
 * enabled, every third click is wrapped in an ad request, and onReceiveBroadcast() unwraps such a
 * request when it comes back and sends the item intent on.
 */
package pellarex.android.rssnews.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import pellarex.android.rssnews.ResourceIds;
import pellarex.android.rssnews.ResourceIds.LayoutIds;
import pellarex.android.rssnews.ResourceIds.StringIds;
import pellarex.android.rssnews.ResourceIds.ViewIds;
import pellarex.android.rssnews.providers.RssNewsProvider;
import pellarex.android.rssnews.services.RssFeedsDownloaderService;
import pellarex.android.rssnews.fonts.TypefaceCache;

import bratania.android.broadcast.Broadcasts;
import bratania.android.fad7.fragment.GridRecyclerViewFragment;
import bratania.android.fad7.fragment.RecyclerViewFragment.CursorRecyclerAdapter;
import bratania.android.fad7.utils.ViewUtils;
import bratania.android.util.RequestCodes;
import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.utils.SqlUtils;
import bratania.android.wls.RadioChannelsUpdaterBinder;
import bratania.android.wls.ServiceCallback;

import java.text.DateFormat;
import java.util.Arrays;

/**
 * Shows a list of feed items.
 */
public final class FeedListFragment extends GridRecyclerViewFragment implements
        ServiceConnection, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = FeedListFragment.class.getName();

    /**
     * State-bundle key for the running count of item clicks that drives the every-third-click
     * interstitial rule.
     */
    private static final String PLAY_COUNT_KEY = TAG + ".PLAY_COUNT";

    /**
     * Argument key for the feed id; getFeedId() reads it with -1 as the default when it is absent.
     */
    public static final String FEED_ID_KEY = TAG + ".FEED_ID";

    /**
     * Wraps intentToBounce as an extra of a BOUNCE_BACK broadcast; onReceiveBroadcast() unwraps it
     * and, for an interstitial-ad intent, re-sends the feed-item intent nested inside.
     */
    public static void broadcastBounceBack (Context context,
                                            Intent intentToBounce) {
        Broadcasts.sendBroadcast(context, new Intent("b59c671e-cb18-4e52-a3a0-f43d948904e6.BOUNCE_BACK")
                .putExtra("b59c671e-cb18-4e52-a3a0-f43d948904e6.INTENT", intentToBounce));
    }//broadcastBounceBack()

    @Override
    protected Object getStateKey () {
        return "b59c671e-cb18-4e52-a3a0-f43d948904e6";
    }//getStateKey()

    @Override
    protected int getLayoutResId () {
        return LayoutIds.rn__650a8c99__fragment__feed;
    }//getLayoutResId()

    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * the fragment; the download callback uses it to touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Id of this fragment's single loader; every loader callback compares against it and ignores
     * other ids.
     */
    private final int loaderId = RequestCodes.nextCode();

    /**
     * Created in onViewCreated(); the loader callbacks assume it exists by the time they run.
     */
    private FeedAdapter adapter;
    private View progressView;

    /** Shows the bottom progress bar while this feed is being downloaded. */
    private final ServiceCallback downloadCallback = new ServiceCallback.Stub() {

        @Override
        public void onStateChanged (int what) throws RemoteException {
            // Asks the service for its detailed state and searches its downloading-feed id array
            // for this feed. Arrays.binarySearch expects that array sorted ascending, and a
            // non-negative index means the feed is being downloaded, e.g. ids {3, 7, 9} with feed
            // 7 give index 1, so the bar is shown.
            final boolean visible = Arrays.binarySearch(downloaderService.getState(
                    RssFeedsDownloaderService.EXTRA_STATE_IN_DETAILS)
                    .getLongArray(RssFeedsDownloaderService.EXTRA_DOWNLOADING_FEED_IDS),
                    getFeedId()) >= 0;
            // The view is changed on the handler's thread rather than on the thread delivering the
            // callback.
            handler.post(new Runnable() {
                @Override
                public void run () {
                    progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }//run()
            });
        }//onStateChanged()

        @Override
        public void onMessageReceived (Message msg) throws RemoteException {
        }//onMessageReceived()

    };

    /**
     * Set in onServiceConnected() and cleared on disconnect or destroy; null means there is no
     * live connection, which onDestroy() checks before unregistering.
     */
    private RadioChannelsUpdaterBinder downloaderService;

    /**
     * Writes the last completely visible position into the state bundle on every scroll, so that
     * onLoadFinished() can restore it on the first load.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged (RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }//onScrollStateChanged()

        @Override
        public void onScrolled (RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // Other layout managers leave the stored position untouched; GridLayoutManager passes
            // this check because it extends LinearLayoutManager.
            if (layoutManager instanceof LinearLayoutManager)
                getStateBundle().putInt("LAST_COMPLETELY_VISIBLE_ITEM_POSITION",
                        ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition());
        }//onScrolled()

    };

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getRecyclerView().addOnScrollListener(scrollListener);
        progressView = ViewUtils.findView(view, ViewIds.rn__650a8c99__progress_bar__bottom);
        setEmptyMessage(StringIds.rn__650a8c99__msg__loading_news);

        // The adapter starts with no cursor; onLoadFinished() relies on that null cursor to tell
        // the first load from later ones.
        adapter = new FeedAdapter(getContext());

        setAdapter(adapter);
    }//onViewCreated()

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bound for the life of the view; the connection is released in onDestroy(). The callback is
        // registered only once onServiceConnected() runs.
        getContext().bindService(new Intent(getContext(), RssFeedsDownloaderService.class),
                this, Context.BIND_AUTO_CREATE);
        // Started right after the bind request; loading the items does not wait for the service to
        // connect.
        getLoaderManager().initLoader(loaderId, null, this);
    }//onActivityCreated()

    @Override
    public void onDestroy () {
        // Nothing is unregistered if the service never connected or has already disconnected; the
        // binding is released either way.
        if (downloaderService != null) {
            try {
                downloaderService.unregisterCallback(downloadCallback);
            } catch (Throwable e) {
                Log.e("RN_650A8C99_4.0.0", e.getMessage(), e);
            }
        }
        try {
            getContext().unbindService(this);
        } catch (Throwable e) {
            Log.e("RN_650A8C99_4.0.0", e.getMessage(), e);
        } finally {
            // Cleared even when unbinding fails.
            downloaderService = null;
        }

        super.onDestroy();
    }//onDestroy()

    @Override
    public Loader<Cursor> onCreateLoader (int id, Bundle args) {
        Loader<Cursor> ret = null;

        // Selects rows of RssFeedsTable whose feed_id equals this fragment's feed id; with no id
        // argument the filter uses -1.
        if (id == loaderId) {
            hideProgress();
            ret = new CursorLoader(
                    getContext(),
                    SimpleProviderUtils.getContentUri(
                            getContext(),
                            RssNewsProvider.class,
                            RssNewsProvider.RssFeedsTable.class),
                    null,
                    SqlUtils.join(new Object[]{"feed_id", '=', getFeedId()}),
                    null,
                    null);
        }

        return ret;
    }//onCreateLoader()

    @Override
    public void onLoadFinished (Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == loaderId) {
            // Checked before the swap, because afterwards the adapter holds the new cursor
            // whenever data is non-null.
            boolean wasLoadedBefore = adapter.getCursor() != null;
            adapter.swapCursor(data);
            showContent();

            // Restore the last scroll position on the first load.
            if (!wasLoadedBefore) {
                int lastCompletelyShownPosition =
                        getStateBundle().getInt("LAST_COMPLETELY_VISIBLE_ITEM_POSITION", -1);
                // Position 0 is skipped because the list already starts there, and a position past
                // the new item count is ignored. For example, a saved 12 with 30 items scrolls to
                // 12, while a saved 12 with 10 items does not scroll.
                if (lastCompletelyShownPosition > 0 &&
                        adapter.getItemCount() > lastCompletelyShownPosition)
                    getRecyclerView().scrollToPosition(lastCompletelyShownPosition);
            }
        }
    }//onLoadFinished()

    @Override
    public void onLoaderReset (Loader<Cursor> loader) {
        // Drops the adapter's cursor so that no bind reads from a cursor the loader is releasing.
        if (loader.getId() == loaderId)
            adapter.swapCursor(null);
    }//onLoaderReset()

    /**
     * Reads the id from the arguments bundle, which must already be set; -1 is returned when no id
     * was stored.
     */
    public long getFeedId () {
        return getArguments().getLong(FEED_ID_KEY, -1L);
    }//getFeedId()

    /**
     * Stores the id in the existing arguments bundle and returns this through an unchecked cast to
     * T, so the call can be chained.
     */
    public <T extends FeedListFragment> T setFeedId (final long id) {
        getArguments().putLong(FEED_ID_KEY, id);
        return (T) this;
    }//setFeedId()

    @Override
    public void onServiceConnected (ComponentName name, IBinder service) {
        // Wraps the binder in the AIDL interface and registers the callback. A failed registration
        // is only logged: the field still holds the service, but no progress updates arrive.
        downloaderService = RadioChannelsUpdaterBinder.Stub.asInterface(service);
        try {
            downloaderService.registerCallback(downloadCallback);
        } catch (RemoteException e) {
            Log.e("RN_650A8C99_4.0.0", e.getMessage(), e);
        }
    }//onServiceConnected()

    @Override
    public void onServiceDisconnected (ComponentName name) {
        // Cleared so onDestroy() does not try to unregister from a dead connection.
        downloaderService = null;
    }//onServiceDisconnected()

    @Override
    protected void onReceiveBroadcast (BroadcastReceiver receiver, Intent intent,
                              String action, Uri path) {
        super.onReceiveBroadcast(receiver, intent, action, path);

        // Only BOUNCE_BACK is handled here, and it is also the only action the filter from
        // createIntentFilter() admits.
        if ("b59c671e-cb18-4e52-a3a0-f43d948904e6.BOUNCE_BACK".equals(action)) {
            Intent toBounce = intent.getParcelableExtra("b59c671e-cb18-4e52-a3a0-f43d948904e6.INTENT");

            // The carried intent is itself a wrapper: for an interstitial-ad request, like the one
            // built on every third click, its own INTENT extra holds the feed-item intent, which
            // is sent on now.
            if ("b59c671e-cb18-4e52-a3a0-f43d948904e6.SHOW_INTERSTITIAL_AD".equals(toBounce.getAction()))
                Broadcasts.sendBroadcast(getContext(), (Intent) toBounce.getParcelableExtra(
                        "b59c671e-cb18-4e52-a3a0-f43d948904e6.INTENT"));
        }//BOUNCE_BACK
    }//onReceiveBroadcast()

    @Override
    protected IntentFilter createIntentFilter () {
        return new IntentFilter("b59c671e-cb18-4e52-a3a0-f43d948904e6.BOUNCE_BACK");
    }//createIntentFilter()

    /**
     * Binds cursor rows to item views; swapCursor() must run with a non-null cursor before any
     * bind or id lookup, so that the cached column indexes are valid.
     */
    private final class FeedAdapter extends CursorRecyclerAdapter {

        /**
         * Column indexes cached by swapCursor(); getColumnIndex() gives -1 for a missing column.
         */
        private int idColumn, titleColumn, descriptionColumn, linkColumn, dateColumn, imageColumn;

        @Override
        public void onBindViewHolder (RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((FeedItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public FeedAdapter(Context context) {
            super(context);
            // Stable ids come from the _id column through getItemId().
            setHasStableIds(true);
        }

        /**
         * @see #createItemViewHolder(ViewGroup, int)
         * @see #bindItemViewHolder(FeedItemViewHolder, int)
         */
        @Override
        public synchronized void swapCursor (Cursor newCursor) {
            super.swapCursor(newCursor);
            // A null cursor leaves the previously cached indexes in place.
            if (newCursor != null) {
                idColumn = newCursor.getColumnIndex("_id");
                titleColumn = newCursor.getColumnIndex("title");
                descriptionColumn = newCursor.getColumnIndex("description");
                dateColumn = newCursor.getColumnIndex("publish_date");
                linkColumn = newCursor.getColumnIndex("target_url");
                imageColumn = newCursor.getColumnIndex("image_url");
            }
        }

        /**
         * @see #swapCursor(Cursor)
         */
        @Override
        public long getItemId (int position) {
            // The cursor is shared by every lookup and bind, so the id read depends on this
            // positioning call.
            getCursor().moveToPosition(position);
            return getCursor().getLong(idColumn);
        }

        protected final class FeedItemViewHolder extends RecyclerView.ViewHolder {

            public final SimpleDraweeView imageView;
            public final TextView titleView;
            public final TextView descriptionView;
            public final TextView dateView;

            public FeedItemViewHolder(View itemView) {
                super(itemView);
                this.imageView =
                        (SimpleDraweeView) ViewUtils.findView(
                                itemView, ViewIds.rn__650a8c99__fragment__feed__list_item__feed_item__image);
                this.titleView =
                        (TextView) ViewUtils.findView(
                                itemView, ViewIds.rn__650a8c99__fragment__feed__list_item__feed_item__text__title);
                this.descriptionView =
                        (TextView) ViewUtils.findView(
                                itemView, ViewIds.rn__650a8c99__fragment__feed__list_item__feed_item__text__description);
                this.dateView =
                        (TextView) ViewUtils.findView(
                                itemView, ViewIds.rn__650a8c99__fragment__feed__list_item__feed_item__text__date);
            }
        }//FeedItemViewHolder

        /**
         * @see #swapCursor(Cursor)
         */
        public FeedItemViewHolder createItemViewHolder (ViewGroup parent, int viewType) {
            // Inflated without attaching, so the RecyclerView adds the view itself.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    LayoutIds.rn__650a8c99__fragment__feed__list_item__feed_item, parent, false);
            return new FeedItemViewHolder(itemView);
        }

        /**
         * @see #swapCursor(Cursor)
         */
        public void bindItemViewHolder (FeedItemViewHolder holder, int position) {
            // Every column read below depends on this move, because all binds share the one
            // cursor.
            getCursor().moveToPosition(position);
            final CharSequence title = getCursor().getString(titleColumn);
            final String content = getCursor().getString(descriptionColumn);
            final CharSequence link = getCursor().getString(linkColumn);
            final long date = getCursor().getLong(dateColumn);
            final String url = getCursor().getString(imageColumn);

            // Both branches set visibility because a recycled holder keeps the state of the row it
            // showed before; the bitmap is cleared so that an old image does not linger.
            if (TextUtils.isEmpty(url)) {
                holder.imageView.setImageBitmap(null);
                holder.imageView.setVisibility(View.GONE);
            } else {
                holder.imageView.setImageURI(Uri.parse(url));
                holder.imageView.setVisibility(View.VISIBLE);
            }

            holder.titleView.setText(title);
            // A null typeface leaves the title view's current typeface unchanged.
            Typeface feedTypeface = TypefaceCache.getFeedTypeface(getContext());
            if (feedTypeface != null) {
                holder.titleView.setTypeface(feedTypeface);
            }

            holder.descriptionView.setText(content);

            // Timestamps up to one week after the epoch, such as 0 for a missing date, hide the
            // date. Otherwise formatSameDayTime shows only the time for today and the date for
            // other days; both branches set visibility because holders are recycled.
            if (date <= android.text.format.DateUtils.WEEK_IN_MILLIS) {
                holder.dateView.setVisibility(View.GONE);
            } else {
                holder.dateView.setText(android.text.format.DateUtils.formatSameDayTime(date,
                        System.currentTimeMillis(),
                        DateFormat.SHORT,
                        DateFormat.SHORT));
                holder.dateView.setVisibility(View.VISIBLE);
            }

            // The listener captures the link and title from this bind, so it is replaced on every
            // rebind.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View view) {
                    // Rows without a link do nothing when clicked.
                    if (!TextUtils.isEmpty(link)) {
                        // The title extra falls back to the application label when the item has no
                        // title.
                        final Intent intent = new Intent(
                                "b59c671e-cb18-4e52-a3a0-f43d948904e6.FEED_ITEM_CLICKED")
                                .putExtra("b59c671e-cb18-4e52-a3a0-f43d948904e6.FEED_URL", link)
                                .putExtra("b59c671e-cb18-4e52-a3a0-f43d948904e6.FEED_TITLE",
                                        TextUtils.isEmpty(title) ? getContext()
                                                .getApplicationInfo().loadLabel(getContext()
                                                .getPackageManager()) : title
                                );

                        if (FeedListFragment.this.getResources()
                                .getBoolean(
                                        ResourceIds.BoolIds.rn__650a8c99__feed_fragment__interstitial_ads__enabled)) {
                            // The count lives in the fragment's state bundle, not in the adapter,
                            // so clicks on all rows add to one shared count.
                            final Bundle args = FeedListFragment.this.getStateBundle();
                            final int clickCount =
                                    args.getInt(PLAY_COUNT_KEY, 0) +
                                            1;
                            args.putInt(PLAY_COUNT_KEY, clickCount);

                            // Counts 1 and 2 send the item intent directly. Count 3 instead wraps
                            // it in an ad request and returns, so the item intent travels only
                            // inside that request; count 6 does the same again.
                            if (clickCount > 0 && clickCount %
                                    3 == 0) {
                                Broadcasts.sendBroadcast(getContext(),
                                        new Intent("b59c671e-cb18-4e52-a3a0-f43d948904e6.SHOW_INTERSTITIAL_AD")
                                                .putExtra(
                                                        "b59c671e-cb18-4e52-a3a0-f43d948904e6.INTENT",
                                                        intent
                                                )
                                );
                                return;
                            }//show an interstitial ad on every third click
                        }

                        Broadcasts.sendBroadcast(getContext(), intent);
                    }
                }
            });
        }

    }

}
