package bratania.android.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network utilities:
 * <ul>
 * <li>Building queries</li>
 * <li>...</li>
 * </ul>
 */
public final class NetworkUtils {

    /**
     * @param context the context.
     * @return true if at least 1 network interface is available.
     */
    public static boolean isNetworkConnected(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService
                (Context.CONNECTIVITY_SERVICE);
        // From API 23 the check walks Network objects. Older releases use getAllNetworkInfo.
        // Either way a network counts only when it is both available and connected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Network[] allNetworks = connectivityManager.getAllNetworks();
            if (allNetworks == null) return false;
            NetworkInfo networkInfo;
            for (final Network network : allNetworks) {
                // getNetworkInfo may return null for a network that is no longer valid. Such a
                // network is skipped.
                networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) return true;
            }
        } else {
            final NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
            if (allNetworkInfo == null) return false;
            for (final NetworkInfo networkInfo : allNetworkInfo)
                if (networkInfo.isAvailable() && networkInfo.isConnected()) return true;
        }

        return false;
    }

    /**
     * @param context the context.
     * @return true if Wi-Fi is enabled.
     */
    public static boolean isWifiEnabled(final Context context) {
        // This reports only whether the Wi-Fi radio is enabled, not whether it is connected.
        return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    /**
     * Opens a connection to remote server, which belongs to {@code url}. The connection timeout and read timeout are
     * both 30 seconds.
     *
     * @param url the URL.
     * @return HTTP/HTTPS connection.
     * @throws IOException if any I/O error occurred.
     */
    public static HttpURLConnection openConnection(final String url) throws IOException {
        final URL hUrl = new URL(url);
        // openConnection does not connect yet, so the timeouts below still apply. A non-HTTP URL
        // scheme makes this cast throw.
        final HttpURLConnection result = (HttpURLConnection) hUrl.openConnection();
        // Both values are milliseconds: 30000 is 30 seconds.
        result.setConnectTimeout(30000);
        result.setReadTimeout(30000);

        return result;
    }

    /**
     * Only a base for building query strings. The scheme is discarded because only the encoded
     * query is read.
     */
    private static final Uri BASE_URI = Uri.parse("content://");

    /**
     * Builds an encoded query with {@code names} and {@code values}. Returns an empty array if either is {@code null}
     * or their lengths differ.
     *
     * @param names  parameter names.
     * @param values parameter values.
     * @return query built.
     */
    public static byte[] buildQuery(String[] names, Object[] values) {
        byte[] result = new byte[]{};

        // Null or mismatched arrays give an empty array, never null. Each value must be non-null
        // because toString is called on it. For example, {"a","b"} with {1,"x y"} gives
        // "a=1&b=x%20y".
        if (names != null && values != null && names.length == values.length) {
            final Uri.Builder builder = BASE_URI.buildUpon();
            for (int i = 0; i < names.length; i++)
                builder.appendQueryParameter(names[i], values[i].toString());

            final String query = builder.build().getEncodedQuery();
            // With no parameters the encoded query is null, so the result stays empty.
            if (query != null) result = query.getBytes();
        }

        return result;
    }
}
