package bratania.android.wls;

import android.content.Intent;

import bratania.android.intent.IntentBuilder;

/**
 * A task that a {@link WakeLockService} runs for the command {@link Intent} that started it.
 */
public abstract class ServiceTask implements Runnable {

    private final Intent intent;
    private volatile boolean cancelled;
    private volatile boolean finished;

    /**
     * @param intent  the command.
     * @param flags   the flags of {@link android.app.Service#onStartCommand(Intent, int, int)}.
     * @param startId the start ID of {@link android.app.Service#onStartCommand(Intent, int, int)}.
     *                The service stops itself once it has no task left, so neither is kept.
     */
    public ServiceTask(Intent intent, int flags, int startId) {
        this.intent = intent;
    }

    public ServiceTask(Intent intent, int flags) {
        this(intent, flags, 0);
    }

    public ServiceTask(Intent intent) {
        this(intent, 0);
    }

    /**
     * @return the command, the same instance the task was made with.
     */
    public Intent getIntent() {
        return intent;
    }

    /**
     * @return whether the thread running this task was interrupted (the service was destroyed, or
     * the task's {@link java.util.concurrent.Future} was cancelled). Call it from {@link #run()}.
     */
    public boolean isInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void finish() {
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Sends the post pending intents of the command.
     *
     * @return {@code true} if there were some and all were sent.
     * @see IntentBuilder#sendPostPendingIntents(Intent)
     */
    public boolean sendPostPendingIntents() {
        return IntentBuilder.sendPostPendingIntents(intent);
    }
}
