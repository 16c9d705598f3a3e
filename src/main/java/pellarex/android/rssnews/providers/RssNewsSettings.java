package pellarex.android.rssnews.providers;

import android.content.Context;

import bratania.android.simpleprovider.simplesettings.SimpleSettingsProvider;

public final class RssNewsSettings
    extends SimpleSettingsProvider {
    
    private static final Class<? extends SimpleSettingsProvider>
        settingsClass = RssNewsSettings.class;
    
    @Override
    protected String getDatabaseName() {
        return "41f21422-ed6f-46d4-8512-c40cc0883c13__rss-news-settings.sqlite";
    }
    
    /**
     * The time is stored as given, under the key "newspapers.last_update" in the settings database
     * named by getDatabaseName().
     */
    public static void setLastUpdate(Context context, long time) {
        SimpleSettingsProvider.a_2.a(context, settingsClass, "newspapers.last_update", Long.valueOf(time));
    }
}
