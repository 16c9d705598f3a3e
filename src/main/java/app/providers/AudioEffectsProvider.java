/*
 * Stores audio effect settings and custom equalizer band levels in their own SQLite database,
 * declared as annotated table contracts that SimpleProvider builds. One table keeps a serialized
 * settings string per effect type, and the other keeps one level per equalizer band. The two
 * static loaders query these tables through the ContentResolver, using a content URI built from
 * the provider and table classes. They turn the rows into Android audiofx Settings objects or into
 * a map from band to level, closing each cursor in a finally block.
 */
package app.providers;

import android.content.Context;
import android.database.Cursor;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.text.TextUtils;

import bratania.android.simpleprovider.annotation.Column;
import bratania.android.simpleprovider.annotation.Table;
import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.database.BaseTable;

import java.util.HashMap;
import java.util.Map;

public final class AudioEffectsProvider extends SimpleProvider {

    private static final String TAG = AudioEffectsProvider.class.getName();

    /**
     * Contract of {@code "audio_effects"} table.
     */
    @Table(name = "audio_effects")
    public interface AudioEffectsTable extends BaseTable {

        public static final String TABLE_NAME = "audio_effects";

        @Column(type = Column.Type.INTEGER, primaryKey = true, notNull = true)
        public static final String _ID = "_id";

        /**
         * Unique type keeps at most one settings row per effect kind, so loadSettings can read
         * just the first row it gets.
         */
        @Column(type = Column.Type.INTEGER, notNull = true, unique = true)
        public static final String COLUMN_TYPE = "type";

        /**
         * These values are stored in COLUMN_TYPE, and loadSettings switches on them to pick which
         * audiofx Settings class parses the stored text.
         */
        public static final int TYPE_EQUALIZER = 0;
        public static final int TYPE_BASS_BOOST = 1;
        public static final int TYPE_VIRTUALIZER = 2;

        /**
         * Holds the string form that the matching Settings(String) constructor parses back, for
         * example Equalizer.Settings for a row whose type is 0.
         */
        @Column(type = Column.Type.TEXT)
        public static final String COLUMN_SETTINGS = "settings";
    }

    /**
     * Contract of {@code "equalizer_custom_preset"} table.
     */
    @Table(name = "equalizer_custom_preset")
    public interface EqualizerPresetTable extends BaseTable {

        public static final String TABLE_NAME = "equalizer_custom_preset";

        @Column(type = Column.Type.INTEGER, primaryKey = true, notNull = true)
        public static final String _ID = "_id";

        /**
         * Unique band gives each equalizer band at most one row, which matches the map keyed by
         * band in loadBandLevels.
         */
        @Column(type = Column.Type.INTEGER, notNull = true, unique = true)
        public static final String COLUMN_BAND = "band";

        @Column(type = Column.Type.INTEGER, hasDefault = true, defaultValue = 0)
        public static final String COLUMN_LEVEL = "level";
    }

    /**
     * The result is cast to whatever T the caller assigns it to, so T must match the Settings
     * class chosen by type, or the caller's assignment fails with a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T loadSettings(Context context, int type) {
        Cursor cursor = context.getContentResolver().query(
                SimpleProviderUtils.getContentUri(context, AudioEffectsProvider.class, AudioEffectsTable.class),
                new String[] { AudioEffectsTable.COLUMN_SETTINGS },
                bratania.android.simpleprovider.utils.SqlUtils.join(new Object[] { AudioEffectsTable.COLUMN_TYPE, '=', type }),
                null, null);
        // Stays null when the query returns no cursor, there is no row, the text is null or empty,
        // or type is not one of the three known values.
        Object result = null;
        if (cursor != null)
            try {
                if (cursor.moveToFirst()) {
                    String data = cursor.getString(cursor.getColumnIndex(AudioEffectsTable.COLUMN_SETTINGS));
                    // isEmpty is also true for null, so a row with no stored text never reaches a
                    // Settings constructor.
                    if (!TextUtils.isEmpty(data)) {
                        switch (type) {
                            case AudioEffectsTable.TYPE_EQUALIZER:
                                result = new Equalizer.Settings(data);
                                break;

                            case AudioEffectsTable.TYPE_BASS_BOOST:
                                result = new BassBoost.Settings(data);
                                break;

                            case AudioEffectsTable.TYPE_VIRTUALIZER:
                                result = new Virtualizer.Settings(data);
                                break;
                        }//switch
                    }//if
                }//if
            } finally {
                cursor.close();
            }//try

        return (T) result;
    }

    /**
     * Returns an empty map, never null, when the query yields no cursor or no rows.
     */
    public static Map<Short, Short> loadBandLevels(Context context) {
        Map<Short, Short> levels = new HashMap<>();
        Cursor cursor = context.getContentResolver().query(
                SimpleProviderUtils.getContentUri(context, AudioEffectsProvider.class, EqualizerPresetTable.class),
                null,
                null,
                null, null);

        if (cursor != null) try {
            if (cursor.moveToFirst()) {
                // Column indexes are looked up once, before the loop, and then reused for every
                // row.
                int bandIndex = cursor.getColumnIndex(EqualizerPresetTable.COLUMN_BAND);
                int levelIndex = cursor.getColumnIndex(EqualizerPresetTable.COLUMN_LEVEL);
                do {
                    // Both values are read as short to match the Map<Short, Short> key and value
                    // types; because bands are unique, put never overwrites an earlier entry.
                    short band = cursor.getShort(bandIndex);
                    short level = cursor.getShort(levelIndex);
                    levels.put(band, level);
                } while (cursor.moveToNext());
            }//if
        } finally {
            cursor.close();
        }//try

        return levels;
    }

    @Override
    protected String getDatabaseName() {
        return "audio-effects.sqlite";
    }
}
