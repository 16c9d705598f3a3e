package bratania.android.simpleprovider.utils;

import java.lang.reflect.Array;

/**
 * Helpers for SQL text.
 */
public final class SqlUtils {

    private SqlUtils() {
    }

    /**
     * Joins the parts with a space, e.g. {@code join("_id", '=', 5)} gives {@code "_id = 5"}. Nothing
     * is quoted.
     */
    public static String join(Object... parts) {
        return join(' ', parts);
    }

    /**
     * Joins the parts with a separator. A part that is an array (of objects or of primitives) gives
     * its elements, e.g. {@code join(',', new Object[]{new int[]{1, 2, 3}})} gives {@code "1,2,3"}.
     */
    public static String join(char separator, Object... parts) {
        final StringBuilder result = new StringBuilder();
        append(result, separator, parts);
        return result.toString();
    }

    private static void append(StringBuilder result, char separator, Object array) {
        final int length = Array.getLength(array);
        for (int i = 0; i < length; i++) {
            final Object part = Array.get(array, i);
            if (part != null && part.getClass().isArray()) {
                append(result, separator, part);
            } else {
                if (result.length() > 0) result.append(separator);
                result.append(part);
            }
        }
    }

    /**
     * @param text        the text, may be {@code null}.
     * @param emptyToNull {@code true} to give {@code null} for a text that is empty once trimmed.
     * @return the text trimmed, or {@code null} for {@code null}.
     */
    public static String normalize(CharSequence text, boolean emptyToNull) {
        if (text == null) return null;
        final String result = text.toString().trim();
        return emptyToNull && result.isEmpty() ? null : result;
    }

    /**
     * Same as {@link #normalize(CharSequence, boolean) normalize(text, false)}.
     */
    public static String normalize(CharSequence text) {
        return normalize(text, false);
    }

    /**
     * @return the text as an SQL string literal, e.g. {@code it's} gives {@code 'it''s'}.
     */
    public static String quote(String text) {
        return '\'' + text.replace("'", "''") + '\'';
    }
}
