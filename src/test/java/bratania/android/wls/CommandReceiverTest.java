/*
 * Checks CommandReceiver.schedule, which sets an AlarmManager alarm that later starts a command's
 * pending intent. Alarms are keyed by a string id, so scheduling an id again replaces the earlier
 * alarm. The test schedules three times over two ids, picks the remaining alarm for "a", fires it,
 * and checks which service command starts.
 */
package bratania.android.wls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;

import app.services.MediaVolumeUpdaterService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CommandReceiverTest {

    @Test
    public void oneAlarmPerIdTheLastOneWinsAndItSendsItsCommand() {
        final Application app = RuntimeEnvironment.getApplication();
        // Both pending intents use request code 0 and FLAG_UPDATE_CURRENT.
        final PendingIntent up = MediaVolumeUpdaterService.MediaVolumeIntentBuilder.forVolumeUp(app)
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent down = MediaVolumeUpdaterService.MediaVolumeIntentBuilder.forVolumeDown(app)
                .buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Id "a" is scheduled first with the up command at 1000, and again below with the down
        // command at 3000.
        CommandReceiver.schedule(app, up, "a", 1000, 5000);
        CommandReceiver.schedule(app, down, "b", 2000, 5000);
        CommandReceiver.schedule(app, down, "a", 3000, 5000);

        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        final List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Three calls but only two ids, so the second call for "a" must have replaced the first.
        assertEquals(2, scheduled.size());
        // The order of the shadow's alarm list is not relied on. The alarm for "a" is picked by
        // its trigger time, 3000.
        final ShadowAlarmManager.ScheduledAlarm a = scheduled.get(0).getTriggerAtMs() == 3000 ? scheduled.get(0) : scheduled.get(1);
        assertEquals(3000, a.getTriggerAtMs());

        alarms.fireAlarm(a);
        // Firing only queues the broadcast. Idling the main looper lets the receiver run and start
        // the service.
        shadowOf(Looper.getMainLooper()).idle();
        // The down command starting proves that the replacing call's pending intent won, not the
        // up command first scheduled for "a".
        assertEquals(MediaVolumeUpdaterService.ACTION_ADJUST_MEDIA_VOLUME_DOWN,
                shadowOf(app).getNextStartedService().getAction());
    }
}
