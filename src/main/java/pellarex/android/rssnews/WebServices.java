/*
 * Picks one server configuration per process from an integer resource. ServerHolder reads the ID
 * on first use, maps 1 to the secondary host and any other value to the default host, and caches
 * the result in an AtomicReference. BaseServer supplies the shared port, API path, query parameter
 * names and date pattern, so the two concrete servers differ only in host, email and key.
 */
package pellarex.android.rssnews;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

/**
 * This class provides web service configurations.
 */
public final class WebServices {

    /**
     * Web service configuration.
     */
    public interface ServerConfig {

        String getHost();

        int getPort();

        String getEmail();

        char[] getApiKey();

        String getApiPath();

        String getCategoryParam();

        String getIncludeParam();

        String getDateFormat();
    }

    /**
     * This holder class is used to make sure the return value of
     * {@link ServerHolder#getServer(Context)} is a singleton.
     */
    public static final class ServerHolder {
        private static final String TAG = ServerHolder.class.getName();
        /**
         * Starts empty and is filled by the first getServer call; later calls return the cached
         * value without reading resources.
         */
        private static final AtomicReference<ServerConfig> serverRef = new AtomicReference<>();

        public static ServerConfig getServer(final Context context) {
            ServerConfig server = serverRef.get();
            if (server == null) {
                final int serverId = context.getResources().getInteger(
                        ResourceIds.IntegerIds.rn__650a8c99__web_service__server_id);
                switch (serverId) {
                    case 1:
                        server = new SecondaryServer();
                        break;
                    default:
                        // Any ID other than 1, such as 0 or 2, selects the default server and logs
                        // the unexpected value.
                        server = new DefaultServer();
                        Log.i("RN_650A8C99_4.0.0", TAG + "#getServer() >> invalid server ID from xml: " + serverId
                                + " -- returning default server: " + server.getHost());
                        break;
                }
                // If another thread stored a server first, this one is dropped and the stored one
                // is returned, so every caller gets the same instance.
                if (!serverRef.compareAndSet(null, server))
                    server = serverRef.get();
            }
            return server;
        }

        /**
         * No instances; getServer is used statically.
         */
        private ServerHolder() {
        }
    }

    private static abstract class BaseServer implements ServerConfig {

        @Override
        public int getPort() {
            // 443 is the standard HTTPS port, shared by both servers.
            return 443;
        }

        @Override
        public String getApiPath() {
            return "/api/newspapers";
        }

        @Override
        public String getCategoryParam() {
            return "cc";
        }

        @Override
        public String getIncludeParam() {
            return "include";
        }

        @Override
        public String getDateFormat() {
            return "yyyy-MM-dd HH:mm:ss";
        }
    }

    private static final class DefaultServer extends BaseServer {

        @Override
        public String getHost() {
            return "api-primary.example";
        }

        @Override
        public String getEmail() {
            return "client@service.example";
        }

        @Override
        public char[] getApiKey() {
            // toCharArray builds a new array on each call, so a caller can clear it without
            // changing later results.
            return "API_KEY_PLACEHOLDER".toCharArray();
        }
    }

    private static final class SecondaryServer extends BaseServer {

        @Override
        public String getHost() {
            return "api-secondary.example";
        }

        @Override
        public String getEmail() {
            return "client@service.example";
        }

        @Override
        public char[] getApiKey() {
            return "API_KEY_PLACEHOLDER".toCharArray();
        }
    }
}
