package bratania.android.intent;

import android.os.Bundle;
import android.os.Message;

/**
 * Utilities for {@link android.os.Message Message}.
 */
public final class MessageUtils {

    /**
     * Extract a message from the bundle, and then creates its copy.
     * @param data bundle which contains the parcelable message.
     * @param key message key.
     * @return message copy, or {@code null} if there is none.
     */
    public static Message getMessageCopy(Bundle data, String key) {
        // data must not be null.
        final Message msg = data.getParcelable(key);
        // Message.obtain(msg) returns a new pooled message with the fields copied. The caller owns
        // the copy and may recycle it.
        return msg != null ? Message.obtain(msg) : null;
    }
}
