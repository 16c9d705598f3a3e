package bratania.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Some broadcast utilities. Broadcasts are limited to the application's own package and protected by the permission
 * {@code [package name].GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST}.
 */
public final class Broadcasts {

    public static final Calendar RELEASE_DATE = new GregorianCalendar(2017, Calendar.DECEMBER, 5);

    /**
     * Gets the permission which protects the internal broadcasts. It is the package name followed by a fixed suffix.
     *
     * @param context the context.
     * @return the permission.
     */
    public static final String getBroadcastPermission(Context context) {
        // Both sides build this same string: receivers require it of senders, and senders require
        // it of receivers.
        return context.getPackageName() + ".GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST";
    }

    /**
     * Registers an {@link android.content.BroadcastReceiver BroadcastReceiver} which only receives broadcasts sent with
     * the permission from {@link Broadcasts#getBroadcastPermission(android.content.Context) getBroadcastPermission()}.
     *
     * @param context        the context.
     * @param receiver       The BroadcastReceiver to handle the broadcast.
     * @param filter         Selects the Intents to receive.
     * @param scheduler      Handler identifying the thread that will receive the Intent. If null, the main thread of the process will be used.
     * @return The first sticky intent found that matches filter, or null if there are none.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, Handler scheduler) {
        // Only broadcasts whose sender holds this permission are delivered. A null scheduler runs
        // onReceive on the main thread.
        return context.registerReceiver(receiver, filter, getBroadcastPermission(context), scheduler);
    }
    /**
     * Registers an {@link android.content.BroadcastReceiver BroadcastReceiver} which only receives broadcasts sent with
     * the permission from {@link Broadcasts#getBroadcastPermission(android.content.Context) getBroadcastPermission()}, on the
     * main thread.
     *
     * @param context        the context.
     * @param receiver       the BroadcastReceiver to handle the broadcast.
     * @param filter         selects the Intents to receive.
     * @return The first sticky intent found that matches filter, or null if there are none.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // A null scheduler means delivery on the main thread.
        return registerReceiver(context, receiver, filter, null);
    }

    /**
     * Create an IntentFilter.
     *
     * @param categories categories to filter.
     * @param actions actions to filter.
     * @return IntentFilter which contains the specified action and categories.
     */
    public static IntentFilter createIntentFilter(String[] categories, final String... actions) {
        final IntentFilter result = new IntentFilter();

        // categories may be null and is then skipped. actions is not checked: an empty varargs
        // list adds no action, but an explicit null array throws.
        if (categories != null)
            for (final String category : categories)
                result.addCategory(category);
        for (final String action : actions)
            result.addAction(action);

        return result;
    }

    /**
     * Sends a broadcast to this application's package only, with the permission from {@link
     * Broadcasts#getBroadcastPermission(android.content.Context) getBroadcastPermission()}.
     *
     * @param context the context.
     * @param intent intent to broadcast.
     */
    public static void sendBroadcast(Context context, Intent intent) {
        // This changes the caller's intent. It limits delivery to receivers in this package, so
        // the intent does not leave the application.
        intent.setPackage(context.getPackageName());
        // Receivers must also hold the permission to get this broadcast.
        context.sendBroadcast(intent, getBroadcastPermission(context));
    }

    /**
     * Shortcut that broadcasts a new intent carrying only the action, limited to this package.
     */
    public static void sendBroadcast(Context context, String action) {
        sendBroadcast(context, new Intent(action));
    }
}
