/*
 * Shows a grid of radio channels read from the channels content provider, filtered by the fragment
 * arguments (favorites, recently played, region, search-only) and by a typed search query.
 * onActivityCreated binds the player service, builds the adapter and starts two loaders: one
 * builds a raw SQL join of channels and regions, the other reads the region row and starts a
 * region update when its last_update is not positive. Search view listeners store the trimmed
 * query and restart the channel loader, while the player callback keeps the adapter's highlighted
 * channel in step with the player state. A click can broadcast a play request, send the caller's
 * Message and set an activity result; launch() reopens this fragment as a search dialog.
 */
package app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.App;
import app.activities.BaseAdsActivity;
import app.activities.DialogWhenLargeActivity;
import app.ads.RadioChannelsAdapter;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.widgets.SearchViewEx;
import app.widgets.SearchViewSearchAutoCompleteEx;

import bratania.android.broadcast.Broadcasts;
import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.fragment.RecyclerViewFragment;
import bratania.android.fad7.utils.ViewUtils;
import bratania.android.log.Logger;
import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.utils.SqlUtils;
import bratania.android.util.RequestCodes;
import bratania.android.wls.RadioChannelsUpdaterBinder;
import bratania.android.wls.ServiceCallback;

import java.io.IOException;

import offline.radio.mexico.R;

/**
 * Displays radio channels.
 */
public final class RadioChannelsFragment extends RecyclerViewFragment implements ServiceConnection,
                                                                                 LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = RadioChannelsFragment.class.getName();

    /**
     * Only action this fragment listens for; on receipt it presses back on the activity, but only
     * while resumed and when the parent's current tab index is 0.
     */
    private static final String ACTION_PERFORM_BACK_BUTTON_CLICK = TAG + ".PERFORM_BACK_BUTTON_CLICK";

    /**
     * Boolean. The fragment displays only those items that are marked as favorite.
     */
    public static final String EXTRA_SHOW_FAVORITES_ONLY = TAG + ".SHOW_FAVORITES_ONLY";

    /**
     * Boolean. Display the fragment for search only.
     */
    public static final String EXTRA_FOR_SEARCH_ONLY = TAG + ".FOR_SEARCH_ONLY";

    /**
     * Long. Display channels of this region only.
     */
    public static final String EXTRA_REGION_ID = TAG + ".REGION_ID";

    /**
     * Boolean. Display recently played channels only.
     */
    public static final String EXTRA_SHOW_RECENT_PLAYED_ONLY = TAG + ".SHOW_RECENT_PLAYED_ONLY";

    /**
     * Listener notified with {@code 1} when editing the search query starts and with {@code 0} when it ends.
     */
    public static final String EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER = TAG + "" +
            ".ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER";

    /**
     * Set only by launch(); when true the search happens in a menu action view and the in-layout
     * search view is hidden.
     */
    private static final String EXTRA_USE_SEARCH_VIEW_IN_MENU = TAG + ".USE_SEARCH_VIEW_IN_MENU";

    /** {@code boolean}. Don't play a channel when it's clicked. */
    public static final String EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED = TAG + ".DONT_PLAY_CHANNEL_ON_CLICKED";

    /** {@code boolean}. */
    public static final String EXTRA_SHOW_SEARCH_MENU_FOR_EXTERNAL_SEARCH = TAG + ".SHOW_SEARCH_MENU_FOR_EXTERNAL_SEARCH";

    /** {@code boolean}. Finish parent activity when an item is clicked. */
    public static final String EXTRA_FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED = TAG + ".FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED";

    /** {@code long}. */
    public static final String EXTRA_CHANNEL_ID = TAG + ".CHANNEL_ID";

    /**
     * Key of the Message stored by setChannelClickMessage(); launch() strips it so the calling
     * instance's message is not carried into the dialog copy.
     */
    private static final String EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER = TAG + "" +
            ".ON_RADIO_CHANNEL_CLICKED_LISTENER";

    private final Logger log = App.createLogger("RadioChannelsFragment");

    /**
     * Loader ids are drawn per instance from RequestCodes.nextCode(); onCreateLoader,
     * onLoadFinished and onLoaderReset tell the two loaders apart only by comparing against these
     * fields.
     */
    private final int LOADER_ID_CHANNELS = RequestCodes.nextCode();

    private final int LOADER_ID_REGION = RequestCodes.nextCode();

    /**
     * Null until onActivityCreated; the player callback checks for that before using it.
     */
    private RadioChannelsAdapter adapter;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; onDestroy unregisters the
     * callback only when it is non-null.
     */
    private RadioChannelsUpdaterBinder playerBinder;
    /**
     * Region row cursor owned by updateCursor(); the channel cursor is held by the adapter
     * instead.
     */
    private Cursor cursor;

    /**
     * The search view from the layout; the action view created in onCreateOptionsMenu is a local
     * and never replaces this field.
     */
    private SearchViewEx searchView;

    /**
     * Trimmed search text read by onCreateLoader to build the LIKE filter; null or empty means no
     * text filter.
     */
    private String query;

    private final ServiceCallback playerCallback = new ServiceCallback.Stub() {
        @Override
        public void onStateChanged(int state) throws RemoteException {
            notifyPlayerState();
        }

        @Override
        public void onMessageReceived(Message msg) throws RemoteException {
            notifyPlayerState();
        }

        private void notifyPlayerState() throws RemoteException {
            if (adapter == null)
                return;

            final RecyclerView rv = RadioChannelsFragment.this.getRecyclerView();
            if (rv == null)
                return;

            // The state is read on the callback's thread, then the adapter change is posted to the
            // recycler view so it runs on the UI thread; with no state bundle or no channel id the
            // adapter receives -1.
            final Bundle playerState = playerBinder.getState("PLAYER_STATE");
            final long selectedId = playerState != null
                    ? playerState.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1)
                    : -1;

            rv.post(new Runnable() {
                @Override
                public void run() {
                    adapter.setSelectedChannelId(selectedId);
                }
            });
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Any change of scroll state hides the keyboard.
            ViewUtils.hideSoftInput(getContext(), recyclerView);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Stores the last fully visible position so the first channel load after recreation
            // can scroll back to it in onLoadFinished; the cast holds because GridLayoutManager
            // extends LinearLayoutManager.
            getStateBundle().putInt(
                    "LAST_COMPLETELY_VISIBLE_ITEM_POSITION",
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition());
        }
    };

    /**
     * Editing start hides the activity's ad container and, for favorites or recent lists, the
     * embedded ads slot; onComposingFinished shows both again, and each reports 1 or 0 to the soft
     * input listener.
     */
    private final SearchViewSearchAutoCompleteEx.InputEventListener searchEventListener = new SearchViewSearchAutoCompleteEx.InputEventListener() {
        @Override
        public void onEditingStarted() {
            final FragmentActivity activity = getActivity();

            if (activity instanceof BaseAdsActivity)
                ((BaseAdsActivity) activity).setAdContainerVisible(false);

            // Only favorites and recent lists get an AdsFragment in fragment__ads (see
            // onActivityCreated), so only they have a slot to toggle.
            if (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY) || getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY)) {
                final View v = getView();
                if (v != null) {
                    final View ads = v.findViewById(R.id.fragment__ads);
                    if (ads != null) {
                        ads.setVisibility(View.GONE);
                    }
                }
            }

            //OnSoftInputVisibilityChangeListener
            try {
                // Listener failures are logged so a faulty listener cannot break the search input.
                notifyListener(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 1);
            } catch (Throwable t) {
                log.error(t);
            }
        }//onEditingStarted()

        @Override
        public void onComposingFinished() {
            final FragmentActivity activity = getActivity();

            if (activity instanceof BaseAdsActivity)
                ((BaseAdsActivity) activity).setAdContainerVisible(true);

            if (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY) || getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY)) {
                final View v = getView();
                if (v != null) {
                    final View ads = v.findViewById(R.id.fragment__ads);
                    if (ads != null) {
                        ads.setVisibility(View.VISIBLE);
                    }
                }
            }

            //OnSoftInputVisibilityChangeListener
            try {
                notifyListener(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 0);
            } catch (Throwable t) {
                log.error(t);
            }
        }//onComposingFinished()
    };

    private final SearchView.OnCloseListener searchCloseListener = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            ViewUtils.hideSoftInput(getContext(), searchView);

            // Returning false leaves SearchView's own close handling in place.
            return false;
        }
    };

    private final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // The query is trimmed before comparing with the stored one, so a reload happens only
            // on real change; stored "rock" and submitted " rock " trim to equal strings, and
            // nothing reloads.
            if (!TextUtils.isEmpty(query))
                query = query.trim();

            if (!TextUtils.equals(RadioChannelsFragment.this.query, query)) {
                RadioChannelsFragment.this.query = query;
                // restartLoader drops the current channel loader and calls onCreateLoader again,
                // which reads the query field just set.
                getLoaderManager().restartLoader(LOADER_ID_CHANNELS, null, RadioChannelsFragment.this);
            }

            // Returning true marks the submit as handled, so SearchView does not run its default
            // search action.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Unlike onQueryTextSubmit(), this always requests the channel loader again, even when the text is
            // unchanged. A null query stays null.
            RadioChannelsFragment.this.query = query != null ? query.trim() : null;
            getLoaderManager().restartLoader(LOADER_ID_CHANNELS, null, RadioChannelsFragment.this);
            return true;
        }
    };

    private final RadioChannelsAdapter.OnChannelClickListener channelClickListener = new RadioChannelsAdapter.OnChannelClickListener() {
        @Override
        public void onChannelClick(long channelId) {
            onChannelClicked(channelId);
        }
    };

    /**
     * Builds a {@link ActivityWithFragments.IntentBuilder} with this fragment class and starts it.
     *
     * @param context context.
     * @param extras  extras. If it's {@code null}, then we create new.
     * @param caller  the activity/fragment that start this fragment.
     * @param forResult request code; if it's negative, the activity is started without waiting for a result.
     */
    public static void launch(Context context, Bundle extras, Object caller, int forResult) {
        // Copying the bundle keeps the caller's arguments untouched; the removed keys belong to
        // the calling instance (its tab index, click message, soft input listener and external
        // search flag).
        if (extras == null)
            extras = new Bundle();
        else {
            extras = new Bundle(extras);
            String[] removeKeys = {
                    BaseFragment.ARG_INDEX,
                    EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER,
                    EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER,
                    EXTRA_SHOW_SEARCH_MENU_FOR_EXTERNAL_SEARCH,
            };

            for (final String removeKey : removeKeys)
                extras.remove(removeKey);
        }

        // These four flags turn the new instance into a search-only picker: search in the menu, no
        // playback on click, and a result set for the parent on click.
        extras.putBoolean(EXTRA_FOR_SEARCH_ONLY, true);
        extras.putBoolean(EXTRA_USE_SEARCH_VIEW_IN_MENU, true);
        extras.putBoolean(EXTRA_FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED, true);
        extras.putBoolean(EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED, true);

        final ActivityWithFragments.IntentBuilder b = new ActivityWithFragments.IntentBuilder(context, DialogWhenLargeActivity.class)
                .asDialog()
                .setFragment(RadioChannelsFragment.class, extras);

        // A result is requested only for an Activity or support Fragment caller with a
        // non-negative code; any other case starts the dialog without waiting for a result.
        if ((caller instanceof Activity || caller instanceof android.support.v4.app.Fragment) && forResult >= 0) {
            if (caller instanceof Activity)
                b.startForResult((Activity) caller, forResult);
            else if (caller instanceof android.support.v4.app.Fragment)
                b.startForResult((android.support.v4.app.Fragment) caller, forResult);
        } else
            b.start();
    }//launch()

    /**
     * Sets region id.
     *
     * @param regionId region id.
     * @param <T>      the fragment type.
     * @return the fragment.
     */
    @SuppressWarnings("unchecked")
    public <T extends RadioChannelsFragment> T setRegionId(long regionId) {
        // Writes into the existing arguments, so they must already be set; returning this cast to
        // T allows chained calls.
        getArguments().putLong(EXTRA_REGION_ID, regionId);

        return (T) this;
    }//setRegionId()

    /**
     * Sets the message to send when a channel is clicked. Its data holds the id of the clicked channel,
     * under {@link #EXTRA_CHANNEL_ID}. Passing {@code null} removes the message.
     */
    @SuppressWarnings("unchecked")
    public <T extends RadioChannelsFragment> T setChannelClickMessage(Message msg) {
        // The Message is parcelled into the arguments; onChannelClicked fetches it with
        // getMessage() and fills its data before sending.
        if (msg != null)
            getArguments().putParcelable(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER, msg);
        else
            getArguments().remove(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER);

        return (T) this;
    }//setChannelClickMessage()

    private boolean shouldUseSearchViewInMenu() {
        return getArguments().getBoolean(EXTRA_USE_SEARCH_VIEW_IN_MENU, false);
    }//shouldUseSearchViewInMenu()

    private boolean shouldPlayChannelOnClick() {
        return !getArguments().getBoolean(EXTRA_DONT_PLAY_CHANNEL_ON_CLICKED, false);
    }//shouldPlayChannelOnClick()

    private boolean shouldFinishParentOnItemClick() {
        return getArguments().getBoolean(EXTRA_FINISH_PARENT_ACTIVITY_ON_ITEM_CLICKED, false);
    }//shouldFinishParentOnItemClick()

    @Override
    protected Object getStateKey() {
        // Fixed key passed to the base class for this fragment's state; the scroll position is
        // stored through getStateBundle().
        return "db95e8d8-9c52-4da6-8855-d64408e11260";
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment__radio_channels;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Column count comes from a resource; onActivityCreated gives the adapter the same integer
        // so both agree.
        return new GridLayoutManager(getContext(), getResources().getInteger(R.integer.fragment__radio_channels__columns));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the fragment takes part in options menu creation.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        searchView = (SearchViewEx) ViewUtils.findView(view, R.id.search);
        // The layout search view is shown only outside menu mode and when the resource flag
        // enables it.
        searchView.setVisibility(!shouldUseSearchViewInMenu() && getResources().getBoolean(
                R.bool.fragment__radio_channels__search_view__enabled) ? View.VISIBLE : View.GONE);
        searchView.setQueryRefinementEnabled(true);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(queryTextListener);
        searchView.setOnCloseListener(searchCloseListener);
        searchView.getSearchViewSearchAutoCompleteEx().setEventListener(searchEventListener);
        // Initial empty or progress state; onActivityCreated sets it again, there giving
        // search-only mode precedence.
        if (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY))
            setEmptyMessage(R.string.msg__no_favorite_radios);
        else if (getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY))
            setEmptyMessage(R.string.text__no_channels);
        else
            showProgress(R.string.text__loading_radios);

        getRecyclerView().addOnScrollListener(scrollListener);

        return view;
    }//onCreateView()

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The parent's current tab index comes from the activity intent, -1 when absent; menu
        // items are added only when there is no index or this page is the current tab, so with
        // parent tab 2 and page index 1 nothing is inflated.
        final int parentCurrentTabIndex = getActivity() != null ? getActivity()
                .getIntent()
                .getIntExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1) : -1;
        final int thisPageIndex = getArguments().getInt(BaseFragment.ARG_INDEX, -1);

        if (parentCurrentTabIndex < 0 || parentCurrentTabIndex == thisPageIndex) {
            inflater.inflate(R.menu.fragment__radio_channels, menu);

            final MenuItem searchMi = menu.findItem(R.id.fragment__radio_channels__action__search);
            searchMi.setVisible(shouldUseSearchViewInMenu()
                    && (parentCurrentTabIndex < 0 || parentCurrentTabIndex == thisPageIndex));

            if (shouldUseSearchViewInMenu()) {
                // This local shadows the field, which keeps pointing at the layout search view.
                final SearchViewEx searchView = (SearchViewEx) MenuItemCompat.getActionView(searchMi);

                searchView.setIconifiedByDefault(false);
                searchView.setSubmitButtonEnabled(false);
                searchView.setOnQueryTextListener(queryTextListener);
                searchView.setOnCloseListener(searchCloseListener);
                searchView.getSearchViewSearchAutoCompleteEx().setEventListener(searchEventListener);
                searchView.getSearchViewSearchAutoCompleteEx().setTextColor(getResources().getColor(
                        R.color.action_bar__text));

                // Focus and keyboard are deferred to a later UI pass so the action view is in the
                // toolbar before it is focused.
                searchView.post(new Runnable() {
                    @Override
                    public void run() {
                        searchView.requestFocus();
                        ViewUtils.showSoftInput(getContext(), searchView.getSearchViewSearchAutoCompleteEx());
                    }
                });
            }//use search view in the menu

            final MenuItem externalSearchMi = menu.findItem(R.id.fragment__radio_channels__action__external_search);
            // External search shows only outside menu mode and when the resource flag enables it.
            externalSearchMi.setVisible(
                    !shouldUseSearchViewInMenu()
                            && getResources().getBoolean(R.bool.fragment__radio_channels__search_menu_item__enabled)
                            && (parentCurrentTabIndex < 0 || parentCurrentTabIndex == thisPageIndex));
        }//current page is shown
    }//onCreateOptionsMenu()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.fragment__radio_channels__action__external_search:
                // Opens a search dialog copy with this fragment's arguments; request code 0 is
                // what onActivityResult handles.
                launch(getContext(), getArguments(), this, 0);

                return true;
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Binding is undone in onDestroy; the callback is registered once onServiceConnected
        // delivers the binder.
        getContext().bindService(new Intent(getContext(), RadioChannelPlayerService.class),
                this, Context.BIND_AUTO_CREATE);

        final boolean forSearchOnly = getArguments().getBoolean(EXTRA_FOR_SEARCH_ONLY);
        final boolean onlyFavorites = getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY);
        adapter = new RadioChannelsAdapter(getActivity(), !onlyFavorites, getResources().getInteger(
                R.integer.fragment__radio_channels__columns));
        adapter.setOnChannelClickListener(channelClickListener);
        setAdapter(adapter);
        if (forSearchOnly)
            setEmptyMessage(R.string.text__no_channels);
        else if (onlyFavorites)
            setEmptyMessage(R.string.msg__no_favorite_radios);
        else
            showProgress(R.string.text__loading_radios);
        // initLoader reconnects to existing loaders after recreation instead of building new ones;
        // the region loader uses EXTRA_REGION_ID, -1 when absent.
        getLoaderManager().initLoader(LOADER_ID_CHANNELS, null, this);
        getLoaderManager().initLoader(LOADER_ID_REGION, null, this);

        // The ads child fragment is added only on first creation, for favorites or recent lists
        // whose layout has the fragment__ads slot.
        if (savedInstanceState == null
                && (getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY) || getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY))
                && getView().findViewById(R.id.fragment__ads) != null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fragment__ads, new AdsFragment())
                    .commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 0 comes from the external search dialog; its RESULT_OK data is the item uri set in
        // onChannelClicked, and parseId takes its last path segment, so a uri ending in /42
        // broadcasts a play request for id 42.
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Broadcasts.sendBroadcast(getContext(), new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                                .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", ContentUris.parseId(data.getData())));
                        break;
                }//switch (resultCode)
        }//switch (requestCode)
    }//onActivityResult()

    @Override
    public void onDestroy() {
        // Unbinding sits in finally so it runs even when unregistering the callback throws.
        // Unregistering is skipped when no binder was received.
        try {
            if (playerBinder != null)
                playerBinder.unregisterCallback(playerCallback);
        } catch (Throwable t) {
            log.error(t);
        } finally {
            try {
                getContext().unbindService(this);
            } catch (Throwable t) {
                log.error(t);
            }
        }//remove attachment from the player service
        // The adapter's cursor is detached before the adapter is closed.
        adapter.swapCursor(null);
        try {
            adapter.close();
        } catch (IOException e) {
            log.error(e);
        }

        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == LOADER_ID_REGION) {
            // Item uri for the region argument; -1 is used when no region was given.
            final Uri uri = SimpleProviderUtils.getContentItemUri(getContext(), RadioChannelsProvider.class,
                    RadioChannelsProvider.RegionTable.class, getArguments().getLong(EXTRA_REGION_ID, -1));
            loader = new CursorLoader(getContext(), uri, null, null, null, null);
        } else if (id == LOADER_ID_CHANNELS) {
            // Progress is shown each time the channel loader is created or restarted;
            // onLoadFinished replaces it.
            showProgress(R.string.text__loading_radios);
            final boolean forSearchOnly = getArguments().getBoolean(EXTRA_FOR_SEARCH_ONLY);
            final boolean onlyFavorites = getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY);
            final boolean hasQuery = !TextUtils.isEmpty(query);
            // An empty query also hides the keyboard.
            if (!hasQuery && searchView != null)
                ViewUtils.hideSoftInput(getContext(), searchView);
            // The statement is a full SELECT rather than a WHERE clause; "1=1" lets every filter
            // below be appended uniformly as " AND ...".
            final StringBuilder selection = new StringBuilder(SqlUtils.join(
                    new Object[]{
                            "SELECT", "radio_channels.*",
                            ',', "regions.display_name",
                            "AS", "d21a5a88_bf51_4200_b91e_cf52d1b4a4e1_region_display_name",
                            "FROM", "radio_channels",
                            "INNER", "JOIN", "regions",
                            "ON", "radio_channels.region_id",
                            '=', "regions._id",
                            "WHERE", "1=1"
                    }));
            // Search-only mode without a query appends a condition read from a string resource.
            if (forSearchOnly && !hasQuery)
                selection.append(SqlUtils.join(new Object[]{
                        ' ', "AND", getString(R.string.fragment__radio_channels__for_search_only__no_query__default_filter)}));
            if (onlyFavorites)
                selection.append(SqlUtils.join(new Object[]{
                        ' ', "AND",
                        "radio_channels.favorite",
                        '=', 1
                }));

            if (hasQuery) {
                // sqlEscapeString wraps the text in single quotes and doubles inner quotes, so the
                // result is at least two characters; % goes after the opening quote and before the
                // closing one, turning rock into '%rock%'.
                final StringBuilder queryForWhereLike = new StringBuilder(DatabaseUtils.sqlEscapeString(query));
                if (queryForWhereLike.length() >= 2) {
                    queryForWhereLike.insert(1, '%');
                    queryForWhereLike.insert(queryForWhereLike.length() - 1, '%');
                }
                selection.append(SqlUtils.join(new Object[]{
                        ' ', "AND",
                        "radio_channels.display_name",
                        "LIKE", queryForWhereLike
                }));
            }//has query

            // The region filter applies only when the argument differs from -1.
            final long regionId = getArguments().getLong(EXTRA_REGION_ID, -1);
            if (regionId != -1) {
                selection.append(SqlUtils.join(new Object[]{
                        ' ', "AND",
                        "radio_channels.region_id",
                        '=', regionId
                }));
            }//Region ID is specified

            // Besides the filter this appends ORDER BY and LIMIT, so it must stay the last clause:
            // the ten most recently played channels, ties ordered by name ignoring case.
            if (getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY, false)) {
                selection.append(SqlUtils.join(new Object[]{
                        ' ', "AND",
                        "radio_channels.last_played", '>', 0L,
                        "ORDER", "BY",
                        "radio_channels.last_played", "DESC",
                        ',',
                        "radio_channels.display_name",
                        "COLLATE", "NOCASE",
                        "LIMIT", 10
                }));
            }

            // The complete SELECT goes in the selection argument, with the raw-sql query parameter
            // set to enabled on the channel table uri.
            loader = new CursorLoader(
                    getContext(),
                    SimpleProviderUtils.getContentUri(getContext(), RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannelTable.class)
                            .buildUpon()
                            .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql", SimpleProviderUtils.PARAM_VALUE_ENABLED)
                            .build(),
                    null, selection.toString(), null, null);
        }//loader ID is LOADER_ID_CHANNELS

        // Unknown ids yield null.
        return loader;
    }//onCreateLoader()

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int id = loader.getId();
        if (id == LOADER_ID_REGION) {
            updateCursor(data);
        } else if (id == LOADER_ID_CHANNELS) {
            // Only the first channel load after creation restores the scroll; with a saved
            // position of 15 and 40 items it scrolls to 15, and 0 or -1 leaves the list at the
            // top.
            final boolean firstLoad = adapter.getCursor() == null;
            adapter.swapCursor(data);
            if (firstLoad) {
                final int lastCompletelyVisibleItemPosition = getStateBundle().getInt("LAST_COMPLETELY_VISIBLE_ITEM_POSITION", -1);
                if (lastCompletelyVisibleItemPosition > 0 && adapter.getItemCount() > lastCompletelyVisibleItemPosition)
                    getRecyclerView().scrollToPosition(lastCompletelyVisibleItemPosition);
            }//The very first time
            // An empty unfiltered list keeps the progress view instead of an empty message; every
            // filtered view shows its content or empty message.
            if (!getArguments().getBoolean(EXTRA_FOR_SEARCH_ONLY) && !getArguments().getBoolean(EXTRA_SHOW_FAVORITES_ONLY) && !getArguments().getBoolean(EXTRA_SHOW_RECENT_PLAYED_ONLY) && adapter.getItemCount() <= 0) {
                showProgress(R.string.text__loading_radios);
            } else
                showContent();
        }
    }//onLoadFinished()

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final int id = loader.getId();
        if (id == LOADER_ID_REGION) {
            // Passing null closes the held region cursor.
            updateCursor(null);
        } else if (id == LOADER_ID_CHANNELS) {
            adapter.swapCursor(null);
            showContent();
        }
    }

    private void updateCursor(Cursor newCursor) {
        // The previous region cursor is closed before it is replaced; the same one handed again stays open.
        if (cursor != null && cursor != newCursor) {
            cursor.close();
        }//clear old cursor

        cursor = newCursor;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // A last_update of 0 or below starts the updater for the region argument; this
                // repeats on each delivery of the row while the value stays non-positive.
                if (cursor.getLong(cursor.getColumnIndex("last_update")) <= 0) {
                    //Needs to update
                    RadioChannelsUpdaterService.IntentBuilder.newRegionUpdater(getContext(), getArguments().getLong(
                            EXTRA_REGION_ID, -1)).start();
                }//This region was not updated
            }//cursor has data
        }//cursor is not null
    }//updateCursor()

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A failed registration is only logged; the binder stays stored so onDestroy still tries
        // to unregister.
        playerBinder = RadioChannelsUpdaterBinder.Stub.asInterface(service);
        try {
            playerBinder.registerCallback(playerCallback);
        } catch (RemoteException e) {
            log.error(e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        playerBinder = null;
    }

    /**
     * Order on click: hide the keyboard, broadcast play when allowed, send the caller's message,
     * then set the result.
     */
    private void onChannelClicked(long channelId) {
        if (searchView != null)
            ViewUtils.hideSoftInput(getContext(), searchView);

        if (shouldPlayChannelOnClick()) {
            Broadcasts.sendBroadcast(getContext(), new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                    .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", channelId));
        }//play on click

        //OnRadioChannelClickedListener
        final Message message = getMessage(EXTRA_ON_RADIO_CHANNEL_CLICKED_LISTENER);
        if (message != null) {
            final Bundle data = new Bundle();
            data.putLong(EXTRA_CHANNEL_ID, channelId);
            // The message's data is replaced by a bundle holding only the channel id under
            // EXTRA_CHANNEL_ID.
            message.setData(data);
            sendMessage(message);
        }

        //Set result
        if (shouldFinishParentOnItemClick()) {
            // The result carries the channel item uri; the launching fragment's onActivityResult
            // parses the id back out of it.
            setResult(Activity.RESULT_OK, new Intent(null, SimpleProviderUtils.getContentItemUri(getContext(),
                    RadioChannelsProvider.class, RadioChannelsProvider.RadioChannelTable.class, channelId)));
        }
    }//onChannelClicked()

    @Override
    protected IntentFilter createIntentFilter() {
        return new IntentFilter(ACTION_PERFORM_BACK_BUTTON_CLICK);
    }

    @Override
    protected void onReceiveBroadcast(BroadcastReceiver receiver, Intent intent, String action, Uri data) {
        super.onReceiveBroadcast(receiver, intent, action, data);
        final FragmentActivity activity = getActivity();
        final int parentCurrentTabIndex = activity != null
                ? activity.getIntent().getIntExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1)
                : -1;
        // Back is pressed only for the back-button action, when the parent's tab index is 0 and
        // the fragment is added, attached, not being removed and resumed.
        if (ACTION_PERFORM_BACK_BUTTON_CLICK.equals(action)
                && parentCurrentTabIndex == 0
                && isAdded() && !isDetached() && !isRemoving() && isResumed()
                && activity != null) {
            activity.onBackPressed();
        }
    }
}
