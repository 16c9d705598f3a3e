/*
 * Sends a boot-completed broadcast and checks what follows. Two JobService commands must start,
 * and an alarm repeating every two days must be set for the next 05:00. Firing that alarm must
 * start an update of all regions that is forced to fetch from the server.
 */
package app.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.services.JobService;
import app.services.RadioChannelsUpdaterService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CommonReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootSetsTheRefreshAlarmWhichStartsAServerRefresh() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so the looper is idled before started
        // services are inspected.
        shadowOf(Looper.getMainLooper()).idle();

        final List<String> jobs = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) jobs.add(started.getAction());
        assertEquals(Arrays.asList(JobService.ACTION_UPDATE_APP_USE_REMINDER, JobService.ACTION_UPDATE_ALARMS_FOR_RADIO_SCHEDULES),
                jobs);

        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        final ShadowAlarmManager.ScheduledAlarm refresh = alarms.peekNextScheduledAlarm();
        // The refresh repeats every two days.
        assertEquals(2 * AlarmManager.INTERVAL_DAY, refresh.getIntervalMs());
        final Calendar at = Calendar.getInstance();
        at.setTimeInMillis(refresh.getTriggerAtMs());
        // The next 05:00 (an hour off when a clock change comes before it).
        assertEquals(5, at.get(Calendar.HOUR_OF_DAY), 1);
        assertEquals(0, at.get(Calendar.MINUTE));
        assertTrue(refresh.getTriggerAtMs() > System.currentTimeMillis());
        // The trigger must be in the future but within a day, so a 05:00 already passed today
        // moves to tomorrow.
        assertTrue(refresh.getTriggerAtMs() - System.currentTimeMillis() <= AlarmManager.INTERVAL_DAY);

        // fireAlarm sends the alarm's PendingIntent. Idling the looper again lets that delivery
        // start the service before it is read.
        alarms.fireAlarm(refresh);
        shadowOf(Looper.getMainLooper()).idle();
        final Intent update = shadowOf(app).getNextStartedService();
        assertEquals(RadioChannelsUpdaterService.ACTION_UPDATE_ALL_REGIONS, update.getAction());
        assertTrue(update.getBooleanExtra(RadioChannelsUpdaterService.EXTRA_ALWAYS_UPDATE_FROM_SERVER, false));
    }
}
