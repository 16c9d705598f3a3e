package app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import bratania.android.wls.RadioChannelsUpdaterBinder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the system's part for the app's services under Robolectric: one instance a service class,
 * created when first bound or started, whose binder the app's bindService calls get, and which gets
 * every command the app starts it with. The news page's services are bindable from the start, as
 * they are on a device (Robolectric would hand the page, which the pager builds beside page 4, a
 * null binder); tests make the others bindable with {@link #get(Class)} before a screen binds them.
 */
public final class ServiceRunner {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    public ServiceRunner() {
        // Each test is a new process for the app: the state fad7 keeps for the process goes too.
        try {
            final java.lang.reflect.Field states = bratania.android.fad7.BaseFragment.class.getDeclaredField("STATE_BUNDLES");
            states.setAccessible(true);
            ((Map<?, ?>) states.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        get(pellarex.android.rssnews.services.RssNewsUpdaterService.class);
        get(pellarex.android.rssnews.services.RssFeedsDownloaderService.class);
    }

    /**
     * The instance of the service class, created (and made bindable) on first use.
     */
    public <T extends Service> T get(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
            final Intent bind = new Intent(app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, cls),
                    controller.get().onBind(bind));
        }
        return cls.cast(controller.get());
    }

    /**
     * Delivers the started commands to their services, those the commands start included, and waits
     * for each WakeLockService to be idle again, until no command is left.
     *
     * @param noWait services whose commands are delivered without waiting (e.g. the player, whose
     *               task runs as long as it plays).
     * @return the commands delivered.
     */
    @SafeVarargs
    public final int runStartedServices(Class<? extends Service>... noWait) throws Exception {
        final List<Class<? extends Service>> skip = Arrays.asList(noWait);
        int count = 0;
        Intent command;
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            final Class<? extends Service> cls = Class.forName(command.getComponent().getClassName()).asSubclass(Service.class);
            final Service service = get(cls);
            service.onStartCommand(command, 0, ++count);
            if (!skip.contains(cls)) waitUntilIdle(service);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count;
    }

    /**
     * The callbacks registered with a WakeLockService's binder and not unregistered.
     */
    public static List<?> callbacks(Service service) throws ReflectiveOperationException {
        final java.lang.reflect.Field callbacks = bratania.android.wls.WakeLockService.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        return (List<?>) callbacks.get(service);
    }

    /**
     * Waits (running the main looper meanwhile) until a WakeLockService reports idle.
     */
    public void waitUntilIdle(Service service) throws Exception {
        if (!(service instanceof bratania.android.wls.WakeLockService)) return;
        final RadioChannelsUpdaterBinder binder = RadioChannelsUpdaterBinder.Stub.asInterface(service.onBind(null));
        for (int i = 0; binder.getPlayerState() != -1; i++) {
            if (i > 3000) fail(service.getClass().getSimpleName() + " did not finish");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
