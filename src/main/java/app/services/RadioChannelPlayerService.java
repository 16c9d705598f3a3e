/*
 * Plays radio channels and podcast episodes from a wake-lock service that is driven by start
 * intents. handleStartIntent dispatches play, pause, stop-time and resume requests, and
 * startPlayer and stopPlayer swap the single PlayerTask reference and its future. The task loads
 * the channel's stream list or the episode's URL from the content provider, shows a foreground
 * notification and starts an ExoPlayer or a Radio implementation. It then sleeps in 100 ms steps
 * until it is cancelled, finished or its stop time passes. Player states come back through
 * radioStateChanged, which tries the next stream on error and records the last played stream in
 * AppSettings for RESUME_LAST_PLAY_ACTION and the call handling. State reaches clients as a Bundle
 * through sendStateUpdate and the getStateBundle and getAudioSessionId hooks, while
 * PlayerIntentBuilder builds the intents that drive the service.
 */
package app.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import app.App;
import app.activities.MainActivity;
import app.appwidgets.PodcastEpisodeAppWidgetProvider;
import app.appwidgets.RadioChannelPlayerAppWidgetProvider;
import app.providers.AudioEffectsProvider;
import app.providers.RadioChannelsProvider;
import app.receivers.NetworkConnectivityReceiver;
import app.utils.AnalyticsLogger;
import app.utils.AppSettings;
import app.utils.Stopwatch;

import com.facebook.datasource.DataSource;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.brideria.radiostreams.core.radio.HTTPRadio;
import com.brideria.radiostreams.core.radio.IcyMetadata;
import com.brideria.radiostreams.core.radio.MMSRadio;
import com.brideria.radiostreams.core.radio.Radio;

import bratania.android.broadcast.Broadcasts;
import bratania.android.log.Logger;
import bratania.android.net.NetworkUtils;
import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.utils.SqlUtils;
import bratania.android.wls.NotifService;
import bratania.android.wls.ToastsService;
import bratania.android.wls.ServiceTask;
import bratania.android.wls.WakeLockService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import offline.radio.mexico.R;

import okhttp3.OkHttpClient;

/**
 * This service handles all the logics to play the podcasts and streams. All
 * commands are done via intent.
 */
public final class RadioChannelPlayerService extends WakeLockService {

    /**
     * The class name prefixes every action and extra key declared below, so those strings carry
     * this service's own namespace.
     */
    private static final String TAG = RadioChannelPlayerService.class.getName();
    /**
     * The synchronized startPlayer and stopPlayer change these, and onDestroy may clear the
     * future. Other readers copy playerTask into a local first, because it can be set to null
     * between a check and its use.
     */
    private Future<?> playerTaskFuture;
    private PlayerTask playerTask;
    private final Logger log = App.createLogger("RadioChannelPlayerService");
    /**
     * These are non-null only after setupPhoneStateListeners registered them and before teardown
     * ran. Teardown relies on the null checks so it never unregisters twice.
     */
    private PhoneStateListener phoneStateListener;
    private BroadcastReceiver outgoingCallReceiver;

    /**
     * Plays a channel or an episode.
     * <p/>
     * <b>Extra</b>: the channel ID in {@link #EXTRA_CHANNEL_ID}, or the episode
     * ID in {@link #EXTRA_EPISODE_ID}. Should use
     * {@link PlayerIntentBuilder#playChannel(Context, long)} or
     * {@link PlayerIntentBuilder#playEpisode(Context, long)} to build the
     * intent for this action.
     */
    public static final String PLAY_ACTION = TAG + ".PLAY";
    /**
     * Stops the player, then sends the post pending intents of the intent.
     */
    public static final String PAUSE_ACTION = TAG + ".PAUSE";
    /**
     * Extras:
     * <ul>
     * <li>Stop time: {@link #EXTRA_STOP_TIME}. Make sure to use
     * {@link PlayerIntentBuilder#setStopTime(long)} to set it</li>
     * </ul>
     */
    public static final String UPDATE_STOP_TIME_ACTION = TAG + ".UPDATE_STOP_TIME";
    /**
     * Play the last played stream. If there's none, {@code RESUME_LAST_PLAY_ACTION}
     * will have no effect.
     */
    public static final String RESUME_LAST_PLAY_ACTION = TAG + ".RESUME_LAST_PLAY";
    /**
     * The channel ID. Used in {@link #PLAY_ACTION} action. Type: {@code long}
     */
    public static final String EXTRA_CHANNEL_ID = TAG + ".CHANNEL_ID";
    /**
     * A long represent the episode ID to play episode instead of channel. Type: {@code long}
     */
    public static final String EXTRA_EPISODE_ID = TAG + ".EPISODE_ID";
    /**
     * The system millis to finish the player and close the notification. Type: {@code long}
     */
    public static final String EXTRA_STOP_TIME = TAG + ".STOP_TIME";
    /**
     * A media URI to play when the channel has no stream left. Type: {@link Uri}
     */
    public static final String EXTRA_BACKUP_MEDIA_URI = TAG + ".BACKUP_MEDIA_URI";
    /**
     * The player type: {@code 0} for a channel, {@code 1} for an episode. Type: {@code int}
     */
    public static final String EXTRA_PLAYER_TYPE = TAG + ".PLAYER_TYPE";
    /**
     * Indicates the current audio session ID. Type: {@code int}
     */
    public static final String EXTRA_AUDIO_SESSION_ID = TAG + ".AUDIO_SESSION_ID";
    /**
     * The channel display name. Type: {@code String}
     */
    public static final String EXTRA_CHANNEL_DISPLAY_NAME = TAG + ".CHANNEL_DISPLAY_NAME";
    /**
     * The current playing stream title. Type: {@code String}
     */
    public static final String EXTRA_RADIO_TITLE = TAG + ".RADIO_TITLE";
    /**
     * The current {@linkplain Radio.RadioState}. Type: {@link Radio.RadioState}
     */
    public static final String EXTRA_RADIO_STATE = TAG + ".RADIO_STATE";
    /**
     * The channel logo or episode image URI. Type {@link Uri}
     */
    public static final String EXTRA_LOGO_URI = TAG + ".LOGO_URI";

    @Override
    public void onCreate() {
        super.onCreate();
        // The call hooks are registered once per service instance and removed in onDestroy.
        // Without both phone permissions nothing is registered.
        setupPhoneStateListeners();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action to dispatch, so the superclass handles it. A recognised
        // action is consumed here and answered with START_NOT_STICKY, so the system does not
        // redeliver it; any other action goes to the superclass.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        return handleStartIntent(intent, flags, startId) ? START_NOT_STICKY : super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // A boolean resource decides whether removing the app's task stops playback. The pause is
        // sent as an intent, so it takes the same path through handleStartIntent as any other
        // pause.
        if (getResources().getBoolean(R.bool.service__radio_channel_player__stop_with_task)) {
            PlayerIntentBuilder.pausePlayer(this).start();
        }
    }

    @Override
    public void onDestroy() {
        // The call hooks come off before the player is stopped, so no call callback runs the poll
        // runnable against the task during teardown.
        teardownPhoneStateListeners();
        // A task that gave up after an error has ended by itself: its remembered stream stays.
        if (playerTask != null && playerTask.isCancelled()) playerTaskFuture = null;
        // stopPlayer clears the remembered stream only while a future is still set. After the line
        // above, a task that cancelled itself keeps its entry.
        stopPlayer();
        stopForeground(true);
        // radioStateChanged enables the connectivity receiver when playback starts. It is disabled
        // here only when no stream ID is remembered, so a remembered stream keeps it enabled after
        // the service is gone.
        if (AppSettings.getLastPlayingStreamId(this) == -1L) {
            getPackageManager().setComponentEnabledSetting(new ComponentName(this, NetworkConnectivityReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        }
        AppSettings.recordAppUseAndStartJob(this);
        super.onDestroy();
    }

    @Override
    protected Bundle getStateBundle(String command) {
        // The "PLAYER_STATE" command returns the live task's snapshot, or null when there is no
        // task or it has finished. handleStartIntent uses this snapshot to ignore a repeated play
        // request.
        if ("PLAYER_STATE".equals(command)) {
            final PlayerTask task = playerTask;
            return task != null && !task.isFinished() ? task.toBundle() : null;
        }

        return super.getStateBundle(command);
    }

    @Override
    protected int getAudioSessionId(String command) {
        // The result is -1 when nothing is playing. PlayerTask uses the same value before the
        // renderer reports a session and after it is disabled.
        if ("AUDIO_SESSION_ID".equals(command)) {
            final PlayerTask task = playerTask;
            return task != null && !task.isFinished() ? task.getAudioSessionId() : -1;
        }

        return super.getAudioSessionId(command);
    }

    private boolean handleStartIntent(Intent intent, int flags, int startId) {
        AppSettings.recordAppUseAndStartJob(this);
        String action = intent.getAction();
        if (PLAY_ACTION.equals(action)) {
            // A play request made during a call is dropped. It still counts as handled, so the
            // intent is not redelivered later.
            if (!isOkToStartPlayer()) return true;

            // A request for the channel or episode that is already playing returns early instead
            // of restarting the stream. The channel ID decides first: if the intent has one, the
            // episode ID is never compared. Example: while channel 7 plays, a request for 7
            // returns here, and a request for 8 restarts playback.
            Bundle state = getStateBundle("PLAYER_STATE");
            if (state != null) {
                long channelId = intent.getLongExtra(EXTRA_CHANNEL_ID, -1L);
                if (channelId != -1L) {
                    if (channelId == state.getLong(EXTRA_CHANNEL_ID, -1L)) {
                        return true;
                    }
                } else {
                    long episodeId = intent.getLongExtra(EXTRA_EPISODE_ID, -1L);
                    if (episodeId != -1L && episodeId == state.getLong(EXTRA_EPISODE_ID, -1L))
                        return true;
                }
            }

            // As with UPDATE_STOP_TIME, a stop time of 0 (a schedule with no stop) or any past time
            // is "no timer".
            if (intent.getLongExtra(EXTRA_STOP_TIME, 0) < System.currentTimeMillis())
                intent.removeExtra(EXTRA_STOP_TIME);

            // stopPlayer has to run first. startPlayer submits only when no earlier future is
            // pending, so without this call the new request would be ignored while the old task
            // lives.
            stopPlayer();
            startPlayer(intent);
        } else if (PAUSE_ACTION.equals(action)) {
            // The post pending intents go out only after the stop. The notification's pause button
            // uses this to bring up the stopped-state notification.
            stopPlayer();
            PlayerIntentBuilder.sendPostPendingIntents(intent);
        } else if (UPDATE_STOP_TIME_ACTION.equals(action)) {
            // Only the live task's own intent is changed. The run loop reads EXTRA_STOP_TIME from
            // that intent every 100 ms, so a new time applies without restarting playback.
            // Example: a time 30 minutes ahead is stored, while 0 or a past value removes the
            // extra and the loop then reads Long.MAX_VALUE.
            final PlayerTask task = playerTask;
            if (task != null) {
                long stopTime = intent.getLongExtra(EXTRA_STOP_TIME, 0);
                if (stopTime >= System.currentTimeMillis()) {
                    task.getIntent().putExtra(EXTRA_STOP_TIME, stopTime);
                } else {
                    task.getIntent().removeExtra(EXTRA_STOP_TIME);
                }
                // Clients see the changed stop time right away, because toBundle reads it from the
                // same intent.
                task.sendStateUpdate();
            }
        } else if (RESUME_LAST_PLAY_ACTION.equals(action)) {
            if (isOkToStartPlayer()) {
                // Type 0 resumes a channel and 1 an episode. The -1 that stopPlayer writes, or any
                // other value, does nothing. The restart is sent as a fresh PLAY intent, so it
                // passes the call check and duplicate check again.
                switch (AppSettings.getLastPlayerType(this)) {
                    case 0:
                        long channelId = AppSettings.getLastPlayingStreamId(this);
                        if (channelId != -1L)
                            PlayerIntentBuilder.playChannel(this, channelId).start();
                        break;
                    case 1:
                        long episodeId = AppSettings.getLastPlayingStreamId(this);
                        if (episodeId != -1L)
                            PlayerIntentBuilder.playEpisode(this, episodeId).start();
                }
            }
        } else return false;
        // Every recognised action reports true, even when it did nothing, such as a play during a
        // call or a resume with nothing remembered. Unrecognised actions return false above, so
        // onStartCommand passes them to the superclass.
        return true;
    }

    /**
     * Returns {@code true} if the phone is idle, or if the phone state can't be read.
     */
    private boolean isOkToStartPlayer() {
        // Without READ_PHONE_STATE the call state cannot be read, so playback is allowed rather
        // than blocked.
        if (checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            log.info("#isOkToStartPlayer() >> READ_PHONE_STATE permission is not granted");
            return true;
        }

        // Ringing and off-hook both block a start; only CALL_STATE_IDLE lets it through.
        boolean isOk = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getCallState() == TelephonyManager.CALL_STATE_IDLE;
        log.info("#isOkToStartPlayer() >> " + isOk);
        return isOk;
    }

    private void setupPhoneStateListeners() {
        // Both READ_PHONE_STATE and PROCESS_OUTGOING_CALLS must be granted. If either is missing,
        // the method returns without registering anything, and the fields stay null so teardown
        // does nothing.
        for (final String permission : new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS}) {
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                log.info("#setupPhoneStateListeners() >> permission is not granted: " + permission);
                return;
            }
        }

        // The null check stops a second call from registering a second listener and receiver.
        if (phoneStateListener == null) {
            // Stops the player on a call, and remembers what was playing
            final Runnable pollRunnable = new Runnable() {
                // An outgoing call can trigger both the broadcast and the OFFHOOK state. A run
                // within 100 ms of the last check returns at once, so the player is stopped and
                // recorded only once.
                final long throttleMillis = 100;
                long lastCheckTime;

                @Override
                public void run() {
                    if (System.currentTimeMillis() - lastCheckTime < throttleMillis) return;

                    lastCheckTime = System.currentTimeMillis();
                    // The ID and type are read before stopPlayer, because stopPlayer writes -1 to
                    // both settings. Writing them back afterwards leaves the interrupted stream
                    // for RESUME_LAST_PLAY_ACTION. A player type other than 0 or 1 stores -1 for
                    // both.
                    final PlayerTask task = playerTask;
                    if (task != null && !task.isFinished()) {
                        long streamId = -1;
                        Bundle state = task != null ? task.toBundle() : null;
                        int playerType = state != null ? state.getInt(EXTRA_PLAYER_TYPE, -1) : -1;
                        switch (playerType) {
                            case 0:
                                streamId = state.getLong(EXTRA_CHANNEL_ID, -1);
                                break;
                            case 1:
                                streamId = state.getLong(EXTRA_EPISODE_ID, -1);
                                break;
                        }
                        stopPlayer();
                        AppSettings.setLastPlayingStreamId(getContext(), streamId);
                        AppSettings.setLastPlayerType(getContext(), playerType);
                    }
                }

            };
            final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Only RINGING and OFFHOOK stop playback. The later return to IDLE does not resume
            // anything here.
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                    log.debug("#onCallStateChanged() >> state=" + state + " incomingNumber=" + incomingNumber);
                    switch (state) {
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                        case TelephonyManager.CALL_STATE_RINGING:
                            pollRunnable.run();
                            break;
                    }
                }
            };
            // LISTEN_CALL_STATE routes call changes to onCallStateChanged, and teardown reverses
            // it with LISTEN_NONE.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

            outgoingCallReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    log.debug("#setupPhoneStateListeners() >> received broadcast: " + intent);
                    if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction()))
                        pollRunnable.run();
                }
            };
            // The receiver is registered on the service context, so teardownPhoneStateListeners
            // must unregister it before the service is destroyed.
            registerReceiver(outgoingCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
        }
    }

    private void teardownPhoneStateListeners() {
        if (phoneStateListener != null) {
            final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }

        if (outgoingCallReceiver != null) {
            unregisterReceiver(outgoingCallReceiver);
            outgoingCallReceiver = null;
        }
    }

    private synchronized void startPlayer(Intent intent) {
        // A task is submitted only when no future is set or the last one has completed. Callers
        // that need a restart call stopPlayer first, which clears the future.
        if (playerTaskFuture == null || playerTaskFuture.isDone()) {
            playerTask = new PlayerTask(intent);
            playerTaskFuture = submitTask(playerTask);
        }
    }

    /**
     * cancel(true) interrupts the worker thread, which ends the 100 ms sleep loop in
     * PlayerTask.run. The task is marked cancelled first, while it is still referenced, so that its
     * late STOPPED state does not forget a stream written again after this stop.
     */
    private synchronized void stopPlayer() {
        if (playerTaskFuture != null) {
            if (playerTask != null) playerTask.cancel();
            playerTaskFuture.cancel(true);
            // After cancel the future reports done, so both references are normally dropped here
            // and the next startPlayer can submit.
            if (playerTaskFuture.isDone()) {
                playerTaskFuture = null;
                playerTask = null;
            }

            // Clearing the remembered stream means an explicit pause is not resumed later. The
            // call handler writes the values back after this, and onDestroy skips this step for a
            // task that cancelled itself.
            AppSettings.setLastPlayingStreamId(this, -1L);
            AppSettings.setLastPlayerType(this, -1);
        }
    }

    /**
     * One playback of a single channel or episode. run executes on the service's task executor,
     * while radioStateChanged and radioMetadataChanged come from the Radio listener or the
     * ExoPlayer listener. The intent the task was built from stays attached and carries the stop
     * time.
     */
    private final class PlayerTask extends ServiceTask implements
            Radio.RadioChangeListener {

        private final String tag = getClass().getName();
        /**
         * Channel ID, following {@link #EXTRA_CHANNEL_ID}
         */
        private final long channelId;
        /**
         * Episode ID, following {@link #EXTRA_EPISODE_ID}
         */
        private final long episodeId;
        /**
         * {@code 0} for a channel, {@code 1} for an episode.
         */
        private final int playerType;
        /**
         * Measures playing time. It starts on PLAYING, stops on every other state, and is read at
         * the end of run for the one-minute analytics event.
         */
        private final Stopwatch stopTimer;
        //
        // Player data
        private String channelName, radioTitle, regionName, logoUri, podcastTitle, episodeTitle, episodeImageUri;
        /**
         * The playable URLs in item_order, with .pls playlists expanded. startPlayback removes
         * each entry as it tries it, so what remains are the fallbacks for the next error.
         */
        private List<RadioChannelsUpdaterService.Streaming> streamings;
        /**
         * Holds the episode's single media URI. startPlayback removes it, so an episode gets one
         * attempt.
         */
        private List<String> episodeUrls;
        /**
         * The stream being played, or null when the backup URI or an episode is in use. On error
         * its stream_id goes into the channel-down report.
         */
        private RadioChannelsUpdaterService.Streaming currentStreaming;
        //
        // Dynamic data
        private Radio.RadioState radioState;
        private Radio radio;
        private SimpleExoPlayer exoPlayer;
        /**
         * Set by the audio renderer when a session opens and reset to -1 when it is disabled. -1
         * means no session.
         */
        private int audioSessionId = -1;
        /**
         * An AtomicReference, because the image subscriber writes it while showNotification reads
         * it. The bitmap is recycled in the finally block of run.
         */
        private final AtomicReference<Bitmap> artwork = new AtomicReference<>();
        private AppWidgetManager appWidgetManager;
        /**
         * Flags kept per task, so the last_played write and the played-count increment happen once
         * per playback, even when a retry reaches PLAYING again.
         */
        private boolean lastPlayedUpdated = false;
        private boolean fullFeaturesReminderShown = false;
        /**
         * If the users change stream type, we should respect that.
         */
        private final BroadcastReceiver streamTypeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("e18b3c55-6dd1-4d89-8349-47787b000567.stream_type_changed".equals(action)) {
                    updateStreamType();
                }
            }
        };
        /**
         * The artwork request. The subscriber closes it after a result, and the finally block of
         * run closes it as well.
         */
        private DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> imageDataSource;

        public PlayerTask(Intent intent) {
            super(intent);
            channelId = intent.getLongExtra(EXTRA_CHANNEL_ID, -1L);
            episodeId = intent.getLongExtra(EXTRA_EPISODE_ID, -1L);
            // Any intent without a channel ID is treated as an episode, even when it carries no
            // episode ID either.
            playerType = channelId != -1L ? 0 : 1;
            stopTimer = new Stopwatch();
        }

        @Override
        public void run() {
            // When the rows cannot be loaded, the task ends in the ERROR state before any
            // notification or receiver is set up, and that state is still published.
            if (!loadPlayerData()) {
                radioState = Radio.RadioState.RADIO_STATE_ERROR;
                finish();
                sendStateUpdate();
                return;
            }

            appWidgetManager = AppWidgetManager.getInstance(getContext());

            try {
                // Everything after this point is undone in the finally block, including
                // unregistering this receiver, so registration must stay the first step inside
                // try.
                registerReceiver(streamTypeReceiver, new IntentFilter("e18b3c55-6dd1-4d89-8349-47787b000567.stream_type_changed"));

                // The foreground notification appears before the artwork loads, and loadArtwork
                // redraws it once the bitmap arrives.
                showNotification(true);

                loadArtwork();
                updateRadioWidgets();
                updatePodcastWidgets();

                // If startPlayback fails, the loop is skipped and cleanup runs at once. Otherwise
                // the thread checks every 100 ms until it is interrupted, finished (media ended),
                // cancelled (stopPlayer or no source left) or past its stop time. A missing stop
                // time reads as Long.MAX_VALUE, so it never triggers.
                if (startPlayback())
                    while (!isInterrupted() && !isFinished() && !isCancelled() &&
                            getIntent().getLongExtra(EXTRA_STOP_TIME,
                                    Long.MAX_VALUE) > System.currentTimeMillis()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            log.error(e);
                            break;
                        }
                    }

                // A Radio is paused and an ExoPlayer released. Any error is only logged, so the
                // analytics step and the finally block still run.
                try {
                    if (radio != null)
                        radio.pause();
                    else
                        exoPlayer.release();
                } catch (Throwable error) {
                    log.error(error);
                }

                // Example: 75 000 ms of playing time and a stored value of 0 send the event and
                // store the current time. From then on the check fails as long as the stored value
                // stays positive.
                if (stopTimer.stop().getElapsedMillis() >= 60000
                        && AppSettings.FirebaseSettings.getListenedOneMinuteLastSent(getContext()) <= 0) {
                    AnalyticsLogger.logListenedToRadio(getContext(), channelName);
                    AppSettings.FirebaseSettings.setListenedOneMinuteLastSent(getContext(), System.currentTimeMillis());
                }
            } finally {
                // Runs however the loop ended. The task is marked finished, and STOPPED is then
                // assigned directly, bypassing radioStateChanged, so the remembered stream is not
                // touched here. The widget updates and the final state message then report
                // STOPPED.
                unregisterReceiver(streamTypeReceiver);

                finish();
                radioState = Radio.RadioState.RADIO_STATE_STOPPED;
                stopForeground(true);
                updateRadioWidgets();
                updatePodcastWidgets();
                // The artwork is this task's own copy, so it is recycled once the foreground
                // notification is removed.
                if (artwork.get() != null) artwork.get().recycle();
                if (imageDataSource != null) imageDataSource.close();
                sendStateUpdate();
            }
        }

        private void updateRadioWidgets() {
            // Asks the widget updater to refresh every placed instance of the channel widget;
            // updatePodcastWidgets does the same for the episode widget.
            RadioChannelPlayerAppWidgetsUpdaterService.WidgetUpdateRequest.create(getContext(), appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), RadioChannelPlayerAppWidgetProvider.class))).start();
        }

        private void updatePodcastWidgets() {
            PodcastEpisodeAppWidgetsUpdaterService.WidgetUpdateIntentBuilder.create(getContext(), appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), PodcastEpisodeAppWidgetProvider.class))).start();
        }

        /**
         * Returns false when a query finds no row or the player type is unknown, and run then ends
         * in the error state. For a channel it reads the name, logo and region in one joined
         * query, then the URL rows ordered by item_order. For an episode it reads the title,
         * image, podcast title and media URI.
         */
        private boolean loadPlayerData() {
            switch (playerType) {
                case 0:
                    Cursor cursor = getContentResolver().query(
                            SimpleProviderUtils.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannelTable.class).buildUpon()
                                    .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql", SimpleProviderUtils.PARAM_VALUE_ENABLED)
                                    .build(), null, SqlUtils.join(new Object[]{
                                    "SELECT", "radio_channels.*", ',', "regions.display_name", "AS", "__region_display_name",
                                    "FROM", "radio_channels",
                                    "INNER", "JOIN", "regions", "ON", "radio_channels.channel_id", '=', channelId,
                                    "AND", "radio_channels.region_id", '=', "regions._id",
                                    "LIMIT", 1
                            }), null, null
                    );
                    try {
                        if (cursor == null || !cursor.moveToFirst())
                            return false;

                        channelName = cursor.getString(cursor.getColumnIndex("display_name"));
                        logoUri = cursor.getString(cursor.getColumnIndex("logo_uri"));
                        regionName = cursor.getString(cursor.getColumnIndex("__region_display_name"));

                        // The first cursor is closed before the variable is reused, and the
                        // finally block closes the second one.
                        cursor.close();
                        cursor = getContentResolver().query(
                                SimpleProviderUtils.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.ChannelUrlTable.class),
                                new String[]{
                                        "id",
                                        "url",
                                        "type",
                                },
                                SqlUtils.join(new Object[]{
                                        "channel_id", '=', channelId
                                }), null,
                                "item_order"
                        );
                        // A channel with no URL rows fails here. One whose URLs are all empty
                        // succeeds with an empty list, and startPlayback then falls back to the
                        // backup URI.
                        if (cursor == null || !cursor.moveToFirst())
                            return false;

                        streamings = new ArrayList<>();
                        do {
                            final String url = cursor.getString(cursor.getColumnIndex("url"));
                            if (TextUtils.isEmpty(url))
                                continue;

                            final long streamId = cursor.getLong(cursor.getColumnIndex("id"));
                            final String type = cursor.getString(cursor.getColumnIndex("type"));
                            // A playlist, with type audio/x-scpls or a .pls suffix in any case, is
                            // downloaded and expanded into one entry per File line. All entries
                            // share the row's stream ID and type, and an unreadable playlist adds
                            // nothing.
                            if ("audio/x-scpls".equals(type) || url.toLowerCase(Locale.getDefault()).endsWith(".pls")) {
                                for (String streamUrl : parseStreamUrls(url)) {
                                    RadioChannelsUpdaterService.Streaming streaming = new RadioChannelsUpdaterService.Streaming();
                                    streaming.stream_id = streamId;
                                    streaming.url = streamUrl;
                                    streaming.type = type;
                                    streamings.add(streaming);
                                }
                            } else {
                                RadioChannelsUpdaterService.Streaming streaming = new RadioChannelsUpdaterService.Streaming();
                                streaming.stream_id = streamId;
                                streaming.url = url;
                                streaming.type = type;
                                streamings.add(streaming);
                            }
                        } while (cursor.moveToNext());

                        return true;
                    } finally {
                        if (cursor != null) cursor.close();
                    }

                case 1:
                    cursor = getContentResolver().query(
                            SimpleProviderUtils.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.PodcastEpisodeTable.class).buildUpon()
                                    .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql", SimpleProviderUtils.PARAM_VALUE_ENABLED)
                                    .build(), null, SqlUtils.join(new Object[]{
                                    "SELECT", "podcast_episodes.*", ',', "podcasts.title", "AS", "__podcast_title",
                                    "FROM", "podcast_episodes",
                                    "INNER", "JOIN", "podcasts", "ON", "podcast_episodes.podcast_id", '=', "podcasts._id",
                                    "WHERE", "podcast_episodes._id", '=', episodeId,
                                    "LIMIT", 1
                            }), null, null);
                    try {
                        if (cursor == null || !cursor.moveToFirst())
                            return false;

                        episodeTitle = cursor.getString(cursor.getColumnIndex("title"));
                        final String uri = cursor.getString(cursor.getColumnIndex("uri"));
                        episodeImageUri = cursor.getString(cursor.getColumnIndex("image_uri"));
                        podcastTitle = cursor.getString(cursor.getColumnIndex("__podcast_title"));

                        episodeUrls = new ArrayList<>();
                        episodeUrls.add(uri);

                        return true;
                    } finally {
                        if (cursor != null) cursor.close();
                    }

                default:
                    return false;
            }
        }

        private boolean startPlayback() {
            try {
                // Each call uses up the next source. For a channel that is the first remaining
                // stream, or the intent's backup URI once the list is empty; for an episode it is
                // its one URL. The result is true once a player has been started, not once audio
                // plays, and later success or failure arrives through radioStateChanged.
                Iterator<RadioChannelsUpdaterService.Streaming> iter = streamings != null ? streamings.iterator() : null;
                String url;
                switch (playerType) {
                    case 0:
                        currentStreaming = iter != null && iter.hasNext() ? iter.next() : null;
                        if (currentStreaming != null) {
                            streamings.remove(currentStreaming);
                            url = currentStreaming.url;
                        } else {
                            // The backup URI is read from the intent and not removed, so every
                            // call that finds the list empty picks it again.
                            Uri backupMediaUri = getIntent().getParcelableExtra(EXTRA_BACKUP_MEDIA_URI);
                            url = backupMediaUri != null ? backupMediaUri.toString() : null;
                        }
                        break;

                    case 1:
                        if (episodeUrls != null && !episodeUrls.isEmpty()) {
                            url = episodeUrls.get(0);
                            episodeUrls.remove(0);
                        } else {
                            url = null;
                        }
                        break;

                    default:
                        return false;
                }

                // An empty or missing URL means nothing is left to try. Run then skips its loop,
                // and radioStateChanged treats it as the final failure.
                if (TextUtils.isEmpty(url))
                    return false;

                // The remembered stream is cleared while a new source connects, and
                // radioStateChanged writes it again when PLAYING is reached.
                AppSettings.setLastPlayingStreamId(getContext(), -1L);
                AppSettings.setLastPlayerType(getContext(), -1);
                // URLs starting with mms use MMSRadio. Other URLs use ExoPlayer from API 16
                // (JELLY_BEAN) and HTTPRadio below that.
                if (url.startsWith("mms")) {
                    radio = new MMSRadio(new URI(url));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // A radio that failed before is not played again beside the new ExoPlayer.
                    radio = null;
                    // A player left over from an earlier failed stream is released before a new
                    // one is built, and an error during release is only logged.
                    if (exoPlayer != null) {
                        try {
                            exoPlayer.release();
                            exoPlayer = null;
                        } catch (Throwable error) {
                            log.error(error);
                        }
                    }
                    createExoPlayer(url, currentStreaming != null ? currentStreaming.type : null);
                } else {
                    radio = new HTTPRadio(new URI(url));
                }
                // ExoPlayer reports through its own listener, so only a Radio gets this task as
                // its change listener.
                if (radio != null) {
                    radio.setRadioChangeListener(this);
                    radio.play();
                }
                return true;
            } catch (Throwable error) {
                // Any failure while building the player, such as a malformed URI, shows a toast
                // and falls through to return false.
                log.error(error);
                ToastsService.showToast(getContext(), R.string.msg__channel_not_available);
            }

            return false;
        }

        /**
         * Builds a SimpleExoPlayer whose audio renderer attaches the stored audio effects to each
         * new session. It maps the player's states onto Radio.RadioState, applies the chosen
         * stream type, and prepares streamUrl as HLS or as an extractor source, depending on type.
         */
        private void createExoPlayer(String streamUrl, String type) {
            log.debug("Making new ExoPlayer for: " + streamUrl + " | type=" + type);

            // Create the player
            exoPlayer = ExoPlayerFactory.newSimpleInstance(
                    new DefaultRenderersFactory(getContext()) {
                        @Override
                        protected void buildAudioRenderers(Context context,
                                         com.google.android.exoplayer2.drm.DrmSessionManager<com.google.android.exoplayer2.drm.FrameworkMediaCrypto> drmSessionManager,
                                         com.google.android.exoplayer2.audio.AudioProcessor[] audioProcessors,
                                         Handler eventHandler,
                                         com.google.android.exoplayer2.audio.AudioRendererEventListener listener,
                                         int extensionRendererMode,
                                         ArrayList<Renderer> out) {
                            super.buildAudioRenderers(context, drmSessionManager, audioProcessors, eventHandler, listener, extensionRendererMode, out);
                            log.info("#buildAudioRenderers()");

                            // Replaces the default audio renderer with one that applies the audio effects
                            MediaCodecAudioRenderer audioRenderer = null;
                            // The factory's default MediaCodecAudioRenderer is found and removed,
                            // and the effect-aware subclass is inserted first in the renderer
                            // list.
                            for (Renderer renderer : out)
                                if (renderer instanceof MediaCodecAudioRenderer) {
                                    audioRenderer = (MediaCodecAudioRenderer) renderer;
                                    break;
                                }
                            if (audioRenderer != null)
                                out.remove(audioRenderer);

                            out.add(0, new MediaCodecAudioRenderer(
                                    com.google.android.exoplayer2.mediacodec.MediaCodecSelector.DEFAULT, drmSessionManager, true,
                                    eventHandler, listener, com.google.android.exoplayer2.audio.AudioCapabilities.getCapabilities(context), audioProcessors) {

                                private final String rendererTag = tag + "$MediaCodecAudioRenderer";
                                // Read once when the renderer is created, so changing the effects
                                // setting only affects players built later.
                                private final boolean effectsEnabled = AppSettings.FeatureSettings.isAudioEffectsEnabled(getContext());
                                private Equalizer equalizer;
                                private BassBoost bassBoost;
                                private Virtualizer virtualizer;

                                @Override
                                protected void onAudioSessionId(int audioSessionId) {
                                    // The session ID is copied to the task, so the state bundle
                                    // and getAudioSessionId can report it. Effects from an earlier
                                    // session are released before new ones are attached to this
                                    // session.
                                    super.onAudioSessionId(audioSessionId);
                                    log.info("#onAudioSessionId() >> " + audioSessionId);
                                    RadioChannelPlayerService.PlayerTask.this.audioSessionId = audioSessionId;
                                    if (effectsEnabled) {
                                        releaseEffects();

                                        attachEqualizer(audioSessionId);
                                        attachBassBoost(audioSessionId);
                                        attachVirtualizer(audioSessionId);
                                    }
                                }

                                @Override
                                protected void onDisabled() {
                                    log.info("#onDisabled()");
                                    RadioChannelPlayerService.PlayerTask.this.audioSessionId = -1;
                                    if (effectsEnabled) releaseEffects();

                                    super.onDisabled();
                                }

                                private void attachEqualizer(int audioSessionId) {
                                    // The effect is created with Integer.MAX_VALUE as its
                                    // priority. Stored settings are applied when present, a
                                    // failure to apply them is only logged, and the effect is
                                    // enabled either way.
                                    equalizer = new Equalizer(Integer.MAX_VALUE, audioSessionId);
                                    Equalizer.Settings equalizerSettings = AudioEffectsProvider.loadSettings(getContext(), AudioEffectsProvider.AudioEffectsTable.TYPE_EQUALIZER);
                                    if (equalizerSettings != null) {
                                        try {
                                            equalizer.setProperties(equalizerSettings);
                                        } catch (Throwable error) {
                                            log.error(error);
                                        }
                                    }
                                    equalizer.setEnabled(true);
                                }

                                private void attachBassBoost(int audioSessionId) {
                                    // Follows the same steps as attachEqualizer, using the stored
                                    // bass boost settings.
                                    bassBoost = new BassBoost(Integer.MAX_VALUE, audioSessionId);
                                    BassBoost.Settings bassBoostSettings = AudioEffectsProvider.loadSettings(getContext(), AudioEffectsProvider.AudioEffectsTable.TYPE_BASS_BOOST);
                                    if (bassBoostSettings != null) {
                                        try {
                                            bassBoost.setProperties(bassBoostSettings);
                                        } catch (Throwable error) {
                                            log.error(error);
                                        }
                                    }
                                    bassBoost.setEnabled(true);
                                }

                                private void attachVirtualizer(int audioSessionId) {
                                    // Follows the same steps as attachEqualizer, using the stored
                                    // virtualizer settings.
                                    virtualizer = new Virtualizer(Integer.MAX_VALUE, audioSessionId);
                                    Virtualizer.Settings virtualizerSettings = AudioEffectsProvider.loadSettings(getContext(), AudioEffectsProvider.AudioEffectsTable.TYPE_VIRTUALIZER);
                                    if (virtualizerSettings != null) {
                                        try {
                                            virtualizer.setProperties(virtualizerSettings);
                                        } catch (Throwable error) {
                                            log.error(error);
                                        }
                                    }
                                    virtualizer.setEnabled(true);
                                }

                                private void releaseEffects() {
                                    // Null entries are skipped, so this also runs before the first
                                    // session has created any effect.
                                    for (AudioEffect effect : new AudioEffect[]{
                                            equalizer, bassBoost, virtualizer
                                    })
                                        if (effect != null) effect.release();
                                }
                            });
                        }
                    },
                    new com.google.android.exoplayer2.trackselection.DefaultTrackSelector());
            exoPlayer.addListener(new ExoPlayer.EventListener() {
                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // playWhenReady is not checked, so READY always reports PLAYING. IDLE and
                    // ENDED both report STOPPED, and ENDED also finishes the task, which ends the
                    // run loop at the end of an episode or file.
                    switch (playbackState) {
                        case ExoPlayer.STATE_IDLE:
                            radioStateChanged(Radio.RadioState.RADIO_STATE_STOPPED);
                            break;
                        case ExoPlayer.STATE_BUFFERING:
                            radioStateChanged(Radio.RadioState.RADIO_STATE_BUFFERING);
                            break;
                        case ExoPlayer.STATE_READY:
                            radioStateChanged(Radio.RadioState.RADIO_STATE_PLAYING);
                            break;
                        case ExoPlayer.STATE_ENDED:
                            radioStateChanged(Radio.RadioState.RADIO_STATE_STOPPED);
                            // The media has ended, and the task ends with it.
                            finish();
                            break;
                    }
                }

                @Override
                public void onPositionDiscontinuity() {
                }

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest) {

                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray selections) {

                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters parameters) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException e) {
                    // A player error is reported as ERROR, which makes radioStateChanged try the
                    // next source.
                    radioStateChanged(Radio.RadioState.RADIO_STATE_ERROR);
                }
            });

            // The stream type is applied before prepare, so playback starts on the configured
            // stream type.
            updateStreamType();

            final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            final String userAgent = com.google.android.exoplayer2.util.Util.getUserAgent(getContext(),
                    RadioChannelPlayerService.this.getString(R.string.app_name));
            // From Lollipop the default HTTP data source is used, and below that the OkHttp one.
            // Both use the same user agent and bandwidth meter.
            final HttpDataSource.Factory httpDataSourceFactory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? new com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory(userAgent, bandwidthMeter)
                    : new com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory(new OkHttpClient(), userAgent, bandwidthMeter);
            final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), bandwidthMeter, httpDataSourceFactory);

            // This is the MediaSource representing the media to be played.
            final Uri uri = Uri.parse(streamUrl);
            // Only a type that normalizes to HLS, ignoring case, gets an HlsMediaSource. Any other
            // value is played through the default extractors.
            final MediaSource mediaSource = "HLS".equalsIgnoreCase(SqlUtils.normalize(type, true))
                    ? new com.google.android.exoplayer2.source.hls.HlsMediaSource(uri, dataSourceFactory, null, null)
                    : new com.google.android.exoplayer2.source.ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(), null, null);
            // playWhenReady is set before prepare, so playback begins as soon as enough data is
            // buffered.
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.prepare(mediaSource);
        }

        /**
         * Downloads the playlist and returns the part after the first equals sign of each line
         * shaped like FileN= followed by an http or https URL. A download error returns an empty
         * list, even if some bytes were already read. Reading also stops early when the task is
         * interrupted, finished or cancelled.
         */
        private List<String> parseStreamUrls(String plsUrl) {
            List<String> urls = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            try {
                HttpURLConnection conn = NetworkUtils.openConnection(plsUrl);
                conn.connect();
                try {
                    byte[] buffer = new byte[8192];
                    InputStream in = conn.getInputStream();
                    int total = 0, read;
                    while ((read = in.read(buffer)) >= 0 && !isInterrupted() && !isFinished() && !isCancelled()) {
                        if (read == 0) continue;
                        sb.append(new String(buffer, 0, read));
                        total += read;
                        // The cap is checked after appending, so the last buffer is kept whole.
                        // Example: two reads of 8192 bytes reach 16384 and stop; the most that can
                        // be kept is 10239 + 8192 = 18431 bytes.
                        if (total >= 10240)
                            // 为了防止下载过多的数据，我决定每次都只下载最多 10kB
                            break;
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (Throwable error) {
                log.error(error);
                return urls;
            }
            for (String line : sb.toString().split("[\r\n]+")) {
                line = line.trim();
                if (line.matches("^File[0-9]+=https?://.+?$"))
                    urls.add(line.split("=", 2)[1]);
            }
            return urls;
        }

        @SuppressLint("InlinedApi")
        private void showNotification(boolean showNotificationSound) {
            // Builds two notifications from one layout. The ongoing one, used for startForeground
            // while playing, shows the pause icon and its button sends a pause intent. The
            // dismissable one shows the play icon; the pause intent's post pending intent displays
            // it after stopping, and its button re-sends this task's intent.
            final MainActivity.ActivityNavigator playingFragmentNavigator = new MainActivity.ActivityNavigator(getContext())
                    .prepare();

            // Until loadArtwork delivers a bitmap, the launcher icon is decoded and used as the
            // image.
            if (artwork.get() == null)
                artwork.set(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            final Bitmap artwork = this.artwork.get();

            RemoteViews contentViewPaused = new RemoteViews("offline.radio.mexico", R.layout.notif__service__radio_channel_player);
            contentViewPaused.setTextViewText(R.id.text__title, playerType == 0 ? channelName : episodeTitle);
            contentViewPaused.setTextViewText(R.id.text__subtitle, playerType == 0 ? regionName : podcastTitle);
            contentViewPaused.setImageViewResource(R.id.image__play_pause, R.drawable.ic__notif__media_pause);
            if (artwork != null) contentViewPaused.setImageViewBitmap(R.id.image__icon, artwork);
            NotificationCompat.Builder notifBuilderPaused = new NotificationCompat.Builder(getContext())
                    .setContentIntent(playingFragmentNavigator.setTabIndex(MainActivity.PAGE_NOW_PLAYING)
                            .createPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setContent(contentViewPaused)
                    .setAutoCancel(false).setWhen(System.currentTimeMillis())
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic__stat__main);

            RemoteViews contentViewPlaying = new RemoteViews("offline.radio.mexico", R.layout.notif__service__radio_channel_player);
            contentViewPlaying.setTextViewText(R.id.text__title, playerType == 0 ? channelName : episodeTitle);
            contentViewPlaying.setTextViewText(R.id.text__subtitle, playerType == 0 ? regionName : podcastTitle);
            contentViewPlaying.setImageViewResource(R.id.image__play_pause, R.drawable.ic__notif__media_play);
            if (artwork != null) contentViewPlaying.setImageViewBitmap(R.id.image__icon, artwork);
            NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(getContext())
                    .setContentIntent(playingFragmentNavigator.setTabIndex(MainActivity.PAGE_RADIO)
                            .createPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setContent(contentViewPlaying)
                    .setAutoCancel(false).setWhen(System.currentTimeMillis())
                    .setOngoing(false)
                    .setSmallIcon(R.drawable.ic__stat__main);

            // A ticker is set only on the first showing; redraws for artwork or metadata pass
            // false and get none. A channel's ticker uses the current stream title when there is
            // one, otherwise the channel name.
            if (showNotificationSound) {
                switch (playerType) {
                    case 0:
                        notifBuilderPaused.setTicker(!TextUtils.isEmpty(radioTitle)
                                        ? radioTitle
                                        : channelName
                        );
                        break;
                    case 1:
                        notifBuilderPaused.setTicker(episodeTitle);
                        break;
                }
            }

            // The play button sends a copy of the start intent with the stop time removed, so
            // resuming does not bring back the old sleep timer.
            final Intent intent = new Intent(getIntent());
            intent.removeExtra(EXTRA_STOP_TIME);
            contentViewPlaying.setOnClickPendingIntent(R.id.image__play_pause,
                    new PlayerIntentBuilder(getContext(), intent)
                            .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

            // The pause intent carries a post pending intent that shows the play-icon
            // notification, which handleStartIntent sends after stopping the player.
            contentViewPaused.setOnClickPendingIntent(R.id.image__play_pause,
                    ((PlayerIntentBuilder) PlayerIntentBuilder.pausePlayer(getContext())
                            .addPostPendingIntents(NotifService.IntentBuilder.showNotification(getContext(), notifBuilder.build(), 1)
                                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)))
                            .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));

            startForeground(1, notifBuilderPaused.build());
        }

        /**
         * Requests the logo or episode image, decoded at the notification's large-icon size. With
         * an empty URI nothing is fetched and the launcher icon remains.
         */
        private void loadArtwork() {
            final String imageUri = playerType == 0 ? logoUri : episodeImageUri;
            if (!TextUtils.isEmpty(imageUri)) {
                com.facebook.imagepipeline.request.ImageRequest request = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUri))
                        .setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(
                                getResources().getDimensionPixelSize(R.dimen.notification__large_icon__size),
                                getResources().getDimensionPixelSize(R.dimen.notification__large_icon__size))
                        )
                        .build();
                imageDataSource = com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().fetchDecodedImage(request, null);
                imageDataSource.subscribe(
                        new com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber() {
                            @Override
                            public void onNewResultImpl(Bitmap bitmap) {
                                try {
                                    if (!PlayerTask.this.isFinished() && bitmap != null) {
                                        // The bitmap is copied, because the pipeline's bitmap
                                        // belongs to the data source that the finally block
                                        // closes. A result that arrives after the task has
                                        // finished is dropped.
                                        artwork.set(bitmap.copy(Bitmap.Config.ARGB_8888, false));
                                        showNotification(false);
                                    }
                                } finally {
                                    imageDataSource.close();
                                }
                            }

                            @Override
                            public void onFailureImpl(DataSource dataSource) {
                                if (dataSource != null) dataSource.close();
                            }

                        },
                        com.facebook.common.executors.CallerThreadExecutor.getInstance());
            }
        }

        @Override
        public void radioMetadataChanged(IcyMetadata icyMetadata) {
            // A repeated title is ignored, so the notification, state and widgets refresh only
            // when the title actually changes.
            if (TextUtils.equals(radioTitle, icyMetadata.radioTitle))
                return;

            radioTitle = icyMetadata.radioTitle;

            showNotification(false);
            sendStateUpdate();

            updateRadioWidgets();
            updatePodcastWidgets();
        }

        @Override
        public void radioStateChanged(Radio.RadioState radioState) {
            // A repeated report of the same state is ignored. Each real change updates the widgets
            // and publishes the state before the handling below.
            if (this.radioState != radioState) {
                this.radioState = radioState;

                updateRadioWidgets();
                updatePodcastWidgets();

                sendStateUpdate();

                switch (this.radioState) {
                    case RADIO_STATE_ERROR:
                        stopTimer.stop();

                        // The remembered stream is cleared only while the network is connected; an
                        // error while offline leaves it in place.
                        if (bratania.android.net.NetworkUtils.isNetworkConnected(getContext())) {
                            AppSettings.setLastPlayingStreamId(getContext(), -1L);
                            AppSettings.setLastPlayerType(getContext(), -1);
                        }

                        // The failing stream is reported with its stream ID. The backup URI and
                        // episodes have no currentStreaming and are never reported.
                        if (currentStreaming != null)
                            RadioWebService.ReportChannelDownRequest.create(getContext(), channelId, currentStreaming.stream_id).start();

                        // The next source is then tried. When none is left, the failure is
                        // announced and the task is cancelled, which ends the run loop and keeps
                        // onDestroy from clearing the remembered stream.
                        if (!startPlayback()) {
                            MainActivity.notifyPlaybackFailed(getContext(), null);
                            sendStateUpdate();
                            cancel();
                        }
                        break;

                    case RADIO_STATE_PLAYING:
                        stopTimer.start();

                        // last_played is written at the first PLAYING of this task. The flag is
                        // set only when a row was updated, so an update that changed nothing is
                        // tried again at the next PLAYING.
                        if (!lastPlayedUpdated) {
                            switch (playerType) {
                                case 0:
                                    ContentValues channelValues = new ContentValues();
                                    channelValues.put("last_played", System.currentTimeMillis());
                                    lastPlayedUpdated = getContentResolver().update(
                                            SimpleProviderUtils.getContentUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.RadioChannelTable.class),
                                            channelValues,
                                            SqlUtils.join(new Object[]{
                                                    "channel_id", '=', channelId
                                            }), null
                                    ) > 0;
                                    break;

                                case 1:
                                    ContentValues episodeValues = new ContentValues();
                                    episodeValues.put("last_played", System.currentTimeMillis());
                                    lastPlayedUpdated = getContentResolver().update(
                                            SimpleProviderUtils.getContentItemUri(getContext(), RadioChannelsProvider.class, RadioChannelsProvider.PodcastEpisodeTable.class, episodeId),
                                            episodeValues,
                                            null, null) > 0;
                                    break;
                            }
                        }

                        if (!fullFeaturesReminderShown) {
                            // The counter is incremented once per task. Example: a returned 3
                            // gives count 2 and calls onChannelPlayedCountReached; a returned 6
                            // gives count 5 and sends the reminder broadcast unless all features
                            // are enabled.
                            int count = AppSettings.incrementChannelPlayedCount(getContext()) - 1;
                            fullFeaturesReminderShown = true;
                            if (count == 2)
                                MainActivity.onChannelPlayedCountReached(getContext());
                            if (count == 5
                                    && !AppSettings.FeatureSettings.isAllFeaturesEnabled(getContext())) {
                                Broadcasts.sendBroadcast(getContext(), "a9c2069d-fb12-404c-881f-0242d8f5f4df.SHOW_FULL_FEATURES_REMINDER");
                            }
                        }

                        // Records this channel or episode for RESUME_LAST_PLAY_ACTION and enables
                        // the connectivity receiver; onDestroy disables it again when nothing is
                        // remembered.
                        AppSettings.setLastPlayerType(getContext(), playerType);
                        switch (playerType) {
                            case 0:
                                AppSettings.setLastPlayingStreamId(getContext(), channelId);
                                break;
                            case 1:
                                AppSettings.setLastPlayingStreamId(getContext(), episodeId);
                                break;
                        }
                        getPackageManager().setComponentEnabledSetting(new ComponentName(getContext(), NetworkConnectivityReceiver.class),
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                        break;

                    case RADIO_STATE_STOPPED:
                        stopTimer.stop();

                        // A stop while offline or after cancellation keeps the remembered stream;
                        // any other stop clears it.
                        if (bratania.android.net.NetworkUtils.isNetworkConnected(getContext()) && !isCancelled()) {
                            AppSettings.setLastPlayingStreamId(getContext(), -1L);
                            AppSettings.setLastPlayerType(getContext(), -1);
                        }
                        break;

                    case RADIO_STATE_BUFFERING:
                    case RADIO_STATE_CONNECTING:
                        // Buffering and connecting stop the stopwatch, so only playing time counts
                        // toward the one-minute event.
                        stopTimer.stop();
                        break;
                }
            }
        }

        /**
         * Snapshot used by getStateBundle, sendStateUpdate and the call handler. Both IDs are
         * always included, with -1 for the unused one. The stop time is 0 when no timer is set,
         * and the logo entry is present only for a non-empty URI.
         */
        public Bundle toBundle() {
            Bundle state = new Bundle();
            state.putInt(EXTRA_PLAYER_TYPE, playerType);
            state.putInt(EXTRA_AUDIO_SESSION_ID, audioSessionId);
            state.putCharSequence(EXTRA_CHANNEL_DISPLAY_NAME, channelName);
            state.putLong(EXTRA_CHANNEL_ID, channelId);
            state.putLong(EXTRA_EPISODE_ID, episodeId);
            state.putCharSequence(EXTRA_RADIO_TITLE, radioTitle);
            state.putSerializable(EXTRA_RADIO_STATE, radioState);
            state.putLong(EXTRA_STOP_TIME, getIntent().getLongExtra(EXTRA_STOP_TIME, 0));
            switch (playerType) {
                case 0:
                    if (!TextUtils.isEmpty(logoUri))
                        state.putParcelable(EXTRA_LOGO_URI, Uri.parse(logoUri));

                    break;
                case 1:
                    if (!TextUtils.isEmpty(episodeImageUri))
                        state.putParcelable(EXTRA_LOGO_URI, Uri.parse(episodeImageUri));

                    break;
            }
            return state;
        }

        public int getAudioSessionId() {
            return audioSessionId;
        }

        /**
         * Wraps toBundle in a message with what set to 0 and passes it to the service's
         * sendMessage.
         */
        public void sendStateUpdate() {
            Message msg = Message.obtain(null, 0);
            msg.setData(toBundle());
            RadioChannelPlayerService.this.sendMessage(msg);
        }

        private void updateStreamType() {
            // The player is copied to a local, because the broadcast can arrive while
            // startPlayback replaces it. STREAM_MUSIC is applied as is, and every other setting
            // value selects STREAM_RING. With no player yet nothing changes; createExoPlayer calls
            // this again once a player exists.
            final SimpleExoPlayer exoPlayer = this.exoPlayer;
            switch (AppSettings.PlayerSettings.getStreamType(getContext())) {
                case AudioManager.STREAM_MUSIC:
                    if (exoPlayer != null) exoPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    break;
                default:
                case AudioManager.STREAM_RING:
                    if (exoPlayer != null) exoPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    break;
            }
        }

    }

    /**
     * Custom intent builder for {@link RadioChannelPlayerService}.
     */
    public static class PlayerIntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Root of the data URIs that make each built intent distinct; the action, type and ID are
         * appended as path segments.
         */
        private static final Uri BASE_URI = new Uri.Builder()
                .authority("offline.radio.mexico")
                .appendPath(TAG)
                .build();

        private PlayerIntentBuilder(Context context, String action, Uri data) {
            super(context, RadioChannelPlayerService.class, action, data);
        }

        private PlayerIntentBuilder(Context context, Intent intent) {
            super(context, intent);
        }

        /**
         * Plays a channel.
         */
        public static PlayerIntentBuilder playChannel(Context context, long channelId) {
            // The data URI carries the action, player type and ID, because intent matching for
            // pending intents ignores extras. With FLAG_UPDATE_CURRENT, requests for two channels
            // would otherwise share one pending intent. Example: channel 42 ends in /0/42, and
            // episode 42 ends in /1/42.
            return new PlayerIntentBuilder(context, PLAY_ACTION,
                    BASE_URI.buildUpon()
                            .appendPath(PLAY_ACTION)
                            .appendPath(Integer.toString(0))
                            .appendPath(Long.toString(channelId))
                            .build()
            ).setChannelId(channelId);
        }

        /**
         * Plays an episode.
         */
        public static PlayerIntentBuilder playEpisode(Context context, long episodeId) {
            // Same scheme as playChannel, with type 1, so an episode and a channel with equal IDs
            // still get different URIs.
            return new PlayerIntentBuilder(context, PLAY_ACTION,
                    BASE_URI.buildUpon()
                            .appendPath(PLAY_ACTION)
                            .appendPath(Integer.toString(1))
                            .appendPath(Long.toString(episodeId))
                            .build()
            ).setEpisodeId(episodeId);
        }

        /**
         * Pauses the player.
         */
        public static PlayerIntentBuilder pausePlayer(Context context) {
            // The data URI holds only the action, so every pause request maps to the same pending
            // intent.
            return new PlayerIntentBuilder(context, PAUSE_ACTION,
                    BASE_URI.buildUpon()
                            .appendPath(PAUSE_ACTION)
                            .build()
            );
        }

        /**
         * Updates stop timer.
         */
        public static PlayerIntentBuilder updateStopTime(Context context, long stopTime) {
            // The URI holds only the action, and the time travels as an extra that
            // handleStartIntent copies into the running task's intent.
            return new PlayerIntentBuilder(context, UPDATE_STOP_TIME_ACTION,
                    BASE_URI.buildUpon()
                            .appendPath(UPDATE_STOP_TIME_ACTION)
                            .build()
            ).setStopTime(stopTime);
        }

        /**
         * Play the last played stream. If there's none, it will have no effect.
         */
        public static PlayerIntentBuilder resumeLastPlay(Context context) {
            // No data URI is set, since handleStartIntent dispatches on the action alone.
            return new PlayerIntentBuilder(context, RESUME_LAST_PLAY_ACTION, null);
        }

        /**
         * @see #EXTRA_CHANNEL_ID
         */
        public <T extends PlayerIntentBuilder> T setChannelId(long channelId) {
            // The unchecked cast lets a chain keep its static type, with T inferred at the call
            // site.
            getIntent().putExtra(EXTRA_CHANNEL_ID, channelId);
            return (T) this;
        }

        /**
         * @see #EXTRA_EPISODE_ID
         */
        public <T extends PlayerIntentBuilder> T setEpisodeId(long episodeId) {
            getIntent().putExtra(EXTRA_EPISODE_ID, episodeId);
            return (T) this;
        }

        /**
         * @see #EXTRA_STOP_TIME
         */
        public <T extends PlayerIntentBuilder> T setStopTime(long stopTime) {
            // Absolute wall-clock milliseconds. handleStartIntent treats 0 or any past value as no
            // timer.
            getIntent().putExtra(EXTRA_STOP_TIME, stopTime);
            return (T) this;
        }

        /**
         * @see #EXTRA_BACKUP_MEDIA_URI
         */
        public <T extends PlayerIntentBuilder> T setBackupMediaUri(Uri mediaUri) {
            // Used only for a channel, once its stream list is empty. startPlayback reads it as a
            // parcelable Uri.
            getIntent().putExtra(EXTRA_BACKUP_MEDIA_URI, mediaUri);
            return (T) this;
        }
    }
}
