/*
 * Refreshes home-screen radio widgets from a background task queued when the update action
 * arrives. Each task binds to the player service and waits up to 5 seconds for the connection. It
 * registers a callback that records which channel is playing, its track title and its radio state.
 * Then, for each requested widget ID, it reads the widget's channel and region from the channels
 * content provider, loads the logo through the Fresco pipeline and pushes RemoteViews with
 * play/pause and volume buttons. Callers build the start intent with WidgetUpdateRequest, which
 * puts the IDs both in the data URI and in an int-array extra; the task reads only the extra.
 */
package app.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.RemoteViews;

import app.App;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.utils.AppWidgetsSettings;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.brideria.radiostreams.core.radio.Radio;

import bratania.android.log.Logger;
import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.utils.SqlUtils;
import bratania.android.util.ResourceUtils;
import bratania.android.wls.RadioChannelsUpdaterBinder;
import bratania.android.wls.ServiceCallback;
import bratania.android.wls.WakeLockService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import offline.radio.mexico.R;

public class RadioChannelPlayerAppWidgetsUpdaterService extends WakeLockService {
    private static final String CLASS_NAME = RadioChannelPlayerAppWidgetsUpdaterService.class.getName();

    /**
     * Prefixed with the class name so the action string is unique to this service.
     */
    public static final String ACTION_UPDATE_APP_WIDGETS = CLASS_NAME + ".UPDATE_APP_WIDGETS";

    /**
     * Key of the int[] extra holding the widget IDs that the task will redraw.
     */
    public static final String EXTRA_APP_WIDGET_IDS = CLASS_NAME + ".APP_WIDGET_IDS";

    private final Logger logger = App.createLogger("RadioChannelPlayerAppWidgetsUpdaterService");

    @Override
    protected boolean shouldHoldWakeLock() {
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is no action to read, so the base class handles the start.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        final String action = intent.getAction();
        // Only the update action is handled here: it is queued as a task, and START_NOT_STICKY
        // keeps the system from restarting the service just to redeliver it. Any other action goes
        // to the base class.
        if (ACTION_UPDATE_APP_WIDGETS.equals(action)) {
            executeTask(new WidgetUpdateTask(intent));
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Binds to the player service, then updates every app widget given in the intent.
     */
    private class WidgetUpdateTask implements ServiceConnection, Runnable {
        private final Intent intent;
        /**
         * Volatile because onServiceConnected sets it on the main thread while run() polls it on
         * the worker thread.
         */
        private volatile RadioChannelsUpdaterBinder service;
        private AppWidgetManager appWidgetManager;
        private CharSequence channelTitle;
        private CharSequence regionName;
        private Uri logoUri;
        private Radio.RadioState radioState;
        private CharSequence radioTitle;
        /**
         * Last state id reported by the callback, -1 until one arrives; updateState treats only -2
         * as the playing case.
         */
        private int playbackState = -1;
        /**
         * Channel stored for the widget currently being drawn; loadChannel overwrites it for each
         * widget in turn.
         */
        private long channelId = -1;
        /**
         * Channel the player reports as playing, -1 when none; updateWidget compares it with
         * channelId to choose the title and the play/pause button.
         */
        private long playingChannelId = -1;
        /**
         * Receives pushes from the player service while the task is bound, keeping
         * playingChannelId, radioTitle and radioState current for the widgets drawn after it.
         */
        private final ServiceCallback stateCallback = new ServiceCallback.Stub() {
            @Override
            public void onStateChanged(int stateId) throws RemoteException {
                playbackState = stateId;
                // The id is stored first so that updateState's -2 check sees it; -2 pulls the full
                // state bundle from the service, -1 clears the playing channel and title, and
                // other ids are only stored.
                switch (stateId) {
                    case -2:
                        updateState(service.getState("PLAYER_STATE"));
                        break;
                    case -1:
                        playingChannelId = -1;
                        radioTitle = null;
                        break;
                }
            }

            @Override
            public void onMessageReceived(Message msg) throws RemoteException {
                switch (msg.what) {
                    // A message with what 0 carries the player state in its data bundle.
                    case 0:
                        updateState(msg.getData());
                }
            }

            // All three fields are set from the bundle only when it is present and the last state
            // id is -2; otherwise they reset to -1/null. Example: bundle with channel id 7 and
            // playbackState -2 gives playingChannelId 7; the same bundle after state -1 gives -1.
            private void updateState(Bundle bundle) {
                final boolean playing;
                playing = (bundle != null && playbackState == -2);
                playingChannelId = playing ? bundle.getLong(RadioChannelPlayerService
                        .EXTRA_CHANNEL_ID, -1) : -1;
                radioTitle = playing ? bundle.getCharSequence(RadioChannelPlayerService
                        .EXTRA_RADIO_TITLE) : null;
                radioState = playing ? (Radio.RadioState) bundle.getSerializable
                        (RadioChannelPlayerService.EXTRA_RADIO_STATE) : null;
            }
        };

        public WidgetUpdateTask(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            // BIND_AUTO_CREATE starts the player service if needed; the connection arrives later
            // on the main thread, hence the polling below.
            bindService(new Intent(getContext(), RadioChannelPlayerService.class), this, BIND_AUTO_CREATE);
            long start = System.currentTimeMillis();
            // Polls every 10 ms and stops after 5000 ms or on interrupt. If no connection came,
            // the callback fields keep their defaults, so each widget shows no track title and a
            // play button.
            while (service == null) {
                try {
                    Thread.sleep(10);
                    if (System.currentTimeMillis() - start >= 5000L) break;
                } catch (InterruptedException e) {
                    logger.error(e);
                    break;
                }
            }
            try {
                // A missing extra ends the task, but the finally block still unbinds and reports
                // completion.
                final int[] appWidgetIds = intent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS);
                if (appWidgetIds == null) {
                    return;
                }
                appWidgetManager = AppWidgetManager.getInstance(getContext());
                for (final int appWidgetId : appWidgetIds) {
                    // loadChannel must run first because updateWidget draws from the fields it
                    // sets.
                    loadChannel(appWidgetId);
                    updateWidget(appWidgetId);
                    // On interrupt the loop stops after the current widget. The finally block then
                    // still unbinds but skips notifyTaskFinished.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                }
            } finally {
                try {
                    // The callback is removed before unbinding; any failure here is logged so
                    // completion can still be reported.
                    if (service != null) service.unregisterCallback(stateCallback);
                    unbindService(this);
                } catch (Throwable throwable) {
                    logger.error(throwable);
                }
                // notifyTaskFinished runs only for a task that was not interrupted.
                if (!Thread.currentThread().isInterrupted()) {
                    notifyTaskFinished(intent);
                }
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Converts the raw binder to the service interface and registers the callback so state
            // pushes begin.
            this.service = RadioChannelsUpdaterBinder.Stub.asInterface(service);
            try {
                this.service.registerCallback(stateCallback);
            } catch (RemoteException e) {
                logger.error(e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // If the connection drops during the wait, the polling loop keeps waiting until its
            // timeout.
            service = null;
        }

        /**
         * Looks up the channel stored for this widget and runs a raw SQL join of radio_channels
         * with regions, with the channel id written straight into the statement by SqlUtils.join.
         */
        private void loadChannel(int appWidgetId) {
            channelId = AppWidgetsSettings.getRadioChannelId(getContext(), appWidgetId);

            final Cursor cursor = getContentResolver().query(SimpleProviderUtils.getContentUri(getContext(),
                    RadioChannelsProvider.class, RadioChannelsProvider.RadioChannelTable.class).buildUpon()
                            .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                                    SimpleProviderUtils.PARAM_VALUE_ENABLED).build(), null,
                    SqlUtils.join(new Object[]{ "SELECT", "radio_channels.*", ',', "regions.display_name"
                            , "AS", "_490d8ecc_3372_4d7c_8992_0989ff8d7088__region_display_name",
                            "FROM", "radio_channels", "INNER", "JOIN", "regions", "ON",
                            "radio_channels.channel_id", '=', channelId, "AND",
                            "radio_channels.region_id", '=', "regions._id" }), null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first row is read; the region name comes from the aliased column of
                    // the join.
                    channelTitle = cursor.getString(cursor.getColumnIndex("display_name"));
                    regionName = cursor.getString(cursor.getColumnIndex(
                            "_490d8ecc_3372_4d7c_8992_0989ff8d7088__region_display_name"));
                    final String logoUriString = cursor.getString(cursor.getColumnIndex("logo_uri"));
                    // An empty or null URI string means no logo, so updateWidget uses the default
                    // drawable.
                    logoUri = TextUtils.isEmpty(logoUriString) ? null : Uri.parse(logoUriString);
                } else {
                    // Clearing on no match keeps the previous widget's title, region and logo from
                    // showing on this one.
                    regionName = channelTitle = null;
                    logoUri = null;
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        private void updateWidget(int appWidgetId) {
            final AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(getContext())
                    .getAppWidgetInfo(appWidgetId);
            // No provider info means the ID no longer belongs to a bound widget, so nothing is
            // drawn.
            if (appWidgetInfo == null) {
                return;
            }
            final RemoteViews views;
            // The package name given here must be the app's own for the host to inflate the
            // layout.
            views = new RemoteViews("offline.radio.mexico", R.layout.app_widget__radio_channel_player__4x1);

            final Bitmap logoBitmap;
            if (logoUri == null) {
                views.setImageViewResource(R.id.image__logo, R.drawable.ic_tabletop_radio);
                logoBitmap = null;
            } else {
                // A load that fails or returns null leaves the layout's own logo image in place,
                // and errors are only logged.
                Bitmap tempBitmap = null;
                try {
                    tempBitmap = loadLogoBitmap();
                    if (tempBitmap != null) {
                        views.setImageViewBitmap(R.id.image__logo, tempBitmap);
                    }
                } catch (Throwable throwable) {
                    logger.error(throwable);
                }
                // Kept so the bitmap can be recycled once the widget has been updated.
                logoBitmap = tempBitmap;
            }
            views.setTextViewText(R.id.text__title, channelTitle);
            views.setTextViewText(R.id.text__sub_title, regionName);
            // The track title is shown only on the widget whose channel is the one playing.
            views.setTextViewText(R.id.text__radio_title, channelId == playingChannelId ? radioTitle : null);
            // Tapping anywhere outside the buttons opens MainActivity.
            views.setOnClickPendingIntent(R.id.root, new MainActivity.ActivityNavigator(getContext())
                    .prepare().createPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            views.setOnClickPendingIntent(R.id.image__media_volume_up, MediaVolumeUpdaterService
                    .MediaVolumeIntentBuilder.forVolumeUp(getContext())
                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            views.setOnClickPendingIntent(R.id.image__media_volume_down, MediaVolumeUpdaterService
                    .MediaVolumeIntentBuilder.forVolumeDown(getContext())
                    .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            // Pause is offered when this widget's channel is playing, buffering or connecting;
            // otherwise play starts this widget's channel. Example: playing channel 7 while
            // buffering gives pause on a channel-7 widget and play-channel-3 on a channel-3
            // widget.
            if (playingChannelId == channelId
                    && (radioState == Radio.RadioState.RADIO_STATE_PLAYING
                            || radioState == Radio.RadioState.RADIO_STATE_BUFFERING
                            || radioState == Radio.RadioState.RADIO_STATE_CONNECTING)) {
                views.setOnClickPendingIntent(R.id.image__media_play_pause, RadioChannelPlayerService
                        .PlayerIntentBuilder.pausePlayer(getContext())
                        .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.image__media_play_pause, R.drawable
                        .ic__color_action__media_pause__white);
            } else {
                views.setOnClickPendingIntent(R.id.image__media_play_pause, RadioChannelPlayerService
                        .PlayerIntentBuilder.playChannel(getContext(), channelId)
                        .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.image__media_play_pause, R.drawable
                        .ic__color_action__media_play__white);
            }
            // On API 11+ the theme's selectable background is resolved and applied to the three
            // buttons through setInt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                final int backgroundResourceId = ResourceUtils.resolveThemeAttribute(getContext(),
                        android.R.attr.selectableItemBackground);
                for (int viewId : new int[] {
                        R.id.image__media_volume_up, R.id.image__media_volume_down,
                        R.id.image__media_play_pause }) {
                    views.setInt(viewId, "setBackgroundResource", backgroundResourceId);
                }
            }
            appWidgetManager.updateAppWidget(appWidgetId, views);

            // The bitmap is the copy made in loadLogoBitmap, so recycling it frees only that copy.
            if (logoBitmap != null) {
                logoBitmap.recycle();
            }
        }

        /**
         * Loads the logo as a {@link Bitmap}.
         *
         * @return the loaded logo, or {@code null} if it could not be loaded in time.
         */
        private Bitmap loadLogoBitmap() {
            if (logoUri == null) {
                return null;
            }
            final AtomicBoolean done;
            final AtomicReference<Bitmap> logoBitmapReference;

            done = new AtomicBoolean(false);
            logoBitmapReference = new AtomicReference<>();
            // Asks the pipeline to decode the logo resized to a square whose side is the widget's
            // 1.5-cell minimum-width dimension.
            final ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(logoUri)
                    .setResizeOptions(new ResizeOptions(
                            getResources().getDimensionPixelSize(R.dimen.app_widget_min_width_1p5_cells),
                            getResources().getDimensionPixelSize(R.dimen.app_widget_min_width_1p5_cells)))
                    .build()
                    ;

            final DataSource<CloseableReference<CloseableImage>> dataSource
                    = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);

            // CallerThreadExecutor runs these callbacks on the thread that delivers the result,
            // not on this worker. The copy is needed because the delivered bitmap belongs to the
            // data source that is closed below.
            dataSource.subscribe(new BaseBitmapDataSubscriber() {
                @Override
                public void onNewResultImpl(Bitmap result) {
                    if (result != null) {
                        logoBitmapReference.set(result.copy(Bitmap.Config.ARGB_8888, false));
                    }
                    done.set(true);
                }

                @Override
                public void onFailureImpl(DataSource<CloseableReference<CloseableImage>> source) {
                    if (source != null) {
                        source.close();
                    }
                    done.set(true);
                }
            }, CallerThreadExecutor.getInstance());

            // Waits in 10 ms steps for up to 30000 ms; interrupt or timeout returns null, and the
            // finally block closes the data source on every exit.
            try {
                final long start = System.currentTimeMillis();
                while (!done.get()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        logger.error(e);
                        return null;
                    }
                    if (System.currentTimeMillis() - start >= 30000L) {
                        return null;
                    }
                }
            } finally {
                dataSource.close();
            }

            return logoBitmapReference.get();
        }
    }

    /**
     * Builds intents which ask this service to update app widgets.
     */
    public static class WidgetUpdateRequest extends WakeLockService.IntentBuilder {
        /**
         * Base of each request's data URI, with the app package as authority and the class name as
         * path.
         */
        private static final Uri baseUri = new Uri.Builder().authority("offline.radio.mexico")
                .appendPath(CLASS_NAME).build();

        /**
         * Creates an update request.
         *
         * @param context      the context
         * @param appWidgetIds list of app widget IDs that need updating
         * @return the new instance
         */
        public static WidgetUpdateRequest create(Context context, int... appWidgetIds) {
            // The data URI gets the action as a path segment and the IDs as a query parameter, so
            // requests for different ID sets are not equal under Intent.filterEquals; the IDs are
            // also put in the extra that the task reads.
            return new WidgetUpdateRequest(context, ACTION_UPDATE_APP_WIDGETS, baseUri.buildUpon()
                    .appendPath(ACTION_UPDATE_APP_WIDGETS)
                    .appendQueryParameter(EXTRA_APP_WIDGET_IDS, SqlUtils.join(',', new Object[]{ appWidgetIds }))
                    .build()).withWidgetIds(appWidgetIds);
        }

        private WidgetUpdateRequest(Context context, String action, Uri data) {
            super(context, RadioChannelPlayerAppWidgetsUpdaterService.class, action, data);
        }

        /**
         * Sets list of app widget IDs that need updating.
         *
         * @param appWidgetIds list of app widget IDs that need updating
         * @return this object
         */
        public <T extends WidgetUpdateRequest> T withWidgetIds(int... appWidgetIds) {
            // Replaces any earlier ID array on the intent.
            getIntent().putExtra(EXTRA_APP_WIDGET_IDS, appWidgetIds);
            // Unchecked cast: the caller picks T, and a wrong choice fails only at the call site.
            return (T) this;
        }
    }
}
