package bratania.android.wls;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What {@link WakeLockService#onBind(android.content.Intent)} gives its clients. In-process only:
 * {@link Stub#asInterface(IBinder)} returns the service's own binder, and no AIDL is generated.
 */
public interface RadioChannelsUpdaterBinder extends IInterface {

    /**
     * Registers a callback. It is called at once with the current state, then with every state
     * change and every message. Registering the same callback twice has no further effect.
     */
    void registerCallback(ServiceCallback callback) throws RemoteException;

    void unregisterCallback(ServiceCallback callback) throws RemoteException;

    /**
     * @param key what to report, as the service defines it (e.g. {@code "PLAYER_STATE"}).
     * @return the service's {@link WakeLockService#getStateBundle(String)}.
     */
    Bundle getState(String key) throws RemoteException;

    /**
     * @param key e.g. {@code "AUDIO_SESSION_ID"}.
     * @return the service's {@link WakeLockService#getAudioSessionId(String)}.
     */
    int getAudioSessionId(String key) throws RemoteException;

    /**
     * @return the current state: {@code -2} busy, {@code -1} idle.
     */
    int getPlayerState() throws RemoteException;

    /**
     * Base of the service's binder.
     */
    abstract class Stub extends Binder implements RadioChannelsUpdaterBinder {

        private static final String DESCRIPTOR = RadioChannelsUpdaterBinder.class.getName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @param binder the binder from {@link android.content.ServiceConnection#onServiceConnected}.
         * @return the interface, or {@code null} if the binder is {@code null} or not a
         * {@link WakeLockService}'s binder from this process.
         */
        public static RadioChannelsUpdaterBinder asInterface(IBinder binder) {
            if (binder == null) return null;
            final IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);
            return iInterface instanceof RadioChannelsUpdaterBinder ? (RadioChannelsUpdaterBinder) iInterface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
