/*
 * Shows one radio channel, chosen by the channel id in the fragment arguments, and drives playback
 * through a bound player service. A cursor loader runs a raw SQL join of that channel with its
 * region, and showCursor fills in the name, region, logo and favorite icon. The service callback
 * stores the player state code and posts to the main thread. There it reloads the channel when the
 * service reports a different id, then calls updateStatus to refresh the status text, progress
 * indicator and stop-time controls. Taps send a play broadcast, pause or stop-time intents, or a
 * favorite update, while a polling handler keeps the volume bar in step with the music stream
 * while the fragment is in the foreground.
 */
package app.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.App;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelPlayerService;
import app.utils.TimeUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.brideria.radiostreams.core.radio.Radio;

import bratania.android.broadcast.Broadcasts;
import bratania.android.fad7.BaseFragment;
import bratania.android.fad7.MessengerProvider;
import bratania.android.fad7.FragmentMessageHandler;
import bratania.android.fad7.utils.ViewUtils;
import bratania.android.log.Logger;
import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.utils.OperationBuilders;
import bratania.android.simpleprovider.utils.SqlUtils;
import bratania.android.util.RequestCodes;
import bratania.android.util.ResourceUtils;
import bratania.android.wls.RadioChannelsUpdaterBinder;
import bratania.android.wls.ServiceCallback;
import bratania.android.wls.ToastsService;

import bratania.android.simpleprovider.services.CPOExecutor;

import offline.radio.mexico.R;

/**
 * Acts as its own service connection, loader callbacks and messenger provider, so the bind, the
 * loader and the time picker all report back to this same instance.
 */
public class RadioChannelPlayerFragment extends AdsFragment
        implements ServiceConnection, LoaderManager.LoaderCallbacks<Cursor>, MessengerProvider<BaseFragment> {
    private static final String CLASS_NAME = RadioChannelPlayerFragment.class.getName();
    /**
     * Argument key holding the channel id as a long; every read here passes -1 as the default for
     * a missing key, and handleBundle rewrites it when the service moves to another channel.
     */
    public static final String ARG_CHANNEL_ID = CLASS_NAME + ".CHANNEL_ID";

    private final Logger logger = App.createLogger("RadioChannelPlayerFragment");
    private final Handler handler = new Handler();
    /**
     * Taken from a shared counter so this loader id does not clash with other request codes; each
     * loader callback filters on it.
     */
    private final int channelLoaderId = RequestCodes.nextCode();
    /**
     * Last state code reported by the service; it starts at -1, and updateStatus changes the views
     * only for -1 and -2.
     */
    private int playerState = -1;
    private RadioChannelsUpdaterBinder radioService;
    /**
     * Row currently shown; showCursor owns and closes it when it is replaced, and the favorite
     * click reads the current flag from it.
     */
    private Cursor cursor;

    private View infoGroup;
    private View infoText;

    private android.widget.ImageView playButton;
    private android.widget.ImageView pauseButton;
    private android.widget.ImageView favoriteButton;
    private android.widget.ImageView stopTimeButton;
    private com.facebook.drawee.view.SimpleDraweeView thumbnail;
    private android.widget.TextView displayNameText;
    private android.widget.TextView regionText;
    private android.widget.TextView statusText;
    private android.widget.TextView stopTimeText;
    private android.widget.SeekBar volumeBar;
    private View progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called and the external search action appears.
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up once and cached in fields; every later callback assumes this has
        // already run.
        final View result = inflater.inflate(R.layout.fragment__radio_channel_player, container, false);

        infoGroup = ViewUtils.findView(result, R.id.view_group__info);
        infoText = result.findViewById(R.id.text__info);
        playButton = (ImageView) ViewUtils.findView(result, R.id.image__media_play);
        pauseButton = (ImageView) ViewUtils.findView(result, R.id.image__media_pause);
        favoriteButton = (ImageView) ViewUtils.findView(result, R.id.image__favorite);
        stopTimeButton = (ImageView) ViewUtils.findView(result, R.id.image__stop_time);

        thumbnail = (SimpleDraweeView) ViewUtils.findView(result, R.id.image__radio_channel_thumbnail);
        displayNameText = (TextView) ViewUtils.findView(result, R.id.text__radio_channel__display_name);
        regionText = (TextView) ViewUtils.findView(result, R.id.text__radio_channel__region_name);
        statusText = (TextView) ViewUtils.findView(result, R.id.text__status);
        stopTimeText = (TextView) ViewUtils.findView(result, R.id.text__stop_time);
        volumeBar = (SeekBar) ViewUtils.findView(result, R.id.seekbar__volume);
        progressBar = ViewUtils.findView(result, R.id.progress_bar__status);

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With the native ad layout the volume row is hidden and gets no listener, though the sync
        // handler still updates the hidden bar.
        if (useAdMobNative()) {
            view.findViewById(R.id.container__volume).setVisibility(View.GONE);
        } else {
            volumeBar.setOnSeekBarChangeListener(volumeChangeListener);
            // Before Honeycomb the bar gets the app's own progress drawable, thumb and thumb
            // offset.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                volumeBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar__horizontal));
                volumeBar.setThumb(getResources().getDrawable(R.drawable.selector__seekbar__thumb));
                volumeBar.setThumbOffset(getResources().getDimensionPixelSize(R.dimen.seekbar__thumb_offset));
            }
        }

        // Control buttons are tinted with the theme's primary color and the volume icon with its
        // accent color.
        final int color = ResourceUtils.getThemeColor(getActivity(), R.attr.colorPrimary, -1);
        ((ImageView) view.findViewById(R.id.image__volume))
                .setColorFilter(ResourceUtils.getThemeColor(getActivity(), R.attr.colorAccent, -1));
        // Play, pause and favorite share one click listener that switches on the view id.
        for (int id : new int[]{R.id.image__media_play, R.id.image__media_pause, R.id.image__favorite}) {
            final ImageView button = (ImageView) ViewUtils.findView(view, id);
            button.setColorFilter(color);
            button.setOnClickListener(buttonClickListener);
        }
        stopTimeButton.setColorFilter(color);
        stopTimeButton.setOnClickListener(buttonClickListener);

        // Draws the initial state: playerState is still -1, so the status is cleared and the
        // stop-time button is disabled until the service reports.
        updateStatus(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment__radio_channel_player, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the search item, so any other item is left for the host to handle.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.fragment__radio_channel_player__action__external_search:
                // Request code 0 is matched in onActivityResult, which plays the channel picked
                // there.
                RadioChannelsFragment.launch(getActivity(), null, this, 0);
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The loader starts only when an id argument exists; otherwise the info text stays visible
        // until handleBundle learns a channel id from the service and restarts the loader.
        if (getArguments().getLong(ARG_CHANNEL_ID, -1) != -1)
            getLoaderManager().initLoader(channelLoaderId, null, this);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected registers the
        // callback, and onDestroy unbinds.
        getActivity().bindService(new Intent(getActivity(), RadioChannelPlayerService.class), this, Context.BIND_AUTO_CREATE);

        // Any earlier poller is stopped before it is replaced, so two handlers never poll the same
        // bar.
        if (volumeSync != null) volumeSync.stop();
        volumeSync = new VolumeSyncHandler(volumeBar);
        volumeSync.start();

        // The recent-channels child is added only on first creation; after a restore the child
        // fragment manager re-creates it, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            if (getView().findViewById(R.id.fragment__horizontal_recent_played_channels) != null) {
                final RecentChannelsFragment recentChannelsFragment = new RecentChannelsFragment();
                // Compact mode comes from the argument and defaults to whether the native ad
                // layout is in use.
                recentChannelsFragment.getArguments().putBoolean(RecentChannelsFragment.EXTRA_COMPACT_MODE,
                        getArguments().getBoolean(ARG_COMPACT_MODE, useAdMobNative()));
                getChildFragmentManager().beginTransaction()
                        .add(R.id.fragment__horizontal_recent_played_channels, recentChannelsFragment)
                        .commit();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For request code 0 with RESULT_OK, the chosen channel id is parsed from the last path
        // segment of the result URI and broadcast as a play request.
        switch (requestCode) {
            case 0:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Broadcasts.sendBroadcast(getActivity(), new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                                .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", ContentUris.parseId(data.getData())));
                        break;
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // start() does nothing while already polling, so calling it from both onStart() and
        // onResume() is harmless.
        if (volumeSync != null) volumeSync.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling restarts here and stops in onPause, so the bar is refreshed only while the
        // fragment is in the foreground.
        if (volumeSync != null) volumeSync.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (volumeSync != null) volumeSync.stop();
    }

    @Override
    public void onDestroy() {
        // The callback is unregistered before unbinding, and any failure, such as an already dead
        // service, is only logged so that super.onDestroy still runs.
        if (volumeSync != null) volumeSync.stop();

        try {
            if (radioService != null)
                radioService.unregisterCallback(serviceCallback);
            getActivity().unbindService(this);
        } catch (Throwable t) {
            logger.error(t);
        }

        super.onDestroy();
    }

    @Override
    protected boolean useAdMobBanner() {
        // Banner and native modes both compare the same per-configuration integer resource with a
        // different constant, so the resource set for the screen picks the ad kind.
        return ResourceUtils.areIntegersEqual(getActivity(),
                R.integer.fragment__radio_channel_player__banner_ad,
                R.integer.ads__banner__normal);
    }

    @Override
    protected boolean useAdMobNative() {
        return ResourceUtils.areIntegersEqual(getActivity(),
                R.integer.fragment__radio_channel_player__banner_ad,
                R.integer.ads__banner__native);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Wraps the raw binder in the interface proxy; if registration fails, no state updates
        // would arrive, so the user sees an error toast and the activity is finished.
        radioService = RadioChannelsUpdaterBinder.Stub.asInterface(service);
        try {
            radioService.registerCallback(serviceCallback);
        } catch (RemoteException e) {
            logger.error(e);
            ToastsService.showToast(getActivity(), R.string.msg__unknown_error_try_again);
            finishActivity();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The null check covers a disconnect after a failed connect; clearing the field makes the
        // stop-time click skip the service.
        if (radioService != null) {
            try {
                radioService.unregisterCallback(serviceCallback);
            } catch (RemoteException e) {
                logger.error(e);
            }
            radioService = null;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the channel loader is served, and other ids get null. The URI carries a use_raw_sql
        // flag and the whole statement is passed as the selection. It joins the channel whose
        // channel_id equals the argument with its region and aliases the region's display_name so
        // it does not clash with the channel's own column. For example, id 42 gives the join
        // condition channel_id = 42 AND region_id = regions._id.
        if (id == channelLoaderId)
            return new CursorLoader(getActivity(),
                    SimpleProviderUtils.getContentUri(getActivity(), RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannelTable.class)
                            .buildUpon()
                            .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                                    SimpleProviderUtils.PARAM_VALUE_ENABLED)
                            .build(),
                    null,
                    SqlUtils.join(new Object[]{
                                    "SELECT", "radio_channels.*",
                                    ',', "regions.display_name",
                                    "AS", "_be22c966_97e8_41df_97d4_5da7afa27fdf__region_display_name",
                                    "FROM", "radio_channels",
                                    "INNER", "JOIN", "regions", "ON", "radio_channels.channel_id", '=', getArguments().getLong(ARG_CHANNEL_ID, -1),
                                    "AND", "radio_channels.region_id", '=', "regions._id"
                            }
                    ),
                    null,
                    null
            );
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == channelLoaderId)
            showCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A reset passes null, so showCursor closes the old cursor and shows the empty state.
        if (loader.getId() == channelLoaderId)
            showCursor(null);
    }

    /**
     * Takes ownership of the new cursor and shows only its first row. A null or empty cursor hides
     * the info group, shows the info text, clears both texts and restores the default logo.
     */
    private synchronized void showCursor(Cursor cursor) {
        // Skips closing when the same instance is delivered again, which would otherwise close the
        // cursor that is being displayed.
        if (this.cursor != null && this.cursor != cursor) this.cursor.close();
        this.cursor = cursor;

        if (cursor != null && cursor.moveToFirst()) {
            infoText.setVisibility(View.GONE);
            infoGroup.setVisibility(View.VISIBLE);

            final String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
            final int favorite = cursor.getInt(cursor.getColumnIndex("favorite"));
            final String regionDisplayName = cursor.getString(cursor.getColumnIndex("_be22c966_97e8_41df_97d4_5da7afa27fdf__region_display_name"));
            final String thumbnailUri = cursor.getString(cursor.getColumnIndex("logo_uri"));

            // A null or empty logo URI falls back to the bundled radio image.
            if (TextUtils.isEmpty(thumbnailUri)) {
                thumbnail.setImageResource(R.drawable.ic_tabletop_radio);
            } else {
                thumbnail.setImageURI(Uri.parse(thumbnailUri));
            }

            displayNameText.setText(displayName);
            // A favorite value of exactly 1 shows the filled icon, and any other value shows the
            // outline.
            favoriteButton.setImageResource(favorite == 1
                    ? R.drawable.ic__color_action__favorite__white
                    : R.drawable.ic__color_action__favorite__border__white);
            regionText.setText(regionDisplayName);
        } else {
            regionText.setText(null);
            displayNameText.setText(null);
            infoGroup.setVisibility(View.GONE);
            infoText.setVisibility(View.VISIBLE);

            thumbnail.setImageResource(R.drawable.ic_tabletop_radio);
        }
    }

    /**
     * Created in onActivityCreated and null before then, which is why each lifecycle use checks
     * for null.
     */
    private VolumeSyncHandler volumeSync;

    @Override
    public Messenger getMessenger(BaseFragment fragment) {
        return messenger;
    }

    /**
     * Receives results from fragments that list this one as a target. For request code 0 with
     * msg.what -3 (TimePickerFragment), the picked stop time is read as epoch milliseconds.
     */
    private final Messenger messenger = new Messenger(new FragmentMessageHandler() {
        @Override
        public void handleFragmentMessage(BaseFragment fragment, int requestCode, Message msg) {
            super.handleFragmentMessage(fragment, requestCode, msg);

            switch (requestCode) {
                case 0:
                    switch (msg.what) {
                        //For actions in TimePickerFragment
                        case -3:
                            // Only a time later than now is sent to the service as the new stop
                            // time; otherwise a toast asks for a future time.
                            final long stopTime = fragment.getSelectedTime(0);
                            if (stopTime > System.currentTimeMillis())
                                RadioChannelPlayerService.PlayerIntentBuilder.updateStopTime(getActivity(), stopTime).start();
                            else
                                ToastsService.showToast(getActivity(), R.string.msg__pick_a_time_in_future);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    });

    /**
     * Refreshes the views from playerState and reads serviceState only in the -2 case; any other
     * code leaves the views as they are.
     */
    private void updateStatus(Bundle serviceState) {
        switch (playerState) {
            case -1:
                for (TextView v : new TextView[]{statusText})
                    v.setText(null);
                progressBar.setVisibility(View.INVISIBLE);

                //Statuses related to stop time

                stopTimeText.setText(null);
                stopTimeText.setVisibility(View.GONE);
                stopTimeButton.setImageResource(R.drawable.ic__color_action__alarm_on__white);
                // The stop-time button stays disabled here, so a stop time can be set only after
                // the service has reported state -2.
                stopTimeButton.setEnabled(false);

                break;
            case -2:
                // A stop time is read only while connecting, buffering or playing; when stopped,
                // on error, or with no state it stays 0, so the stop-time text is cleared.
                long stopTime = 0;
                if (serviceState != null) {
                    // The state arrives as a serializable enum; a missing key yields null, and the
                    // status is then cleared.
                    final Radio.RadioState state = (Radio.RadioState) serviceState
                            .getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE);
                    if (state != null) {
                        switch (state) {
                            case RADIO_STATE_STOPPED:
                                statusText.setText(getString(R.string.pmsg__status, getString(R.string.stopped)));
                                progressBar.setVisibility(View.INVISIBLE);
                                break;
                            case RADIO_STATE_CONNECTING:
                                stopTime = serviceState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                                statusText.setText(getString(R.string.pmsg__status, getString(R.string.text__connecting)));
                                progressBar.setVisibility(View.VISIBLE);
                                break;
                            case RADIO_STATE_BUFFERING:
                                stopTime = serviceState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                                statusText.setText(getString(R.string.pmsg__status, getString(R.string.text__buffering)));
                                progressBar.setVisibility(View.VISIBLE);
                                break;
                            case RADIO_STATE_PLAYING:
                                stopTime = serviceState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0);
                                statusText.setText(getString(R.string.pmsg__status, getString(R.string.text__playing)));
                                progressBar.setVisibility(View.INVISIBLE);
                                break;
                            case RADIO_STATE_ERROR:
                                statusText.setText(getString(R.string.pmsg__status, getString(R.string.error)));
                                progressBar.setVisibility(View.INVISIBLE);
                                break;
                        }
                    } else {
                        statusText.setText(null);
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                } else {
                    for (TextView v : new TextView[]{statusText})
                        v.setText(null);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                //Statuses related to stop time

                if (stopTime > System.currentTimeMillis()) {
                    stopTimeText.setText(getString(R.string.pmsg__stop_at, TimeUtils.formatDateTimeNow(stopTime)));
                    stopTimeButton.setImageResource(R.drawable.ic__color_action__alarm_off__white);
                } else {
                    stopTimeText.setText(null);
                    stopTimeButton.setImageResource(R.drawable.ic__color_action__alarm_on__white);
                }
                stopTimeText.setVisibility(View.VISIBLE);

                stopTimeButton.setEnabled(true);

                break;
        }//switch (playerState)
    }

    /**
     * Polls the music stream volume every 250 ms by re-posting message 0 to itself while polling
     * is true. stop clears the flag and removes the queued message to end the chain. start posts
     * only when nothing is queued, so repeated start calls do not add a second chain.
     */
    private class VolumeSyncHandler extends Handler {
        private final SeekBar seekBar;
        private AudioManager audioManager;
        private boolean polling = false;

        public VolumeSyncHandler(SeekBar seekBar) {
            this.seekBar = seekBar;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (polling) {
                        // The AudioManager is fetched lazily from the seek bar's context on the
                        // first tick.
                        if (audioManager == null)
                            audioManager = (AudioManager) seekBar.getContext().getSystemService(Context.AUDIO_SERVICE);
                        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // Max is set before progress so the new volume is not clamped to a stale
                        // maximum.
                        seekBar.setMax(maxVolume);
                        seekBar.setProgress(currentVolume);
                        sendEmptyMessageDelayed(0, 250);
                    }
                    break;
            }
        }

        public void start() {
            if (!polling) {
                polling = true;
                if (!hasMessages(0))
                    sendEmptyMessage(0);
            }
        }

        public void stop() {
            if (polling) {
                polling = false;
                removeMessages(0);
            }
        }
    }

    /**
     * Calls through the binder may arrive off the main thread, so all view work is posted to the
     * fragment's handler in handleBundle.
     */
    private final ServiceCallback.Stub serviceCallback = new ServiceCallback.Stub() {
        @Override
        public void onStateChanged(int playerState) throws RemoteException {
            // Updates are dropped unless the fragment is resumed or visible, and also when it is
            // detached or being removed.
            if (!isResumed() && !isVisible()) return;
            if (isDetached() || isRemoving()) return;

            RadioChannelPlayerFragment.this.playerState = playerState;
            // The callback carries only a state code, so the full state bundle is fetched from the
            // service.
            handleBundle(radioService.getState("PLAYER_STATE"));
        }

        @Override
        public void onMessageReceived(Message msg) throws RemoteException {
            if (!isResumed() && !isVisible()) return;
            if (isDetached() || isRemoving()) return;

            // The state code is re-read before the message is applied, falling back to -1 when no
            // service is bound.
            playerState = radioService != null ? radioService.getPlayerState() : -1;

            switch (msg.what) {
                case 0:
                    handleBundle(msg.getData());
                    break;
            }
        }

        /**
         * Put here the code for updating UI, other tasks, etc. Do not include resuming-checking, etc.
         *
         * @param msgData data received from the message.
         */
        private void handleBundle(final Bundle msgData) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // When the service reports a channel other than the one in the arguments, the
                    // argument is rewritten and the loader restarted so the query runs with the
                    // new id.
                    final long channelId = msgData != null ? msgData.getLong(RadioChannelPlayerService.EXTRA_CHANNEL_ID) : -1;
                    if (channelId != -1 && getArguments().getLong(ARG_CHANNEL_ID, -1) != channelId) {
                        getArguments().putLong(ARG_CHANNEL_ID, channelId);
                        getLoaderManager().restartLoader(channelLoaderId, null, RadioChannelPlayerFragment.this);
                    }

                    updateStatus(msgData);
                }
            });
        }
    };

    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final long channelId = getArguments().getLong(ARG_CHANNEL_ID, -1);

            switch (v.getId()) {
                case R.id.image__favorite:
                    int newFavorite;
                    // With no loaded row the toggle sets favorite to 1; otherwise a stored 1
                    // becomes 0 and any other value becomes 1.
                    if (cursor == null || !cursor.moveToFirst())
                        newFavorite = 1;
                    else
                        newFavorite = cursor.getInt(cursor.getColumnIndex("favorite")) == 1 ? 0 : 1;

                    final Uri channelUri = SimpleProviderUtils.getContentUri(getActivity(), RadioChannelsProvider.class,
                            RadioChannelsProvider.RadioChannelTable.class);
                    // The update is handed to the operation executor service under the provider's
                    // authority instead of being run on the main thread.
                    final ContentProviderOperation op = OperationBuilders.newUpdateWhere(channelUri,
                                    SqlUtils.join(new Object[]{"channel_id", '=', channelId}))
                            .withValue("favorite", newFavorite)
                            .build();
                    CPOExecutor.IntentBuilder.newInstance(getActivity(), null, channelUri.getAuthority())
                            .addOperation(op)
                            .start();
                    break;
                case R.id.image__media_play:
                    // Play sends the broadcast only when playerState is -1; in any other state the
                    // tap does nothing.
                    switch (playerState) {
                        case -1:
                            Broadcasts.sendBroadcast(getActivity(), new Intent("a9c2069d-fb12-404c-881f-0242d8f5f4df.PLAY_RADIO_CHANNEL")
                                    .putExtra("a9c2069d-fb12-404c-881f-0242d8f5f4df.ID", channelId));
                            break;
                    }//switch (playerState)
                    break;
                case R.id.image__media_pause:
                    RadioChannelPlayerService.PlayerIntentBuilder.pausePlayer(getActivity()).start();
                    break;
                case R.id.image__stop_time:
                    // Toggles the stop time: a future stop time from the service is cleared by
                    // sending 0; otherwise a time picker opens with request code 0 and this
                    // fragment as messenger provider, and its result reaches the messenger
                    // handler.
                    Bundle playerState = null;
                    try {
                        if (radioService != null)
                            playerState = radioService.getState("PLAYER_STATE");
                    } catch (Throwable t) {
                        logger.error(t);
                    }

                    final long stopTime = playerState != null ? playerState.getLong(RadioChannelPlayerService.EXTRA_STOP_TIME, 0) : 0;
                    if (stopTime > System.currentTimeMillis()) {
                        RadioChannelPlayerService.PlayerIntentBuilder.updateStopTime(getActivity(), 0).start();
                    } else {
                        new TimePickerFragment()
                                .setTitle(R.string.text__set_stop_time)
                                .setRequestCode(0)
                                .setMessengerProviders(new MessengerProvider<?>[]{RadioChannelPlayerFragment.this})
                                .show(getFragmentManager());
                    }
                    break;
            }//switch (v.getId())
        }
    };

    private final android.widget.SeekBar.OnSeekBarChangeListener volumeChangeListener = new android.widget.SeekBar.OnSeekBarChangeListener() {
        private AudioManager audioManager;

        @Override
        public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the system volume; the poller's setProgress reports fromUser
            // as false, so there is no feedback loop.
            if (fromUser) {
                if (audioManager == null)
                    audioManager = (AudioManager) seekBar.getContext().getSystemService(Context.AUDIO_SERVICE);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
        }

        @Override
        public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
            /*Ignored.*/
        }

        @Override
        public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
            /*Ignored.*/
        }
    };
}
