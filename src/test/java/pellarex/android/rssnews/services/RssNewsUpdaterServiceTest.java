/*
 * Runs the newspaper updater with the always-update-from-server flag against the local proxy
 * server, then reads the newspaper names the provider stored. The server is stopped in a finally
 * block once the services have run, so it stops even when the run throws. The query afterwards
 * reads only the local provider and needs no server.
 */
package pellarex.android.rssnews.services;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import app.ServiceRunner;

import pellarex.android.rssnews.providers.RssNewsProvider;

import bratania.android.simpleprovider.SimpleProviderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class RssNewsUpdaterServiceTest {

    @Test
    public void theNewspapersAreDownloadedFromTheServerOverHttps() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ServiceRunner services = new ServiceRunner();
        final LocalServer server = LocalServer.startAsProxy();
        try {
            // Unlike the downloader test's set-up, the flag is set here, so the names asserted
            // below are expected from the server's answer.
            RssNewsUpdaterService.IntentBuilder.newUpdater(app, null).setAlwaysUpdateFromServer(true).start();
            services.runStartedServices();
        } finally {
            server.stop();
        }
        final List<String> names = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(SimpleProviderUtils.getContentUri(app, RssNewsProvider.class,
                RssNewsProvider.NewspapersTable.class), new String[]{"display_name"}, null, null, null)) {
            while (c.moveToNext())
                names.add(c.getString(0));
        }
        // The local server takes the API key over TLS only.
        assertEquals(Arrays.asList("El Universal", "La Jornada"), names);
    }
}
