/*
 * Shows either a grid of podcasts or the episodes of one podcast, and switches between them by
 * swapping which of two cursor loaders is active. The choice lives in the state bundle: when it
 * holds a selected podcast id, the episodes loader runs and its query reads that id, otherwise the
 * podcasts loader runs. A bound player service reports state changes through a callback, and each
 * report re-marks the episode that is playing. Podcast clicks, Back presses and a local broadcast
 * move between the two views, and episode clicks go out as a message or a broadcast.
 */
package app.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.App;
import app.activities.MainActivity;
import app.ads.PodcastAdapter;
import app.ads.PodcastEpisodeAdapter;
import app.providers.RadioChannelsProvider;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelPlayerService;
import bratania.android.broadcast.Broadcasts;
import bratania.android.fad7.fragment.RecyclerViewFragment;
import bratania.android.log.Logger;
import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.utils.SqlUtils;
import bratania.android.util.RequestCodes;
import bratania.android.wls.RadioChannelsUpdaterBinder;
import bratania.android.wls.ServiceCallback;
import offline.radio.mexico.R;

public final class PodcastsFragment
        extends
        RecyclerViewFragment
        implements
        ServiceConnection,
        LoaderManager.LoaderCallbacks<Cursor>
{

    private static final String CLASS_NAME = PodcastsFragment.class.getName();

    /**
     * Action of the broadcast that returns the fragment to the podcast list; it is the only action
     * createIntentFilter listens for.
     */
    private static final String SWITCH_TO_PODCASTS_VIEW = CLASS_NAME + ".SWITCH_TO_PODCASTS_VIEW";

    /**
     * Key of the parcelable {@link Message} sent when the view switches between podcasts and episodes.
     */
    public static final String ON_VIEW_CHANGE_LISTENER = CLASS_NAME + ".ON_VIEW_CHANGE_LISTENER";

    /**
     * Key of the parcelable {@link Message} sent when an episode is clicked. If it is absent, a broadcast is sent instead.
     */
    public static final String ON_EPISODE_CLICK_LISTENER = CLASS_NAME + ".ON_EPISODE_CLICK_LISTENER";

    /**
     * Key of the long episode id put into the data of the episode-click message.
     */
    public static final String EPISODE_ID = CLASS_NAME + ".EPISODE_ID";

    private final Logger logger = App.createLogger("PodcastsFragment");

    /**
     * Loader ids are compared with loader.getId() in every loader callback to tell the podcast
     * query from the episode query.
     */
    private final int podcastsLoaderId = RequestCodes.nextCode();

    private final int episodesLoaderId = RequestCodes.nextCode();

    private PodcastAdapter podcastsAdapter;

    private PodcastEpisodeAdapter episodesAdapter;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null before binding
     * completes and after the service goes away.
     */
    private RadioChannelsUpdaterBinder playerService;

    /**
     * Both callbacks ignore their arguments and just re-read the player state, so any state change
     * or message refreshes the playing marker.
     */
    private final ServiceCallback.Stub playerCallback = new ServiceCallback.Stub() {

        @Override
        public void onStateChanged(int state) throws RemoteException
        {
            updatePlayingEpisode();
        }

        @Override
        public void onMessageReceived(Message message) throws RemoteException
        {
            updatePlayingEpisode();
        }

        // Reads the episode id from the service's player state bundle, or uses -1 when there is no
        // bundle or no id, and does nothing while there is no episode adapter or no view.
        private void updatePlayingEpisode() throws RemoteException
        {
            if (episodesAdapter == null)
                return;
            RecyclerView rv = getRecyclerView();
            if (rv == null)
                return;
            final long id;
            Bundle b = playerService.getState("PLAYER_STATE");
            if (b != null)
                id = b.getLong(RadioChannelPlayerService.EXTRA_EPISODE_ID, -1L);
            else
                id = -1L;

            // The callback can arrive on a binder thread, so the adapter change is posted to run
            // on the RecyclerView's thread.
            rv.post(new Runnable() {

                @Override
                public void run()
                {
                    episodesAdapter.setPlayingId(id);
                }
            });
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {}

        @Override
        public void onScrolled(RecyclerView recyclerView, int x, int y)
        {
            super.onScrolled(recyclerView, x, y);
            // The cast holds because createLayoutManager builds a GridLayoutManager, which extends
            // LinearLayoutManager; the position saved here is read back in onLoadFinished.
            int lastPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            getStateBundle().putInt("LAST_COMPLETELY_VISIBLE_ITEM_POSITION", lastPosition);
        }
    };

    private final PodcastAdapter.OnPodcastClickListener podcastClickListener = new PodcastAdapter.OnPodcastClickListener() {

        @Override
        public void onPodcastClick(long podcastId, CharSequence podcastTitle)
        {
            onPodcastClicked(podcastId, podcastTitle);
        }
    };

    private final PodcastEpisodeAdapter.OnEpisodeClickListener episodeClickListener = new PodcastEpisodeAdapter.OnEpisodeClickListener() {

        @Override
        public void onEpisodeClick(long episodeId)
        {
            onEpisodeClicked(episodeId);
        }
    };

    @Override
    protected Object getStateKey()
    {
        return "_33f6ed49_684e_4890_86e4_7b1d4d521b9a";
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.fragment__podcasts;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager()
    {
        // The column count comes from a resource, so it can differ by screen configuration; the
        // same value is given to both adapters.
        return new GridLayoutManager(getContext(), getResources().getInteger(R.integer.fragment__podcast__columns));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Scroll tracking starts with the view so the saved position stays current for every later
        // scroll.
        getRecyclerView().addOnScrollListener(scrollListener);
        showProgress(R.string.text__loading_podcasts);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The player callback is registered only once the connection arrives in
        // onServiceConnected; onDestroy unregisters it and unbinds.
        getContext().bindService(new Intent(getContext(), RadioChannelPlayerService.class), this,
                Context.BIND_AUTO_CREATE);
        showProgress(R.string.text__loading_podcasts);
        // After recreation the state bundle decides which view to restore: with a selected podcast
        // id the episodes reappear instead of the podcast list.
        if (getStateBundle().containsKey("SELECTED_PODCAST_ID"))
            getLoaderManager().initLoader(episodesLoaderId, null, this);
        else
            getLoaderManager().initLoader(podcastsLoaderId, null, this);
        // The ads child is added only on first creation, since a saved state restores child
        // fragments, and only when the layout has an ads container.
        if (savedInstanceState == null)
            if (getView().findViewById(R.id.fragment__ads) != null)
            {
                getChildFragmentManager().beginTransaction().replace(R.id.fragment__ads, new AdsFragment()).commit();
            }
    }

    @Override
    public boolean onBackPressed()
    {
        /*
         * A selected podcast is cleared instead of the default handling: outside MainActivity always, inside it only when its own page is the
         * current tab and this fragment is active.
         */

        android.support.v4.app.FragmentActivity activity = getActivity();
        // Because the conditions short-circuit, clearPodcastSelection runs inside MainActivity
        // only after the tab and lifecycle checks pass; for example with current tab 2, ARG_INDEX
        // 2, the fragment resumed and a podcast selected, the selection is cleared and true is
        // returned.
        return (activity instanceof MainActivity
                ? (activity != null ? activity.getIntent()
                .getIntExtra(
                        "a9c2069d-fb12-404c-881f-0242d8f5f4df.PARENT_ACTIVITY.CURRENT_TAB_INDEX",
                        -1) : -1) != getArguments().getInt(BaseFragment.ARG_INDEX, -1) || !isAdded()
                || isDetached() || isRemoving() || !isResumed() || !clearPodcastSelection()
                : !clearPodcastSelection())
        ? super
                .onBackPressed()
        : true;
    }

    @Override
    public void onDestroy()
    {
        // Each cleanup step has its own try so that a failure in unregistering, unbinding or
        // closing one adapter does not skip the others.
        try
        {
            if (playerService != null)
                playerService.unregisterCallback(playerCallback);
        }
        catch (Throwable t)
        {
            logger.error(t);
        }
        finally
        {
            try
            {
                getContext().unbindService(this);
            }
            catch (Throwable t)
            {
                logger.error(t);
            }
        }
        try
        {
            if (podcastsAdapter != null)
            {
                podcastsAdapter.swapCursor(null);
                podcastsAdapter.close();
            }
        }
        catch (Throwable t)
        {
            logger.error(t);
        }
        try
        {
            if (episodesAdapter != null)
            {
                episodesAdapter.swapCursor(null);
                episodesAdapter.close();
            }
        }
        catch (Throwable t)
        {
            logger.error(t);
        }
        super
                .onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        // The binder is wrapped as the interface here, and the callback is registered so play
        // state changes reach this fragment.
        playerService = RadioChannelsUpdaterBinder.Stub.asInterface(service);
        try
        {
            playerService.registerCallback(playerCallback);
        }
        catch (RemoteException e)
        {
            logger.error(e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        playerService = null;
    }

    /**
     *
     * @return {@code true} if selection of podcast was cleared. Otherwise, {@code false}, meaning currently there is no selection.
     */
    private boolean clearPodcastSelection()
    {
        // No selected podcast means the list is already shown, so false lets the caller fall back
        // to default Back handling.
        if (!getStateBundle().containsKey("SELECTED_PODCAST_ID"))
            return false;
        else
        {
            getStateBundle().remove("SELECTED_PODCAST_ID");
            // The episodes loader is destroyed rather than just left idle so getActiveViewIndex
            // reports the podcast view.
            getLoaderManager().destroyLoader(episodesLoaderId);
            getLoaderManager().initLoader(podcastsLoaderId, null, this);
            notifyListener(ON_VIEW_CHANGE_LISTENER);
            return true;
        }
    }

    /**
     * Returns 0 when the podcasts loader exists, 1 when only the episodes loader exists, and -1
     * when neither does or the lookup throws; the podcasts loader is checked first.
     */
    public int getActiveViewIndex()
    {
        int activeView = -1;
        try
        {
            if (getLoaderManager().getLoader(podcastsLoaderId) != null)
                activeView = 0;
            else if (getLoaderManager().getLoader(episodesLoaderId) != null)
                activeView = 1;
        }
        catch (Throwable t)
        {
            logger.error(t);
        }
        return activeView;
    }

    public CharSequence getSelectedPodcastTitle()
    {
        return getStateBundle().getCharSequence("SELECTED_PODCAST_TITLE");
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // The podcast query reads the whole podcast table with no projection, selection or sort
        // order.
        if (id == podcastsLoaderId)
        {
            showProgress(R.string.text__loading_podcasts);
            return new android.support.v4.content.CursorLoader(getContext(),
                    SimpleProviderUtils
                            .getContentUri(getContext(), RadioChannelsProvider.class,
                                    RadioChannelsProvider.PodcastTable.class), null, null, null, null);
        }
        if (id == episodesLoaderId)
        {
            showProgress(R.string.text__loading_podcasts);
            // The full SELECT is passed in the selection slot, with a query parameter set to
            // PARAM_VALUE_ENABLED on the URI; it joins each episode to its podcast title, filters
            // by the selected id (-1 when none is stored) and sorts by title ignoring case.
            return new android.support.v4.content.CursorLoader(getContext(), SimpleProviderUtils
                    .getContentUri(getContext(),
                            RadioChannelsProvider.class,
                            RadioChannelsProvider.PodcastEpisodeTable.class)
                    .buildUpon()
                    .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                            SimpleProviderUtils.PARAM_VALUE_ENABLED)
                    .build(),
                    null,
                    SqlUtils
                            .join(new Object[]{"SELECT", "podcast_episodes.*", ',',
                                    "podcasts.title", "AS",
                                    "_b2ee671a_3df0_4039_a4a0_904cbe163808__podcast_title", "FROM", "podcast_episodes",
                                    "INNER", "JOIN", "podcasts", "ON",
                                    "podcast_episodes.podcast_id", '=', "podcasts._id",
                                    "WHERE", "podcast_episodes.podcast_id", '=',
                                    getStateBundle().getLong("SELECTED_PODCAST_ID", -1L),
                                    "ORDER", "BY", "podcast_episodes.title", "COLLATE",
                                    "NOCASE"}), null, null);
        }
        // Any other id gets no loader.
        return null;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data)
    {
        int loaderId = loader.getId();
        RecyclerView.Adapter adapter;
        // Scroll position is restored only when the adapter had no cursor before.
        boolean adapterWasOnDisplay = false;
        if (loaderId == podcastsLoaderId)
        {
            if (podcastsAdapter == null)
                podcastsAdapter = new PodcastAdapter(getContext(), getResources()
                        .getInteger(R.integer.fragment__podcast__columns));
            podcastsAdapter.setOnPodcastClickListener(podcastClickListener);
            setAdapter(adapter = podcastsAdapter);

            // Checked before swapCursor, because after the swap the adapter always holds the new
            // cursor.
            adapterWasOnDisplay = podcastsAdapter.getCursor() != null;

            podcastsAdapter.swapCursor(data);
            if (podcastsAdapter.getItemCount() > 0)
                showContent();
            else
                showProgress(R.string.text__loading_podcasts);
        } else if (loaderId == episodesLoaderId)
        {
            if (episodesAdapter == null)
                episodesAdapter = new PodcastEpisodeAdapter(getContext(),
                        getResources().getInteger(R.integer.fragment__podcast__columns));
            episodesAdapter.setOnEpisodeClickListener(episodeClickListener);
            setAdapter(adapter = episodesAdapter);
            adapterWasOnDisplay = episodesAdapter.getCursor() != null;

            episodesAdapter.swapCursor(data);
            if (episodesAdapter.getItemCount() > 0)
                showContent();
            else
                showProgress(R.string.text__loading_podcasts);
        } else
            adapter = null;
        // For example a saved position of 12 with 20 rows scrolls to row 12; position 0 is skipped
        // since the list already starts at the top, and a position past the last row is skipped
        // too.
        if (!adapterWasOnDisplay && adapter != null)
        {
            int lastCompletelyVisibleItemPosition = getStateBundle()
                    .getInt("LAST_COMPLETELY_VISIBLE_ITEM_POSITION", -1);
            if (lastCompletelyVisibleItemPosition > 0
                    && adapter.getItemCount() > lastCompletelyVisibleItemPosition)
                getRecyclerView().scrollToPosition(lastCompletelyVisibleItemPosition);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader)
    {
        int loaderId = loader.getId();
        if (loaderId == podcastsLoaderId)
        {
            // Swapping in null makes the adapter drop the cursor the loader is about to close.
            podcastsAdapter.swapCursor(null);
            showContent();
        } else if (loaderId == episodesLoaderId)
        {
            episodesAdapter.swapCursor(null);
            showContent();
        }
    }

    private void onPodcastClicked(long podcastId, CharSequence podcastTitle)
    {
        // The id is stored before the episodes loader starts, because onCreateLoader reads it to
        // build the episode query.
        getStateBundle().putLong("SELECTED_PODCAST_ID", podcastId);
        getStateBundle().putCharSequence("SELECTED_PODCAST_TITLE", podcastTitle);
        // Its episodes are downloaded the first time; the updater does nothing for a podcast already updated.
        PodcastUpdaterService.IntentBuilder.newPodcastUpdater(getContext(), podcastId).start();
        // The podcasts loader is destroyed so only one loader is active, which getActiveViewIndex
        // relies on.
        getLoaderManager().destroyLoader(podcastsLoaderId);
        getLoaderManager().initLoader(episodesLoaderId, null, this);
        notifyListener(ON_VIEW_CHANGE_LISTENER);
    }

    private void onEpisodeClicked(long episodeId)
    {
        // Message.obtain(Message) copies the template, so the one kept in the arguments stays
        // unchanged for later clicks.
        Message onEpisodeClickListener = getArguments().getParcelable(ON_EPISODE_CLICK_LISTENER);
        if (onEpisodeClickListener != null)
        {
            Message m = Message.obtain(onEpisodeClickListener);
            m.getData().putLong(EPISODE_ID, episodeId);
            sendMessage(m);
        } else
        {
            // Without a click message in the arguments, the episode id goes out in a broadcast
            // instead.
            Broadcasts.sendBroadcast(getContext(), new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_PODCAST_EPISODE")
                    .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", episodeId));
        }
    }

    @Override
    protected IntentFilter createIntentFilter()
    {
        return new IntentFilter(SWITCH_TO_PODCASTS_VIEW);
    }

    @Override
    protected void onReceiveBroadcast(BroadcastReceiver receiver, Intent intent, String action,
            Uri dataUri)
    {
        super.onReceiveBroadcast(receiver, intent, action, dataUri);

        // The switch happens only while the fragment is added and resumed; at other times the
        // broadcast is ignored.
        if (SWITCH_TO_PODCASTS_VIEW.equals(action))
            if (isAdded()
                    && !isDetached()
                    && !isRemoving()
                    && isResumed())
                clearPodcastSelection();
    }
}
