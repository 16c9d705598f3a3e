package com.facebook.common.executors;

/*
 * Stand-in for Fresco, whose image pipeline can't run here (it needs native libraries built for
 * Android): an executor that runs each task on the calling thread.
 */

import java.util.concurrent.Executor;

public final class CallerThreadExecutor implements Executor {

    private static final CallerThreadExecutor INSTANCE = new CallerThreadExecutor();

    public static CallerThreadExecutor getInstance() {
        return INSTANCE;
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
