package bratania.android.fad7;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * A {@link Handler} for the result messages of {@link BaseFragment}s: each message carries its
 * fragment in {@link Message#obj}, and is handed to
 * {@link #handleFragmentMessage(BaseFragment, int, Message)} with that fragment's request code.
 */
public class FragmentMessageHandler extends Handler {

    private WeakReference<Fragment> ownerRef;

    /**
     * Ties this handler to the fragment that owns it: messages that arrive when that fragment is
     * gone or no longer added are dropped.
     *
     * @param owner the owning fragment.
     * @return this handler.
     */
    public Handler withFragment(Fragment owner) {
        ownerRef = new WeakReference<>(owner);
        return this;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        if (!(msg.obj instanceof BaseFragment))
            return;
        if (ownerRef != null) {
            final Fragment owner = ownerRef.get();
            if (owner == null || !owner.isAdded())
                return;
        }

        final BaseFragment fragment = (BaseFragment) msg.obj;
        handleFragmentMessage(fragment, fragment.getRequestCode(), msg);
    }

    /**
     * Called for each result message of a fragment.
     *
     * @param fragment    the fragment that sent the message.
     * @param requestCode the fragment's {@link BaseFragment#getRequestCode() request code}.
     * @param msg         the message.
     */
    public void handleFragmentMessage(BaseFragment fragment, int requestCode, Message msg) {
    }
}
