package pellarex.android.rssnews.ui;

import android.app.PendingIntent;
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
import android.support.v4.a.w;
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
public final class NewspapersFragment extends bratania.android.fad7.a.c implements ServiceConnection,
        w.a_2<Cursor> {

    /**
     * KEY and EXTRA_NOTIFICATION_CONTENT_PENDING_INTENT are built from TAG or KEY, so renaming the
     * class or changing KEY changes the action and extra names that receivers must match.
     */
    private static final String TAG = NewspapersFragment.class.getName();

    public static final String EXTRA_NOTIFICATION_CONTENT_PENDING_INTENT = TAG
            + ".NOTIFICATION_CONTENT_PENDING_INTENT";

    /** @see NewspapersFragment#ao() */
    private static final String KEY = "99bce088-ebe8-4764-b5d3-bbe1c51adbb8";

    private final int loaderId = bratania.android.e.a_2.c();

    private bratania.android.wls.c updaterService;

    private NewspaperAdapter newspapersAdapter;

    /** @see #showStatusMessage() */
    private final Handler handler = new Handler();
    /**
     * Starts at -1 so that, until the service reports a state, an empty list shows either the
     * loading or the network message. Only -2 and -1 change the status text.
     */
    private int updateState = -1;
    private final bratania.android.wls.d updaterCallback = new bratania.android.wls.d.a_2() {

        @Override
        public void a(Message msg) throws RemoteException {
        }

        // Repeated reports of the same state are dropped. The UI update is posted to the handler,
        // which runs on the thread that built the fragment.
        @Override
        public void a(int state) throws RemoteException {
            if (updateState != state) {
                updateState = state;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!A().a()) {
                            showStatusMessage();
                        }
                    }
                });
            }
        }
    };

    @Override
    protected Object ao() {
        return KEY;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        aS().a(scrollListener);

        o(R.string.rn__650a8c99__msg__loading_news);

        newspapersAdapter = new NewspaperAdapter(o());
        a(newspapersAdapter);
    }

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);

        // The binding is released in F(), and only when a connection was made.
        o().bindService(new Intent(o(), RssNewsUpdaterService.class), this,
                Context.BIND_AUTO_CREATE);

        A().a(loaderId, null, this);
    }

    @Override
    public void F() {
        // The callback is unregistered before unbinding. Both failures are only logged, so
        // super.F() always runs.
        if (updaterService != null) {
            try {
                updaterService.b(updaterCallback);
            } catch (RemoteException e) {
                Log.e("RN_650A8C99_4.0.0", e.getMessage(), e);
            }

            try {
                o().unbindService(this);
            } catch (Throwable e) {
                Log.e("RN_650A8C99_4.0.0", e.getMessage(), e);
            }
        }
        super.F();
    }

    @Override
    public android.support.v4.b.e<Cursor> a(int id, Bundle args) {
        android.support.v4.b.e<Cursor> loader = null;
        // Only this fragment's loader id gets a loader; any other id returns null.
        if (id == loaderId) {
            aT();
            loader = new android.support.v4.b.d(o(),
                    bratania.android.simpleprovider.b_2.a(o(), RssNewsProvider.class,
                            NewspapersTable.class), null, null, null, null);
        }
        return loader;
    }

    @Override
    public void a(android.support.v4.b.e<Cursor> loader, Cursor data) {
        if (loader.n() == loaderId) {
            // This must be read before a(data) replaces the cursor. Checked afterwards, it would
            // only be true when data is null.
            final boolean firstTime = newspapersAdapter.c() == null;

            newspapersAdapter.a(data);

            // A null cursor shows the error text. An empty one shows the state message and starts
            // the updater only when bratania.android.d.a_2.a passes. The pending intent comes from
            // the arguments and may be null.
            if (data == null) {
                o(R.string.rn__650a8c99__msg__unknown_error_try_again);
            } else if (data.getCount() == 0) {
                showStatusMessage();

                if (bratania.android.d.a_2.a(o())) {
                    RssNewsUpdaterService.IntentBuilder.newUpdater(o(),
                            (PendingIntent) m().getParcelable(EXTRA_NOTIFICATION_CONTENT_PENDING_INTENT)).start();
                }
            }

            aU();

            /*
             * Set the position for the list view.
             */
            if (firstTime) {
                final int lastPosition =
                        aB()
                                .getInt("LAST_COMPLETELY_VISIBLE_ITEM_POSITION",
                                        -1);
                // The position is restored once, on the first load, and only when it lies inside
                // the new list. Position 0 and the default -1 are skipped. scrollListener saves it
                // under the same key.
                if (lastPosition > 0 && newspapersAdapter.a() > lastPosition) {
                    aS().a(lastPosition);
                }
            }
        }
    }

    @Override
    public void a(android.support.v4.b.e<Cursor> loader) {
        if (loader.n() == loaderId) {
            // The reset cursor must not be read again, so the adapter drops it.
            newspapersAdapter.a((Cursor) null);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The field is set before registering, so F() can unregister even if registration is still
        // pending. If registration fails, a toast is shown and the fragment does not keep waiting
        // for state updates.
        updaterService = bratania.android.wls.c.a_2.a(service);
        try {
            updaterService.a(updaterCallback);
        } catch (RemoteException e) {
            Log.e("RN_650A8C99_4.0.0", e.getMessage(), e);
            ToastsService.b(o(), R.string.rn__650a8c99__msg__unknown_error_try_again);
            aP();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With the field null, F() skips unregistering and unbinding.
        updaterService = null;
    }

    /**
     * Shows status message if necessary.
     */
    private void showStatusMessage() {
        // Only touches the message while there are no rows. Other states leave the current text as
        // it is.
        final Cursor cursor = newspapersAdapter.c();
        if (cursor == null || cursor.getCount() <= 0) {
            switch (updateState) {
                case -2:
                    o(R.string.rn__650a8c99__msg__loading_news);
                    break;
                case -1:
                    o(bratania.android.d.a_2.a(o()) ? R.string.rn__650a8c99__msg__loading_news
                            : R.string.rn__650a8c99__msg__network_not_available_try_again);
                    break;
                default:
                    break;
            }
        }
    }

    private class NewspaperAdapter
            extends
            bratania.android.fad7.a.a_2.a_3 {
        public NewspaperAdapter(Context context) {
            super(context);
            a(true);
            accentColor = bratania.android.e.b_2.b(context, R.attr.colorAccent, -1);
            borderColor = bratania.android.e.b_2.b(context, R.drawable.rn__650a8c99__bgr__box__border);
        }

        private int idColumn, newspaperIdColumn, displayNameColumn, logoUriColumn;

        private final int accentColor, borderColor;

        @Override
        public void a(RecyclerView.w holder, int position) {
            onBindViewHolder((NewspaperViewHolder) holder, position);
        }

        @Override
        public RecyclerView.w b(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public synchronized void a(Cursor cursor) {
            super.a(cursor);

            // Indexes are refreshed only when the cursor has a row. With a null or empty cursor
            // the old values stay but are never read, since nothing is bound.
            if (cursor != null && cursor.moveToFirst()) {
                idColumn = cursor.getColumnIndex(BaseColumns._ID);
                newspaperIdColumn = cursor.getColumnIndex(NewspapersTable.COLUMN_NEWSPAPER_ID);
                displayNameColumn = cursor.getColumnIndex(NewspapersTable.COLUMN_DISPLAY_NAME);
                logoUriColumn = cursor.getColumnIndex(NewspapersTable.COLUMN_LOGO_URI);
            }// if (cursor has data)
        }

        @Override
        public long a(int position) {
            // The adapter shares one cursor, so every read first moves it to the wanted row.
            c().moveToPosition(position);
            return c().getLong(idColumn);
        }

        public NewspaperViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.rn__650a8c99__fragment__newspapers__list_item__newspaper, parent, false);
            return new NewspaperViewHolder(itemView);
        }

        public void onBindViewHolder(NewspaperViewHolder holder, int position) {
            c().moveToPosition(position);

            // The values are copied now because the click listener runs later, after the cursor
            // has moved.
            final long newspaperId = c().getLong(newspaperIdColumn);
            final CharSequence displayName = c().getString(displayNameColumn);
            final String logoUri = c().getString(logoUriColumn);

            holder.displayNameText.setText(displayName);
            // The typeface is null when no asset path is configured, and the view then keeps its
            // default face.
            final Typeface newspaperTypeface = TypefaceCache.getNewspaperTypeface(b());
            if (newspaperTypeface != null) {
                holder.displayNameText.setTypeface(newspaperTypeface);
            }

            // An empty URI clears the image so a recycled holder does not show the previous logo.
            if (TextUtils.isEmpty(logoUri)) {
                holder.logoImage.setImageBitmap(null);
            } else {
                holder.logoImage.setImageURI(Uri.parse(logoUri));
            }

            holder.stickImage.setColorFilter(accentColor);

            holder.a.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // With no display name, the title extra falls back to the application label.
                    bratania.android.a.a_2.a(NewspaperAdapter.this.b(),
                            new Intent(KEY + ".NEWSPAPER_ITEM_CLICKED")
                                    .putExtra(KEY + ".NEWSPAPER_ID", newspaperId)
                                    .putExtra(
                                            KEY + ".NEWSPAPER_TITLE",
                                            TextUtils.isEmpty(displayName) ? NewspaperAdapter.this.b()
                                                    .getApplicationInfo()
                                                    .loadLabel(NewspaperAdapter.this.b().getPackageManager())
                                                    : displayName));
                }
            });
        }

        public class NewspaperViewHolder
                extends RecyclerView.w {

            public final TextView displayNameText;
            public final SimpleDraweeView logoImage;
            public final ImageView stickImage;

            public NewspaperViewHolder(View itemView) {
                super(itemView);
                logoImage =
                        (SimpleDraweeView) bratania.android.fad7.b.b_2.a(itemView,
                                R.id.rn__650a8c99__fragment__newspapers__list_item__newspaper__image__logo);
                stickImage =
                        (ImageView) bratania.android.fad7.b.b_2.a(itemView,
                                R.id.rn__650a8c99__image__box__top_right__stick);
                displayNameText =
                        (TextView) bratania.android.fad7.b.b_2.a(itemView,
                                R.id.rn__650a8c99__fragment__newspapers__list_item__newspaper__text__display_name);
            }
        }

    }

    private final RecyclerView.m scrollListener = new RecyclerView.m() {
        @Override
        public void a(RecyclerView recyclerView, int newState) {
            super.a(recyclerView, newState);
        }

        @Override
        public void a(RecyclerView recyclerView, int dx, int dy) {
            super.a(recyclerView, dx, dy);

            RecyclerView.h layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                // Saved on every scroll event and only for a LinearLayoutManager. a(loader, data)
                // reads it back on the first load.
                aB().putInt("LAST_COMPLETELY_VISIBLE_ITEM_POSITION",
                        ((LinearLayoutManager) layoutManager).m());
            }
        }
    };
}
