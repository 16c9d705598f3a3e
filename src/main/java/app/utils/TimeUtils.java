package app.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.util.Calendar;

import offline.radio.mexico.R;

public final class TimeUtils {

    @SuppressWarnings("WeakerAccess")
    public static CharSequence formatDateTime(long timeInMillis, long nowInMillis, boolean fullFormat) {
        // formatSameDayTime prints only the time when timeInMillis falls on the same day as
        // nowInMillis, and otherwise only the date. The last two arguments pick the date style and
        // the time style.
        return DateUtils.formatSameDayTime(timeInMillis, nowInMillis,
                fullFormat ? DateFormat.FULL : DateFormat.MEDIUM,
                fullFormat ? DateFormat.FULL : DateFormat.SHORT);
    }

    /**
     * Equivalent to: {@link #formatDateTime(long, long, boolean)}, with {@code fullFormat = false}.
     *
     * @see #formatDateTime(long, long, boolean)
     */
    public static CharSequence formatDateTime(long timeInMillis, long nowInMillis) {
        return formatDateTime(timeInMillis, nowInMillis, false);
    }

    /**
     * Equivalent to: {@link #formatDateTime(long, long)} with {@code nowInMillis = }{@link System#currentTimeMillis()}
     * .
     *
     * @param timeInMillis The time in milliseconds.
     */
    public static CharSequence formatDateTimeNow(long timeInMillis) {
        return formatDateTime(timeInMillis, System.currentTimeMillis());
    }

    /**
     * Get {@link Calendar} of today 00:00:00.00
     *
     * @return A new instance.
     */
    public static Calendar getDayStartCalendar() {
        final Calendar result = Calendar.getInstance();
        // HOUR_OF_DAY is used rather than HOUR: in the afternoon, setting HOUR to 0 would give
        // noon, not midnight.
        for (int field : new int[]{Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY})
            result.set(field, 0);
        return result;
    }

    /**
     * Format the duration in a human-readable text. The returned text could be like "3 hours 2 minutes", "8 hours", "5
     * minutes", "2 minutes", "45 seconds".
     *
     * @param context        The context.
     * @param durationMillis The duration in milliseconds.
     * @return The formatted text, ready to be shown to user.
     */
    public static String formatDuration(Context context, long durationMillis) {
        // Example: 10,925,000 ms gives 3 hours and 2 minutes, and the 5 leftover seconds are
        // dropped: "3 hours 2 minutes".
        final int numberOfHours = (int) (durationMillis / DateUtils.HOUR_IN_MILLIS);
        final int numberOfMinutes = (int) ((durationMillis - (numberOfHours * DateUtils.HOUR_IN_MILLIS))
                / DateUtils.MINUTE_IN_MILLIS);
        String result = null;
        if (numberOfHours >= 1) {
            result = context.getResources().getQuantityString(R.plurals.ptext__x_hours, numberOfHours, numberOfHours);
        }
        if (numberOfMinutes != 0) {
            final String minutes = context.getResources().getQuantityString(R.plurals.ptext__x_minutes, numberOfMinutes, numberOfMinutes);
            result = result != null ? result + " " + minutes : minutes;
        }
        // Seconds appear only when the duration is under one minute, e.g. 45,000 ms gives "45
        // seconds" and 0 gives "0 seconds".
        if (result == null || durationMillis < DateUtils.MINUTE_IN_MILLIS) {
            final int numberOfSeconds = (int) (durationMillis / DateUtils.SECOND_IN_MILLIS);
            result = context.getResources().getQuantityString(R.plurals.ptext__x_seconds, numberOfSeconds, numberOfSeconds);
        }
        return result;
    }

}
