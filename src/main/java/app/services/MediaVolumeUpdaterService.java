/*
 * Raises or lowers the music stream volume by one step when the service is started with one of its
 * two actions, using intents built by MediaVolumeIntentBuilder. onStartCommand hands the
 * adjustment to executeTask as a Runnable, and the service opts out of holding a wake lock for
 * this work. Null intents and other actions go to the WakeLockService superclass.
 */
package app.services;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import bratania.android.wls.WakeLockService;

/**
 * Adjust media-volume.
 *
 */
public class MediaVolumeUpdaterService extends WakeLockService {

    /** Class tag. */
    private static final String TAG = MediaVolumeUpdaterService.class.getName();

    public static final String ACTION_ADJUST_MEDIA_VOLUME_UP = TAG + ".ADJUST_MEDIA_VOLUME_UP";
    public static final String ACTION_ADJUST_MEDIA_VOLUME_DOWN = TAG + ".ADJUST_MEDIA_VOLUME_DOWN";

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent == null)
            return super.onStartCommand(null, flags, startId);

        final String action = intent.getAction();
        // Both actions share one runnable: the captured action chooses between ADJUST_RAISE and
        // ADJUST_LOWER, and FLAG_SHOW_UI shows the system volume panel.
        if (ACTION_ADJUST_MEDIA_VOLUME_UP.equals(action) || ACTION_ADJUST_MEDIA_VOLUME_DOWN.equals(action))
            executeTask(new Runnable() {
                @Override
                public void run() {
                    final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                            ACTION_ADJUST_MEDIA_VOLUME_UP.equals(action) ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
                }
            });
        else
            return super.onStartCommand(intent, flags, startId);

        // Handled actions return START_NOT_STICKY, so a killed service is not recreated to repeat
        // a volume step.
        return START_NOT_STICKY;
    }// onStartCommand()

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean shouldHoldWakeLock() {
        // Returning false opts this service out of the wake lock that WakeLockService would
        // otherwise manage for its tasks.
        return false;
    }// shouldHoldWakeLock()

    /**
     * Intent builder for {@link MediaVolumeUpdaterService} to build valid {@link Intent}s for it.
     *
     */
    public static class MediaVolumeIntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Base data URI made from the app's authority with the class name as the first path
         * segment; each factory appends its own action as a further segment.
         */
        private static final Uri BASE_URI = new Uri.Builder()
                .authority("offline.radio.mexico")
                .appendPath(TAG)
                .build();

        /**
         * The action-specific data URI makes the up and down intents differ in data as well as
         * action, so PendingIntents built from them stay distinct.
         */
        public static MediaVolumeIntentBuilder forVolumeUp(Context context) {
            return new MediaVolumeIntentBuilder(context,
                    ACTION_ADJUST_MEDIA_VOLUME_UP,
                    BASE_URI.buildUpon().appendPath(ACTION_ADJUST_MEDIA_VOLUME_UP).build());
        }// forVolumeUp()

        public static MediaVolumeIntentBuilder forVolumeDown(Context context) {
            return new MediaVolumeIntentBuilder(context,
                    ACTION_ADJUST_MEDIA_VOLUME_DOWN,
                    BASE_URI.buildUpon().appendPath(ACTION_ADJUST_MEDIA_VOLUME_DOWN).build());
        }// forVolumeDown()

        private MediaVolumeIntentBuilder(Context context, String action, Uri data) {
            super(context, MediaVolumeUpdaterService.class, action, data);
        }// MediaVolumeIntentBuilder()

    }// MediaVolumeIntentBuilder

}
