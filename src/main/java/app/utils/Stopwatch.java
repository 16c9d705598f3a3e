package app.utils;

import android.os.SystemClock;

public final class Stopwatch {

    /**
     * A startTime of -1 marks a stopped watch; elapsedMillis sums all finished runs.
     */
    private long startTime = -1;
    private long elapsedMillis = 0;

    @SuppressWarnings("UnusedReturnValue")
    public Stopwatch stop() {
        if (startTime >= 0) {
            elapsedMillis += SystemClock.uptimeMillis() - startTime;
            startTime = -1;
        }
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public Stopwatch start() {
        // start() while the watch is running is a no-op, so the current run is not restarted.
        if (startTime < 0)
            startTime = SystemClock.uptimeMillis();
        return this;
    }

    /**
     * @return The elapsed time (in milliseconds) that this {@link Stopwatch} was running. If it's running, it's the time
     * to present.
     */
    public long getElapsedMillis() {
        return elapsedMillis + (startTime >= 0 ? SystemClock.uptimeMillis() - startTime : 0);
    }

}
