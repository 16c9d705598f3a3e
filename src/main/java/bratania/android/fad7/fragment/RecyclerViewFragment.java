package bratania.android.fad7.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import bratania.android.fad7.BaseFragment;
import bratania.android.fad7.res.Ids;
import bratania.android.fad7.res.Layouts;
import bratania.android.fad7.utils.ViewUtils;

/**
 * Fragment with {@link RecyclerView} title and support empty message and progress.
 * <p><b>Built-in arguments</b></p>
 * <p>To specify to use {@link Layouts#fad7_f5f48ccd__fragment__recycler_view__wrap_content_height} instead of
 * {@link Layouts#fad7_f5f48ccd__fragment__recycler_view} use {@link #USE_WRAP_CONTENT_HEIGHT}.</p>
 * <p><b>Layouts</b></p>
 * <p>To use custom layout, override {@link #getLayoutResId()}.</p>
 * <p>Make sure the layout has the following IDs:</p>
 * <ul>
 * <li>{@link Ids#fad7_f5f48ccd__fragment__recycler_view__recycler}</li>
 * <li>{@link Ids#fad7_f5f48ccd__fragment__recycler_view__text__message}</li>
 * <li>{@link Ids#fad7_f5f48ccd__fragment__recycler_view__progress_bar}</li>
 * </ul>
 */
public class RecyclerViewFragment extends BaseFragment {

    private static final String TAG = RecyclerViewFragment.class.getName();
    /**
     * Use with {@link Boolean} value to specify to use layout {@link Layouts#fad7_f5f48ccd__fragment__recycler_view__wrap_content_height}.
     */
    public static final String USE_WRAP_CONTENT_HEIGHT = TAG + ".USE_WRAP_CONTENT_HEIGHT";

    private View contentView;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private TextView progressMessageView;
    private int orientation;

    /**
     * Return value of {@link #getLayoutResId()} depend on value of {@link #USE_WRAP_CONTENT_HEIGHT}.
     *
     * @return a layout resource ID.
     */
    protected int getLayoutResId() {
        // Subclasses that override this method bypass the flag.
        return getArguments().getBoolean(USE_WRAP_CONTENT_HEIGHT, false) ?
                Layouts.fad7_f5f48ccd__fragment__recycler_view__wrap_content_height :
                Layouts.fad7_f5f48ccd__fragment__recycler_view;
    }

    /**
     * Create an instance of {@link RecyclerView.LayoutManager}.
     *
     * @return an instance of {@link RecyclerView.LayoutManager}.
     */
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    protected void setupLayoutManager() {
        // Does nothing until the recycler view exists.
        if (recyclerView != null)//
            recyclerView.setLayoutManager(createLayoutManager());
    }

    /**
     * Return false to keep the current layout manager when the orientation changes.
     */
    protected boolean shouldRebuildLayoutOnRotation() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored so onConfigurationChanged() can tell whether the orientation really changed.
        orientation = getResources().getConfiguration().orientation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When getShowsDialog() holds and shouldInflateView() declines, no view is inflated and null is
        // returned.
        if (getShowsDialog() && !shouldInflateView(inflater))
            return null;

        View v = inflater.inflate(getLayoutResId(), container, false);
        // Found with plain findViewById, so it may be null; the show/hide methods check for that.
        contentView = v.findViewById(Ids.fad7_f5f48ccd__fragment__recycler_view__content);
        recyclerView = (RecyclerView) ViewUtils.findView(v, Ids.fad7_f5f48ccd__fragment__recycler_view__recycler);
        emptyView = (TextView) ViewUtils.findView(v, Ids.fad7_f5f48ccd__fragment__recycler_view__text__message);
        progressBar = (ProgressBar) ViewUtils.findView(v, Ids.fad7_f5f48ccd__fragment__recycler_view__progress_bar);
        progressMessageView = (TextView) ViewUtils.findView(v, Ids.fad7_f5f48ccd__fragment__recycler_view__text__progress_bar__message);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupLayoutManager();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // A fresh layout manager is made only on a real orientation change, so
        // createLayoutManager() can, for example, pick a new column count.
        if (shouldRebuildLayoutOnRotation() && orientation != configuration.orientation) {
            orientation = configuration.orientation;
            setupLayoutManager();
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Call this method to set the adapter.
     *
     * @param adapter the adapter, can be {@code null}.
     * @see RecyclerView#setAdapter(RecyclerView.Adapter)
     */
    public void setAdapter(final RecyclerView.Adapter<?> adapter) {
        // Call this only after the view is created; recyclerView is dereferenced without a null
        // check.
        RecyclerView.Adapter oldAdapter = recyclerView.getAdapter();
        if (oldAdapter != null) {
            // Any Throwable from the previous adapter is logged and swallowed so the new adapter
            // is still installed.
            try {
                oldAdapter.unregisterAdapterDataObserver(adapterObserver);
            } catch (Throwable t) {
                Log.e("FAD7_F5F48CCD_39.2.0", t.getMessage(), t);
            }
        }

        if (adapter != null) {
            // A fragment whose view was rebuilt (a pager's page shown again) hands in the adapter it
            // kept, still observed through the old view: observed once only.
            if (adapter != oldAdapter) try {
                adapter.unregisterAdapterDataObserver(adapterObserver);
            } catch (IllegalStateException notObserved) {
            }
            adapter.registerAdapterDataObserver(adapterObserver);
        }

        recyclerView.setAdapter(adapter);
        // Syncs the views at once, because the observer reacts only to later changes.
        updateViewState();
    }// setAdapter()

    /**
     * Show progress.
     *
     * @param message the message.
     */
    public void showProgress(CharSequence message) {
        if (contentView != null)
            contentView.setVisibility(View.GONE);
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        if (progressMessageView != null) {
            // A null or empty message hides the message view only; the progress bar stays visible.
            if (TextUtils.isEmpty(message))
                progressMessageView.setVisibility(View.GONE);
            else {
                progressMessageView.setText(message);
                progressMessageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Pass {@linkplain #getString(int) a string resource} to
     * {@linkplain #showProgress(CharSequence) show progress}.
     */
    public void showProgress(int resId) {
        showProgress(getString(resId));
    }

    public void hideProgress() {
        showProgress(null);
    }

    public void showContent() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        if (progressMessageView != null)
            progressMessageView.setVisibility(View.GONE);
        if (contentView != null)
            contentView.setVisibility(View.VISIBLE);
    }

    public void setEmptyMessage(int resId) {
        // Like setAdapter(), this requires the view to exist. The view state is then re-evaluated
        // against the new text.
        emptyView.setText(resId);
        updateViewState();
    }

    public void setEmptyMessage(CharSequence emptyMessage) {
        emptyView.setText(emptyMessage);
        updateViewState();
    }

    protected void updateViewState() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // With no adapter or no items: an empty message text keeps the progress state, and
        // otherwise the message is shown in place of the list. With items, the list is shown and
        // the message is hidden.
        if (adapter == null || adapter.getItemCount() == 0) {
            if (TextUtils.isEmpty(emptyView.getText()))
                hideProgress();
            else {
                showContent();
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            showContent();
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }// updateViewState()

    /**
     * Only onChanged() is handled. Item-range notifications do not call it, so they leave the view
     * state as it is.
     */
    private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {
            updateViewState();
        }
    };// adapterObserver

    public static abstract class CursorRecyclerAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

        /**
         * A Handler created without a Looper binds to the creating thread, so this adapter must be
         * built on a thread that has a Looper. A message with what 0 runs notifyDataSetChanged() on that thread.
         */
        private final Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        notifyDataSetChanged();
                }
            }
        };

        private final Context context;
        private Cursor cursor;

        public CursorRecyclerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // A null cursor counts as zero items.
            return cursor == null ? 0 : cursor.getCount();
        }

        public Context getContext() {
            return context;
        }

        public synchronized void swapCursor(Cursor newCursor) {
            // The previous cursor is closed, so callers must not keep using it. Passing the
            // current cursor again keeps it open. Passing null clears it.
            if (cursor != null && cursor != newCursor)//
                cursor.close();
            cursor = newCursor;
            notifyDataSetChanged();
        }

        public Cursor getCursor() {
            return cursor;
        }
    }// CursorRecyclerAdapter

    /*
     * CONSTRUCTORS
     *******************************************************************************************/

    public RecyclerViewFragment() {
    }
}
