/*
 * Checks the audio effects provider in a Robolectric application. Settings are saved with a batch
 * insert whose URI carries a replace flag, and read back through the provider's static
 * loadSettings and loadBandLevels helpers and through a plain query. The second test saves nothing
 * first, so it sees an empty table.
 */
package app.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.media.audiofx.BassBoost;
import android.net.Uri;

import bratania.android.simpleprovider.SimpleProviderUtils;
import bratania.android.simpleprovider.utils.OperationBuilders;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioEffectsProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /** Saves as AudioEffectsFragment.saveSettings does: an insert-or-replace keyed on the unique type. */
    private void saveBassBoost(short strength) throws Exception {
        // The replace query parameter, set to the library's enabled value, makes the insert an
        // insert-or-replace. A second save for the same type therefore overwrites the row instead
        // of adding one.
        Uri uri = SimpleProviderUtils.getContentUri(app, AudioEffectsProvider.class,
                AudioEffectsProvider.AudioEffectsTable.class).buildUpon()
                .appendQueryParameter("8f0c7dd3-8671-464d-982e-fa8d93658938.replace",
                        SimpleProviderUtils.PARAM_VALUE_ENABLED).build();
        // The settings column holds the text of BassBoost.Settings.toString(), which loadSettings
        // must parse back into a Settings object.
        BassBoost.Settings settings = new BassBoost.Settings();
        settings.strength = strength;
        ArrayList<ContentProviderOperation> operations = OperationBuilders.newOperationList();
        operations.add(OperationBuilders.newInsert(uri)
                .withValue("type", AudioEffectsProvider.AudioEffectsTable.TYPE_BASS_BOOST)
                .withValue("settings", settings.toString()).build());
        // The batch goes to the authority taken from the same content URI, so it reaches the
        // provider the URI names.
        resolver.applyBatch(uri.getAuthority(), operations);
    }

    @Test
    public void savingASettingAgainReplacesItAndLoadSettingsReadsIt() throws Exception {
        // Two saves with strengths 100 and then 500: the row left must hold 500.
        saveBassBoost((short) 100);
        saveBassBoost((short) 500);

        BassBoost.Settings loaded = AudioEffectsProvider.loadSettings(app,
                AudioEffectsProvider.AudioEffectsTable.TYPE_BASS_BOOST);
        assertEquals(500, loaded.strength);
        Cursor cursor = resolver.query(SimpleProviderUtils.getContentUri(app, AudioEffectsProvider.class,
                AudioEffectsProvider.AudioEffectsTable.class), null, null, null, null);
        // A count of one proves the second insert replaced the first row rather than appending a
        // new one.
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void nothingSavedGivesNoSettingsAndNoBandLevels() {
        // With nothing saved, loadSettings returns null and loadBandLevels returns an empty
        // collection; neither throws.
        assertNull(AudioEffectsProvider.loadSettings(app, AudioEffectsProvider.AudioEffectsTable.TYPE_EQUALIZER));
        assertTrue(AudioEffectsProvider.loadBandLevels(app).isEmpty());
    }
}
