/*
 * Shows the most recently played radio channels, up to ten, in a horizontal list. A CursorLoader
 * started in onActivityCreated queries channel rows whose last_played is above zero. Its cursor
 * goes to RecentChannelsAdapter, which looks up column indexes on each non-null swap. In compact
 * mode, read from the EXTRA_COMPACT_MODE argument, the heading and each row's title are hidden, so
 * only logos show. Tapping a row sends a broadcast carrying that row's channel_id.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.providers.RadioChannelsProvider;

import com.facebook.drawee.view.SimpleDraweeView;

import offline.radio.mexico.R;

public final class RecentChannelsFragment extends bratania.android.fad7.fragment.RecyclerViewFragment implements LoaderManager.LoaderCallbacks<Cursor>
{

    private static final String TAG = RecentChannelsFragment.class.getName();

    /**
     * Boolean argument; it defaults to false when absent. The fragment must have an arguments
     * bundle, because getArguments() is read without a null check.
     */
    public static final String EXTRA_COMPACT_MODE = TAG + ".COMPACT_MODE";

    /**
     * A per-instance id taken from RequestCodes.nextCode(). Each loader callback ignores loaders
     * whose id differs.
     */
    private final int loaderId = bratania.android.util.RequestCodes.nextCode();

    private RecentChannelsAdapter adapter;

    /** Default constructor. */
    public RecentChannelsFragment()
    {
        super();
    }//RecentChannelsFragment()

    @Override
    protected int getLayoutResId()
    {
        return R.layout.fragment__horizontal_recent_played_channels;
    }//getLayoutResId()

    @Override
    protected RecyclerView.LayoutManager createLayoutManager()
    {
        return new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
    }//createLayoutManager()

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // In compact mode the "recent" heading is hidden in addition to the per-row titles.
        if (getArguments().getBoolean(EXTRA_COMPACT_MODE, false)) view.findViewById(R.id.text__recent)
                .setVisibility(View.GONE);

        adapter = new RecentChannelsAdapter(getContext(), getArguments().getBoolean(EXTRA_COMPACT_MODE, false));
        setAdapter(adapter);
        setEmptyMessage(R.string.text__no_channels);
    }//onViewCreated()

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader already registered under this id; otherwise it calls
        // onCreateLoader.
        getLoaderManager().initLoader(loaderId, null, this);
    }//onActivityCreated()

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        if (id == loaderId)
        {
            // Selects rows with last_played above 0. The sort clause puts the most recently played
            // first, breaks ties by display_name ignoring case, and caps the result at 10 rows.
            return new android.support.v4.content.CursorLoader(getContext(),
                    bratania.android.simpleprovider.SimpleProviderUtils.getContentUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannelTable.class),
                    null,
                    bratania.android.simpleprovider.utils.SqlUtils.join(new Object[] { "last_played", '>', 0L }),
                    null,
                    bratania.android.simpleprovider.utils.SqlUtils.join(new Object[] { "last_played", "DESC,display_name", "COLLATE",
                            "NOCASE", "LIMIT", 10 }));
        }//if

        // Ids that do not match get no loader.
        return null;
    }//onCreateLoader()

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data)
    {
        if (loader.getId() == loaderId)
        {
            adapter.swapCursor(data);
        }//if
    }//onLoadFinished()

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader)
    {
        if (loader.getId() == loaderId)
        {
            // The cursor is dropped before the loader closes it, so the adapter never reads a
            // closed cursor.
            adapter.swapCursor(null);
        }//if
    }//onLoaderReset()

    private final class RecentChannelsAdapter extends bratania.android.fad7.fragment.RecyclerViewFragment.CursorRecyclerAdapter<RecyclerView.ViewHolder>
    {

        private final boolean compactMode;
        /**
         * Cached in swapCursor. getColumnIndex returns -1 when a column is absent from the
         * projection.
         */
        private int idColumn, channelIdColumn, displayNameColumn, logoUriColumn;

        public RecentChannelsAdapter(Context context, boolean compactMode)
        {
            super(context);
            this.compactMode = compactMode;
            // Stable ids come from the _id column through getItemId.
            setHasStableIds(true);
        }//RecentChannelsAdapter()

        @Override
        public synchronized void swapCursor(Cursor newCursor)
        {
            // A null cursor keeps the old indexes, which does no harm because there are then no
            // rows to bind.
            if (newCursor != null)
            {
                idColumn = newCursor.getColumnIndex("_id");
                channelIdColumn = newCursor.getColumnIndex("channel_id");
                displayNameColumn = newCursor.getColumnIndex("display_name");
                logoUriColumn = newCursor.getColumnIndex("logo_uri");
            }//if

            super.swapCursor(newCursor);
        }//swapCursor()

        @Override
        public long getItemId(int position)
        {
            // Moves the shared cursor as a side effect; bindChannel depends on this to position it
            // before reading columns.
            getCursor().moveToPosition(position);
            return getCursor().getLong(idColumn);
        }//getItemId()

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment__horizontal_recent_played_channels__list_item__radio_channel,
                            parent, false);
            return new ChannelViewHolder(view);
        }//onCreateViewHolder()

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            if (holder instanceof ChannelViewHolder) bindChannel((ChannelViewHolder) holder, position);
        }//onBindViewHolder()

        private void bindChannel(ChannelViewHolder holder, int position)
        {
            /* Moves the cursor to the position. */
            getItemId(position);
            // Copied into a final local, because the click listener runs later, when the cursor
            // may point at another row.
            final long channelId = getCursor().getLong(channelIdColumn);

            String logoUri = getCursor().getString(logoUriColumn);
            // An empty or null logo_uri falls back to a fixed android.resource URI in the app
            // package.
            if (TextUtils.isEmpty(logoUri))
            {
                holder.logoView.setImageURI(Uri.parse("android.resource://offline.radio.mexico/2131231082"));
            } else
            {
                holder.logoView.setImageURI(Uri.parse(logoUri));
            }//if..else

            // Compact rows hide the title. Other rows set the text and force it visible again,
            // since a recycled holder may have been bound while hidden.
            if (compactMode)
            {
                holder.titleView.setVisibility(View.GONE);
            } else
            {
                holder.titleView.setText(getCursor().getString(displayNameColumn));
                holder.titleView.setVisibility(View.VISIBLE);
            }//if..else

            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Sends a broadcast carrying the channel_id captured when the row was bound,
                    // not the cursor's current row.
                    bratania.android.broadcast.Broadcasts.sendBroadcast(RecentChannelsAdapter.this.getContext(),
                            new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                                    .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", channelId));
                }//onClick()
            });
        }//bindChannel()

        public final class ChannelViewHolder extends RecyclerView.ViewHolder
        {

            public final SimpleDraweeView logoView;
            public final TextView titleView;

            public ChannelViewHolder(View view)
            {
                super(view);
                logoView = (SimpleDraweeView) bratania.android.fad7.utils.ViewUtils.findView(view, R.id.drawee__logo);
                titleView = (TextView) bratania.android.fad7.utils.ViewUtils.findView(view, R.id.text__title);
            }//ChannelViewHolder()
        }//ChannelViewHolder

    }//RecentChannelsAdapter

}//RecentChannelsFragment
