package bratania.android.wls;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import bratania.android.intent.ServiceIntentBuilder;

/**
 * Posts a notification when its command comes, e.g. as a post pending intent of another command.
 */
public class NotifService extends Service {

    private static final String CLASS_NAME = NotifService.class.getName();
    private static final String ACTION_SHOW_NOTIFICATION = CLASS_NAME + ".SHOW_NOTIFICATION";
    private static final String EXTRA_NOTIFICATION = CLASS_NAME + ".NOTIFICATION";
    private static final String EXTRA_NOTIFICATION_ID = CLASS_NAME + ".NOTIFICATION_ID";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_SHOW_NOTIFICATION.equals(intent.getAction())) {
            final Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
            if (notification != null)
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                        .notify(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0), notification);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the commands of {@link NotifService}.
     */
    public static class IntentBuilder extends ServiceIntentBuilder {

        /**
         * @param context      the context.
         * @param notification the notification to post.
         * @param id           its ID for {@link NotificationManager#notify(int, Notification)}.
         * @return the builder.
         */
        public static IntentBuilder showNotification(Context context, Notification notification, int id) {
            final IntentBuilder builder = new IntentBuilder(context);
            builder.getIntent().setAction(ACTION_SHOW_NOTIFICATION)
                    .putExtra(EXTRA_NOTIFICATION, notification)
                    .putExtra(EXTRA_NOTIFICATION_ID, id);
            return builder;
        }

        private IntentBuilder(Context context) {
            super(context, NotifService.class);
        }
    }
}
