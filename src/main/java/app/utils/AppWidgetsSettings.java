/*
 * Keeps per-widget settings in their own SQLite-backed settings provider, separate from the
 * app-wide store. Each value sits under a key made from the widget record ID and a name, joined
 * with '.'. This lets one LIKE pattern find every setting for a single widget, so a built delete
 * operation can clear them all together.
 */
package app.utils;

import android.content.ContentProviderOperation;
import android.content.Context;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

public final class AppWidgetsSettings extends SimpleSettingsProvider {

    /**
     * Passing this class to a_2.a sends each read and write to this provider's database rather
     * than to the default settings store.
     */
    private static final Class<? extends SimpleSettingsProvider> settingsClass = AppWidgetsSettings.class;

    @Override
    protected String getDatabaseName() {
        return "app-widgets-settings.sqlite";
    }

    public static void setRadioChannelId(Context context, int recordId, long radioChannelId) {
        SimpleSettingsProvider.a_2.a(context, settingsClass,
                bratania.android.simpleprovider.utils.SqlUtils.join('.', new Object[]{recordId, "radio_channel_id"}),
                Long.valueOf(radioChannelId));
    }

    /**
     * Returns -1 when no channel is stored for the record.
     */
    public static long getRadioChannelId(Context context, int recordId) {
        return SimpleSettingsProvider.a_2.a(context, settingsClass,
                bratania.android.simpleprovider.utils.SqlUtils.join('.', new Object[]{recordId, "radio_channel_id"}),
                -1L);
    }

    /**
     * Builds an operation on all settings whose key starts with the given record ID.
     */
    public static ContentProviderOperation buildClearRadioChannelOperation(Context context, int widgetRecordId) {
        // For record 5 the pattern is '5.%'. Because the dot is part of the pattern, it does not
        // also match keys of record 51.
        return bratania.android.simpleprovider.utils.OperationBuilders.newDeleteWhere(
                bratania.android.simpleprovider.SimpleProviderUtils.getContentUri(context, AppWidgetsSettings.class, SimpleSettingsProvider.a_2.class),
                bratania.android.simpleprovider.utils.SqlUtils.join(new Object[]{"key", "LIKE", "'" + widgetRecordId + ".%'"}))
                .build();
    }

}
