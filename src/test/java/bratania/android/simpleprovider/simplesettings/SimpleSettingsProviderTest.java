/*
 * Checks values written through SimpleSettingsProvider.a_2 against what is read back for the same
 * keys. One key is used for each of Integer, Boolean, Long and String. The test also checks keys
 * that were never written, read with a fallback argument or without one.
 */
package bratania.android.simpleprovider.simplesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimpleSettingsProviderTest {

    @Test
    public void theDefaultStoreKeepsEachTypeAndGivesDefaultsForMissingKeys() {
        Application app = RuntimeEnvironment.getApplication();
        // Each write passes a boxed value of a different type under its own key.
        SimpleSettingsProvider.a_2.a(app, "app.start_count", Integer.valueOf(3));
        SimpleSettingsProvider.a_2.a(app, "user.accepted_to_rate_app", Boolean.TRUE);
        SimpleSettingsProvider.a_2.a(app, "user.last_app_use", Long.valueOf(1234567890123L));
        SimpleSettingsProvider.a_2.a(app, "web_service.country_code", "mx");

        // Each read passes the same key with a fallback of the matching type. The assertions
        // expect the stored value back, not the fallback.
        assertEquals(3, SimpleSettingsProvider.a_2.a(app, "app.start_count", 0));
        assertTrue(SimpleSettingsProvider.a_2.a(app, "user.accepted_to_rate_app", false));
        // A value above the int range, so it is only read back correctly if the full long was
        // kept.
        assertEquals(1234567890123L, SimpleSettingsProvider.a_2.a(app, "user.last_app_use", 0L));
        assertEquals("mx", SimpleSettingsProvider.a_2.a(app, "web_service.country_code"));
        // These two keys were never written in this test, so each read is expected to give its
        // fallback, -1L and true.
        assertEquals(-1L, SimpleSettingsProvider.a_2.a(app, "user.last_playing_stream_id", -1L));
        assertTrue(SimpleSettingsProvider.a_2.a(app, "ads.popup_native.enabled", true));
        // A never-written key read without a fallback is expected to give null.
        assertNull(SimpleSettingsProvider.a_2.a(app, "missing"));
    }
}
