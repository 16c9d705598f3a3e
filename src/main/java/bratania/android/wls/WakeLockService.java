package bratania.android.wls;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import bratania.android.intent.ServiceIntentBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A service that runs its tasks one at a time on a worker thread, in the order they are given.
 * <ul>
 * <li>While it has tasks, it holds a partial wake lock (unless {@link #shouldHoldWakeLock()} says
 * no) and reports the state {@code -2}; when the last one ends it reports {@code -1}, releases the
 * wake lock and stops itself.</li>
 * <li>Clients bind to it and get a {@link RadioChannelsUpdaterBinder}: they register a
 * {@link ServiceCallback} for the state and for the {@link #sendMessage(Message) messages}, and ask
 * for {@link #getStateBundle(String)} and {@link #getAudioSessionId(String)}.</li>
 * <li>A task sends the post pending intents of its command when it has done its work
 * ({@link #notifyTaskFinished(Intent)}, {@link ServiceTask#sendPostPendingIntents()}).</li>
 * </ul>
 */
public abstract class WakeLockService extends Service {

    private static final String TAG = WakeLockService.class.getName();

    private static final int STATE_BUSY = -2;
    private static final int STATE_IDLE = -1;

    /** Wake locks of {@link #acquireWakeLock(Context, String, long)}, one per tag. */
    private static final Map<String, PowerManager.WakeLock> wakeLocks = new HashMap<String, PowerManager.WakeLock>();

    /**
     * Keeps the device awake for a while, e.g. from a receiver until the service it starts takes
     * its own wake lock. A later call with the same tag extends the time.
     *
     * @param context the context.
     * @param tag     the tag of the wake lock.
     * @param timeout how long to hold it, in milliseconds.
     */
    public static void acquireWakeLock(Context context, String tag, long timeout) {
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(tag);
            if (wakeLock == null) {
                wakeLock = ((PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
                wakeLock.setReferenceCounted(false);
                wakeLocks.put(tag, wakeLock);
            }
            wakeLock.acquire(timeout);
        }
    }

    /** Guards {@link #taskCount}, {@link #state} and the state callbacks, so states arrive in order. */
    private final Object stateLock = new Object();
    private final List<ServiceCallback> callbacks = new CopyOnWriteArrayList<ServiceCallback>();
    private int taskCount;
    private int state = STATE_IDLE;
    private ExecutorService executor;
    private Handler handler;
    private PowerManager.WakeLock wakeLock;

    private final RadioChannelsUpdaterBinder.Stub binder = new RadioChannelsUpdaterBinder.Stub() {

        @Override
        public void registerCallback(ServiceCallback callback) {
            synchronized (stateLock) {
                if (!callbacks.contains(callback)) callbacks.add(callback);
                notifyState(callback, state);
            }
        }

        @Override
        public void unregisterCallback(ServiceCallback callback) {
            callbacks.remove(callback);
        }

        @Override
        public Bundle getState(String key) {
            return getStateBundle(key);
        }

        @Override
        public int getAudioSessionId(String key) {
            return WakeLockService.this.getAudioSessionId(key);
        }

        @Override
        public int getPlayerState() {
            synchronized (stateLock) {
                return state;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        handler = new Handler();
        if (shouldHoldWakeLock()) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            wakeLock.setReferenceCounted(false);
        }
    }

    /**
     * Subclasses handle their own commands and pass the others (and a {@code null} intent, when the
     * system restarts the service) here: the service stops if it has nothing to do.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Interrupts the running task and drops the queued ones.
     */
    @Override
    public void onDestroy() {
        executor.shutdownNow();
        if (wakeLock != null) wakeLock.release();
        super.onDestroy();
    }

    public Context getContext() {
        return this;
    }

    /**
     * @return whether to hold a partial wake lock while there are tasks. Asked once, when the
     * service is created. Default: {@code true}.
     */
    protected boolean shouldHoldWakeLock() {
        return true;
    }

    /**
     * What {@link RadioChannelsUpdaterBinder#getState(String)} answers.
     *
     * @param key the key the client asks for.
     * @return {@code null} here; subclasses answer their keys.
     */
    protected Bundle getStateBundle(String key) {
        return null;
    }

    /**
     * What {@link RadioChannelsUpdaterBinder#getAudioSessionId(String)} answers.
     *
     * @param key the key the client asks for.
     * @return {@code -1} here; subclasses answer their keys.
     */
    protected int getAudioSessionId(String key) {
        return -1;
    }

    /**
     * Queues a task. Call it on the main thread (e.g. from {@link #onStartCommand(Intent, int, int)}).
     */
    protected void executeTask(Runnable task) {
        submitTask(task);
    }

    /**
     * Queues a task. Call it on the main thread.
     *
     * @return the task's future; cancelling it with {@code true} interrupts the task.
     */
    protected Future<?> submitTask(Runnable task) {
        final FutureTask<Void> future = new FutureTask<Void>(task, null) {
            @Override
            public void run() {
                try {
                    super.run();
                } finally {
                    taskEnded();
                }
            }
        };
        synchronized (stateLock) {
            if (taskCount++ == 0) {
                if (wakeLock != null) wakeLock.acquire();
                setState(STATE_BUSY);
            }
        }
        executor.execute(future);
        return future;
    }

    /**
     * Tells that a task has done its work: sends the post pending intents of its command.
     *
     * @param intent the command.
     */
    protected void notifyTaskFinished(Intent intent) {
        IntentBuilder.sendPostPendingIntents(intent);
    }

    /**
     * Sends a message to every registered callback.
     */
    protected void sendMessage(Message msg) {
        for (final ServiceCallback callback : callbacks) {
            try {
                callback.onMessageReceived(msg);
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage(), t);
            }
        }
    }

    private void taskEnded() {
        synchronized (stateLock) {
            if (--taskCount == 0) {
                if (wakeLock != null) wakeLock.release();
                // Queued before the idle state goes out, so a client told "idle" finds the stop
                // already on its way.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopIfIdle();
                    }
                });
                setState(STATE_IDLE);
            }
        }
    }

    /** Call it holding {@link #stateLock}. */
    private void setState(int state) {
        this.state = state;
        for (final ServiceCallback callback : callbacks) notifyState(callback, state);
    }

    private static void notifyState(ServiceCallback callback, int state) {
        try {
            callback.onStateChanged(state);
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage(), t);
        }
    }

    /** On the main thread, so that no command can come in between. */
    private void stopIfIdle() {
        synchronized (stateLock) {
            if (taskCount == 0) stopSelf();
        }
    }

    /**
     * Builds the commands of a {@link WakeLockService}.
     */
    public static class IntentBuilder extends ServiceIntentBuilder {

        /**
         * @param data the command's data; commands that differ only in their extras need different
         *             data to make different {@link android.app.PendingIntent PendingIntent}s.
         */
        public IntentBuilder(Context context, Class<? extends WakeLockService> serviceClass, String action, Uri data) {
            super(context, serviceClass);
            getIntent().setAction(action).setData(data);
        }

        public IntentBuilder(Context context, Intent intent) {
            super(context, intent);
        }
    }
}
