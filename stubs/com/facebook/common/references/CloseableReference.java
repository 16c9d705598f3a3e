package com.facebook.common.references;

/*
 * Stand-in for Fresco, whose image pipeline can't run here (it needs native libraries built for
 * Android): a counted reference; the value is released with its last reference.
 */

import java.util.concurrent.atomic.AtomicInteger;

public final class CloseableReference<T> implements Cloneable {

    private final T value;
    private final AtomicInteger count;
    private boolean closed;

    private CloseableReference(T value, AtomicInteger count) {
        this.value = value;
        this.count = count;
    }

    public static <T> CloseableReference<T> of(T value) {
        return new CloseableReference<>(value, new AtomicInteger(1));
    }

    public synchronized T get() {
        if (closed) throw new IllegalStateException("closed");
        return value;
    }

    @Override
    public synchronized CloseableReference<T> clone() {
        count.incrementAndGet();
        return new CloseableReference<>(value, count);
    }

    public synchronized void close() {
        if (closed) return;
        closed = true;
        count.decrementAndGet();
    }
}
