package pellarex.android.rssnews.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import bratania.android.wls.ServiceTask;
import bratania.android.wls.WakeLockService;

/**
 * Extends this class to run {@link ForegroundTask}.
 * 
 */
public class ForegroundService extends WakeLockService
{

    /**
     * A task which can show a foreground notification while it runs.
     */
    protected abstract class ForegroundTask extends ServiceTask
    {

        /**
         * Large icon of the current notification.
         */
        private Bitmap bmpLargeIcon;

        /**
         * Constructor.
         */
        public ForegroundTask(final Intent intent, final int flags, final int startId)
        {
            super(intent, flags, startId);
        }// Constructor

        /**
         * Constructor.
         */
        public ForegroundTask(final Intent intent, final int flags)
        {
            super(intent, flags);
        }// Constructor

        /**
         * Constructor.
         */
        public ForegroundTask(final Intent intent)
        {
            super(intent);
        }// Constructor

        /**
         * 
         * 
         * @param notificationId
         *            id of the notification.
         * @param notificationIcon
         *            small icon resource ID, or {@code 0} for none.
         * @param contentIntent
         *            a {@code PendingIntent} for the notification.
         * @param tickerText
         *            the text that flows by in the status bar when the
         *            notification first activates.
         * @param contentTitle
         *            the title of the notification in the drawer.
         * @param contentText
         *            the message text that you want to display.
         */
        protected void startForeground(final int notificationId, final int notificationIcon,
                final PendingIntent contentIntent, final CharSequence tickerText,
                final CharSequence contentTitle, final CharSequence contentText)
        {
            final Bitmap oldBmpLargeIcon = bmpLargeIcon;

            final Drawable drawable =
                    ForegroundService.this.getApplicationInfo().loadIcon(
                            ForegroundService.this.getPackageManager());
            bmpLargeIcon =
                    Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bmpLargeIcon);
            drawable.setBounds(0, 0, bmpLargeIcon.getWidth(), bmpLargeIcon.getHeight());
            drawable.draw(canvas);

            final NotificationCompat.Builder b =
                    new NotificationCompat.Builder(ForegroundService.this.getContext()).setContentIntent(contentIntent).setContentTitle(contentTitle)
                            .setContentText(contentText).setAutoCancel(false).setWhen(System.currentTimeMillis()).setOngoing(true);
            if (!TextUtils.isEmpty(tickerText))
                b.setTicker(tickerText);
            if (bmpLargeIcon != null)
                b.setLargeIcon(bmpLargeIcon);
            if (notificationIcon != 0)
                b.setSmallIcon(notificationIcon);

            ForegroundService.this.startForeground(notificationId, b.build());

            if (oldBmpLargeIcon != null)
                oldBmpLargeIcon.recycle();
        }// startForeground()

        /**
         * Stops foreground mode, removes the notification and recycles the
         * large icon.
         */
        protected void stopForeground()
        {
            ForegroundService.this.stopForeground(true);
            final Bitmap bmpLargeIcon = this.bmpLargeIcon;
            this.bmpLargeIcon = null;
            if (bmpLargeIcon != null)
                bmpLargeIcon.recycle();
        }// stopForeground()
    }// class ForegroundTask
}// class ForegroundService
