package pellarex.android.rssnews;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The module's settings at run time.
 */
public final class Config {

    /**
     * Whether the module logs its steps; off unless set.
     */
    public static final AtomicBoolean DEBUG = new AtomicBoolean();

    private Config() {
    }
}
