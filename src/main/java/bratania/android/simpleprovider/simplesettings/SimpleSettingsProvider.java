/*
 * Stores settings as rows of one key/value table and reads them back through the content resolver.
 * The nested contract's static setters turn a typed value into ContentValues and insert it at the
 * table's content URI, which getUri derives from the provider class and the contract class. The
 * getters share one query that selects only the value column for a key, then convert the first
 * row, falling back to a caller default. The forms that take no provider class go to
 * SimpleSettingsProvider itself.
 */
package bratania.android.simpleprovider.simplesettings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.database.BaseTable;

/**
 * A key/value settings provider. This class is the default settings provider; a subclass keeps its
 * settings in the database it names with {@link #getDatabaseName()}. Settings are read and written with the
 * static methods of {@link a_2}.
 */
public class SimpleSettingsProvider extends SimpleProvider {

    @Override
    protected String getDatabaseName() {
        return "simple-settings.sqlite";
    }

    /**
     * The settings table, and its accessors. The forms without a provider class use
     * {@link SimpleSettingsProvider} itself.
     */
    @bratania.android.simpleprovider.annotation.Table(name = "settings")
    public static final class a_2 implements BaseTable {

        /**
         * Unique and not null, so each key has at most one row; a second insert of the same key
         * depends on the replace parameter added in the setter.
         */
        @Column(type = Column.Type.TEXT, notNull = true, unique = true)
        public static final String COLUMN_KEY = "key";

        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_VALUE = "value";

        private a_2() {
        }

        /**
         * Stores a value (a {@link Long}, {@link Integer}, {@link Boolean} or {@link String}) under
         * the key, replacing the value stored before.
         */
        public static void a(Context context, String key, Object value) {
            a(context, SimpleSettingsProvider.class, key, value);
        }

        public static void a(Context context, Class<? extends SimpleSettingsProvider> providerClass, String key,
                             Object value) {
            final ContentValues values = new ContentValues();
            values.put(COLUMN_KEY, key);
            // Long, Integer and Boolean keep their types; anything else is cast to String, so a
            // null value stores NULL and another type, such as a Double, throws
            // ClassCastException.
            if (value instanceof Long) values.put(COLUMN_VALUE, (Long) value);
            else if (value instanceof Integer) values.put(COLUMN_VALUE, (Integer) value);
            else if (value instanceof Boolean) values.put(COLUMN_VALUE, (Boolean) value);
            else values.put(COLUMN_VALUE, (String) value);

            // The content URI gets a query parameter set to PARAM_VALUE_ENABLED, which the insert
            // carries for the replacing described in the method's comment.
            context.getContentResolver().insert(getUri(context, providerClass).buildUpon()
                    .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.replace",
                            SimpleProviderUtils.PARAM_VALUE_ENABLED)
                    .build(), values);
        }

        public static int a(Context context, String key, int defaultValue) {
            final Cursor cursor = query(context, SimpleSettingsProvider.class, key);
            try {
                // Column 0 is the value, the only projected column; no row or a NULL value gives
                // the default, e.g. an absent key read with 3 returns 3.
                return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) : defaultValue;
            } finally {
                cursor.close();
            }
        }

        public static long a(Context context, String key, long defaultValue) {
            return a(context, SimpleSettingsProvider.class, key, defaultValue);
        }

        public static long a(Context context, Class<? extends SimpleSettingsProvider> providerClass, String key,
                             long defaultValue) {
            final Cursor cursor = query(context, providerClass, key);
            try {
                return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : defaultValue;
            } finally {
                cursor.close();
            }
        }

        public static boolean a(Context context, String key, boolean defaultValue) {
            final Cursor cursor = query(context, SimpleSettingsProvider.class, key);
            try {
                // Any non-zero integer reads as true, e.g. 1 gives true and 0 gives false.
                return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getInt(0) != 0 : defaultValue;
            } finally {
                cursor.close();
            }
        }

        /**
         * @return the value, or {@code null} if there is none.
         */
        public static String a(Context context, String key) {
            final Cursor cursor = query(context, SimpleSettingsProvider.class, key);
            try {
                // Unlike the numeric getters, a NULL value is not checked: getString returns null
                // for it, the same result as a missing row.
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }

        private static Uri getUri(Context context, Class<? extends SimpleSettingsProvider> providerClass) {
            return SimpleProviderUtils.getContentUri(context, providerClass, a_2.class);
        }

        private static Cursor query(Context context, Class<? extends SimpleSettingsProvider> providerClass,
                                    String key) {
            // The key is passed as a selection argument rather than joined into the text, so
            // quotes in it need no escaping; no sort order is given.
            return context.getContentResolver().query(getUri(context, providerClass), new String[]{COLUMN_VALUE},
                    COLUMN_KEY + "=?", new String[]{key}, null);
        }
    }
}
