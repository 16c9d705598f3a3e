package bratania.android.fad7;

import android.os.Messenger;

/**
 * Something that takes the result {@link android.os.Message Messages} of a {@link BaseFragment}:
 * a target fragment, a parent fragment, the host activity or the fragment itself.
 *
 * @param <T> the type of the fragment that asks.
 */
public interface MessengerProvider<T> {

    /**
     * Gets the messenger the caller's results go to.
     *
     * @param caller the fragment that sends.
     * @return the messenger, or {@code null} to take none of the caller's results.
     */
    Messenger getMessenger(T caller);
}
