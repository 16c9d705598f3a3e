/*
 * Runs report tasks in a wake-lock backed Android service and holds the shared pieces used to
 * reach the radio backend: a fixed country table, a per-country server chooser and the server
 * definitions. A caller builds an intent with ReportChannelDownRequest; onStartCommand recognises
 * its action and hands a ReportChannelDownTask to the base service's executor. The task asks
 * ServerFactory for the server of the current country setting, then POSTs the channel and stream
 * ids with HTTP Basic credentials and any extra headers from that server. ServerFactory caches one
 * Server per country code in a static map, so every caller with the same country shares one
 * instance.
 */
package app.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import app.App;
import app.utils.AppSettings;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Pattern;

import offline.radio.mexico.R;

/** Web service for Radio. */
public final class RadioWebService extends bratania.android.wls.WakeLockService {

    /**
     * Fully qualified class name, used as the prefix for the action and extra keys so they do not
     * clash with keys from other components.
     */
    private static final String SERVICE_CLASS_NAME = RadioWebService.class.getName();

    public static final String ACTION_REPORT_RADIO_CHANNEL_DOWN        = SERVICE_CLASS_NAME + ".REPORT_RADIO_CHANNEL_DOWN";
    public static final String EXTRA_CHANNEL_ID                        = SERVICE_CLASS_NAME + ".CHANNEL_ID";
    /**
     * Intent extra key for the stream id; it pairs with EXTRA_CHANNEL_ID and is read back by
     * ReportChannelDownTask.
     */
    public static final String STREAM_ID                               = SERVICE_CLASS_NAME + ".STREAM_ID";

    /**
     * Every country the app offers, in the order added by the static block below; the list is
     * unmodifiable, so callers can read it but cannot add or remove entries.
     */
    public static final List<RadioChannel> COUNTRIES;

    /**
     * Per-instance logger used by ReportChannelDownTask through the enclosing instance.
     */
    private final bratania.android.log.Logger logger = App.createLogger("RadioWebService");

    static {
        // Built in a local list first and published only once complete, so COUNTRIES is never seen
        // half-filled.
        final List<RadioChannel> list = new ArrayList<RadioChannel>();
        list.add(new RadioChannel(R.string.name__albania, "AL", R.drawable.adapter__countries__flag__albania));
        list.add(new RadioChannel(R.string.name__algeria, "DZ", R.drawable.adapter__countries__flag__algeria));
        list.add(new RadioChannel(R.string.name__andorra, "AD", R.drawable.adapter__countries__flag__andorra));
        list.add(new RadioChannel(R.string.name__argentina, "AR", R.drawable.adapter__countries__flag__argentina));
        list.add(new RadioChannel(R.string.name__armenia, "AM", R.drawable.adapter__countries__flag__armenia));
        list.add(new RadioChannel(R.string.name__australia, "AU", R.drawable.adapter__countries__flag__australia));
        list.add(new RadioChannel(R.string.name__azerbaijan, "AZ", R.drawable.adapter__countries__flag__azerbaijan));
        list.add(new RadioChannel(R.string.name__bangladesh, "BD", R.drawable.adapter__countries__flag__bangladesh));
        list.add(new RadioChannel(R.string.name__bolivia, "BO", R.drawable.adapter__countries__flag__bolivia));
        list.add(new RadioChannel(R.string.name__bosnia_and_herzegovina, "BA", R.drawable.adapter__countries__flag__bosnia_and_herzegovina));
        list.add(new RadioChannel(R.string.name__brazil, "BR", R.drawable.adapter__countries__flag__brazil));
        list.add(new RadioChannel(R.string.name__burkina_faso, "BF", R.drawable.adapter__countries__flag__burkina_faso));
        list.add(new RadioChannel(R.string.name__cameroon, "CM", R.drawable.adapter__countries__flag__cameroon));
        list.add(new RadioChannel(R.string.name__canada, "CA", R.drawable.adapter__countries__flag__canada));
        list.add(new RadioChannel(R.string.name__chile, "CL", R.drawable.adapter__countries__flag__chile));
        list.add(new RadioChannel(R.string.name__china, "CN", R.drawable.adapter__countries__flag__china));
        list.add(new RadioChannel(R.string.name__colombia, "CO", R.drawable.adapter__countries__flag__colombia));
        list.add(new RadioChannel(R.string.name__costa_rica, "CR", R.drawable.adapter__countries__flag__costa_rica));
        list.add(new RadioChannel(R.string.name__cote_d_ivoire, "CI", R.drawable.adapter__countries__flag__cote_d_ivoire));
        list.add(new RadioChannel(R.string.name__croatia, "HR", R.drawable.adapter__countries__flag__croatia));
        list.add(new RadioChannel(R.string.name__denmark, "DK", R.drawable.adapter__countries__flag__denmark));
        list.add(new RadioChannel(R.string.name__dominican_republic, "DO", R.drawable.adapter__countries__flag__dominican_republic));
        list.add(new RadioChannel(R.string.name__ecuador, "EC", R.drawable.adapter__countries__flag__ecuador));
        list.add(new RadioChannel(R.string.name__egypt, "EG", R.drawable.adapter__countries__flag__egypt));
        list.add(new RadioChannel(R.string.name__el_salvador, "SV", R.drawable.adapter__countries__flag__el_salvador));
        list.add(new RadioChannel(R.string.name__finland, "FI", R.drawable.adapter__countries__flag__finland));
        list.add(new RadioChannel(R.string.name__france, "FR", R.drawable.adapter__countries__flag__france));
        list.add(new RadioChannel(R.string.name__gambia, "GM", R.drawable.adapter__countries__flag__gambia));
        list.add(new RadioChannel(R.string.name__germany, "DE", R.drawable.adapter__countries__flag__germany));
        list.add(new RadioChannel(R.string.name__ghana, "GH", R.drawable.adapter__countries__flag__ghana));
        list.add(new RadioChannel(R.string.name__greece, "GR", R.drawable.adapter__countries__flag__greece));
        list.add(new RadioChannel(R.string.name__guatemala, "GT", R.drawable.adapter__countries__flag__guatemala));
        list.add(new RadioChannel(R.string.name__honduras, "HN", R.drawable.adapter__countries__flag__honduras));
        list.add(new RadioChannel(R.string.name__hong_kong, "HK", R.drawable.adapter__countries__flag__hong_kong));
        list.add(new RadioChannel(R.string.name__india, "IN", R.drawable.adapter__countries__flag__india));
        list.add(new RadioChannel(R.string.name__indonesia, "ID", R.drawable.adapter__countries__flag__indonesia));
        list.add(new RadioChannel(R.string.name__iran, "IR", R.drawable.adapter__countries__flag__iran));
        list.add(new RadioChannel(R.string.name__iraq, "IQ", R.drawable.adapter__countries__flag__iraq));
        list.add(new RadioChannel(R.string.name__ireland, "IE", R.drawable.adapter__countries__flag__ireland));
        list.add(new RadioChannel(R.string.name__israel, "IL", R.drawable.adapter__countries__flag__israel));
        list.add(new RadioChannel(R.string.name__italy, "IT", R.drawable.adapter__countries__flag__italy));
        list.add(new RadioChannel(R.string.name__jamaica, "JM", R.drawable.adapter__countries__flag__jamaica));
        list.add(new RadioChannel(R.string.name__japan, "JP", R.drawable.adapter__countries__flag__japan));
        list.add(new RadioChannel(R.string.name__jordan, "JO", R.drawable.adapter__countries__flag__jordan));
        list.add(new RadioChannel(R.string.name__kazakhstan, "KZ", R.drawable.adapter__countries__flag__kazakhstan));
        list.add(new RadioChannel(R.string.name__kenya, "KE", R.drawable.adapter__countries__flag__kenya));
        list.add(new RadioChannel(R.string.name__kuwait, "KW", R.drawable.adapter__countries__flag__kuwait));
        list.add(new RadioChannel(R.string.name__lebanon, "LB", R.drawable.adapter__countries__flag__lebanon));
        list.add(new RadioChannel(R.string.name__lithuania, "LT", R.drawable.adapter__countries__flag__lithuania));
        list.add(new RadioChannel(R.string.name__macedonia, "MK", R.drawable.adapter__countries__flag__macedonia));
        list.add(new RadioChannel(R.string.name__madagascar, "MG", R.drawable.adapter__countries__flag__madagascar));
        list.add(new RadioChannel(R.string.name__malawi, "MW", R.drawable.adapter__countries__flag__malawi));
        list.add(new RadioChannel(R.string.name__malaysia, "MY", R.drawable.adapter__countries__flag__malaysia));
        list.add(new RadioChannel(R.string.name__mali, "ML", R.drawable.adapter__countries__flag__mali));
        list.add(new RadioChannel(R.string.name__malta, "MT", R.drawable.adapter__countries__flag__malta));
        list.add(new RadioChannel(R.string.name__mauritius, "MU", R.drawable.adapter__countries__flag__mauritius));
        list.add(new RadioChannel(R.string.name__mexico, "MX", R.drawable.adapter__countries__flag__mexico));
        list.add(new RadioChannel(R.string.name__moldova, "MD", R.drawable.adapter__countries__flag__moldova));
        list.add(new RadioChannel(R.string.name__mozambique, "MZ", R.drawable.adapter__countries__flag__mozambique));
        list.add(new RadioChannel(R.string.name__nepal, "NP", R.drawable.adapter__countries__flag__nepal));
        list.add(new RadioChannel(R.string.name__netherlands, "NL", R.drawable.adapter__countries__flag__netherlands));
        list.add(new RadioChannel(R.string.name__new_zealand, "NZ", R.drawable.adapter__countries__flag__new_zealand));
        list.add(new RadioChannel(R.string.name__nicaragua, "NI", R.drawable.adapter__countries__flag__nicaragua));
        list.add(new RadioChannel(R.string.name__nigeria, "NG", R.drawable.adapter__countries__flag__nigeria));
        list.add(new RadioChannel(R.string.name__norway, "NO", R.drawable.adapter__countries__flag__norway));
        list.add(new RadioChannel(R.string.name__pakistan, "PK", R.drawable.adapter__countries__flag__pakistan));
        list.add(new RadioChannel(R.string.name__palestine, "PS", R.drawable.adapter__countries__flag__palestine));
        list.add(new RadioChannel(R.string.name__panama, "PA", R.drawable.adapter__countries__flag__panama));
        list.add(new RadioChannel(R.string.name__paraguay, "PY", R.drawable.adapter__countries__flag__paraguay));
        list.add(new RadioChannel(R.string.name__peru, "PE", R.drawable.adapter__countries__flag__peru));
        list.add(new RadioChannel(R.string.name__poland, "PL", R.drawable.adapter__countries__flag__poland));
        list.add(new RadioChannel(R.string.name__portugal, "PT", R.drawable.adapter__countries__flag__portugal));
        list.add(new RadioChannel(R.string.name__puerto_rico, "PR", R.drawable.adapter__countries__flag__puerto_rico));
        list.add(new RadioChannel(R.string.name__qatar, "QA", R.drawable.adapter__countries__flag__qatar));
        list.add(new RadioChannel(R.string.name__romania, "RO", R.drawable.adapter__countries__flag__romania));
        list.add(new RadioChannel(R.string.name__russia, "RU", R.drawable.adapter__countries__flag__russia));
        list.add(new RadioChannel(R.string.name__saudi_arabia, "SA", R.drawable.adapter__countries__flag__saudi_arabia));
        list.add(new RadioChannel(R.string.name__slovakia, "SK", R.drawable.adapter__countries__flag__slovakia));
        list.add(new RadioChannel(R.string.name__slovenia, "SI", R.drawable.adapter__countries__flag__slovenia));
        list.add(new RadioChannel(R.string.name__south_africa, "ZA", R.drawable.adapter__countries__flag__south_africa));
        list.add(new RadioChannel(R.string.name__south_korea, "KR", R.drawable.adapter__countries__flag__south_korea));
        list.add(new RadioChannel(R.string.name__spain, "ES", R.drawable.adapter__countries__flag__spain));
        list.add(new RadioChannel(R.string.name__sweden, "SE", R.drawable.adapter__countries__flag__sweden));
        list.add(new RadioChannel(R.string.name__taiwan, "TW", R.drawable.adapter__countries__flag__taiwan));
        list.add(new RadioChannel(R.string.name__tanzania, "TZ", R.drawable.adapter__countries__flag__tanzania));
        list.add(new RadioChannel(R.string.name__thailand, "TH", R.drawable.adapter__countries__flag__thailand));
        list.add(new RadioChannel(R.string.name__tunisia, "TN", R.drawable.adapter__countries__flag__tunisia));
        list.add(new RadioChannel(R.string.name__turkey, "TR", R.drawable.adapter__countries__flag__turkey));
        list.add(new RadioChannel(R.string.name__uganda, "UG", R.drawable.adapter__countries__flag__uganda));
        list.add(new RadioChannel(R.string.name__ukraine, "UA", R.drawable.adapter__countries__flag__ukraine));
        list.add(new RadioChannel(R.string.name__united_arab_emirates, "AE", R.drawable.adapter__countries__flag__united_arab_emirates));
        list.add(new RadioChannel(R.string.name__united_kingdom, "GB", R.drawable.adapter__countries__flag__united_kingdom));
        list.add(new RadioChannel(R.string.name__united_states, "US", R.drawable.adapter__countries__flag__united_states));
        list.add(new RadioChannel(R.string.name__uruguay, "UY", R.drawable.adapter__countries__flag__uruguay));
        list.add(new RadioChannel(R.string.name__venezuela, "VE", R.drawable.adapter__countries__flag__venezuela));
        list.add(new RadioChannel(R.string.name__zambia, "ZM", R.drawable.adapter__countries__flag__zambia));
        // Wrapping in an unmodifiable view makes add or remove calls on COUNTRIES throw instead of
        // changing the shared table.
        COUNTRIES = Collections.unmodifiableList(list);
    }

    /** Apply headers for the specified connection. */
    public static <T extends URLConnection> T applyHeaders(final Server server, final T connection) {
        // A server returns null when it needs no extra headers; each row is a pair of header name
        // at index 0 and value at index 1.
        final String[][] headers = server.getHeaders();
        if (headers != null) {
            for (String[] h : headers)
                connection.setRequestProperty(h[0], h[1]);
        }

        // The same connection is returned, typed as passed in, so the call can wrap an
        // openConnection call directly.
        return connection;
    }

    /**
     * Returns the first country whose code matches ignoring case, for example "mx" finds the
     * Mexico entry; null or an empty code, or no match, yields null.
     */
    public static RadioChannel findCountryByCode(final String code) {
        if (!TextUtils.isEmpty(code)) {
            for (RadioChannel channel : COUNTRIES) {
                if (channel.code.equalsIgnoreCase(code))
                    return channel;
            }
        }

        return null;
    }

    /**
     * Factory for {@link Server}.
     *
     * <p>The server is chosen by using these XML resources:</p>
     * <ul>
     *   <li>{@code R.string.radio_web_service__special_country_codes}</li>
     *   <li>{@code R.integer.radio_web_service__server_id}</li>
     *   <li>{@code R.integer.radio_web_service__special_server_id}</li>
     * </ul>
     *
     * <h2>Usage</h2>
     * <pre><code>
     * final Server server = ServerFactory.getServer(context);
     * // Now do whatever you want
     * </code></pre>
     */
    public static final class ServerFactory {
        /**
         * Declared but not read by the code shown.
         */
        private static final String CLASS_NAME = ServerFactory.class.getName();
        /**
         * Used as a keyed cache from country code to Server: the methods of the updater are routed
         * to a private HashMap, so get, set and compareAndSet act on a map entry rather than on a
         * field of the String argument.
         */
        private static final AtomicReferenceFieldUpdater<String, Server> serverCache = new AtomicReferenceFieldUpdater<String, Server>() {
            @Override
            public boolean compareAndSet(String obj, Server expect, Server update) {
                return casServer(obj, expect, update);
            }

            @Override
            public boolean weakCompareAndSet(String obj, Server expect, Server update) {
                return weakCasServer(obj, expect, update);
            }

            @Override
            public void set(String obj, Server newValue) {
                putServer(obj, newValue);
            }

            @Override
            public void lazySet(String obj, Server newValue) {
                lazyPutServer(obj, newValue);
            }

            @Override
            public Server get(String obj) {
                return findServer(obj);
            }

            // Backing store for the cache; it lives as long as the class, so a chosen server stays
            // cached for the rest of the process.
            private final Map<String, Server> servers = new HashMap<>();

            public void putServer(String key, Server newValue) {
                servers.put(key, newValue);
            }

            // Performs the same immediate put as putServer.
            public void lazyPutServer(String key, Server newValue) {
                putServer(key, newValue);
            }

            public Server findServer(String key) {
                return servers.get(key);
            }

            // Compares by reference, so with expect null it only stores when the key is absent or
            // mapped to null; for example, if "MX" already maps to a server, a second
            // casServer("MX", null, other) returns false and leaves the first in place.
            public boolean casServer(String key, Server expect, Server update) {
                if (servers.get(key) != expect)
                    return false;

                servers.put(key, update);
                return true;
            }

            public boolean weakCasServer(String key, Server expect, Server update) {
                // The weak variant behaves exactly like the strong one here and never fails
                // spuriously.
                return casServer(key, expect, update);
            }
        };
        private static final bratania.android.log.Logger LOGGER = App.createLogger("ServerFactory");

        /**
         * Looks up the cached server for the current country setting; on a miss it picks a server
         * id from resources, builds the matching Server and tries to store it, returning whichever
         * instance ends up in the cache.
         */
        public static Server getServer(Context context) throws UnsupportedOperationException {
            final String countryCode = AppSettings.getCountryCode(context);
            Server ret = serverCache.get(countryCode), newServer = null;
            if (ret == null) {
                int id;

                // Comma-separated list of country codes that should use the special server id
                // instead of the default one.
                final String specialCountryCodes = context.getString(R.string.radio_web_service__special_country_codes);
                // Quoting makes any regex characters in the code match literally inside the
                // pattern built below.
                final String quotedCountryCode = Pattern.quote(countryCode);

                // Matches when the code is the whole list, the first item, a middle item or the
                // last item, ignoring case and allowing spaces after commas; for example with list
                // "MX, US, CA" and code "us" the third alternative ".+,\s*us\s*,.+" matches, so
                // the special server id is chosen.
                if (!TextUtils.isEmpty(specialCountryCodes)
                        && specialCountryCodes.matches(String.format("(?i)^(%s)|(%s\\s*,.+)|(.+,\\s*%s\\s*,.+)|(.+,\\s*%s)$",
                                quotedCountryCode, quotedCountryCode, quotedCountryCode, quotedCountryCode))) {
                    id = context.getResources().getInteger(R.integer.radio_web_service__special_server_id);
                } else {
                    id = context.getResources().getInteger(R.integer.radio_web_service__server_id);
                }

                // Server ids from resources map to concrete classes 0 to 4; any other value is a
                // configuration error and stops with UnsupportedOperationException, which the
                // report task catches and logs.
                switch (id) {
                    case 0: newServer = new WwwHttpServer(); break;
                    case 1: newServer = new RadiosV2Server(); break;
                    case 2: newServer = new MainHttpsServer(); break;
                    case 3: newServer = new NewHttpServer(); break;
                    case 4: newServer = new SecondHttpsServer(); break;
                    default: throw new UnsupportedOperationException("Invalid server ID from xml: " + id);
                }
                LOGGER.info("#getServer() >> " + newServer + " | countryCode=" + countryCode);
                // Stores the new server only if the slot is still empty; if another call stored
                // one first, that stored instance is returned instead, so the first server cached
                // for a country wins.
                if (!serverCache.compareAndSet(countryCode, null, newServer))
                    ret = serverCache.get(countryCode);
                else ret = newServer;
            }
            return ret;
        }

        /**
         * Only static access is intended; the private constructor prevents instances.
         */
        private ServerFactory() {}
    }/* END OF ServerFactory */

    /**
     * Abstraction for servers, which will be used for this application.
     */
    public interface Server {
        /**
         * The scheme, host and port together form the authority and URL prefix that
         * ReportChannelDownTask builds.
         */
        String getScheme();

        String getHost();

        int getPort();

        String getUsername();

        /**
         * Returned as a char array; the report task turns it into a String to build the Basic
         * credentials.
         */
        char[] getPassword();

        /**
         * May return null to mean no extra headers, which applyHeaders accepts.
         */
        String[][] getHeaders();

        String getRadiosPath();

        String getRegionsPath();

        String getPodcastsPath();

        String getPodcastEpisodesPath();

        /**
         * Path that ReportChannelDownTask posts the channel-down report to.
         */
        String getPdrPath();

        String getAdsPath();

        String getCountryCodeParam();

        /**
         * Name of the request parameter that carries the channel id in the report body.
         */
        String getRadioIdParam();

        String getRegionParam();

        /**
         * Name of the request parameter that carries the stream id in the report body.
         */
        String getStreamIdParam();

        String getPodcastIdParam();

        String getDateFormat();

        Uri getPrivacyPolicyUri(Context context);
    }/* END OF Server. */

    /** Defaults: HTTPS on port 443, no extra headers, and the common API paths and parameters. */
    private abstract static class BaseServer implements Server {
        /**
         * Subclasses override only what differs, usually the host and credentials, and
         * RadiosV2Server also adds a header.
         */
        @Override
        public String getScheme() { return "https"; }

        @Override
        public int getPort() { return 443; }

        /**
         * Null means applyHeaders adds nothing for servers that keep this default.
         */
        @Override
        public String[][] getHeaders() { return null; }

        @Override
        public String getRadiosPath() { return "/api/radios"; }

        @Override
        public String getRegionsPath() { return "/api/regions"; }

        @Override
        public String getPodcastsPath() { return "/api/podcasts"; }

        @Override
        public String getPodcastEpisodesPath() { return "/api/podcasts/podcast-episodes"; }

        @Override
        public String getPdrPath() { return "/api/pdr"; }

        @Override
        public String getAdsPath() { return "/api/ads"; }

        @Override
        public String getCountryCodeParam() { return "cc"; }

        @Override
        public String getRadioIdParam() { return "radio_id"; }

        @Override
        public String getRegionParam() { return "region"; }

        @Override
        public String getStreamIdParam() { return "stream_id"; }

        @Override
        public String getPodcastIdParam() { return "podcast_id"; }

        /**
         * Pattern string in the form accepted by date formatting classes, with 24-hour hours.
         */
        @Override
        public String getDateFormat() { return "yyyy-MM-dd HH:mm:ss"; }

        @Override
        public Uri getPrivacyPolicyUri(Context context) {
            // Stays null unless translation is enabled by resource, which keeps the policy link
            // language-neutral.
            String lang = null;

            if (context.getResources().getBoolean(R.bool.radio_web_service__translation__supported)) {
                lang = Locale.getDefault().getLanguage();
            }

            final Uri.Builder builder = new Uri.Builder().scheme("https").authority("service-one.example");
            // With translation enabled and a default locale of Spanish, the path becomes
            // /es/privacy-policy-of-radio-fm.html; otherwise the file sits directly under the
            // root.
            if (!TextUtils.isEmpty(lang))
                builder.appendPath(lang);
            builder.appendPath("privacy-policy-of-radio-fm.html");

            return builder.build();
        }

        @Override
        public String toString() {
            // Used in the ServerFactory log line, for example a host followed by ":443".
            return getHost() + ":" + getPort();
        }
    }/* END OF BaseServer */

    public static final class WwwHttpServer extends BaseServer {

        /**
         * Private constructor, so instances come only from ServerFactory inside this class.
         */
        private WwwHttpServer() {}

        @Override
        public String getHost() { return "www.service-two.example"; }

        @Override
        public String getUsername() { return "apiuser@mail.example"; }

        @Override
        public char[] getPassword() {
            return "PASSWORD_PLACEHOLDER".toCharArray();
        }
    }/* END OF WwwHttpServer */

    public static final class NewHttpServer extends BaseServer {

        private NewHttpServer() {}

        @Override
        public String getHost() { return "new.service-two.example"; }

        @Override
        public String getUsername() { return "apiuser@mail.example"; }

        @Override
        public char[] getPassword() {
            return "PASSWORD_PLACEHOLDER".toCharArray();
        }
    }/* END OF NewHttpServer */

    public static final class RadiosV2Server extends BaseServer {

        private RadiosV2Server() {}

        @Override
        public String getHost() { return "service-three.example"; }

        /**
         * Requests the version 2 JSON media type on every connection passed through applyHeaders.
         */
        @Override
        public String[][] getHeaders() {
            return new String[][]{
                    {"Accept", "application/x.radios.v2+json"}
            };
        }

        @Override
        public String getUsername() { return "apiuser@service-three.example"; }

        @Override
        public char[] getPassword() {
            return "PASSWORD_PLACEHOLDER".toCharArray();
        }
    }/* END OF RadiosV2Server */

    /**
     * Shares the credentials defined in HttpsServer and differs from SecondHttpsServer only by
     * host.
     */
    public static final class MainHttpsServer extends HttpsServer {

        private MainHttpsServer() {}

        @Override
        public String getHost() { return "service-one.example"; }
    }/* END OF MainHttpsServer */

    public static final class SecondHttpsServer extends HttpsServer {

        private SecondHttpsServer() {}

        @Override
        public String getHost() { return "server2.service-one.example"; }
    }/* END OF SecondHttpsServer */

    /**
     * Common base for the two servers that share one account; it sets the scheme and port to the
     * same values as BaseServer and adds the username and password.
     */
    private static abstract class HttpsServer extends BaseServer {

        private HttpsServer() {}

        @Override
        public String getScheme() { return "https"; }

        @Override
        public int getPort() { return 443; }

        @Override
        public String getUsername() { return "apiuser@service-one.example"; }

        @Override
        public char[] getPassword() {
            return "PASSWORD_PLACEHOLDER".toCharArray();
        }
    }/* END OF HttpsServer */

    /** A country: its name resource, code and flag. */
    public static final class RadioChannel implements Parcelable {

        /**
         * String resource id for the display name; the name field below is a separate text value.
         */
        public final int nameResId;
        /**
         * Not set by the constructor that builds the country table, so it is null until assigned
         * elsewhere or read from a parcel.
         */
        public       String name;
        /**
         * Country code used for lookup in findCountryByCode and as the sole basis of equality.
         */
        public final String code;
        public final int flagResId;

        private RadioChannel(int nameResId, String code, int flagResId) {
            this.nameResId = nameResId;
            this.code = code;
            this.flagResId = flagResId;
        }

        @Override
        public boolean equals(Object o) {
            // Two entries are equal when they are the same class and have the same code,
            // regardless of name or resource ids.
            return o != null && o.getClass() == getClass() && code.equals(((RadioChannel) o).code);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Field order here must match the order read in the Parcel constructor, or values land
            // in the wrong fields.
            out.writeInt(nameResId);
            out.writeString(name);
            out.writeString(code);
            out.writeInt(flagResId);
        }

        /**
         * Required by the Parcelable contract so the platform can rebuild RadioChannel objects and
         * arrays from a parcel.
         */
        public static final Creator<RadioChannel> CREATOR = new Creator<RadioChannel>() {
            @Override
            public RadioChannel createFromParcel(Parcel source) {
                return new RadioChannel(source);
            }

            @Override
            public RadioChannel[] newArray(int size) {
                return new RadioChannel[size];
            }
        };

        /**
         * Reads fields in the same order writeToParcel writes them, including the name that the
         * table constructor leaves unset.
         */
        private RadioChannel(Parcel in) {
            nameResId = in.readInt();
            name = in.readString();
            code = in.readString();
            flagResId = in.readInt();
        }
    }/* END OF RadioChannel */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed straight to the base service, which decides how to handle it.
        if (intent == null)
            return super.onStartCommand(null, flags, startId);

        final String action = intent.getAction();
        final int ret;
        if (ACTION_REPORT_RADIO_CHANNEL_DOWN.equals(action)) {
            // The report runs on the base service's executor, so network work stays off the
            // calling thread.
            executeTask(new ReportChannelDownTask(intent));
            // Not sticky, so the system does not recreate the service to resend this report if the
            // process is killed.
            ret = Service.START_NOT_STICKY;
        } else {
            // Any other action is left to the base service.
            ret = super.onStartCommand(intent, flags, startId);
        }
        return ret;
    }

    private class ReportChannelDownTask implements Runnable {

        /**
         * Kept so the base service can be told which request finished.
         */
        private final Intent intent;
        private final long channelId, streamId;

        public ReportChannelDownTask(Intent intent) {
            this.intent = intent;
            // Missing extras default to -1 and are still sent as -1 in the report.
            channelId = intent.getLongExtra(EXTRA_CHANNEL_ID, -1);
            streamId = intent.getLongExtra(STREAM_ID, -1);
        }

        @Override
        public void run() {
            try {
                // With no network the task returns at once, but the finally block still reports
                // the task as finished.
                if (!bratania.android.net.NetworkUtils.isNetworkConnected(getContext()))
                    return;

                // Can throw UnsupportedOperationException for a bad server id; the catch below
                // logs it.
                final Server server = ServerFactory.getServer(getContext());
                final String url = new Uri.Builder()
                        .scheme(server.getScheme())
                        .encodedAuthority(String.format(Locale.US, "%s:%d", server.getHost(), server.getPort()))
                        .encodedPath(server.getPdrPath())
                        .build().toString();

                logger.debug("RadioChannelDownReporter >> " + url);

                // Encodes the channel and stream ids under the server's parameter names, for
                // example radio_id=12 and stream_id=3, as the POST body.
                final byte[] q = bratania.android.net.NetworkUtils.buildQuery(
                        new String[]{server.getRadioIdParam(), server.getStreamIdParam()},
                        new Object[]{channelId, streamId});

                // Extra server headers are applied before the Authorization header, which is set
                // separately on the next line.
                final HttpURLConnection conn = applyHeaders(server, bratania.android.net.NetworkUtils.openConnection(url));
                // Base64 of "username:password" with NO_WRAP so no line break ends up inside the
                // header value.
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                        String.format("%s:%s", server.getUsername(), new String(server.getPassword())).getBytes(), Base64.NO_WRAP));
                conn.setRequestMethod("POST");
                // Enables a request body; without it getOutputStream fails.
                conn.setDoOutput(true);
                try {
                    conn.connect();
                    final OutputStream out = conn.getOutputStream();
                    out.write(q);
                    // Closing the stream ends the body before the response is read.
                    out.close();
                    // Reading the response code waits for the server reply; the code is only
                    // logged and not checked.
                    logger.debug("responseCode=" + conn.getResponseCode());
                } finally {
                    // Always releases the connection, even when writing or reading fails.
                    conn.disconnect();
                }
            } catch (Throwable error) {
                // Any failure, including network errors and a bad server id, is logged and not
                // rethrown, so the executor thread keeps running.
                logger.error(error);
            } finally {
                // Skipped when the thread was interrupted, so a cancelled task does not report
                // completion; every other path, including the early offline return, does.
                if (!Thread.currentThread().isInterrupted())
                    notifyTaskFinished(intent);
            }
        }
    }/* END OF ReportChannelDownTask */

    public static class ReportChannelDownRequest extends bratania.android.wls.WakeLockService.IntentBuilder {

        /**
         * Base for each request URI, made of a fixed authority and the service class name as first
         * path segment.
         */
        private static final Uri BASE_URI = new Uri.Builder()
                .authority("offline.radio.mexico")
                .appendPath(SERVICE_CLASS_NAME)
                .build();

        /**
         * Builds a request whose URI ends with the action, channel id and stream id, for example
         * .../REPORT_RADIO_CHANNEL_DOWN/12/3, and whose extras carry the same two ids for the
         * task.
         */
        public static ReportChannelDownRequest create(Context context, long channelId, long streamId) {
            final Uri requestUri = BASE_URI.buildUpon().appendPath(ACTION_REPORT_RADIO_CHANNEL_DOWN)
                    .appendPath(Long.toString(channelId))
                    .appendPath(Long.toString(streamId)).build();
            // The ids are put both in the URI and in the extras; ReportChannelDownTask reads only
            // the extras.
            return new ReportChannelDownRequest(context, ACTION_REPORT_RADIO_CHANNEL_DOWN, requestUri)
                    .setChannelId(channelId).setStreamId(streamId);
        }

        private ReportChannelDownRequest(Context context, String action, Uri requestUri) {
            super(context, RadioWebService.class, action, requestUri);
        }

        @SuppressWarnings("unchecked")
        public <T extends ReportChannelDownRequest> T setChannelId(long channelId) {
            getIntent().putExtra(EXTRA_CHANNEL_ID, channelId);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public <T extends ReportChannelDownRequest> T setStreamId(long streamId) {
            // Writes under STREAM_ID, the key ReportChannelDownTask reads, defaulting to -1 there
            // when absent.
            getIntent().putExtra(STREAM_ID, streamId);
            return (T) this;
        }
    }/* END OF ReportChannelDownRequest */
}
