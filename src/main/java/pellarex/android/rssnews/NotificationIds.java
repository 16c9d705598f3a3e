/*
 * Reads the first notification ID from an integer resource through the given Context.
 */
package pellarex.android.rssnews;

import android.content.Context;

public final class NotificationIds {

    public static final int getStartingNotificationId(Context context) {
        return context.getResources().getInteger(
                ResourceIds.IntegerIds.rn__650a8c99__notification_ids__starting_value);
    }
}
