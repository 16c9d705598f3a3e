package com.facebook.datasource;

/*
 * Stand-in for Fresco, whose image pipeline can't run here (it needs native libraries built for
 * Android): the result of a fetch, delivered to a subscriber.
 */

import java.util.concurrent.Executor;

public interface DataSource<T> {

    boolean isFinished();

    boolean hasFailed();

    Throwable getFailureCause();

    /**
     * A new reference to the result, which the caller closes; null before the result or after close.
     */
    T getResult();

    boolean close();

    void subscribe(DataSubscriber<T> subscriber, Executor executor);
}
