package bratania.android.wls;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.RemoteException;

/**
 * Callback that a client registers with a {@link WakeLockService} through its
 * {@link RadioChannelsUpdaterBinder}. In-process only: no AIDL, the service calls it directly.
 */
public interface ServiceCallback extends IInterface {

    /**
     * Called with the service's state: {@code -2} while it has tasks to run, {@code -1} when it is
     * idle. Also called once right after registering, with the current state.
     *
     * @param state the state.
     */
    void onStateChanged(int state) throws RemoteException;

    /**
     * Called with each message the service sends to its clients.
     *
     * @param msg the message.
     */
    void onMessageReceived(Message msg) throws RemoteException;

    /**
     * Base for callback implementations.
     */
    abstract class Stub extends Binder implements ServiceCallback {

        private static final String DESCRIPTOR = ServiceCallback.class.getName();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
