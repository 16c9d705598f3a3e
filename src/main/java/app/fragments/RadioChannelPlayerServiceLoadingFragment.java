/*
 * Shows a progress screen while it binds to the player service, and sends its result message, with
 * what -13, once the service reports a settled state. Each service callback posts to the
 * main-thread handler, which reads the player state code and proceeds unless the radio is still
 * connecting or buffering. proceed holds the result back until at least one second after the
 * connection by queuing one delayed ACTION_PROCEED message. onDestroy drops any queued message,
 * unregisters the callback and unbinds.
 */
package app.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.App;
import app.services.RadioChannelPlayerService;

import com.brideria.radiostreams.core.radio.Radio;

import bratania.android.log.Logger;
import bratania.android.wls.RadioChannelsUpdaterBinder;
import bratania.android.wls.ServiceCallback;

import offline.radio.mexico.R;

/**
 * <p>This {@code Fragment} waits until {@link RadioChannelPlayerService} has been fully loaded, then sends its result
 * message.</p>
 */
public final class RadioChannelPlayerServiceLoadingFragment extends ProgressFragment implements ServiceConnection {
    private static final String CLASS_NAME = RadioChannelPlayerServiceLoadingFragment.class.getName();
    private static final Logger LOGGER = App.createLogger("RadioChannelPlayerServiceLoadingFragment");

    /**
     * Factory with no animation, a loading text and a result message whose what is -13; the
     * unchecked cast lets callers choose the static type.
     */
    public static <T extends RadioChannelPlayerServiceLoadingFragment> T newInstance() {
        return (T) new RadioChannelPlayerServiceLoadingFragment()
                .setAnimated(false)
                .<ProgressFragment>setMessage(R.string.text__loading_please_wait_a_moment)
                .setResultMessage(Message.obtain(null, -13));
    }

    //////////////////////////////

    private final Logger logger = App.createLogger(LOGGER.prefix);
    private RadioChannelsUpdaterBinder radioService;
    /**
     * Connection time in epoch milliseconds; it is the base for the one-second minimum in proceed.
     */
    private long connectedAt;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bound in onCreate and unbound in onDestroy, so the binding lasts for the fragment's
        // whole life.
        getActivity().bindService(
                new Intent(getActivity(), RadioChannelPlayerService.class),
                this,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shown as a dialog, it returns null unless shouldInflateView allows inflating the layout.
        return getShowsDialog() && !shouldInflateView(inflater)
                ? null
                : inflater.inflate(R.layout.fragment__radio_channel_player_service_loading, container, false);
    }

    @Override
    public void onDestroy() {
        // The pending proceed message is removed first, so no result is sent after destruction.
        handler.removeMessages(ACTION_PROCEED);
        try {
            if (radioService != null)
                radioService.unregisterCallback(serviceCallback);
            getActivity().unbindService(this);
        } catch (Throwable t) {
            logger.error(t);
        }

        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The connection time is recorded before registering, because a callback may call proceed
        // right away.
        connectedAt = System.currentTimeMillis();
        radioService = RadioChannelsUpdaterBinder.Stub.asInterface(service);
        try {
            radioService.registerCallback(serviceCallback);
        } catch (Throwable t) {
            logger.error(t);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        try {
            radioService.unregisterCallback(serviceCallback);
        } catch (Throwable t) {
            logger.error(t);
        }
        radioService = null;
    }

    //////////////////////////////////////
    // For internal tasks.
    //////////////////////////////////////

    private static final int ACTION_PROCEED = 0;
    /**
     * ACTION_PROCEED messages land here on the main thread and send the result message to the
     * target.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ACTION_PROCEED:
                    sendResultMessageToTarget();
                    break;
            }//switch (msg.what)
        }
    };

    private final ServiceCallback.Stub serviceCallback = new ServiceCallback.Stub() {
        @Override
        public void onMessageReceived(Message msg) throws RemoteException {
            switch (msg.what) {
                case 0:
                    handleBundle(msg.getData());
                    break;
            }
        }

        @Override
        public void onStateChanged(int playerState) throws RemoteException {
            // The state code is ignored; the bundle is fetched and handleBundle re-reads the code
            // from the service.
            handleBundle(radioService.getState("PLAYER_STATE"));
        }

        private void handleBundle(final Bundle msgData) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Code -1 proceeds; -2 keeps waiting while connecting or buffering and
                        // proceeds for any other or missing radio state; other codes do nothing.
                        final int playerState = radioService.getPlayerState();
                        switch (playerState) {
                            case -1:
                                proceed();
                                break;
                            case -2:
                                final Radio.RadioState radioState = (Radio.RadioState) (msgData != null
                                        ? msgData.getSerializable(RadioChannelPlayerService.EXTRA_RADIO_STATE)
                                        : null);
                                if (radioState == null)
                                    proceed();
                                else switch (radioState) {
                                    case RADIO_STATE_CONNECTING:
                                    case RADIO_STATE_BUFFERING:
                                        break;
                                    default:
                                        proceed();
                                        break;
                                }//radioState
                                break;
                        }//switch (playerState)
                    } catch (Throwable t) {
                        // Errors such as a disconnected service are only logged, and the fragment
                        // keeps waiting for the next callback.
                        logger.error(t);
                    }
                }

                /**
                 * Sends the result message, but not sooner than one second after connecting to the service.
                 */
                private void proceed() {
                    // Example: a callback 300 ms after connecting queues the message for 700 ms
                    // later; at 1000 ms or more it is sent at once. The hasMessages checks keep a
                    // second send from starting while one is still queued.
                    final long timeElapsed = System.currentTimeMillis() - connectedAt;
                    if (timeElapsed < 1000) {
                        if (!handler.hasMessages(ACTION_PROCEED))
                            handler.sendMessageDelayed(Message.obtain(handler, ACTION_PROCEED), 1000 - timeElapsed);
                    } else {
                        if (!handler.hasMessages(ACTION_PROCEED))
                            sendResultMessageToTarget();
                    }
                }
            });
        }
    };
}
