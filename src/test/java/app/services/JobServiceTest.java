/*
 * Drives JobService by hand. A command started through its intent builder is taken from the shadow
 * application and passed to onStartCommand on an instance from ServiceRunner, and the test then
 * waits for the service to go idle. The tests cover alarms for radio schedules and the run of a
 * one-shot schedule, the weekly reminder to use the app, and ad settings fetched from a local stub
 * server used as a proxy.
 */
package app.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import app.ServiceRunner;
import app.providers.RadioChannelsProvider;
import app.utils.AppSettings;

import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.services.CPOExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import offline.radio.mexico.R;
import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class JobServiceTest {

    /**
     * Path segment of the schedules alarm command. Alarms for single schedules append "." and the
     * schedule id, and the bare value is an alarm of its own.
     */
    private static final String SCHEDULE_COMMAND = "2e49a1a5-32b7-4ab9-9ba0-f09bbfb44e99";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner services = new ServiceRunner();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final Uri schedules = SimpleProviderUtils.getContentUri(app, RadioChannelsProvider.class,
            RadioChannelsProvider.ScheduleTable.class);

    /**
     * Every schedule starts at 07:00 (7 * 3600 * 1000 ms into the day) and stops after 30 minutes.
     * The first test uses daysInWeek 0 for a one-shot schedule.
     */
    private long insertSchedule(long channelId, int daysInWeek, int enabled) {
        final ContentValues values = new ContentValues();
        values.put("channel_id", channelId);
        values.put("time_in_day", 7 * 3600 * 1000L);
        values.put("days_in_week", daysInWeek);
        values.put("enabled", enabled);
        values.put("backup_media_uri", "file:///sdcard/Music/backup.mp3");
        values.put("stop_after", 30 * 60 * 1000L);
        return ContentUris.parseId(app.getContentResolver().insert(schedules, values));
    }

    /** Delivers the next started command to the JobService, as the system would, and waits for it. */
    private void runJob() throws Exception {
        // Idling first lets queued posts start their service before the next started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent command = shadowOf(app).getNextStartedService();
        // Ensures the intent taken belongs to JobService and not to some other queued service.
        assertEquals(JobService.class.getName(), command.getComponent().getClassName());
        final JobService service = services.get(JobService.class);
        // Flags 0 and startId 1, as a first delivery would carry.
        service.onStartCommand(command, 0, 1);
        services.waitUntilIdle(service);
    }

    private ShadowAlarmManager.ScheduledAlarm alarmFor(String command) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (("/" + command).equals(shadowOf(alarm.operation).getSavedIntent().getData().getPath())) return alarm;
        throw new AssertionError("no alarm for " + command);
    }

    @Test
    public void enabledSchedulesGetAlarmsAndAOneShotRunPlaysItsChannelThenIsDisabled() throws Exception {
        // Three schedules: an enabled one-shot, an enabled weekly one on Monday, and a disabled
        // one that must get no alarm.
        final long oneShot = insertSchedule(1001, 0, 1);
        final long weekly = insertSchedule(1002, RadioChannelsProvider.ScheduleTable.MONDAY, 1);
        insertSchedule(1003, 0, 0);

        // As SplashActivity starts it.
        JobService.JobIntentBuilder.alarmsUpdaterForRadioSchedulesIntent(app).start();
        runJob();
        final List<String> commands = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            commands.add(shadowOf(alarm.operation).getSavedIntent().getData().getLastPathSegment());
        // Sorting makes the comparison independent of the order in which alarms were set. The
        // disabled schedule's id must not appear.
        commands.sort(null);
        assertEquals(Arrays.asList(SCHEDULE_COMMAND, SCHEDULE_COMMAND + "." + oneShot, SCHEDULE_COMMAND + "." + weekly),
                commands);

        // Taken before firing, so the stop time can be checked against it.
        final long firedAt = System.currentTimeMillis();
        alarms.fireAlarm(alarmFor(SCHEDULE_COMMAND + "." + oneShot));
        runJob();
        final Intent play = shadowOf(app).getNextStartedService();
        assertEquals(RadioChannelPlayerService.PLAY_ACTION, play.getAction());
        assertEquals(1001L, play.getLongExtra(RadioChannelPlayerService.EXTRA_CHANNEL_ID, -1));
        assertEquals(Uri.parse("file:///sdcard/Music/backup.mp3"), play.getParcelableExtra(RadioChannelPlayerService.EXTRA_BACKUP_MEDIA_URI));
        // EXTRA_STOP_TIME is an absolute time: at least the fire time plus the 30 minutes of
        // stop_after.
        assertTrue(play.getLongExtra(RadioChannelPlayerService.EXTRA_STOP_TIME, 0) >= firedAt + 30 * 60 * 1000L);

        // The next started service after the play intent is a CPOExecutor batch. Running it
        // applies the write that must leave the one-shot schedule disabled.
        Robolectric.buildIntentService(CPOExecutor.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        try (Cursor cursor = app.getContentResolver().query(schedules, new String[]{"enabled"}, "_id = " + oneShot, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(0, cursor.getInt(0));
        }
    }

    @Test
    public void theWeeklyReminderAlarmPostsTheReminder() throws Exception {
        // As RadioChannelPlayerService records each use.
        AppSettings.recordAppUseAndStartJob(app);
        runJob();
        final ShadowAlarmManager.ScheduledAlarm reminder = alarms.peekNextScheduledAlarm();
        // The reminder repeats weekly, and its first trigger is exactly seven days after the
        // recorded last use.
        assertEquals(7 * AlarmManager.INTERVAL_DAY, reminder.getIntervalMs());
        assertEquals(AppSettings.getLastAppUse(app) + 7 * AlarmManager.INTERVAL_DAY, reminder.getTriggerAtMs());

        alarms.fireAlarm(reminder);
        runJob();
        // The notification is looked up by the tag JobService$AppUseReminder with id 0.
        final Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(JobService.class.getName() + "$AppUseReminder", 0);
        assertEquals(app.getString(R.string.ps__remind_user_to_use_app, app.getString(R.string.app_name)),
                shadowOf(notification).getContentText());
    }

    @Test
    public void adSettingsFromTheServerAreStored() throws Exception {
        // The local server answers the service's request. It is stopped in finally even if the job
        // throws.
        final LocalServer server = LocalServer.startAsProxy();
        // Both flags are set to false first, so finding them true afterwards proves the server's
        // values were written.
        AppSettings.AdsSettings.setPopupNativeEnabled(app, false);
        AppSettings.AdsSettings.setExitMenuItemPopupEnabled(app, false);
        try {
            // As BaseActivity starts it.
            JobService.JobIntentBuilder.adSettingsUpdaterIntent(app).start();
            runJob();
        } finally {
            server.stop();
        }
        assertTrue(AppSettings.AdsSettings.isPopupNativeEnabled(app));
        assertEquals(2, AppSettings.AdsSettings.getInterstitialStartAt(app));
        assertEquals(4, AppSettings.AdsSettings.getInterstitialFrequency(app));
        assertTrue(AppSettings.AdsSettings.isBackButtonExitPopupEnabled(app));
        assertTrue(AppSettings.AdsSettings.isExitMenuItemPopupEnabled(app));
        assertFalse(AppSettings.AdsSettings.isStartAppInterstitialOnPlayerScreen(app));
        assertEquals(5, AppSettings.AdsSettings.getStartAppInterstitialStartAt(app));
        assertEquals(6, AppSettings.AdsSettings.getStartAppInterstitialFrequency(app));
        // A positive last-sync time shows the job recorded when it synced.
        assertTrue(AppSettings.AdsSettings.getLastServerSynced(app) > 0);
    }
}
