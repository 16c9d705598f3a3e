/*
 * Shows radio regions read from the channels content provider in a grid, filters them with a
 * search box, and reports a tapped region to the host through a Message stored in the fragment
 * arguments. Each query change runs refreshResults, which installs a fresh adapter and restarts
 * one of two CursorLoaders. onCreateLoader builds the LIKE filter; onLoadFinished swaps the cursor
 * in, restores the scroll position and, when the region table is empty, starts the updater
 * service. The fragment binds to that updater service in onActivityCreated and unbinds in
 * onDestroy; the service's state callback arrives on a binder thread and is posted to the main
 * thread to refresh the status text. When a resource flag enables it, a non-empty query searches
 * channels instead, and tapping a channel starts playback and opens the now-playing tab.
 */
package app.fragments;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.CardView;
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
import android.widget.ImageView;
import android.widget.TextView;

import app.App;
import app.ads.AdViewCache;
import app.ads.AdViewHolder;
import app.ads.RadioChannelsAdapter;
import app.ads2.AdMobHelper;
import app.ads2.AdsBase;
import app.activities.BaseAdsActivity;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;
import app.widgets.SearchViewEx;
import app.widgets.SearchViewSearchAutoCompleteEx;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import bratania.android.broadcast.Broadcasts;
import bratania.android.fad7.fragment.RecyclerViewFragment;
import bratania.android.fad7.utils.ViewUtils;
import bratania.android.log.Logger;
import bratania.android.net.NetworkUtils;
import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.utils.SqlUtils;
import bratania.android.util.RequestCodes;
import bratania.android.util.ResourceUtils;
import bratania.android.wls.RadioChannelsUpdaterBinder;
import bratania.android.wls.ServiceCallback;
import bratania.android.wls.ToastsService;

import offline.radio.mexico.R;

/**
 * Registers itself as the ServiceConnection for the updater service and as the callbacks for both
 * cursor loaders, so onServiceConnected, onCreateLoader and onLoadFinished all run on this
 * instance.
 */
public final class RadioRegionsFragment extends RecyclerViewFragment implements ServiceConnection,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Prefix for every argument, extra and listener key below, so these keys stay apart from keys
     * of other classes that share the same bundles.
     */
    private static final String TAG = RadioRegionsFragment.class.getName();

    private final Logger logger = App.createLogger("RadioRegionsFragment");

    private static final String STARTUP_EXTRA = TAG + ".INTERNAL.STARTUP";
    /**
     * Bundle key under which refreshResults passes the normalized search text to onCreateLoader.
     */
    private static final String ARG_QUERY = TAG + ".INTERNAL.QUERY";
    /**
     * Extra for getting id of the chosen region.
     * <p>Type: {@link Long}</p>
     */
    public static final String EXTRA_REGION_ID = TAG + ".REGION_ID";
    /**
     * Extra for getting name of the chosen region.
     * <p>Type: {@link CharSequence}</p>
     */
    public static final String EXTRA_REGION_NAME = TAG + ".REGION_NAME";

    /**
     * Key of the listener which gets notified when the search box starts or finishes editing.
     */
    public static final String EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER =
            TAG + ".ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER";

    /**
     * Put the {@link Message} to get notified when a region is clicked.
     */
    private static final String EXTRA_ON_REGION_CLICK_LISTENER = TAG + ".ON_REGION_CLICK_LISTENER";

    /**
     * Loader ids for the region list and the channel search; onCreateLoader, onLoadFinished and
     * onLoaderReset branch on them, so the two must differ.
     */
    private final int regionsLoaderId = RequestCodes.nextCode();
    private final int channelsLoaderId = RequestCodes.nextCode();

    /**
     * Bound to the looper of the thread that constructs the fragment; the service callback posts
     * through it to leave the binder thread before touching views or loaders.
     */
    private final Handler handler = new Handler();

    /**
     * Binder proxy to the updater service; null until onServiceConnected and again after
     * onServiceDisconnected, which is why onDestroy checks it.
     */
    private RadioChannelsUpdaterBinder service;
    /**
     * Last state reported by the service callback, written on a binder thread and read by
     * showStatusMessage on the main thread; it is -1 until the first report, which shows the
     * loading or no-network text.
     */
    private int serviceState = -1;

    /**
     * Replaced by refreshResults on every query change and cleared by onCreateView and
     * onLoaderReset; onLoadFinished reads it without a null check, so a regions loader must only
     * be restarted after this is assigned.
     */
    private RegionsAdapter regionsAdapter;
    private RadioChannelsAdapter channelsAdapter;

    private SearchViewEx searchView;

    /**
     * Fed by every list scroll; the saved position is read back by onLoadFinished to restore the
     * list once a new adapter is filled.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Any change of scroll state dismisses the keyboard, so it does not cover the list
            // while browsing.
            ViewUtils.hideSoftInput(getContext(), recyclerView);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // GridLayoutManager extends LinearLayoutManager, so this cast holds for the manager
            // built by createLayoutManager; the position is stored under the key that
            // onLoadFinished reads.
            getStateBundle().putInt("LAST_COMPLETELY_VISIBLE_ITEM_POSITION",
                          ((LinearLayoutManager) recyclerView.getLayoutManager())
                                  .findLastCompletelyVisibleItemPosition());
        }
    };

    /**
     * Hides every ad surface while the search box is being edited and restores them when composing
     * ends, also telling the host through the soft input listener, with 1 for started and 0 for
     * finished.
     */
    private final SearchViewSearchAutoCompleteEx.InputEventListener searchEventListener =
            new SearchViewSearchAutoCompleteEx.InputEventListener() {
                @Override
                public void onEditingStarted() {
                    /* Hide the ads while editing */
                    final FragmentActivity activity = getActivity();
                    // Three ad surfaces are toggled: the host activity's container, the fragment's
                    // own ad view in its layout, and the banner items inside whichever adapter is
                    // present.
                    if (activity instanceof BaseAdsActivity)
                        ((BaseAdsActivity) activity).setAdContainerVisible(false);
                    {
                        final View v = getView();
                        if (v != null) {
                            final View adsContainer = v.findViewById(R.id.fragment__ads);
                            if (adsContainer != null) adsContainer.setVisibility(View.GONE);
                        }
                    }
                    /* Notify the listener that editing has started */
                    try {
                        // Errors from the host's listener are only logged, so the adapters below
                        // still hide their banners.
                        notifyListener(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 1);
                    } catch (Throwable error) {
                        logger.error(error);
                    }
                    // Only the adapter for the current search mode exists, so either may be null;
                    // the checks cover the other one.
                    if (regionsAdapter != null) regionsAdapter.setBannersVisible(false);
                    if (channelsAdapter != null) channelsAdapter.setAdsVisible(false);
                }

                @Override
                public void onComposingFinished() {
                    /* Show the ads again */
                    final FragmentActivity activity = getActivity();
                    if (activity instanceof BaseAdsActivity)
                        ((BaseAdsActivity) activity).setAdContainerVisible(true);
                    {
                        final View v = getView();
                        if (v != null) {
                            final View adsContainer = v.findViewById(R.id.fragment__ads);
                            if (adsContainer != null) adsContainer.setVisibility(View.VISIBLE);
                        }
                    }

                    /* Notify the listener that editing has finished */
                    try {
                        // Same value protocol as in onEditingStarted, with 0 meaning editing
                        // finished.
                        notifyListener(EXTRA_ON_SOFT_INPUT_VISIBILITY_CHANGE_LISTENER, 0);
                    } catch (Throwable e) {
                        logger.error(e);
                    }
                    if (regionsAdapter != null) regionsAdapter.setBannersVisible(true);
                    if (channelsAdapter != null) channelsAdapter.setAdsVisible(true);
                }
            };

    /**
     * Returning false lets SearchView run its default close handling; this listener only hides the
     * keyboard first.
     */
    private final SearchView.OnCloseListener searchCloseListener = new SearchView.OnCloseListener() {
        @Override
        public boolean onClose() {
            ViewUtils.hideSoftInput(getContext(), searchView);
            return false;
        }
    };

    /**
     * Every keystroke and every submit reloads the list through refreshResults; returning true
     * marks the event as handled.
     */
    private final SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            refreshResults();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            refreshResults();
            return true;
        }
    };

    /**
     * Registered with the updater service in onServiceConnected and unregistered in onDestroy.
     */
    private final ServiceCallback serviceCallback =
            new ServiceCallback.Stub() {
                @Override
                public void onStateChanged(int newState) throws RemoteException {
                    // Runs on a binder thread: the state is stored here and the UI update is
                    // posted to the main-thread handler.
                    serviceState = newState;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // While a loader runs, it owns the progress text set in
                                // onCreateLoader, so the status is shown only once loading is
                                // idle; any failure here is logged.
                                if (!getLoaderManager().hasRunningLoaders()) {
                                    showStatusMessage();
                                }
                            } catch (Throwable e) {
                                logger.error(e);
                            }
                        }//run()
                    });
                }//onStateChanged()

                // Messages from the service are not used by this fragment.
                @Override
                public void onMessageReceived(Message msg) throws RemoteException {
                }
            };

    /**
     * Used only by the channel search adapter that refreshResults sets up.
     */
    private final RadioChannelsAdapter.OnChannelClickListener channelsClickListener =
            new RadioChannelsAdapter.OnChannelClickListener() {
                @Override
                public void onChannelClick(long channelId) {
                    // Starts playback of the tapped channel, then clears the search and opens the
                    // now-playing tab of the main activity, with clearTop set on the navigator.
                    RadioChannelPlayerService.PlayerIntentBuilder.playChannel(getContext(), channelId).start();
                    // Posted so the query is cleared after the click handling finishes; the text
                    // change goes through onQueryTextChange and sends the list back to regions.
                    searchView.post(new Runnable() {
                        @Override
                        public void run() {
                            searchView.setQuery(null, true);
                        }//run()
                    });
                    new MainActivity.ActivityNavigator(getContext()).setTabIndex(MainActivity.PAGE_NOW_PLAYING).clearTop().launch();
                }//onChannelClick()
            };

    /**
     * Stores in the fragment arguments the Message that the adapter sends on a region tap; null
     * removes it. Arguments must already be set. Returns this, cast to the caller's type, for
     * chaining.
     */
    public <T extends RadioRegionsFragment> T setOnRegionClickListener(@Nullable Message m) {
        if (m != null)
            getArguments().putParcelable(EXTRA_ON_REGION_CLICK_LISTENER, m);
        else
            getArguments().remove(EXTRA_ON_REGION_CLICK_LISTENER);
        return (T) this;
    }//setOnRegionClickListener()

    @Override
    protected Object getStateKey() {
        // Fixed value returned to the base class as this fragment's state key.
        return "401ae6c4-31a3-4271-a410-06b945cdcf5c";
    }//getStateKey()

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment__radio_regions;
    }//getLayoutResId()

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // The column count comes from the same integer resource that is passed to both adapters.
        return new GridLayoutManager(getContext(),
                                     getResources().getInteger(R.integer.fragment__radio_channels__columns));
    }//createLayoutManager()

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the options menu request is in place when the fragment is
        // created.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View result = super.onCreateView(inflater, container, savedInstanceState);


        // Content is shown at once; onCreateLoader later switches to progress text.
        super.showContent();

        // Configured here, before onActivityCreated calls refreshResults, which reads the query.
        searchView = ViewUtils.findView(result, R.id.search);

        // A resource flag can hide the search box; refreshResults still reads its query to decide
        // what to load.
        searchView.setVisibility(getResources().getBoolean(R.bool.fragment__radio_regions__search_view__enabled)
                                         ? View.VISIBLE : View.GONE);
        searchView.setQueryRefinementEnabled(true);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(searchQueryListener);
        searchView.setOnCloseListener(searchCloseListener);
        // Editing events drive the ad hiding in searchEventListener.
        searchView.getSearchViewSearchAutoCompleteEx().setEventListener(searchEventListener);

        // The list has no adapter until refreshResults installs one.
        setAdapter(null);
        getRecyclerView().addOnScrollListener(scrollListener);

        // onCreateView can run again for the same instance, so adapters left from a previous view
        // lose their cursor and click listener here; refreshResults creates new ones.
        if (channelsAdapter != null) {
            channelsAdapter.swapCursor(null);
            channelsAdapter.setOnChannelClickListener(null);
            channelsAdapter = null;
        }

        if (regionsAdapter != null) {
            regionsAdapter.swapCursor(null);
            regionsAdapter = null;
        }

        return result;
    }//onCreateView()

    /**
     * Inflates the menu only when the host's current tab, read from the activity intent, is
     * unknown (-1) or is this fragment's own tab index from its arguments; for example, current
     * tab 2 and own tab 1 adds no items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        final int currentTabIndex;
        {
            final FragmentActivity a = getActivity();
            if (a != null) {
                currentTabIndex = a.getIntent()
                        .getIntExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX", -1);
            } else {
                currentTabIndex = -1;
            }
        }
        //current fragment's index
        final int myTabIndex = getArguments().getInt(BaseFragment.ARG_INDEX, -1);

        if (currentTabIndex < 0 || currentTabIndex == myTabIndex) {
            inflater.inflate(R.menu.fragment__radio_regions, menu);

            // The external search item is shown only when its resource flag is set.
            menu.findItem(R.id.fragment__radio_regions__action__external_search)
                    .setVisible(getResources().getBoolean(R.bool.fragment__radio_regions__search_menu_item__enabled)
                                        && (currentTabIndex < 0 || currentTabIndex == myTabIndex));
        }
    }//onCreateOptionsMenu()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.fragment__radio_regions__action__external_search:
                // Opens the channel search screen with this fragment as target and request code 0,
                // which onActivityResult handles.
                RadioChannelsFragment.launch(getContext(), null, this, 0);
                return true;
        }
        return false;
    }//onOptionsItemSelected()

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // BIND_AUTO_CREATE starts the updater service if needed; the callback is registered once
        // onServiceConnected runs.
        getContext().bindService(new Intent(getContext(), RadioChannelsUpdaterService.class), this,
                       Service.BIND_AUTO_CREATE);

        // First load of the list, made after the view and the search box exist.
        refreshResults();
    }//onActivityCreated()

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 0 is the channel search from onOptionsItemSelected; a RESULT_OK result carries
        // the chosen channel's content URI, and ContentUris.parseId turns its trailing numeric
        // segment into the id sent in the play broadcast.
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Broadcasts.sendBroadcast(getContext(),
                                                      new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                                                              .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID",
                                                                        ContentUris.parseId
                                                                                (data.getData())));
                        break;
                }
                break;
        }
    }//onActivityResult()

    @Override
    public void onDestroy() {
        {
            // The callback is unregistered before unbinding. The finally block unbinds even if
            // unregistering throws, and both errors are logged rather than rethrown so super.onDestroy()
            // still runs.
            try {
                if (service != null) service.unregisterCallback(serviceCallback);
            } catch (Throwable e) {
                logger.error(e);
            } finally {
                try {
                    getContext().unbindService(this);
                } catch (Throwable e) {
                    logger.error(e);
                }
            }
        }

        super.onDestroy();
    }//onDestroy()

    /**
     * Builds a loader for either id from the query in args, showing the loading text first;
     * onLoadFinished later replaces that text.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String query = SqlUtils.normalize(args.getString(ARG_QUERY), true);
        // The quoted query becomes a LIKE pattern: a '%' is inserted after the first character and
        // before the last, so a value quoted as 'rock' turns into '%rock%' and matches the text
        // anywhere in the name. Values shorter than two characters are left as they are.
        final StringBuilder sb = TextUtils.isEmpty(query) ? null : new StringBuilder(SqlUtils.quote(query));
        if (sb != null && sb.length() >= 2) {
            sb.insert(1, '%');
            sb.insert(sb.length() - 1, '%');
        }

        // Stays null for an unknown id.
        CursorLoader result = null;

        if (id == regionsLoaderId) {
            showProgress(R.string.text__loading_radios);

            // Regions: the selection is display_name LIKE pattern, or null to list all rows; no
            // projection, arguments or sort order are passed.
            result = new CursorLoader(getContext(),
                                                         SimpleProviderUtils.getContentUri(getContext(),
                                                                    RadioChannelsProvider.class,
                                                                    RadioChannelsProvider
                                                                            .RegionTable.class),
                                                         null,
                                                         sb != null ? SqlUtils.join(new Object[]{
                                                                 "display_name",
                                                                 "LIKE", sb}) : null, null,
                                                         null);
        } else if (id == channelsLoaderId) {
            showProgress(R.string.text__loading_radios);

            // Channels: raw SQL that joins each channel to its region to add the region name under
            // a fixed alias, filters on the channel name, sorts case-insensitively and limits the
            // result to 10 rows. It needs a non-empty query, which refreshResults ensures before
            // starting this loader.
            final StringBuilder tmpSql =
                    new StringBuilder(SqlUtils.join(new Object[]{"SELECT",
                                                             "radio_channels.*",
                                                             ',', "regions.display_name",
                                                             "AS",
                                                             "d21a5a88_bf51_4200_b91e_cf52d1b4a4e1_region_display_name",
                                                             "FROM",
                                                             "radio_channels",
                                                             "INNER", "JOIN", "regions", "ON",
                                                             "radio_channels.region_id", '=',
                                                             "regions._id", "WHERE",
                                                             "radio_channels.display_name", "LIKE", sb,
                                                             "ORDER",
                                                             "BY", "radio_channels.display_name",
                                                             "COLLATE", "NOCASE", "LIMIT",
                                                             10}));

            // A query parameter on the channel table URI marks the request as raw SQL, so the
            // selection string carries the full statement.
            result = new CursorLoader(getContext(),
                                                         SimpleProviderUtils.getContentUri(getContext(),
                                                                    RadioChannelsProvider.class,
                                                                    RadioChannelsProvider
                                                                            .RadioChannelTable.class)
                                                                 .buildUpon()
                                                                 .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                                                                                            SimpleProviderUtils.PARAM_VALUE_ENABLED)
                                                                 .build(),
                                                         null,
                                                         tmpSql.toString(),
                                                         null, null);
        }

        return result;
    }//onCreateLoader()

    /**
     * Swaps the cursor into the adapter matching the loader and sets the empty or status text; the
     * first time an adapter gets a cursor, it scrolls back to the last saved position.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        boolean adapterWasEmpty = false;

        final RecyclerView.Adapter adapter;
        if (loader.getId() == regionsLoaderId) {
            adapter = regionsAdapter;
            // True for an adapter just created by refreshResults, which has no cursor yet.
            adapterWasEmpty = regionsAdapter.getCursor() == null;

            regionsAdapter.swapCursor(data);
            showContent();

            // A null cursor is treated as a failed query; an empty one means the region table is
            // not filled yet, so the status text is shown and, when online, a download of all
            // regions starts.
            if (data == null) {
                setEmptyMessage(R.string.msg__unknown_error_try_again);
            } else if (data.getCount() == 0) {
                showStatusMessage();
                if (NetworkUtils.isNetworkConnected(getContext())) {
                    RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(getContext()).start();
                }
            }
        } else if (loader.getId() == channelsLoaderId) {
            adapter = channelsAdapter;
            adapterWasEmpty = channelsAdapter.getCursor() == null;

            channelsAdapter.swapCursor(data);

            // The channel search shows its no-channels text on a null or empty result and clears
            // that text otherwise.
            if (data == null || data.getCount() == 0) {
                setEmptyMessage(R.string.text__no_channels);
            } else {
                setEmptyMessage(null);
            }

            showContent();
        } else {
            adapter = null;
        }

        // For example, a saved position of 12 is restored only when the new list has at least 13
        // items; position 0, or -1 when none is saved, is ignored because the list starts at the
        // top anyway.
        if (adapterWasEmpty && adapter != null) {
            int lastPos = getStateBundle().getInt("LAST_COMPLETELY_VISIBLE_ITEM_POSITION",
                                           -1);
            if (lastPos > 0 && adapter.getItemCount() > lastPos)
                getRecyclerView().scrollToPosition(lastPos);
        }
    }//onLoadFinished()

    /**
     * Called when a loader is destroyed or reset: the adapter drops its cursor (and its click
     * listener, for channels) and is discarded, so refreshResults must build a new one before the
     * next load.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == regionsLoaderId) {
            if (regionsAdapter != null)
                regionsAdapter.swapCursor(null);
            regionsAdapter = null;
            showContent();
        } else if (loader.getId() == channelsLoaderId) {
            if (channelsAdapter != null) {
                channelsAdapter.swapCursor(null);
                channelsAdapter.setOnChannelClickListener(null);
            }
            channelsAdapter = null;
            showContent();
        }
    }//onLoaderReset()

    /**
     * Turns the binder into the service interface and registers the state callback; if registering
     * fails, the user sees an error toast and the fragment calls dismiss().
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.service = RadioChannelsUpdaterBinder.Stub.asInterface(service);

        try {
            this.service.registerCallback(serviceCallback);
        } catch (RemoteException e) {
            logger.error(e);
            ToastsService.showToast(getContext(), R.string.msg__unknown_error_try_again);
            dismiss();
        }
    }//onServiceConnected()

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The callback is not unregistered here because the connection is already gone; onDestroy
        // skips unregistering while this is null but still unbinds.
        service = null;
    }//onServiceDisconnected()

    /**
     * Shows a progress text only while the region list is empty: state -2 shows the downloading
     * text, and -1 shows the loading or no-network text depending on connectivity. Any other state
     * leaves the screen unchanged. Needs regionsAdapter to exist.
     */
    private void showStatusMessage() {
        final Cursor regions = regionsAdapter.getCursor();
        if (regions == null || regions.getCount() <= 0) {
            switch (serviceState) {
                case -2:
                    showProgress(R.string.msg__downloading_channels_data);
                    break;
                case -1:
                    showProgress(NetworkUtils.isNetworkConnected(getContext())
                                         ? R.string.text__loading_radios
                                         : R.string.msg__network_not_available_try_again);
                    break;
            }
        }
    }//showStatusMessage()

    /**
     * Rebuilds the list for the current query: it detaches the adapter, picks region or channel
     * mode, installs a new adapter and restarts the matching loader with the query in its args.
     */
    private void refreshResults() {
        final String query = SqlUtils.normalize(searchView.getQuery(), true);

        // Detaching first means the old adapter is never shown against the new loader's results.
        setAdapter(null);

        if (TextUtils.isEmpty(query)) {
            // Posted so the keyboard hides after the current input event is handled.
            searchView.post(new Runnable() {
                @Override
                public void run() {
                    ViewUtils.hideSoftInput(getContext(), searchView);
                }
            });
        }

        final Bundle args = new Bundle();
        args.putString(ARG_QUERY, query);

        final LoaderManager loaderManager = getLoaderManager();

        // With this flag, an empty query lists regions and any other query searches channels;
        // without it, the query always filters regions.
        if (getResources().getBoolean(R.bool.fragment__radio_regions__use_search_view_for_channels_instead_of_regions)) {
            if (TextUtils.isEmpty(query)) {
                // Destroying the other loader triggers its onLoaderReset when it holds data, which
                // drops that adapter, so only one mode is live at a time.
                loaderManager.destroyLoader(channelsLoaderId);

                regionsAdapter = new RegionsAdapter(getContext(),
                                                    getResources().getInteger(R.integer
                                                                           .fragment__radio_channels__columns));
                setAdapter(regionsAdapter);

                loaderManager.restartLoader(regionsLoaderId, args, this);
            } else {
                loaderManager.destroyLoader(regionsLoaderId);

                channelsAdapter = new RadioChannelsAdapter(getContext(),
                                                           true,
                                                           getResources().getInteger(R.integer.fragment__radio_channels__columns));
                channelsAdapter.setOnChannelClickListener(channelsClickListener);
                setAdapter(channelsAdapter);

                loaderManager.restartLoader(channelsLoaderId, args, this);
            }
        } else {
            regionsAdapter = new RegionsAdapter(getContext(),
                                                getResources().getInteger(R.integer
                                                                       .fragment__radio_channels__columns));
            setAdapter(regionsAdapter);

            loaderManager.restartLoader(regionsLoaderId, args, this);
        }
    }

    /**
     * Lists region rows from the cursor, with an ad item before every itemsPerBanner rows when ads
     * are on. It maps positions between list and cursor, and caches ad views and native ad data by
     * item id so banners scrolled back into view reuse them.
     */
    private final class RegionsAdapter extends RecyclerViewFragment.CursorRecyclerAdapter<RecyclerView.ViewHolder> {

        private final String TAG = RegionsAdapter.class.getName();

        private final int tintColor;

        private final int columnCount;

        private int idColumn;
        private int nameColumn;
        private int subChannelCountColumn;

        private final boolean adsEnabled;
        private final int itemsPerBanner;
        /**
         * The ad caches exist only when adsEnabled; all ad code runs through banner positions,
         * which require it, so it never reaches them while they are null.
         */
        private final AdViewCache adViewCache;

        /**
         * Item ids whose ad has finished loading; a missing entry means the ad must be requested
         * again.
         */
        private final LongSparseArray<Boolean> bannerLoadedCache;
        private final LongSparseArray<NativeAppInstallAd> nativeAppInstallCache;
        private final LongSparseArray<NativeContentAd> nativeContentCache;

        /**
         * False while the search box is being edited; toggled by setBannersVisible.
         */
        private boolean bannersVisible;

        public RegionsAdapter(Context context, int columnCount) {
            super(context);
            // Stable ids let RecyclerView match holders across cursor swaps; banner ids come from
            // getItemId.
            setHasStableIds(true);

            this.columnCount = columnCount;

            // Icon tint from the theme's colorControlNormal, or white if the theme has none.
            tintColor = ResourceUtils.getThemeColor(context, R.attr.colorControlNormal, Color.WHITE);

            adsEnabled = AdMobHelper.SDK_SUPPORTS_ADS &&
                    RadioRegionsFragment.this.getResources().getBoolean(R.bool.ads__show_banners_in_lists);
            bannersVisible = adsEnabled;
            // Rows between banners; it must be positive because getItemCount divides by it.
            itemsPerBanner = RadioRegionsFragment.this.getResources().getInteger(R.integer.ads__lists__items_per_banner);
            adViewCache = adsEnabled ? new AdViewCache() {
                // Runs only on later removals, so bannerLoadedCache, assigned after this cache, is
                // set by then. An evicted view loses its loaded flag, so its next bind makes a new
                // request.
                @Override
                protected void entryRemoved(boolean evicted, Long id, View oldValue, View newValue) {
                    super.entryRemoved(evicted, id, oldValue, newValue);

                    // Evicted ads have to be loaded again
                    if (evicted)
                        bannerLoadedCache.remove(id);
                }
            } : null;
            bannerLoadedCache = adsEnabled ? new LongSparseArray<Boolean>() : null;
            nativeAppInstallCache = adsEnabled ? new LongSparseArray<NativeAppInstallAd>() : null;
            nativeContentCache = adsEnabled ? new LongSparseArray<NativeContentAd>() : null;
        }//Constructor

        /**
         * Column indices are looked up once per new cursor, before the swap, so binding reads them
         * without searching; a null cursor keeps the old indices.
         */
        @Override
        public synchronized void swapCursor(Cursor data) {
            if (data != null) {
                idColumn = data.getColumnIndex("_id");
                nameColumn = data.getColumnIndex("display_name");
                subChannelCountColumn = data.getColumnIndex("sub_channel_count");
            }

            super.swapCursor(data);
        }

        /**
         * Adds one banner per started group of itemsPerBanner rows: 10 rows with 4 per banner
         * gives ceil(10/4) = 3 banners, 13 items in total.
         */
        @Override
        public int getItemCount() {
            int result = super.getItemCount();

            if (bannersVisible && adsEnabled)
                result += (int) Math.ceil(((float) result) / itemsPerBanner);

            return result;
        }

        /**
         * Check if item at a position is the banner.
         *
         * @param position position.
         * @return {@code true} or {@code false}
         */
        private boolean isBannerPosition(int position) {
            // With 4 rows per banner, every fifth position (0, 5, 10) holds an ad, so the list
            // opens with one.
            return bannersVisible && adsEnabled &&
                    position % (itemsPerBanner + 1) == 0;
        }//isBannerPosition()

        /**
         * Convert a "recycler view position" to "cursor position".  The dataset of this adapter is
         * not only from the cursor, but also from banners.
         *
         * @param recyclerViewPosition position on the recycler view.
         * @return position in the cursor.
         */
        private int toCursorPosition(int recyclerViewPosition) {
            // Subtracts the banners at or before the position: with 4 per banner, position 6 gives
            // 6 - ceil(6/5) = 4, and position 12 gives 12 - 3 = 9, the last of 10 rows.
            return bannersVisible && adsEnabled ?
                    (int) (recyclerViewPosition - Math.ceil(((float) recyclerViewPosition) / (itemsPerBanner + 1)))
                    : recyclerViewPosition;
        }//toCursorPosition()

        /**
         * Banner ids are -2 times the position (position 5 gives -10) and key the ad caches; row
         * ids come from the _id column. Moving the cursor here is a side effect that
         * bindRegionItem depends on, and a failed move yields NO_ID.
         */
        @Override
        public long getItemId(int position) {
            return isBannerPosition(position) ? -position * 2 :
                    getCursor().moveToPosition(toCursorPosition(position)) ?
                            getCursor().getLong(idColumn) :
                            RecyclerView.NO_ID;
        }

        @Override
        public int getItemViewType(int position) {
            // Layout resource ids double as view types, so onCreateViewHolder inflates the type
            // directly.
            return isBannerPosition(position) ?
                    R.layout.ad_view_container :
                    R.layout.list_item__radio_region;
        }//getItemViewType()

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, @LayoutRes int viewType) {
            final View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

            RecyclerView.ViewHolder result;

            switch (viewType) {
                case R.layout.ad_view_container:
                    result = new AdViewHolder(v);
                    break;
                case R.layout.list_item__radio_region:
                    result = new RegionViewHolder(v);
                    break;
                // getItemViewType only ever returns the two layouts above.
                default:
                    result = null;
                    break;
            }//switch

            return result;
        }//onCreateViewHolder()

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof RegionViewHolder) {
                bindRegionItem((RegionViewHolder) holder, position);
            } else if (holder instanceof AdViewHolder) {
                loadAd((AdViewHolder) holder, position);
            }
        }//onBindViewHolder()

        /**
         * getItemId must run first: it moves the cursor to this item's row, and the name and
         * station count are read from wherever the cursor stands afterwards.
         */
        private void bindRegionItem(RegionViewHolder viewHolder, int position) {
            final Cursor cursor = getCursor();

            final long id = getItemId(position);
            final String name = cursor.getString(nameColumn);
            final int subChannelCount = cursor.getInt(subChannelCountColumn);

            // Names are shown upper-cased; a null name leaves the title empty.
            viewHolder.titleView.setText(name != null ? name.toUpperCase() : null);

            // The count both selects the plural form and fills its placeholder.
            viewHolder.subTitleView.setText(RadioRegionsFragment.this.getResources().getQuantityString(R
                                                                                                    .plurals.ptext__x_stations,
                                                                                            subChannelCount,
                                                                                            subChannelCount));
            // Devices before Jelly Bean get a monospace subtitle.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                viewHolder.subTitleView.setTypeface(Typeface.MONOSPACE);

            /* *************************************************** *
             * Set click listener to this list item                *
             * *************************************************** */
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                // The listener captures this bind's id and name and is replaced on every bind, so
                // a recycled view reports its new row.
                @Override
                public void onClick(View v) {
                    notifyRegionClicked(id, name);
                }//onClick()
            });

            /* *************************************************** *
             * Set icons' color filters to match with normal color *
             * *************************************************** */
            for (ImageView imageView : new ImageView[]{viewHolder.locationImage, viewHolder
                    .navigateImage}) {
                // Both icons share the tint read in the constructor.
                imageView.setColorFilter(tintColor);
            }//for
        }//bindRegionItem()

        /**
         * Shows the ad for a banner item. It reuses the cached view and native ad data for the
         * item's id when it can, and otherwise creates a banner or starts a native ad load;
         * callbacks record success in bannerLoadedCache.
         */
        private void loadAd(final AdViewHolder holder, int position) {
            final AdRequest adRequest = AdMobHelper.buildAdRequest();
            final long id = getItemId(position);

            // The holder takes whatever view the cache has for this id, or null; adViewCached then
            // chooses between the restore path and the create path.
            holder.adView = adViewCache.get(id);
            final boolean adViewCached = holder.adView != null;
            if (adViewCached) {
                logger.debug("Getting AdView #" + id + " from cache");

                // A cached view is shown again only when its ad has loaded; a cached banner that
                // has not loaded is requested again below, while a cached native view without a
                // load flag stays hidden.
                if (bannerLoadedCache.get(id, false)) {
                    if (holder.adView instanceof AdView) {
                        holder.setAdVisible(true);
                    } else if (holder.adView instanceof NativeAppInstallAdView) {
                        // Native views are repopulated from the cached ad data; if that data is
                        // gone, the view stays hidden.
                        NativeAppInstallAd adData = nativeAppInstallCache.get(id);
                        if (adData != null) {
                            logger.debug("... restoring NativeAppInstallAdView");
                            AdMobHelper.populateAppInstallAdView(adData, (NativeAppInstallAdView) holder.adView);
                            holder.setAdVisible(true);
                        }
                    } else if (holder.adView instanceof NativeContentAdView) {
                        NativeContentAd adData = nativeContentCache.get(id);
                        if (adData != null) {
                            logger.debug("... restoring NativeContentAdView");
                            AdMobHelper.populateContentAdView(adData, (NativeContentAdView) holder.adView);
                            holder.setAdVisible(true);
                        }
                    }
                }//if
            } else {
                logger.debug("Creating AdView #" + id);
                // The container may still hold a view from a previous bind of this holder.
                holder.adContainer.removeAllViews();

                // The normal banner setting wins when both are enabled; with neither, no ad view
                // is made and nothing below applies.
                if (AdsBase.isNormalBannerEnabled(getContext())) {
                    holder.adView = new AdView(getContext());
                    // Cached before its ad loads, so a later bind of the same id finds it and,
                    // lacking a loaded flag, requests again.
                    adViewCache.put(id, holder.adView);
                    ((AdView) holder.adView).setAdUnitId(AdMobHelper.getBannerAdUnitId(getContext
                                                                                                                     ()));
                    ((AdView) holder.adView).setAdSize(AdMobHelper.bannerAdSize);
                } else if (AdsBase.isNativeBannerEnabled(getContext())) {
                    // A single native request accepts either format; whichever arrives is cached,
                    // inflated, stored as this id's view and shown.
                    final AdLoader.Builder adLoaderBuilder =
                            new AdLoader.Builder(getContext(),
                                    AdMobHelper.getNativeAdUnitId(getContext()));

                    adLoaderBuilder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                            nativeAppInstallCache.put(id, nativeAppInstallAd);
                            holder.adView = LayoutInflater.from(getContext())
                                                                 .inflate(R.layout.google__ad_mob__native_ad_advanced__app_install,
                                                                          null);
                            adViewCache.put(id, holder.adView);
                            AdMobHelper.populateAppInstallAdView(nativeAppInstallAd, (NativeAppInstallAdView) holder.adView);

                            /* Destroy the content ad kept for this item */
                            NativeContentAd pairAd = nativeContentCache.get(id);
                            // Only one native format is kept per id, so the other format's data
                            // for it is destroyed and dropped.
                            if (pairAd != null) {
                                pairAd.destroy();
                                nativeContentCache.remove(id);
                            }

                            holder.setAdVisible(true);
                        }
                    });

                    adLoaderBuilder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                            nativeContentCache.put(id, nativeContentAd);
                            holder.adView = LayoutInflater.from(getContext())
                                                     .inflate(R.layout.google__ad_mob__native_ad_advanced__content,
                                                              null);
                            adViewCache.put(id, holder.adView);
                            AdMobHelper.populateContentAdView(nativeContentAd, (NativeContentAdView) holder.adView);

                            /* Destroy the app install ad kept for this item */
                            NativeAppInstallAd pairAd = nativeAppInstallCache.get(id);
                            if (pairAd != null) {
                                pairAd.destroy();
                                nativeAppInstallCache.remove(id);
                            }

                            holder.setAdVisible(true);
                        }
                    });

                    adLoaderBuilder.withNativeAdOptions(AdMobHelper.buildNativeAdOptions());

                    // Load outcome for the native request; success marks the id so later binds
                    // restore the ad instead of reloading it.
                    adLoaderBuilder.withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int err) {
                            logger.debug("AdMob native ad advanced >> onAdFailedToLoad() >> " + err);
                            bannerLoadedCache.remove(id);
                        }//onAdFailedToLoad()

                        @Override
                        public void onAdLoaded() {
                            logger.debug("AdMob native ad advanced >> onAdLoaded()");
                            bannerLoadedCache.put(id, true);
                        }//onAdLoaded()
                    }).build().loadAd(adRequest);
                }
            }//if

            // A fresh listener is set on every bind so callbacks reach this holder, and recycleAd
            // removes it again. A failure clears the flag and hides the holder; a success sets the
            // flag and shows it.
            if (holder.adView instanceof AdView)
                ((AdView) holder.adView).setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int err) {
                        logger.debug("AdMob banner ad >> onAdFailedToLoad() >> " + err);
                        bannerLoadedCache.remove(id);
                        holder.setAdVisible(false);
                    }//onAdFailedToLoad()

                    @Override
                    public void onAdLoaded() {
                        logger.debug("AdMob banner ad >> onAdLoaded()");
                        bannerLoadedCache.put(id, true);
                        holder.setAdVisible(true);
                    }//onAdLoaded()
                });

            // A cached AdView whose ad has loaded only needs resuming; any other starts a
            // request.
            if (holder.adView instanceof AdView) {
                if (adViewCached && bannerLoadedCache.get(id, false))
                    ((AdView) holder.adView).resume();
                else ((AdView) holder.adView).loadAd(adRequest);
            }//if
        }//loadAd()

        /**
         * Banners resume while attached and pause when detached; native views get no pause or
         * resume here.
         */
        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            if (holder instanceof AdViewHolder) {
                resumeAd((AdViewHolder) holder);
            }
        }//onViewAttachedToWindow()

        private void resumeAd(AdViewHolder holder) {
            if (holder.adView instanceof AdView)
                ((AdView) holder.adView).resume();
        }//resumeAd()

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            if (holder instanceof AdViewHolder)
                pauseAd((AdViewHolder) holder);
        }//onViewDetachedFromWindow()

        private void pauseAd(AdViewHolder holder) {
            if (holder.adView instanceof AdView)
                ((AdView) holder.adView).pause();
        }//pauseAd()

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            if (holder instanceof AdViewHolder) {
                recycleAd((AdViewHolder) holder);
            }
        }

        /**
         * Runs when an ad holder is recycled: it empties the container and unhooks the banner
         * listener. It then pauses the view if it is still the cached one for the holder's id, or
         * destroys it if the cache no longer holds it.
         */
        private void recycleAd(AdViewHolder holder) {
            holder.adContainer.removeAllViews();

            final View adView = holder.adView;
            if (adView != null) {
                if (adView instanceof AdView)
                    ((AdView) adView).setAdListener(null);
                // holder.getItemId returns the stable id from the last bind, matching the key used
                // in loadAd.
                final long id = holder.getItemId();
                final boolean isInCache = adViewCache.get(id) == adView;

                if (isInCache) {
                    if (adView instanceof AdView) {
                        logger.debug("#onAdViewHolderRecycled() >> pausing #" + id);
                        ((AdView) adView).pause();
                    }
                } else {
                    // A native view outside the cache releases its ad data, and that data leaves
                    // the native cache.
                    logger.debug("#onAdViewHolderRecycled() >> destroying #" + id);

                    if (adView instanceof AdView) {
                        ((AdView) adView).destroy();
                    } else if (adView instanceof NativeAppInstallAdView) {
                        NativeAppInstallAd adData = nativeAppInstallCache.get(id);
                        if (adData != null) {
                            adData.destroy();
                            nativeAppInstallCache.remove(id);
                        }
                    } else if (adView instanceof NativeContentAdView) {
                        NativeContentAd adData = nativeContentCache.get(id);
                        if (adData != null) {
                            adData.destroy();
                            nativeContentCache.remove(id);
                        }
                    }
                }
            }
        }//recycleAd()

        /**
         * Reads the region click Message set through setOnRegionClickListener; when one is set, it
         * attaches the region id and name under the public extras and sends it through the
         * fragment. Without one, taps do nothing.
         */
        private void notifyRegionClicked(long regionId, CharSequence name) {
            final Message m = RadioRegionsFragment.this.getMessage(EXTRA_ON_REGION_CLICK_LISTENER);
            if (m != null) {
                Bundle bundle = new Bundle();
                bundle.putLong(EXTRA_REGION_ID, regionId);
                bundle.putCharSequence(EXTRA_REGION_NAME, name);
                m.setData(bundle);
                RadioRegionsFragment.this.sendMessage(m);
            }
        }//notifyRegionClicked()

        /**
         * The view holder.
         */
        public final class RegionViewHolder extends RecyclerView.ViewHolder {

            public final CardView card;
            public final TextView titleView;
            public final TextView subTitleView;
            public final ImageView locationImage;
            public final ImageView navigateImage;

            /**
             * Looks up the region item's views once per holder so binding does not search for them
             * again.
             */
            public RegionViewHolder(View itemView) {
                super(itemView);
                card = ViewUtils.findView(itemView, R.id.card);
                titleView = ViewUtils.findView(itemView, R.id.text__title);
                subTitleView = ViewUtils.findView(itemView, R.id.text__sub_title);
                locationImage = ViewUtils.findView(itemView, R.id.image__location);
                navigateImage = ViewUtils.findView(itemView, R.id.image__navigate_next);
            }
        }//RegionViewHolder

        /**
         * Change visibility of banners.
         */
        public void setBannersVisible(boolean bannersVisible) {
            // Skips the refresh when nothing changes, which matters because the search listener
            // calls this at every start and end of editing.
            if (this.bannersVisible == bannersVisible) return;

            this.bannersVisible = bannersVisible;
            // A full refresh is needed because toggling changes the item count and every position
            // after the first banner; for example, 10 rows go from 13 items to 10.
            notifyDataSetChanged();
        }//setBannersVisible()
    }//RegionsAdapter
}//RadioRegionsFragment
