/*
 * Resumes the last played radio channel whenever a connectivity change broadcast reports a usable
 * network.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.App;
import app.services.RadioChannelPlayerService;

import bratania.android.log.Logger;
import bratania.android.net.NetworkUtils;

/**
 * Receive intents related to network connectivity.
 *
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {

    /** Class tag. */
    private static final String TAG = NetworkConnectivityReceiver.class.getName();
    /** Class logger. */
    private final Logger logger = App.createLogger("NetworkConnectivityReceiver");

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // A missing no-connectivity extra counts as true, so playback resumes only when the
            // extra says connectivity exists or NetworkUtils still finds a connected network;
            // otherwise the broadcast is dropped.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)
                    && !NetworkUtils.isNetworkConnected(context))
                return;

            RadioChannelPlayerService.PlayerIntentBuilder.resumeLastPlay(context).start();
        }
    }

}
