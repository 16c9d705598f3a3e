/*
 * Holds process-wide static state: a fixed release Calendar and an atomic ready flag that starts
 * false.
 */
package pellarex.android.rssnews;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppState {

    public static final Calendar releaseDate = new GregorianCalendar(2017, 9, 21);

    public static final AtomicBoolean ready = new AtomicBoolean();
}
