/*
 * Checks that AppWidgetsSettings keeps one channel id per widget id.
 */
package app.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProviderOperation;

import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.utils.OperationBuilders;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppWidgetsSettingsTest {

    @Test
    public void aWidgetsChannelIsStoredReplacedAndClearedAlone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetsSettings.setRadioChannelId(app, 5, 42L);
        AppWidgetsSettings.setRadioChannelId(app, 51, 7L);
        // Setting widget 5 again replaces 42 with 43, and widget 51's 7 stays separate from it.
        AppWidgetsSettings.setRadioChannelId(app, 5, 43L);
        assertEquals(43L, AppWidgetsSettings.getRadioChannelId(app, 5));

        // As RadioChannelPlayerAppWidgetProvider.onDeleted sends it to the settings' authority.
        ArrayList<ContentProviderOperation> operations = OperationBuilders.newOperationList();
        operations.add(AppWidgetsSettings.buildClearRadioChannelOperation(app, 5));
        // The clear is applied as a provider batch on the authority resolved for
        // AppWidgetsSettings, not by a direct call.
        app.getContentResolver().applyBatch(SimpleProviderUtils.getAuthority(app, AppWidgetsSettings.class), operations);

        // The cleared widget reads -1, while widget 51 keeps its value.
        assertEquals(-1L, AppWidgetsSettings.getRadioChannelId(app, 5));
        assertEquals(7L, AppWidgetsSettings.getRadioChannelId(app, 51));
    }
}
