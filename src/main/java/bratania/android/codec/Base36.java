package bratania.android.codec;

import java.math.BigInteger;

/**
 * Base-36 encoder. There is no decoder.
 */
public final class Base36 {

    /**
     * Encodes {@code bytes} as the base-36 form of their signed big-endian integer value.
     *
     * @param bytes bytes to encode.
     * @return encoded data, or an empty string if {@code bytes} is empty.
     */
    public static String encode(final byte[] bytes) {
        // The bytes are read as a signed big-endian number. For example, {0x01, 0x00} is 256,
        // which gives "74", and {(byte) 0xFF} is -1, which gives "-1". Leading zero bytes are
        // lost.
        return bytes.length == 0 ? new String() : new BigInteger(bytes).toString(36);
    }
}
