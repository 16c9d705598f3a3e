/*
 * Checks the text TimeUtils.formatDuration gives for durations in milliseconds, using the
 * Robolectric application as its Context.
 */
package app.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilsTest {

    @Test
    public void formatDurationShowsHoursAndMinutesOrSecondsUnderAMinute() {
        Context context = RuntimeEnvironment.getApplication();
        // 10925000 ms is 10925 s, which is 3 h (10800 s) plus 125 s, or 2 min 5 s. The expected
        // text drops the leftover 5 seconds once hours are shown.
        assertEquals("3 hours 2 minutes", TimeUtils.formatDuration(context, 10925000));
        // An exact hour is expected to give the singular word and no zero-minute part.
        assertEquals("1 hour", TimeUtils.formatDuration(context, 3600000));
        assertEquals("45 seconds", TimeUtils.formatDuration(context, 45000));
        // Zero still gives text, in seconds.
        assertEquals("0 seconds", TimeUtils.formatDuration(context, 0));
    }
}
