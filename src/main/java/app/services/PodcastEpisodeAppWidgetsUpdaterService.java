/*
 * Refreshes podcast-episode home-screen widgets for the widget IDs carried in a start intent. For
 * each widget, a task reads the episode assigned to that widget from the content provider, joins
 * in the podcast title, and rebuilds a 4x1 RemoteViews layout with artwork, titles, volume buttons
 * and a play/pause button. The task first binds to RadioChannelPlayerService and waits up to five
 * seconds for its binder, whose callback reports the playing episode and radio state; these decide
 * whether the button pauses or plays. The finally block unregisters the callback and unbinds, then
 * sends the post pending intents unless the task was interrupted or cancelled.
 */
package app.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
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

import com.brideria.radiostreams.core.radio.Radio;

import bratania.android.wls.RadioChannelsUpdaterBinder;
import bratania.android.wls.ServiceCallback;
import bratania.android.wls.WakeLockService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import offline.radio.mexico.R;

/**
 * Updates app-widgets for podcast episodes. Note that, this class is final.
 *
 */
public final class PodcastEpisodeAppWidgetsUpdaterService extends WakeLockService {

  /**
   * The fully qualified class name prefixes the action and extra keys below, which keeps them
   * distinct from keys used by other components.
   */
  private static final String CLASS_NAME = PodcastEpisodeAppWidgetsUpdaterService.class.getName();

  /**
   * Updates the specified app-widgets.
   *
   * @see #EXTRA_APP_WIDGET_IDS
   */
  public static final String ACTION_UPDATE_APP_WIDGETS = CLASS_NAME + ".UPDATE_APP_WIDGETS";
  /**
   * Specifies app-widget IDs need updating.
   *
   * @see #ACTION_UPDATE_APP_WIDGETS
   */
  public static final String EXTRA_APP_WIDGET_IDS = CLASS_NAME + ".APP_WIDGET_IDS";

  private final bratania.android.log.Logger log = App.createLogger("PodcastEpisodeAppWidgetsUpdaterService");

  /**
   * Tells the base WakeLockService not to hold a wake lock while this service's tasks run.
   */
  @Override
  protected boolean shouldHoldWakeLock() {
    return false;
  }//shouldHoldWakeLock()

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent has no action to inspect, so the base class handles it.
    if (intent == null) return super.onStartCommand(intent, flags, startId);

    String action = intent.getAction();
    int                                                    result = START_NOT_STICKY;

    // Only the update action is handled here, by queuing a task through executeTask.
    // START_NOT_STICKY keeps the system from restarting the service for this command after it is
    // killed.
    if (ACTION_UPDATE_APP_WIDGETS.equals(action)) {
      result = START_NOT_STICKY;
      executeTask(new WidgetUpdateTask(intent, flags, startId));

    } else result = super.onStartCommand(intent, flags, startId);

    return result;
  }//onStartCommand()

  /** Builds an {@link Intent} to be start {@link PodcastEpisodeAppWidgetsUpdaterService}. */
  public static class WidgetUpdateIntentBuilder extends WakeLockService.IntentBuilder {

    /**
     * The path segment is used as is; the action path and ID query below are appended to this
     * base.
     */
    private static final Uri BASE_URI = new Uri.Builder().authority("offline.radio.mexico")
                                                         .appendPath("_0bfea726_0129_4c11_a6e5_ff7a6ec33d66").build();

    /**
     * Creates a new {@code WidgetUpdateIntentBuilder} object.
     *
     * @param  context      context to build the target component.
     * @param  appWidgetIds IDs of app-widgets to update.
     * @return the builder.
     */
    public static WidgetUpdateIntentBuilder create(Context context, int... appWidgetIds) {
      // The action and the joined IDs are put into the data URI, so intents built for different
      // widget sets do not compare equal under Intent.filterEquals and do not collapse into one
      // PendingIntent. The int-array extra set by withWidgetIds is the value the task actually
      // reads.
      return new WidgetUpdateIntentBuilder(
          context,
          ACTION_UPDATE_APP_WIDGETS,
          BASE_URI.buildUpon().appendPath(ACTION_UPDATE_APP_WIDGETS)
                  .appendQueryParameter(EXTRA_APP_WIDGET_IDS,
                      bratania.android.simpleprovider.utils.SqlUtils.join(',', new Object[] { appWidgetIds })).build())
          .withWidgetIds(appWidgetIds);
    }//create()

    /**
     * Private so that callers go through create, which always fills in the action, data URI and
     * IDs.
     */
    private WidgetUpdateIntentBuilder(Context context, String action, Uri data) {
      super(context, PodcastEpisodeAppWidgetsUpdaterService.class, action, data);
    }//constructor

    /**
     * Sets IDs of widgets need to update.
     *
     * @param  widgetIds IDs of widget needs to update.
     * @return this builder.
     */
    public <T extends WidgetUpdateIntentBuilder> T withWidgetIds(int... widgetIds) {
      // Replaces any earlier value. The unchecked cast lets subclasses keep chaining with their
      // own type.
      getIntent().putExtra(EXTRA_APP_WIDGET_IDS, widgetIds);
      //noinspection unchecked
      return (T) this;
    }//withWidgetIds()

  }//WidgetUpdateIntentBuilder

  /**
   * Fields hold per-run state. loadEpisode writes episodeId, the titles and imageUri, and
   * updateWidget reads them, so for each widget the two must run in that order.
   */
  private final class WidgetUpdateTask extends bratania.android.wls.ServiceTask implements ServiceConnection {

    /**
     * Volatile because onServiceConnected and onServiceDisconnected write it on the main thread
     * while the loop in run polls it.
     */
    private volatile RadioChannelsUpdaterBinder playerService;
    private Radio.RadioState           playerState;
    private AppWidgetManager           appWidgetManager;
    private Uri                        imageUri;
    private CharSequence               episodeTitle, podcastTitle;
    /**
     * Minus one means no code has been received yet. For the episode IDs it means no episode.
     */
    private int                        lastPlayerState = -1;
    private long                       episodeId = -1, playingEpisodeId = -1;

    private final ServiceCallback playerCallback = new ServiceCallback.Stub() {

      @Override
      public void onStateChanged(int code) throws RemoteException {
        // Stored before the switch so that onPlayerStateUpdate sees the code that triggered it.
        lastPlayerState = code;
        // Code -2 makes the callback fetch the current state bundle from the binder. Code -1
        // clears the playing episode, so widgets show the play button.
        switch (code) {
          case -2:
            onPlayerStateUpdate(playerService.getState("PLAYER_STATE"));
            break;
          case -1:
            playingEpisodeId = -1;
            break;
        }//switch
      }//onStateChanged()

      @Override
      public void onMessageReceived(Message data) throws RemoteException {
        // A message with what == 0 carries the same kind of state bundle as the fetched one.
        switch (data.what) {
          case 0:
            onPlayerStateUpdate(data.getData());
            break;
        }//switch
      }//onMessageReceived()

      private void onPlayerStateUpdate(Bundle data) {
        // A bundle counts only while the last state code was -2. Otherwise both fields reset. For
        // example, after onStateChanged(-1) a what==0 message leaves playingEpisodeId at -1 and
        // playerState null.
        final boolean isRelevant = data != null && lastPlayerState == -2;
        playingEpisodeId = isRelevant ? data.getLong(RadioChannelPlayerService.EXTRA_EPISODE_ID, -1) : -1;
        playerState = isRelevant ? (Radio.RadioState) data.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE) : null;
      }//onPlayerStateUpdate()

    };//playerCallback

    public WidgetUpdateTask(Intent intent, int flags, int startId) {
      super(intent, flags, startId);
    }//constructor

    @Override
    public void run() {
      // BIND_AUTO_CREATE starts the player service if it is not running, so the binder can arrive.
      bindService(new Intent(getContext(), RadioChannelPlayerService.class), this, BIND_AUTO_CREATE);

      // Polls every 10 ms for at most 5000 ms. If no binder arrives, playingEpisodeId stays -1 and
      // playerState null, so every widget gets the play button.
      long start = System.currentTimeMillis();
      while (playerService == null) {
        try {
          Thread.sleep(10);
        } catch (InterruptedException e) {
          log.error(e);
          break;
        }//try..catch
        if (System.currentTimeMillis() - start >= 5000) break;// at most 5 seconds
      }//while

      try {
        int[] appWidgetIds = getIntent().getIntArrayExtra(EXTRA_APP_WIDGET_IDS);
        // Returning here still runs the finally block, so the service is unbound even when no IDs
        // were given.
        if (appWidgetIds == null) return;

        appWidgetManager = AppWidgetManager.getInstance(getContext());

        for (int appWidgetId : appWidgetIds) {
          loadEpisode(appWidgetId);
          updateWidget(appWidgetId);
          // An interrupt leaves the remaining widgets unchanged.
          if (Thread.currentThread().isInterrupted()) break;
        }//for
      } finally {
        try {
          // The callback is unregistered before unbinding. Any failure is only logged so that the
          // pending-intent step below is still reached.
          if (playerService != null) playerService.unregisterCallback(playerCallback);
          unbindService(this);
        } catch (Throwable t) {
          log.error(t);
        }//try..catch

        if (!isInterrupted() && !isCancelled()) sendPostPendingIntents();
      }//try
    }//run()

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder is stored before registration, so the wait loop in run ends even if
      // registerCallback throws.
      playerService = RadioChannelsUpdaterBinder.Stub.asInterface(service);
      try {
        playerService.registerCallback(playerCallback);
      } catch (RemoteException e) {
        PodcastEpisodeAppWidgetsUpdaterService.this.log.error(e);
      }//try..catch
    }//onServiceConnected()

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Clearing it makes the finally block in run skip unregisterCallback.
      playerService = null;
    }//onServiceDisconnected()

    private void loadEpisode(int appWidgetId) {
      // The first query reads the episode_id stored for this widget. A missing row or null cursor
      // sets episodeId to -1.
      Cursor c = getContentResolver().query(
          bratania.android.simpleprovider.SimpleProviderUtils.getContentItemUri(getContext(), RadioChannelsProvider.class,
              RadioChannelsProvider.PodcastEpisodeAppWidgetTable.class, appWidgetId),
          new String[] { "episode_id" },
          null,
          null,
          null);
      try {
        if (c != null && c.moveToFirst()) episodeId = c.getLong(c.getColumnIndex("episode_id"));
        else episodeId = -1;
      } finally {
        if (c != null) c.close();
      }//try..finally

      // The second query sends a full SELECT in the selection argument, together with the raw-SQL
      // query parameter. Because of the inner join, an episode whose podcast row is missing
      // returns no row, and all fields are cleared.
      c = getContentResolver().query(
          bratania.android.simpleprovider.SimpleProviderUtils.getContentItemUri(getContext(), RadioChannelsProvider.class,
              RadioChannelsProvider.PodcastEpisodeTable.class, episodeId)
              .buildUpon()
              .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.use_raw_sql",
                  bratania.android.simpleprovider.SimpleProviderUtils.PARAM_VALUE_ENABLED).build(),
          null,
          bratania.android.simpleprovider.utils.SqlUtils.join(
              "SELECT", "podcast_episodes.*", ',', "podcasts.title", "AS", "_0bfea726_0129_4c11_a6e5_ff7a6ec33d66__podcast_title",
              "FROM", "podcast_episodes",
              "INNER", "JOIN", "podcasts", "ON", "podcast_episodes.podcast_id", '=',
              "podcasts._id",
              "WHERE", "podcast_episodes._id", '=', episodeId),
          null,
          null);
      try {
        if (c != null && c.moveToFirst()) {
          episodeTitle = c.getString(c.getColumnIndex("title"));
          podcastTitle = c.getString(c.getColumnIndex("_0bfea726_0129_4c11_a6e5_ff7a6ec33d66__podcast_title"));
          final String s = c.getString(c.getColumnIndex("image_uri"));
          // A null or empty image_uri gives a null imageUri, which makes updateWidget use the
          // default podcast icon.
          imageUri = TextUtils.isEmpty(s) ? null : Uri.parse(s);
        } else {
          // The values are reset so that data from the previous widget in the loop is not shown on
          // this one.
          imageUri = null;
          episodeTitle = podcastTitle = null;
        }//if..else
      } finally {
        if (c != null) c.close();
      }//try..finally
    }//loadEpisode()

    private void updateWidget(int appWidgetId) {
      // getAppWidgetInfo returns null for an ID not bound to any widget, and such IDs are skipped.
      if (AppWidgetManager.getInstance(getContext()).getAppWidgetInfo(appWidgetId) == null) return;

      RemoteViews rv = new RemoteViews("offline.radio.mexico", R.layout.app_widget__podcast_episode__4x1);
      Bitmap imageBitmap = null;
      // With an image URI but a failed or null load, the image view keeps whatever the layout
      // defines.
      if (imageUri == null) rv.setImageViewResource(R.id.image__logo, R.drawable.ic__podcast);
      else try {
        imageBitmap = loadImageBitmap();
        if (imageBitmap != null) rv.setImageViewBitmap(R.id.image__logo, imageBitmap);
      } catch (Throwable t) {
        log.error(t);
      }//try..catch

      rv.setTextViewText(R.id.text__title, episodeTitle);
      rv.setTextViewText(R.id.text__sub_title, podcastTitle);

      // Every widget uses request code 0 with FLAG_UPDATE_CURRENT, so equal intents share one
      // PendingIntent and its extras are refreshed.
      rv.setOnClickPendingIntent(R.id.root, new MainActivity.ActivityNavigator(getContext()).prepare().createPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
      rv.setOnClickPendingIntent(
          R.id.image__media_volume_up,
          MediaVolumeUpdaterService.MediaVolumeIntentBuilder.forVolumeUp(getContext())//
              .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
      rv.setOnClickPendingIntent(
          R.id.image__media_volume_down,
          MediaVolumeUpdaterService.MediaVolumeIntentBuilder.forVolumeDown(getContext())//
              .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
      // Pause is offered only when this widget's episode is the one playing and the state is
      // playing, buffering or connecting. Otherwise the button starts this widget's episodeId.
      if (playingEpisodeId == episodeId && (
          playerState == Radio.RadioState.RADIO_STATE_PLAYING ||
              playerState == Radio.RadioState.RADIO_STATE_BUFFERING ||
              playerState == Radio.RadioState.RADIO_STATE_CONNECTING)) {
        rv.setOnClickPendingIntent(
            R.id.image__media_play_pause,
            RadioChannelPlayerService.PlayerIntentBuilder.pausePlayer(getContext())
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        rv.setImageViewResource(R.id.image__media_play_pause, R.drawable.ic__color_action__media_pause__white);
      } else {
        rv.setOnClickPendingIntent(
            R.id.image__media_play_pause,
            RadioChannelPlayerService.PlayerIntentBuilder.playEpisode(getContext(), episodeId)
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        rv.setImageViewResource(R.id.image__media_play_pause, R.drawable.ic__color_action__media_play__white);
      }//if..else

      // The selectableItemBackground theme attribute is resolved to a resource ID and applied to
      // the three buttons through setBackgroundResource.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        final int background = bratania.android.util.ResourceUtils.resolveThemeAttribute(getContext(), android.R.attr.selectableItemBackground);
        for (int id : new int[] { R.id.image__media_volume_up, R.id.image__media_volume_down, R.id.image__media_play_pause })
          rv.setInt(id, "setBackgroundResource", background);
      }//if

      appWidgetManager.updateAppWidget(appWidgetId, rv);
      // The copy made in loadImageBitmap is recycled only after the views have been handed to the
      // manager.
      if (imageBitmap != null) imageBitmap.recycle();
    }//updateWidget()

    /**
     * Blocks the calling thread on a Fresco pipeline fetch, resized to a square of the 1.5-cell
     * minimum width. The subscriber runs on the caller-thread executor and sets done. The method
     * returns null on failure, on interrupt, or after 30 seconds.
     */
    private Bitmap loadImageBitmap() {
      if (imageUri == null) return null;

      final AtomicBoolean done = new AtomicBoolean(false);
      final AtomicReference<Bitmap> bmp = new AtomicReference<>();
      com.facebook.imagepipeline.request.ImageRequest imageRequest = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(imageUri)
          .setResizeOptions(new com.facebook.imagepipeline.common.ResizeOptions(//
              getResources().getDimensionPixelSize(R.dimen.app_widget_min_width_1p5_cells),
              getResources().getDimensionPixelSize(R.dimen.app_widget_min_width_1p5_cells))) //
          .build();
      com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> ds =
          com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);
      ds.subscribe(
          new com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(Bitmap bitmap) {
              // The decoded bitmap belongs to a pipeline reference that is released when the data
              // source closes, so a copy is kept instead.
              if (bitmap != null) bmp.set(bitmap.copy(Bitmap.Config.ARGB_8888, false));
              done.set(true);
            }//onNewResultImpl()

            @Override
            public void onFailureImpl(com.facebook.datasource.DataSource dataSource) {
              if (dataSource != null) dataSource.close();// IMPORTANT
              done.set(true);
            }//onFailureImpl()

          },
          com.facebook.common.executors.CallerThreadExecutor.getInstance());

      try {
        long start = System.currentTimeMillis();
        while (!done.get()) {
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            log.error(e);
            return null;
          }//try..catch

          if (System.currentTimeMillis() - start >= 30000) return null;// at most 30 seconds
        }//while
      } finally {
        // The data source is closed on every exit path, including timeout and interrupt.
        ds.close();// IMPORTANT
      }//try..finally
      return bmp.get();
    }//loadImageBitmap()

  }//WidgetUpdateTask

}//PodcastEpisodeAppWidgetsUpdaterService
