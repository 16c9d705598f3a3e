/*
 * Builds Intents aimed at a Service on top of IntentBuilder. The constructors wrap either a given
 * Intent or an explicit one for a service class. buildPendingIntent() and start() route to the
 * base class's service-specific calls.
 */
package bratania.android.intent;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Intent builder for services.
 */
public class ServiceIntentBuilder extends IntentBuilder {

    /*
     * CONSTRUCTORS
     ****************************************************************************************/

    public ServiceIntentBuilder(Context context, Intent intent) {
        super(context, intent);
    }

    public ServiceIntentBuilder(Context context, Class<? extends Service> serviceClass) {
        // Names the service class as the intent's component, which makes the intent explicit.
        this(context, new Intent(context, serviceClass));
    }

    /*
     * OVERRIDDEN METHODS
     ****************************************************************************************/

    public PendingIntent buildPendingIntent(int flags, int requestCode) {
        // Pending intents from this builder go through the service variant.
        return buildServicePendingIntent(flags, requestCode);
    }

    /*
     * PUBLIC METHODS
     ****************************************************************************************/

    /**
     * Start service.
     *
     * @see Context#startService(Intent)
     */
    public ComponentName start() {
        // Delegates to the base class's startService() and returns its ComponentName.
        return startService();
    }
}
