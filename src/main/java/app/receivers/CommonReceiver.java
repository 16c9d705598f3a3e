/*
 * Reacts to four broadcasts: device boot, its own internal radio-channel update action, package
 * replacement, and phone call state changes. On boot it registers the repeating 05:00 update alarm
 * through scheduleDailyUpdate and starts two JobService jobs. That alarm later delivers the
 * internal action back to this receiver, which then starts an all-regions channel update from the
 * server. A replacement of the app's own package refreshes channel and podcast data, and a return
 * to idle call state schedules resuming the last played channel.
 */
package app.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import app.App;
import app.services.JobService;
import app.services.PodcastUpdaterService;
import app.services.RadioChannelPlayerService;
import app.services.RadioChannelsUpdaterService;

import bratania.android.log.Logger;
import bratania.android.wls.CommandReceiver;
import bratania.android.wls.WakeLockService;

import java.util.Calendar;
import java.util.UUID;

/**
 * Handles following cases:
 * <ul>
 * <li>Handle {@link Intent#ACTION_BOOT_COMPLETED} to do any necessary works.</li>
 * <li>Update radio channel database periodically.</li>
 * </ul>
 */
public final class CommonReceiver extends BroadcastReceiver {

    /** Class tag. */
    private static final String TAG = CommonReceiver.class.getName();
    /** Class logger. */
    private final Logger logger = App.createLogger("CommonReceiver");

    /**
     * Internal action used to update radio channel database.
     */
    private static final String UPDATE_RADIO_CHANNELS_ACTION = TAG + ".INTERNAL.UPDATE_RADIO_CHANNELS";

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without an action matches no branch and is ignored, because each comparison
        // calls equals on the constant.
        final String intentAction = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(intentAction)) {
            // Alarms do not survive a reboot, so the repeating update alarm is registered again
            // here; the two jobs rebuild the app-use reminder alarm and the radio schedule alarms.
            scheduleDailyUpdate(context);
            JobService.JobIntentBuilder.appUseReminderUpdaterIntent(context).start();
            JobService.JobIntentBuilder.alarmsUpdaterForRadioSchedulesIntent(context).start();

        } else if (UPDATE_RADIO_CHANNELS_ACTION.equals(intentAction)) {
            // The wake lock is acquired with a 10-second timeout before the updater starts, so the
            // device stays awake while the alarm-triggered work is handed to the service.
            WakeLockService.acquireWakeLock(context, TAG, 10 * DateUtils.SECOND_IN_MILLIS);
            RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(context)
                    .setAlwaysUpdateFromServer(true).setUpdateOnAllAvailableNetworks(true)
                    .start();

        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intentAction)) {
            // For package broadcasts the intent data is a package URI whose scheme-specific part
            // is the package name; a missing URI yields null, which fails the check below.
            final String appPackage = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
            if ("offline.radio.mexico".equals(appPackage)) {
                logger.info("#onReceive() >> " + intent + " >> starting RadioChannelsUpdaterService & PodcastUpdaterService to update databases...");
                RadioChannelsUpdaterService.IntentBuilder.newAllRegionsUpdater(context)
                        .setUpdateOnAllAvailableNetworks(true).start();
                PodcastUpdaterService.IntentBuilder.newAllPodcastsUpdater(context).start();
            }

        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intentAction)) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only a return to idle triggers anything, and ringing or off-hook states are ignored.
            // The resume command is scheduled one second from now under a fresh random UUID, so
            // each idle event gets its own entry.
            if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                CommandReceiver.schedule(context, RadioChannelPlayerService.PlayerIntentBuilder.resumeLastPlay(context)
                                .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT),
                        UUID.randomUUID(), System.currentTimeMillis() + DateUtils.SECOND_IN_MILLIS, 3 * DateUtils.SECOND_IN_MILLIS);
        }
    }

    /**
     * Schedules the radio channel update at 05:00, repeating every two days.
     *
     * @param context
     *         the context.
     */
    public static void scheduleDailyUpdate(Context context) {
        // Example: called at 06:30, the calendar becomes today 05:00:00.000, which has already
        // passed, so one day is added and the first alarm fires tomorrow at 05:00; called at
        // 04:00, it fires today at 05:00.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 5);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis())
            calendar.add(Calendar.MILLISECOND, (int) DateUtils.DAY_IN_MILLIS);
        // Request code 0, the same action and FLAG_CANCEL_CURRENT make each call replace the
        // previously issued PendingIntent, and setRepeating with a matching PendingIntent replaces
        // the earlier alarm rather than adding a second one.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, CommonReceiver.class).setAction(UPDATE_RADIO_CHANNELS_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the wall-clock time; the interval is two days, so the
        // update runs at 05:00 every other day.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 2 * AlarmManager.INTERVAL_DAY, pendingIntent);
    }// scheduleDailyUpdate()

}
