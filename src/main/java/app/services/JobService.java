/*
 * Runs scheduled background jobs inside a WakeLockService: onStartCommand maps each action to a
 * ServiceTask subclass and hands it to executeTask, while JobIntentBuilder produces the intents
 * and PendingIntents that carry those actions. Several jobs feed each other. The reminder updater
 * sets a weekly alarm whose PendingIntent starts the reminder job, and the radio schedule alarm
 * updater schedules one runner per enabled schedule plus a rerun of itself at the earliest of
 * those times. The ad settings job fetches JSON from the configured server into AppSettings, and
 * tasks finish by calling sendPostPendingIntents unless interrupted, cancelled or, in some jobs,
 * ended early.
 */
package app.services;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import app.App;
import app.activities.MainActivity;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;
import app.utils.TimeUtils;

import bratania.android.log.Logger;
import bratania.android.net.NetworkUtils;
import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.services.CPOExecutor;
import bratania.android.simpleprovider.utils.OperationBuilders;
import bratania.android.simpleprovider.utils.SqlUtils;
import bratania.android.wls.CommandReceiver;
import bratania.android.wls.ServiceTask;
import bratania.android.wls.WakeLockService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;

import offline.radio.mexico.R;

import org.json.JSONObject;

/**
 * Central service to handle scheduled jobs.
 *
 */
public final class JobService extends WakeLockService {

    /** Class name, used as prefix of actions and extras. */
    private static final String CLASS_NAME = JobService.class.getName();

    /** Action to update user-reminder for using the app. */
    public static final String ACTION_UPDATE_APP_USE_REMINDER = CLASS_NAME + ".UPDATE_APP_USE_REMINDER";
    /** Action to remind user to use the app. */
    public static final String ACTION_REMIND_USER_TO_USE_APP = CLASS_NAME + ".REMIND_USER_TO_USE_APP";

    /** Action to update alarms for radio schedules. */
    public static final String ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES = CLASS_NAME + ".UPDATE_ALARMS_FOR_RADIO_SCHEDULES";
    /** Action to run a radio schedule. */
    public static final String ACTION_RUN_RADIO_SCHEDULE = CLASS_NAME + ".RUN_RADIO_SCHEDULE";
    /** Extra: radio schedule ID. */
    public static final String EXTRA_RADIO_SCHEDULE_ID = CLASS_NAME + ".RADIO_SCHEDULE_ID";

    /** Action to update Ad settings (frequency, interval, and so on). */
    public static final String ACTION_UPDATE_AD_SETTINGS = CLASS_NAME + ".UPDATE_AD_SETTINGS";

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // A null intent, which a restarted service can receive, is passed straight to the
        // superclass rather than dispatched.
        if (intent == null)
            return super.onStartCommand(null, flags, startId);

        // Each recognised action runs its job through executeTask and returns START_NOT_STICKY, so
        // the system does not recreate the service after a kill just to redo these jobs; unknown
        // actions fall through to the superclass.
        final String action = intent.getAction();
        if (ACTION_UPDATE_APP_USE_REMINDER.equals(action)) {
            executeTask(new AppUseReminderUpdater(intent, flags, startId));
            return START_NOT_STICKY;
        }

        if (ACTION_REMIND_USER_TO_USE_APP.equals(action)) {
            executeTask(new AppUseReminder(intent, flags, startId));
            return START_NOT_STICKY;
        }

        if (ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES.equals(action)) {
            executeTask(new AlarmsUpdaterForRadioSchedules(intent, flags, startId));
            return START_NOT_STICKY;
        }

        if (ACTION_RUN_RADIO_SCHEDULE.equals(action)) {
            executeTask(new RadioScheduleRunner(intent, flags, startId));
            return START_NOT_STICKY;
        }

        if (ACTION_UPDATE_AD_SETTINGS.equals(action)) {
            executeTask(new AdSettingsUpdater(intent, flags, startId));
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }// onStartCommand()

    /**
     * Intent builder for building {@link Intent}s to start {@link JobService}.
     *
     */
    public static final class JobIntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * Every builder turns on automatic URI building for pending intents, and all the public
         * factories below pass null data.
         */
        private JobIntentBuilder(Context context, String action, Uri data) {
            super(context, JobService.class, action, data);
            setAutoBuildUriForPendingIntent(true);
        }// JobIntentBuilder()

        public static JobIntentBuilder appUseReminderUpdaterIntent(Context context) {
            return new JobIntentBuilder(context, ACTION_UPDATE_APP_USE_REMINDER, null);
        }// appUseReminderUpdaterIntent()

        public static JobIntentBuilder appUseReminderIntent(Context context) {
            return new JobIntentBuilder(context, ACTION_REMIND_USER_TO_USE_APP, null);
        }// appUseReminderIntent()

        public static JobIntentBuilder alarmsUpdaterForRadioSchedulesIntent(Context context) {
            return new JobIntentBuilder(context, ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES, null);
        }// alarmsUpdaterForRadioSchedulesIntent()

        /**
         * The schedule ID travels as a long extra; RadioScheduleRunner reads it back with -1 as
         * the missing-value default.
         */
        public static JobIntentBuilder radioScheduleIntent(Context context, long radioScheduleId) {
            return new JobIntentBuilder(context, ACTION_RUN_RADIO_SCHEDULE, null)
                    .setRadioScheduleId(radioScheduleId);
        }// radioScheduleIntent()

        public static JobIntentBuilder adSettingsUpdaterIntent(Context context) {
            return new JobIntentBuilder(context, ACTION_UPDATE_AD_SETTINGS, null);
        }// adSettingsUpdaterIntent()

        /**
         * The unchecked cast lets the caller receive the builder as whatever subtype it expects,
         * so chained calls keep their static type; a second call overwrites the previous ID under
         * the same extra key.
         */
        public <T extends JobIntentBuilder> T setRadioScheduleId(long radioScheduleId) {
            getIntent().putExtra(EXTRA_RADIO_SCHEDULE_ID, radioScheduleId);
            return (T) this;
        }// setRadioScheduleId()

    }// JobIntentBuilder

    /**
     * Job: Set a repeating alarm to remind user of using the app, a week after the last use.
     *
     */
    private final class AppUseReminderUpdater extends ServiceTask {

        private final Logger logger = App.createLogger("AppUseReminderUpdater");

        public AppUseReminderUpdater(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }// AppUseReminderUpdater()

        @Override
        public void run() {
            try {
                // Zero or negative means no recorded last use, so no reminder alarm is set and
                // post pending intents are not sent.
                long lastAppUse = AppSettings.getLastAppUse(getContext());
                if (lastAppUse <= 0)
                    return;

                final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                // Example: a last use at noon on day 10 gives a first alarm at noon on day 17,
                // then one every 7 days after that.
                lastAppUse += AlarmManager.INTERVAL_DAY * 7;/* A week later. */
                logger.info("setting an alarm to remind user to use app at: " + new Date(lastAppUse));
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, lastAppUse, AlarmManager.INTERVAL_DAY * 7,
                        JobIntentBuilder.appUseReminderIntent(getContext()).buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT));

            } catch (Throwable error) {
                // Any failure here is logged, and the task returns without sending its post
                // pending intents.
                logger.error(error);
                return;
            }

            // Only interruption is checked here, not cancellation, before the post pending intents
            // are sent.
            if (!isInterrupted())
                sendPostPendingIntents();
        }// run()

    }// AppUseReminderUpdater

    /**
     * Job: Remind user to use the application.
     *
     */
    private final class AppUseReminder extends ServiceTask {

        /**
         * The tag is this inner class's name and the ID is fixed at 0, so every reminder posts
         * under the same tag and ID pair and replaces any reminder still showing.
         */
        private final String TAG = getClass().getName();
        private final String NOTIFICATION_TAG = TAG;
        private final int NOTIFICATION_ID = 0;
        private final Logger logger = App.createLogger("AppUseReminder");

        public AppUseReminder(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }// AppUseReminder()

        @Override
        public void run() {
            try {
                final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                // Tapping the notification opens MainActivity through its navigator;
                // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent and updates its
                // extras.
                PendingIntent pendingIntent = new MainActivity.ActivityNavigator(getContext())
                        .prepare()
                        .createPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                final String contentMsg = getString(R.string.ps__remind_user_to_use_app, getString(R.string.app_name));
                // The vibrate pattern {0, 500} means no initial delay and 500 ms of vibration;
                // auto-cancel removes the notification once it is tapped.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext())
                        .setTicker(contentMsg)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(contentMsg)
                        .setSmallIcon(R.drawable.ic__stat__main)
                        .setLargeIcon(bitmap)
                        .setWhen(System.currentTimeMillis())
                        .setCategory("reminder")
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setVibrate(new long[]{0, 500})
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

                // The default notification sound can be null when none is configured, in which
                // case the notification is posted without a sound.
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (soundUri != null)
                    builder.setSound(soundUri);

                final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIFICATION_TAG, NOTIFICATION_ID, builder.build());

                bitmap.recycle();

            } catch (Throwable error) {
                logger.error(error);
                return;
            }

            if (!isInterrupted())
                sendPostPendingIntents();
        }// run()

    }// AppUseReminder

    /**
     * Job: Update alarms for radio schedules, then schedule itself again at the nearest alarm time.
     *
     */
    private final class AlarmsUpdaterForRadioSchedules extends ServiceTask {

        /**
         * Fixed command ID used for this job's own rerun; each schedule alarm appends "." and its
         * row ID, so the updater and every schedule are registered under distinct IDs.
         */
        private final String COMMAND_ID = "2e49a1a5-32b7-4ab9-9ba0-f09bbfb44e99";
        private final Logger logger = App.createLogger("AlarmsUpdaterForRadioSchedules");

        public AlarmsUpdaterForRadioSchedules(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }// AlarmsUpdaterForRadioSchedules()

        @Override
        public void run() {
            if (!scheduleAlarms())
                return;

            // Post pending intents follow the scheduling pass unless the task was interrupted or
            // cancelled.
            if (!isInterrupted() && !isCancelled())
                sendPostPendingIntents();
        }// run()

        /** @return {@code true} when done. */
        private boolean scheduleAlarms() {
            // Only rows with enabled = 1 are read; SqlUtils.join builds the selection from the
            // column, operator and value.
            Cursor cursor = getContentResolver().query(SimpleProviderUtils.getContentUri(getContext(),
                            RadioChannelsProvider.class, RadioChannelsProvider.ScheduleTable.class), null,
                    SqlUtils.join(new Object[]{"enabled", '=', 1}), null, null);
            // A null cursor counts as done: nothing is scheduled, including the updater's own
            // rerun.
            if (cursor == null)/* Error occurred? */
                return true;

            try {
                // With no enabled schedules the updater does not reschedule itself, and it runs
                // again only when started again, as at boot.
                if (!cursor.moveToFirst())/* Nothing to schedule. */
                    return true;

                // time_in_day is compared with the milliseconds elapsed since the start of today,
                // so alarm times are built as offsets from that start.
                final long todayStartInMillis = TimeUtils.getDayStartCalendar().getTimeInMillis();
                /* WE LOOK FOR THE NEAREST ALARM-TIME AFTER THAT!!! */
                long nearestAlarmTimeInMillis = Long.MAX_VALUE;

                do {
                    final long radioScheduleId = cursor.getLong(cursor.getColumnIndex("_id"));
                    final long timeInDay = cursor.getLong(cursor.getColumnIndex("time_in_day"));
                    final long alarmTimeInMillis;
                    // Example: time_in_day 25,200,000 (07:00) checked at 09:00, when 32,400,000 ms
                    // have elapsed, is not later, so the alarm goes to tomorrow 07:00; at 06:00 it
                    // would be today 07:00, and a time equal to now also moves to tomorrow.
                    if (timeInDay > System.currentTimeMillis() - todayStartInMillis)
                        alarmTimeInMillis = todayStartInMillis + timeInDay;
                    else
                        alarmTimeInMillis = todayStartInMillis + timeInDay + DateUtils.DAY_IN_MILLIS;
                    // Tracks the earliest computed alarm so the updater can schedule its own rerun
                    // for that moment.
                    nearestAlarmTimeInMillis = Math.min(nearestAlarmTimeInMillis, alarmTimeInMillis);

                    logger.info("#runJob() >> scheduling RadioScheduleRunner for radio schedule #" + radioScheduleId + ", at: " + new Date(alarmTimeInMillis));
                    // Each schedule gets its own runner PendingIntent carrying its row ID as an
                    // extra.
                    final PendingIntent pendingIntent = JobIntentBuilder.radioScheduleIntent(getContext(), radioScheduleId)
                            .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
                    CommandReceiver.schedule(getContext(), pendingIntent, COMMAND_ID + "." + radioScheduleId,
                            alarmTimeInMillis, 5 * DateUtils.SECOND_IN_MILLIS);

                } while (cursor.moveToNext());

                logger.info("#runJob() >> scheduling AlarmsUpdaterForRadioSchedules at nearest-alarm-time: " + new Date(nearestAlarmTimeInMillis));
                final PendingIntent pendingIntent = JobIntentBuilder.alarmsUpdaterForRadioSchedulesIntent(getContext())
                        .buildPendingIntent(0, PendingIntent.FLAG_CANCEL_CURRENT);
                // Rerunning at the earliest alarm time means this job runs again when the first
                // schedule fires, recomputing times so that a schedule whose alarm just passed
                // moves to the next day.
                CommandReceiver.schedule(getContext(), pendingIntent, COMMAND_ID,
                        nearestAlarmTimeInMillis, 5 * DateUtils.SECOND_IN_MILLIS);

                return true;

            } finally {
                // The cursor is closed on every exit from the try block, including the early
                // return for an empty result.
                cursor.close();
            }
        }// scheduleAlarms()

    }// AlarmsUpdaterForRadioSchedules

    /**
     * Job: Run radio schedule.
     *
     */
    private final class RadioScheduleRunner extends ServiceTask {

        public RadioScheduleRunner(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }// RadioScheduleRunner()

        @Override
        public void run() {
            // Declared outside the try so the finally block can close it whenever the query
            // returned one.
            Cursor cursor = null;

            try {
                // Without the extra, the default -1 comes back and the job ends without playing or
                // sending post pending intents.
                final long radioScheduleId = getIntent().getLongExtra(EXTRA_RADIO_SCHEDULE_ID, -1);
                if (radioScheduleId == -1)
                    return;

                final Uri uri = SimpleProviderUtils.getContentItemUri(getContext(), RadioChannelsProvider.class,
                        RadioChannelsProvider.ScheduleTable.class, radioScheduleId);
                // The short-circuit chain stops at the first failing test: no cursor, no row, a
                // disabled row, or a nonzero days_in_week value that isTodayIncluded rejects;
                // days_in_week 0 always passes.
                if ((cursor = getContentResolver().query(uri, null, null, null, null)) != null
                        && cursor.moveToFirst()

                        && cursor.getInt(cursor.getColumnIndex("enabled")) != 0

                        && (cursor.getInt(cursor.getColumnIndex("days_in_week")) == 0
                        || RadioChannelsProvider.ScheduleTable.isTodayIncluded(cursor.getInt(cursor.getColumnIndex("days_in_week"))))) {

                    final long channelId = cursor.getLong(cursor.getColumnIndex("channel_id"));
                    // A null or empty backup_media_uri column becomes a null URI; otherwise the
                    // text is parsed.
                    final Uri backupMediaUri = TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("backup_media_uri"))) ? null
                            : Uri.parse(cursor.getString(cursor.getColumnIndex("backup_media_uri")));
                    // stop_after is a duration: a positive value becomes an absolute stop time
                    // counted from now, so 1,800,000 stops playback 30 minutes after it starts,
                    // while zero or a negative value passes 0.
                    final long stopAt = cursor.getLong(cursor.getColumnIndex("stop_after"));

                    RadioChannelPlayerService.PlayerIntentBuilder.playChannel(getContext(), channelId)
                            .setBackupMediaUri(backupMediaUri)
                            .setStopTime(stopAt > 0 ? System.currentTimeMillis() + stopAt : 0)
                            .start();

                    // The disabling update goes through a CPOExecutor batch addressed to the row's
                    // own provider authority and holds a single update operation.
                    if (cursor.getInt(cursor.getColumnIndex("days_in_week")) == 0)// play only one time
                        // disable it
                        CPOExecutor.IntentBuilder.newInstance(getContext(), null, uri.getAuthority())
                                .addOperation(OperationBuilders.newUpdate(uri)
                                        .withValue("enabled", 0)
                                        .build())
                                .start();
                }// run job
                else
                    return;

            } finally {
                // Closes the cursor on every path, including the early returns inside the try
                // block.
                if (cursor != null)
                    cursor.close();
            }

            if (!isInterrupted() && !isCancelled())
                sendPostPendingIntents();
        }// run()

    }// RadioScheduleRunner

    /**
     * Job: update Ad settings.
     *
     */
    private final class AdSettingsUpdater extends ServiceTask {

        private final Logger logger = App.createLogger("AdSettingsUpdater");

        public AdSettingsUpdater(Intent intent, int flags, int startId) {
            super(intent, flags, startId);
        }// AdSettingsUpdater()

        @Override
        public void run() {
            try {
                // Without a network the job returns early, yet the finally block below still sends
                // post pending intents.
                if (!NetworkUtils.isNetworkConnected(getContext()))
                    return;

                final RadioWebService.Server serverConfig = RadioWebService.ServerFactory.getServer(getContext());
                // The URL is assembled from the server configuration's scheme, host:port authority
                // and ads path; authority and path are set as encoded, so they are used verbatim.
                final String url = new Uri.Builder()
                        .scheme(serverConfig.getScheme())
                        .encodedAuthority(String.format("%s:%d", serverConfig.getHost(), serverConfig.getPort()))
                        .encodedPath(serverConfig.getAdsPath())
                        .build().toString();
                logger.debug(url);

                HttpURLConnection conn = RadioWebService.applyHeaders(serverConfig,
                        NetworkUtils.openConnection(url));
                // Basic authentication: the "username:password" string is Base64-encoded with
                // NO_WRAP so no line break ends up inside the header value.
                final String authHeader = String.format("%s:%s", serverConfig.getUsername(), new String(serverConfig.getPassword()));
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(authHeader.getBytes(), Base64.NO_WRAP));

                try {
                    conn.connect();
                    logger.debug("responseCode=" + conn.getResponseCode());

                    final int MAX_BYTES = 1024;
                    StringBuilder responseMsg = new StringBuilder();
                    InputStream is = conn.getInputStream();
                    byte[] buf = new byte[8192];
                    int len;
                    // The loop ends at end of stream, on interruption or cancellation, or once
                    // more than 1,024 characters are buffered; the limit is checked between reads,
                    // so one 8,192-byte read can push the text past it.
                    while (responseMsg.length() <= MAX_BYTES && !isInterrupted() && !isCancelled() && (len = is.read(buf)) >= 0)
                        responseMsg.append(new String(buf, 0, len));
                    logger.debug("responseMsg => " + responseMsg);

                    // Every key below is required. getBoolean or getInt throws on a missing or
                    // mistyped key, the outer catch logs it, settings written before that key stay
                    // stored, and the last-sync time is left unchanged.
                    JSONObject jsonObject = new JSONObject(responseMsg.toString());
                    AppSettings.AdsSettings.setPopupNativeEnabled(getContext(), jsonObject.getBoolean("ads_popup_native_enabled"));
                    AppSettings.AdsSettings.setInterstitialStartAt(getContext(), jsonObject.getInt("ads_interstitial_start_at"));
                    AppSettings.AdsSettings.setInterstitialFrequency(getContext(), jsonObject.getInt("ads_interstitial_frequency"));
                    AppSettings.AdsSettings.setBackButtonExitPopupEnabled(getContext(), jsonObject.getBoolean("back_button_exit__popup__enabled"));
                    AppSettings.AdsSettings.setExitMenuItemPopupEnabled(getContext(), jsonObject.getBoolean("exit_menu_item__popup__enabled"));
                    AppSettings.AdsSettings.setStartAppInterstitialOnPlayerScreen(getContext(), jsonObject.getBoolean("start_app__interstitial_on_player_screen"));
                    AppSettings.AdsSettings.setStartAppInterstitialStartAt(getContext(), jsonObject.getInt("start_app__interstitial__start_at"));
                    AppSettings.AdsSettings.setStartAppInterstitialFrequency(getContext(), jsonObject.getInt("start_app__interstitial__frequency"));

                    // The sync timestamp is written only after all eight settings have been parsed
                    // and stored.
                    AppSettings.AdsSettings.setLastServerSynced(getContext(), System.currentTimeMillis());

                } finally {
                    // Disconnect runs even when reading or parsing fails, before the outer catch
                    // logs the error.
                    conn.disconnect();
                }

            } catch (Throwable error) {
                logger.error(error);
            } finally {
                // Here post pending intents are sent after failures and the no-network return too,
                // and they are skipped only on interruption or cancellation.
                if (!isInterrupted() && !isCancelled())
                    sendPostPendingIntents();
            }
        }// run()

    }// AdSettingsUpdater

}
