/*
 * Shows the stored newspapers in a recycler grid fed by a CursorLoader on the provider's
 * newspapers table, while a bound updater service reports its state through a remote callback. The
 * callback stores that state and posts to the main thread, where showStatusMessage() picks the
 * empty-list text from the state and the network. When a loaded cursor is empty, onLoadFinished
 * starts the updater service. The scroll listener saves the last fully visible position in the
 * state bundle, and the first load scrolls back to it. Binding starts in onActivityCreated and is
 * undone in onDestroy.
 */
package pellarex.android.rssnews.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import pellarex.android.rssnews.R;
import pellarex.android.rssnews.fonts.TypefaceCache;
import pellarex.android.rssnews.providers.RssNewsProvider;
import pellarex.android.rssnews.providers.RssNewsProvider.NewspapersTable;
import pellarex.android.rssnews.services.RssNewsUpdaterService;

import bratania.android.wls.ToastsService;

/**
 * Lists all newspapers. Tapping on a newspaper sends broadcast
 * {@code 99bce088-ebe8-4764-b5d3-bbe1c51adbb8.NEWSPAPER_ITEM_CLICKED} with
 * extras {@code 99bce088-ebe8-4764-b5d3-bbe1c51adbb8.NEWSPAPER_ID} and
 * {@code 99bce088-ebe8-4764-b5d3-bbe1c51adbb8.NEWSPAPER_TITLE}.
 */
public final class NewspapersFragment extends bratania.android.fad7.fragment.GridRecyclerViewFragment implements ServiceConnection,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The fully qualified class name, which also prefixes the argument key below.
     */
    private static final String TAG = NewspapersFragment.class.getName();

    /**
     * Argument key for a parcelable read in onLoadFinished and passed to the updater;
     * getArguments() is dereferenced there, so arguments must be set whenever a load can return an
     * empty cursor.
     */
    public static final String EXTRA_NOTIFICATION_CONTENT_PENDING_INTENT = TAG
            + ".NOTIFICATION_CONTENT_PENDING_INTENT";

    /** @see NewspapersFragment#getStateKey() */
    private static final String KEY = "99bce088-ebe8-4764-b5d3-bbe1c51adbb8";

    /**
     * Taken from RequestCodes.nextCode() for each instance; every loader callback compares against
     * it and ignores loaders with other ids.
     */
    private final int loaderId = bratania.android.util.RequestCodes.nextCode();

    /**
     * Set in onServiceConnected and nulled in onServiceDisconnected; onDestroy checks it before
     * unregistering.
     */
    private bratania.android.wls.RadioChannelsUpdaterBinder updaterService;

    private NewspaperAdapter newspapersAdapter;

    /** @see #showStatusMessage() */
    private final Handler handler = new Handler();
    /**
     * Last state pushed by the updater, -1 until the first callback. showStatusMessage treats -2
     * and -1 specially and leaves the message alone for any other value.
     */
    private int updateState = -1;
    /**
     * A binder stub, so its methods may be called off the main thread; that is why UI work goes
     * through handler.
     */
    private final bratania.android.wls.ServiceCallback updaterCallback = new bratania.android.wls.ServiceCallback.Stub() {

        @Override
        public void onMessageReceived(Message msg) throws RemoteException {
        }

        @Override
        public void onStateChanged(int state) throws RemoteException {
            // Repeated states are dropped, so each state change posts at most one UI update.
            if (updateState != state) {
                updateState = state;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // While a load is running the message is left alone; onLoadFinished calls
                        // showStatusMessage itself when the result is empty.
                        if (!getLoaderManager().hasRunningLoaders()) {
                            showStatusMessage();
                        }
                    }
                });
            }
        }
    };

    @Override
    protected Object getStateKey() {
        return KEY;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listener only touches the layout manager and the state bundle, so registering it
        // before the adapter exists is harmless.
        getRecyclerView().addOnScrollListener(scrollListener);

        // Stays until a load result or an updater state replaces it.
        setEmptyMessage(R.string.rn__650a8c99__msg__loading_news);

        // onLoadFinished and showStatusMessage dereference newspapersAdapter, so it must exist
        // before the loader starts in onActivityCreated.
        newspapersAdapter = new NewspaperAdapter(getContext());
        setAdapter(newspapersAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The binding is released in onDestroy().
        getContext().bindService(new Intent(getContext(), RssNewsUpdaterService.class), this,
                Context.BIND_AUTO_CREATE);

        // If a load for this id has already finished, initLoader hands that cursor to
        // onLoadFinished right away.
        getLoaderManager().initLoader(loaderId, null, this);
    }

    @Override
    public void onDestroy() {
        // The callback is unregistered before unbinding. Both failures are only logged, so
        // super.onDestroy() always runs.
        if (updaterService != null) {
            try {
                updaterService.unregisterCallback(updaterCallback);
            } catch (RemoteException e) {
                Log.e("RN_650A8C99_4.0.0", e.getMessage(), e);
            }
        }

        try {
            // Caught broadly because unbindService throws IllegalArgumentException when this
            // connection is not bound.
            getContext().unbindService(this);
        } catch (Throwable e) {
            Log.e("RN_650A8C99_4.0.0", e.getMessage(), e);
        }
        super.onDestroy();
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        android.support.v4.content.Loader<Cursor> loader = null;
        // Any other id returns null. The loader asks for every row and column of the newspapers
        // table, with no selection or sort order of its own.
        if (id == loaderId) {
            hideProgress();
            loader = new android.support.v4.content.CursorLoader(getContext(),
                    bratania.android.simpleprovider.SimpleProviderUtils.getContentUri(getContext(), RssNewsProvider.class,
                            NewspapersTable.class), null, null, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == loaderId) {
            // This must be read before swapCursor(data) replaces the cursor. Checked afterwards, it would
            // only be true when data is null.
            final boolean firstTime = newspapersAdapter.getCursor() == null;

            newspapersAdapter.swapCursor(data);

            // A null cursor shows the error text. An empty one shows the state message and starts
            // the updater only when NetworkUtils.isNetworkConnected passes. The pending intent comes from
            // the arguments and may be null.
            if (data == null) {
                setEmptyMessage(R.string.rn__650a8c99__msg__unknown_error_try_again);
            } else if (data.getCount() == 0) {
                showStatusMessage();

                if (bratania.android.net.NetworkUtils.isNetworkConnected(getContext())) {
                    RssNewsUpdaterService.IntentBuilder.newUpdater(getContext(),
                            getArguments().getParcelable(EXTRA_NOTIFICATION_CONTENT_PENDING_INTENT)).start();
                }
            }

            showContent();

            /*
             * Set the position for the list view.
             */
            if (firstTime) {
                // Example: a saved 12 with 30 rows scrolls to row 12; a saved -1 (nothing stored),
                // 0, or 12 with only 10 rows leaves the list where it is.
                final int lastPosition =
                        getStateBundle()
                                .getInt("LAST_COMPLETELY_VISIBLE_ITEM_POSITION",
                                        -1);
                if (lastPosition > 0 && newspapersAdapter.getItemCount() > lastPosition) {
                    getRecyclerView().scrollToPosition(lastPosition);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        if (loader.getId() == loaderId) {
            // Drops the cursor so the adapter no longer reads from one the loader is about to
            // close.
            newspapersAdapter.swapCursor(null);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The field is set before registering, so onDestroy() can unregister even if registration is still
        // pending. If registration fails, a toast is shown and the fragment does not keep waiting
        // for state updates.
        updaterService = bratania.android.wls.RadioChannelsUpdaterBinder.Stub.asInterface(service);
        try {
            updaterService.registerCallback(updaterCallback);
        } catch (RemoteException e) {
            Log.e("RN_650A8C99_4.0.0", e.getMessage(), e);
            ToastsService.showToast(getContext(), R.string.rn__650a8c99__msg__unknown_error_try_again);
            // A failed registration ends the hosting activity.
            finishActivity();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With the field null, onDestroy() skips unregistering.
        updaterService = null;
    }

    /**
     * Shows status message if necessary.
     */
    private void showStatusMessage() {
        // Only a missing or empty list changes the message; once rows exist the update state is
        // ignored.
        final Cursor cursor = newspapersAdapter.getCursor();
        if (cursor == null || cursor.getCount() <= 0) {
            // -2 always shows the loading text. -1 (no state yet) shows loading when the network
            // is up and the network error otherwise. Any other state keeps the current message.
            switch (updateState) {
                case -2:
                    setEmptyMessage(R.string.rn__650a8c99__msg__loading_news);
                    break;
                case -1:
                    setEmptyMessage(bratania.android.net.NetworkUtils.isNetworkConnected(getContext()) ? R.string.rn__650a8c99__msg__loading_news
                            : R.string.rn__650a8c99__msg__network_not_available_try_again);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Cursor-backed adapter that looks up its column indexes once per swapped cursor and reuses
     * them in every bind.
     */
    private class NewspaperAdapter
            extends
            bratania.android.fad7.fragment.RecyclerViewFragment.CursorRecyclerAdapter {
        public NewspaperAdapter(Context context) {
            super(context);
            // Stable ids come from the _id column through getItemId, which lets the RecyclerView
            // match rows across cursor swaps.
            setHasStableIds(true);
            // -1 is the fallback when the theme has no accent color; the color tints the corner
            // stick image in every row.
            accentColor = bratania.android.util.ResourceUtils.getThemeColor(context, R.attr.colorAccent, -1);
            borderColor = bratania.android.util.ResourceUtils.getColor(context, R.drawable.rn__650a8c99__bgr__box__border);
        }

        /**
         * Left unchanged when a null or empty cursor is swapped in.
         */
        private int idColumn, newspaperIdColumn, displayNameColumn, logoUriColumn;

        private final int accentColor, borderColor;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            onBindViewHolder((NewspaperViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public synchronized void swapCursor(Cursor cursor) {
            super.swapCursor(cursor);

            // moveToFirst both checks for rows and moves the cursor, so indexes are read only when
            // there is at least one row.
            if (cursor != null && cursor.moveToFirst()) {
                idColumn = cursor.getColumnIndex(BaseColumns._ID);
                newspaperIdColumn = cursor.getColumnIndex(NewspapersTable.COLUMN_NEWSPAPER_ID);
                displayNameColumn = cursor.getColumnIndex(NewspapersTable.COLUMN_DISPLAY_NAME);
                logoUriColumn = cursor.getColumnIndex(NewspapersTable.COLUMN_LOGO_URI);
            }// if (cursor has data)
        }

        @Override
        public long getItemId(int position) {
            // Both this and the bind method move the shared cursor first, so neither relies on
            // where the other left it.
            getCursor().moveToPosition(position);
            return getCursor().getLong(idColumn);
        }

        /**
         * Every row inflates the same layout, so viewType is ignored.
         */
        public NewspaperViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.rn__650a8c99__fragment__newspapers__list_item__newspaper, parent, false);
            return new NewspaperViewHolder(itemView);
        }

        public void onBindViewHolder(NewspaperViewHolder holder, int position) {
            getCursor().moveToPosition(position);

            final long newspaperId = getCursor().getLong(newspaperIdColumn);
            // Kept as finals because the click listener below reads them after the cursor has
            // moved on.
            final CharSequence displayName = getCursor().getString(displayNameColumn);
            final String logoUri = getCursor().getString(logoUriColumn);

            holder.displayNameText.setText(displayName);
            // Null when no typeface asset path is configured, in which case the TextView keeps the
            // typeface it already has.
            final Typeface newspaperTypeface = TypefaceCache.getNewspaperTypeface(getContext());
            if (newspaperTypeface != null) {
                holder.displayNameText.setTypeface(newspaperTypeface);
            }

            // Cleared explicitly so a recycled row does not keep the previous newspaper's logo.
            if (TextUtils.isEmpty(logoUri)) {
                holder.logoImage.setImageBitmap(null);
            } else {
                holder.logoImage.setImageURI(Uri.parse(logoUri));
            }

            holder.stickImage.setColorFilter(accentColor);

            // A new listener on each bind replaces the one from the row's previous newspaper.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A blank display name falls back to the application label for the title
                    // extra.
                    bratania.android.broadcast.Broadcasts.sendBroadcast(NewspaperAdapter.this.getContext(),
                            new Intent(KEY + ".NEWSPAPER_ITEM_CLICKED")
                                    .putExtra(KEY + ".NEWSPAPER_ID", newspaperId)
                                    .putExtra(
                                            KEY + ".NEWSPAPER_TITLE",
                                            TextUtils.isEmpty(displayName) ? NewspaperAdapter.this.getContext()
                                                    .getApplicationInfo()
                                                    .loadLabel(NewspaperAdapter.this.getContext().getPackageManager())
                                                    : displayName));
                }
            });
        }

        public class NewspaperViewHolder
                extends RecyclerView.ViewHolder {

            public final TextView displayNameText;
            public final SimpleDraweeView logoImage;
            public final ImageView stickImage;

            public NewspaperViewHolder(View itemView) {
                super(itemView);
                // Views are looked up once per holder, so binding does no view searching.
                logoImage =
                        (SimpleDraweeView) bratania.android.fad7.utils.ViewUtils.findView(itemView,
                                R.id.rn__650a8c99__fragment__newspapers__list_item__newspaper__image__logo);
                stickImage =
                        (ImageView) bratania.android.fad7.utils.ViewUtils.findView(itemView,
                                R.id.rn__650a8c99__image__box__top_right__stick);
                displayNameText =
                        (TextView) bratania.android.fad7.utils.ViewUtils.findView(itemView,
                                R.id.rn__650a8c99__fragment__newspapers__list_item__newspaper__text__display_name);
            }
        }

    }

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                // Saved on every scroll event and only for a LinearLayoutManager. onLoadFinished(loader, data)
                // reads it back on the first load.
                getStateBundle().putInt("LAST_COMPLETELY_VISIBLE_ITEM_POSITION",
                        ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition());
            }
        }
    };
}
