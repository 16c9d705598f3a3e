package bratania.android.wls;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

/**
 * Runs commands at a given time: {@link #schedule(Context, PendingIntent, String, long, long)} sets
 * an alarm that sends this receiver the command, and the receiver sends it on.
 */
public class CommandReceiver extends BroadcastReceiver {

    private static final String CLASS_NAME = CommandReceiver.class.getName();
    private static final String ACTION_RUN_COMMAND = CLASS_NAME + ".RUN_COMMAND";
    private static final String EXTRA_COMMAND = CLASS_NAME + ".COMMAND";

    /**
     * @see #schedule(Context, PendingIntent, String, long, long)
     */
    public static void schedule(Context context, PendingIntent command, UUID id, long triggerAtMillis, long windowMillis) {
        schedule(context, command, id.toString(), triggerAtMillis, windowMillis);
    }

    /**
     * Sets a wake-up alarm that sends {@code command}. There is one alarm per ID: scheduling again
     * with the same ID replaces the alarm and its command.
     *
     * @param context         the context.
     * @param command         the command to send.
     * @param id              the ID of the alarm.
     * @param triggerAtMillis when to send it, in {@link System#currentTimeMillis()} time.
     * @param windowMillis    how much later than {@code triggerAtMillis} it may be sent.
     */
    public static void schedule(Context context, PendingIntent command, String id, long triggerAtMillis, long windowMillis) {
        final Intent intent = new Intent(context, CommandReceiver.class)
                .setAction(ACTION_RUN_COMMAND)
                // Alarms are told apart by their intents' data, so the ID goes there.
                .setData(new Uri.Builder().scheme("command").authority(context.getPackageName()).appendPath(id).build())
                .putExtra(EXTRA_COMMAND, command);
        final PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // setWindow() exists from API 19. Below that, set() is exact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, triggerAtMillis, windowMillis, operation);
        else alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, operation);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RUN_COMMAND.equals(intent.getAction())) return;

        final PendingIntent command = intent.getParcelableExtra(EXTRA_COMMAND);
        if (command == null) return;
        try {
            command.send();
        } catch (PendingIntent.CanceledException e) {
            Log.e(CLASS_NAME, e.getMessage(), e);
        }
    }
}
