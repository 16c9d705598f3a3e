package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;

import app.ServiceRunner;
import app.providers.RadioChannelsProvider;
import app.services.RadioChannelsUpdaterService;
import app.utils.AppSettings;

import bratania.android.net.NetworkUtils;
import bratania.android.simpleprovider.SimpleProviderUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import offline.radio.mexico.R;
import stubs.server.LocalServer;

/**
 * The first start finds the country (the build's default country, "MX", is made empty here, or the
 * fragment would have nothing to find), stores it and loads that country's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CountryCodeGetterFragmentTest.PlainHttpCountryCodeService.class, instrumentedPackages = "bratania.android.net")
public class CountryCodeGetterFragmentTest {

    /** Hosts the fragment as MainActivity does, in a build whose default country is empty. */
    public static final class NoDefaultCountryActivity extends AppCompatActivity {
        private Resources resources;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public Resources getResources() {
            if (resources == null) {
                final Resources base = super.getResources();
                // The base's own resources (the framework's hidden constructor and setImpl), with one string changed.
                resources = new Resources(getClassLoader()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.web_service__country_code ? "" : super.getString(id);
                    }
                };
                resources.setImpl(base.getImpl());
            }
            return resources;
        }
    }

    /** The local server speaks plain http only: the service's https URL reaches it as http, through the proxy. */
    @Implements(NetworkUtils.class)
    public static final class PlainHttpCountryCodeService {
        @Implementation
        public static HttpURLConnection openConnection(String url) throws IOException {
            final HttpURLConnection c = (HttpURLConnection) new URL(url.replaceFirst("^https://api\\.example/", "http://api.example/")).openConnection();
            c.setConnectTimeout(30000);
            c.setReadTimeout(30000);
            return c;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceRunner services = new ServiceRunner();
    private LocalServer server;

    @Before
    public void startServer() throws Exception {
        server = LocalServer.startAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the first start until the fragment is gone, then the services it started; gives the podcasts loaded. */
    private List<String> firstStart(String networkCountryIso) throws Exception {
        final NoDefaultCountryActivity host = Robolectric.buildActivity(NoDefaultCountryActivity.class).setup().get();
        shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(networkCountryIso);
        final CountryCodeGetterFragment fragment = new CountryCodeGetterFragment();
        fragment.show(host.getSupportFragmentManager());
        for (int i = 0; i == 0 || fragment.isAdded(); i++) {
            if (i > 1000) fail("the fragment never finished");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        final Intent regions = shadowOf(app).peekNextStartedService();
        assertEquals(RadioChannelsUpdaterService.ACTION_UPDATE_ALL_REGIONS, regions.getAction());
        services.runStartedServices();
        final List<String> podcasts = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(SimpleProviderUtils.getContentUri(app,
                RadioChannelsProvider.class, RadioChannelsProvider.PodcastTable.class), new String[]{"title"}, null, null, null)) {
            while (cursor.moveToNext()) podcasts.add(cursor.getString(0));
        }
        return podcasts;
    }

    @Test
    public void theNetworksCountryIsStoredAndItsDataLoaded() throws Exception {
        // The country-code service would say MX (geo.json) for this client.
        assertEquals(Arrays.asList("Tango y Memoria"), firstStart("ar"));
        assertEquals("AR", AppSettings.getCountryCode(app));
    }

    @Test
    public void withoutANetworkCountryTheCountryCodeServiceIsAsked() throws Exception {
        server.setClientCountryCode("AR");
        assertEquals(Arrays.asList("Tango y Memoria"), firstStart(""));
        assertEquals("AR", AppSettings.getCountryCode(app));
    }
}
