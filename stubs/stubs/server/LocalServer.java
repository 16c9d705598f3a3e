/*
 * Routes every request through handle, which picks an API or media handler by host and answers
 * from data files read on each call. A CONNECT to the tunnel socket has its request head skipped
 * up to the blank line and is then piped both ways into the TLS server, whose exchanges alone pass
 * the basic-auth check. Dead-stream reports, the HLS load counter, the country-code override and
 * the stop flag are shared by all worker threads. Call start, or startAsProxy, before any request,
 * and stop to close the sockets, cut running streams short and clear proxy properties that still
 * name this server.
 */
package stubs.server;

/*
 * Stand-in for the app's own servers, which can't be had: the radio API of
 * app.services.RadioWebService (regions, radios, podcasts, podcast episodes, dead-stream reports,
 * ad settings), the country-code service of app.fragments.CountryCodeGetterFragment, the news API
 * of pellarex.android.rssnews.WebServices, and the newspapers' feeds, radio streams, playlists and
 * logos their data point at. One local HTTP server on 127.0.0.1 that the app reaches through the
 * JVM's http.proxyHost / http.proxyPort, so each request carries its absolute URL: it routes by
 * host, then by path, and answers from the data files in stubs/stubs/server/data, read anew on
 * each request. The same routes answer over TLS behind a CONNECT tunnel (https.proxyHost /
 * https.proxyPort), with the certificate of data/local-server.p12 for the API hosts; the radio and
 * news APIs take their credentials over TLS only.
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class LocalServer {

    /** Basic-auth pairs the app's Server classes send (RadioWebService, pellarex WebServices). */
    static final String RADIO_USER = "apiuser@mail.example", RADIOS_V2_USER = "apiuser@service-three.example",
            RADIO_PASSWORD = "PASSWORD_PLACEHOLDER", NEWS_USER = "client@service.example", NEWS_KEY = "API_KEY_PLACEHOLDER";
    static final String RADIOS_V2_ACCEPT = "application/x.radios.v2+json";
    private static final char[] KEY_STORE_PASSWORD = "localserver".toCharArray();

    /** A silent MPEG-1 Layer III frame (128 kbit/s, 44.1 kHz, mono): about 26 ms of audio. */
    private static final byte[] MP3_FRAME = new byte[417];
    private static final int FRAME_MILLIS = 26, BURST_FRAMES = 40, FRAMES_PER_SECOND = 38;
    /** An endless stream ends after about a minute, so that no test can hang on it. */
    private static final int ENDLESS_STREAM_FRAMES = 60 * FRAMES_PER_SECOND;
    private static final Pattern HLS_SEGMENT = Pattern.compile("segment-(\\d+)\\.mp3");

    static {
        MP3_FRAME[0] = (byte) 0xFF;
        MP3_FRAME[1] = (byte) 0xFB;
        MP3_FRAME[2] = (byte) 0x90;
        MP3_FRAME[3] = (byte) 0xC4;
    }

    /** One dead-stream report as the server received it. */
    public static final class DeadStreamReport {
        public final String host;
        public final long radioId, streamId;

        DeadStreamReport(String host, long radioId, long streamId) {
            this.host = host;
            this.radioId = radioId;
            this.streamId = streamId;
        }

        @Override
        public String toString() {
            return host + " radio_id=" + radioId + " stream_id=" + streamId;
        }
    }

    private final File dataDir;
    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final ServerSocket tunnel;
    private final SSLContext tls;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        final Thread t = new Thread(r, "LocalServer");
        t.setDaemon(true);
        return t;
    });
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<DeadStreamReport> deadStreamReports = new CopyOnWriteArrayList<>();
    private final AtomicInteger hlsPlaylistLoads = new AtomicInteger();
    private volatile String clientCountryCode;
    private volatile boolean stopped;

    public LocalServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        tls = tls(dataDir);
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        tlsServer.createContext("/", this::handle);
        tlsServer.setExecutor(executor);
        tunnel = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
    }

    /**
     * Starts a server on the data in stubs/stubs/server/data and sends the JVM's http and https
     * requests to it; https connections trust its certificate.
     */
    public static LocalServer startAsProxy() throws IOException {
        final LocalServer s = new LocalServer(new File(System.getProperty("user.dir"), "stubs/stubs/server/data"));
        s.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(s.getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(s.tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(s.tls.getSocketFactory());
        return s;
    }

    public void start() {
        server.start();
        tlsServer.start();
        executor.execute(() -> {
            try {
                while (true) {
                    final Socket client = tunnel.accept();
                    executor.execute(() -> tunnel(client));
                }
            } catch (IOException e) {
                // The server is stopping.
            }
        });
    }

    /** Stops the server, ends its streams and clears the proxy properties that point at it. */
    public void stop() {
        stopped = true;
        server.stop(0);
        tlsServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // Closed already.
        }
        executor.shutdownNow();
        if (Integer.toString(getPort()).equals(System.getProperty("http.proxyPort"))) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        if (Integer.toString(tunnel.getLocalPort()).equals(System.getProperty("https.proxyPort"))) {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<DeadStreamReport> getDeadStreamReports() {
        return new ArrayList<>(deadStreamReports);
    }

    /** The code the country-code service gives every client; null goes back to geo.json. */
    public void setClientCountryCode(String code) {
        clientCountryCode = code;
    }

    private void handle(HttpExchange ex) {
        try {
            final URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            }
            final String path = uri.getPath();
            switch (host) {
                case "www.service-two.example":
                case "new.service-two.example":
                    radioApi(ex, host, path, RADIO_USER, false);
                    break;
                case "service-three.example":
                    radioApi(ex, host, path, RADIOS_V2_USER, true);
                    break;
                case "api-primary.example":
                case "api-secondary.example":
                    newsApi(ex, host, path);
                    break;
                case "api.example":
                    countryCode(ex, path);
                    break;
                default:
                    media(ex, host, path);
            }
        } catch (IOException e) {
            // The client went away (a player closing a stream) or the server is stopping.
        } finally {
            ex.close();
        }
    }

    private void radioApi(HttpExchange ex, String host, String path, String user, boolean v2) throws IOException {
        if (!authorized(ex, host, user, RADIO_PASSWORD))
            return;
        if (v2 && !RADIOS_V2_ACCEPT.equals(ex.getRequestHeaders().getFirst("Accept"))) {
            error(ex, 406, "Accept must be " + RADIOS_V2_ACCEPT);
            return;
        }
        if (!ex.getRequestMethod().equals("/api/pdr".equals(path) ? "POST" : "GET")) {
            error(ex, 405, "method not allowed");
            return;
        }
        final Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        final String cc = q.get("cc");
        final JsonArray out = new JsonArray();
        switch (path) {
            case "/api/regions": {
                if (cc == null) { error(ex, 400, "cc is required"); return; }
                final JsonArray radios = data("radios.json").getAsJsonArray("radios");
                for (JsonElement e : data("regions.json").getAsJsonArray("regions")) {
                    final JsonObject r = e.getAsJsonObject();
                    if (!cc.equalsIgnoreCase(r.get("cc").getAsString()))
                        continue;
                    int count = 0;
                    for (JsonElement c : radios)
                        if (r.get("id").getAsString().equals(c.getAsJsonObject().get("region_id").getAsString()))
                            count++;
                    final JsonObject o = r.deepCopy();
                    o.remove("cc");
                    o.addProperty("radios", Integer.toString(count));
                    out.add(o);
                }
                json(ex, 200, "data", out);
                return;
            }
            case "/api/radios": {
                final String region = q.get("region");
                if (cc == null || region == null) { error(ex, 400, "cc and region are required"); return; }
                final JsonObject r = find(data("regions.json").getAsJsonArray("regions"), "id", region);
                if (r != null && cc.equalsIgnoreCase(r.get("cc").getAsString()))
                    for (JsonElement c : data("radios.json").getAsJsonArray("radios"))
                        if (region.equals(c.getAsJsonObject().get("region_id").getAsString()))
                            out.add(c);
                // The v2 API names the channel list "radio"; RadioChannelsUpdaterService reads either.
                json(ex, 200, v2 ? "radio" : "data", out);
                return;
            }
            case "/api/podcasts": {
                if (cc == null) { error(ex, 400, "cc is required"); return; }
                for (JsonElement e : data("podcasts.json").getAsJsonArray("podcasts")) {
                    if (!cc.equalsIgnoreCase(e.getAsJsonObject().get("cc").getAsString()))
                        continue;
                    final JsonObject o = e.getAsJsonObject().deepCopy();
                    o.remove("cc");
                    o.remove("episodes");
                    out.add(o);
                }
                json(ex, 200, "data", out);
                return;
            }
            case "/api/podcasts/podcast-episodes": {
                final String id = q.get("podcast_id");
                final JsonObject p = id == null ? null : find(data("podcasts.json").getAsJsonArray("podcasts"), "id", id);
                if (p == null) { error(ex, 404, "no podcast " + id); return; }
                json(ex, 200, "data", p.getAsJsonArray("episodes"));
                return;
            }
            case "/api/pdr": {
                final Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                final long radioId, streamId;
                try {
                    radioId = Long.parseLong(form.get("radio_id"));
                    streamId = Long.parseLong(form.get("stream_id"));
                } catch (NumberFormatException e) {
                    error(ex, 400, "radio_id and stream_id are required");
                    return;
                }
                deadStreamReports.add(new DeadStreamReport(host, radioId, streamId));
                int count = 0;
                for (DeadStreamReport d : deadStreamReports)
                    if (d.radioId == radioId && d.streamId == streamId)
                        count++;
                final JsonObject o = new JsonObject();
                o.addProperty("radio_id", radioId);
                o.addProperty("stream_id", streamId);
                o.addProperty("reports", count);
                send(ex, 201, "application/json", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "/api/ads":
                send(ex, 200, "application/json", gson.toJson(data("ads.json").get("settings")).getBytes(StandardCharsets.UTF_8));
                return;
            default:
                error(ex, 404, "no route " + path);
        }
    }

    private void newsApi(HttpExchange ex, String host, String path) throws IOException {
        if (!authorized(ex, host, NEWS_USER, NEWS_KEY))
            return;
        if (!"/api/newspapers".equals(path)) { error(ex, 404, "no route " + path); return; }
        final Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        final String cc = q.get("cc");
        if (cc == null) { error(ex, 400, "cc is required"); return; }
        final boolean withFeeds = q.containsKey("include") && q.get("include").matches("(.*,)?feeds(,.*)?");
        final JsonArray out = new JsonArray();
        for (JsonElement e : data("newspapers.json").getAsJsonArray("newspapers")) {
            if (!cc.equalsIgnoreCase(e.getAsJsonObject().get("cc").getAsString()))
                continue;
            final JsonObject o = e.getAsJsonObject().deepCopy();
            o.remove("cc");
            final JsonElement feeds = o.remove("feeds");
            if (withFeeds) {
                final JsonObject wrapped = new JsonObject();
                wrapped.add("data", feeds);
                o.add("feeds", wrapped);
            }
            out.add(o);
        }
        json(ex, 200, "data", out);
    }

    private void countryCode(HttpExchange ex, String path) throws IOException {
        if (!"/apis/1/country-code".equals(path)) { error(ex, 404, "no route " + path); return; }
        String code = clientCountryCode;
        if (code == null) {
            final JsonObject geo = data("geo.json");
            final JsonElement byAddress = geo.getAsJsonObject("addresses").get(ex.getRemoteAddress().getAddress().getHostAddress());
            code = (byAddress != null ? byAddress : geo.get("default")).getAsString();
        }
        send(ex, 200, "text/plain; charset=utf-8", (code + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Streams, playlists, episode files, logos, and the files under data/sites/&lt;host&gt;/ (feeds, pages). */
    private void media(HttpExchange ex, String host, String path) throws IOException {
        final String url = "http://" + host + path;
        final JsonObject streams = data("streams.json");
        final JsonObject stream = find(streams.getAsJsonArray("streams"), "url", url);
        if (stream != null) {
            audio(ex, stream.has("seconds") ? stream.get("seconds").getAsInt() * FRAMES_PER_SECOND : -1);
            return;
        }
        final JsonObject pls = find(streams.getAsJsonArray("playlists"), "url", url);
        if (pls != null) {
            final JsonArray entries = pls.getAsJsonArray("entries");
            final StringBuilder sb = new StringBuilder("[playlist]\n");
            for (int i = 0; i < entries.size(); i++) {
                final JsonObject e = entries.get(i).getAsJsonObject();
                sb.append("File").append(i + 1).append('=').append(e.get("url").getAsString()).append('\n')
                        .append("Title").append(i + 1).append('=').append(e.get("title").getAsString()).append('\n')
                        .append("Length").append(i + 1).append("=-1\n");
            }
            sb.append("NumberOfEntries=").append(entries.size()).append("\nVersion=2\n");
            send(ex, 200, "audio/x-scpls", sb.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        for (JsonElement e : streams.getAsJsonArray("hls")) {
            final String playlist = e.getAsJsonObject().get("url").getAsString();
            final int seconds = e.getAsJsonObject().get("segment_seconds").getAsInt();
            final String base = playlist.substring(0, playlist.lastIndexOf('/') + 1);
            if (url.equals(playlist)) {
                // A live playlist: each load moves the window on by one segment.
                final int first = hlsPlaylistLoads.getAndIncrement();
                final StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                        .append(seconds).append("\n#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
                for (int i = first; i < first + 3; i++)
                    sb.append("#EXTINF:").append(seconds).append(".0,\nsegment-").append(i).append(".mp3\n");
                send(ex, 200, "application/vnd.apple.mpegurl", sb.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (url.startsWith(base) && HLS_SEGMENT.matcher(url.substring(base.length())).matches()) {
                audio(ex, seconds * FRAMES_PER_SECOND);
                return;
            }
        }
        if (path.startsWith("/logos/") && path.endsWith(".png")) {
            // A plain square in a colour of its own for each logo name.
            final BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            final int rgb = Color.HSBtoRGB((path.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.85f);
            for (int y = 0; y < 48; y++)
                for (int x = 0; x < 48; x++)
                    image.setRGB(x, y, rgb);
            final ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(ex, 200, "image/png", png.toByteArray());
            return;
        }
        final File sites = new File(dataDir, "sites");
        final File file = new File(new File(sites, host), path);
        if (file.isFile() && file.getCanonicalPath().startsWith(sites.getCanonicalPath() + File.separator)) {
            final String type = path.endsWith(".html") ? "text/html; charset=utf-8"
                    : path.contains("/atom/") ? "application/atom+xml; charset=utf-8" : "application/rss+xml; charset=utf-8";
            send(ex, 200, type, Files.readAllBytes(file.toPath()));
            return;
        }
        send(ex, 404, "text/plain", ("Not found: " + url + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * MP3 frames, paced in real time after a first burst, as a player takes them: a file of the
     * given count, or with -1 an endless stream.
     */
    private void audio(HttpExchange ex, int frames) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        final boolean endless = frames < 0;
        ex.sendResponseHeaders(200, endless ? 0 : (long) frames * MP3_FRAME.length);
        final OutputStream out = ex.getResponseBody();
        final int total = endless ? ENDLESS_STREAM_FRAMES : frames;
        for (int i = 0; i < total && !stopped; i++) {
            out.write(MP3_FRAME);
            if (i >= BURST_FRAMES) {
                out.flush();
                try {
                    Thread.sleep(FRAME_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        out.close();
    }

    private boolean authorized(HttpExchange ex, String realm, String user, String password) throws IOException {
        if (!(ex instanceof HttpsExchange)) {
            error(ex, 403, "credentials are taken over https only");
            return false;
        }
        final String expected = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (expected.equals(ex.getRequestHeaders().getFirst("Authorization")))
            return true;
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + realm + "\"");
        error(ex, 401, "unauthorized");
        return false;
    }

    /** A CONNECT request's tunnel to the TLS server: the request's head is read, then bytes are passed both ways. */
    private void tunnel(Socket client) {
        try (Socket c = client; Socket s = new Socket(InetAddress.getByName("127.0.0.1"), tlsServer.getAddress().getPort())) {
            final InputStream in = c.getInputStream();
            for (int b, crlf = 0; crlf < 4 && (b = in.read()) >= 0; )
                crlf = b == "\r\n".charAt(crlf % 2) ? crlf + 1 : b == '\r' ? 1 : 0;
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            executor.execute(() -> pipe(s, c));
            pipe(c, s);
        } catch (IOException e) {
            // The client or the server went away.
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // Either side closed.
        }
    }

    private static SSLContext tls(File dataDir) throws IOException {
        try (InputStream in = Files.newInputStream(new File(dataDir, "local-server.p12").toPath())) {
            final KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_STORE_PASSWORD);
            final KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(keys, KEY_STORE_PASSWORD);
            final TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tm.init(keys);
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private JsonObject data(String name) throws IOException {
        try (Reader r = new InputStreamReader(Files.newInputStream(new File(dataDir, name).toPath()), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array)
            if (value.equals(e.getAsJsonObject().get(key).getAsString()))
                return e.getAsJsonObject();
        return null;
    }

    private static Map<String, String> query(String raw) {
        final Map<String, String> map = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                final String[] kv = pair.split("=", 2);
                if (!kv[0].isEmpty())
                    map.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return map;
    }

    private void json(HttpExchange ex, int code, String key, JsonElement list) throws IOException {
        final JsonObject o = new JsonObject();
        o.add(key, list);
        send(ex, code, "application/json", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private void error(HttpExchange ex, int code, String message) throws IOException {
        final JsonObject o = new JsonObject();
        o.addProperty("error", message);
        send(ex, code, "application/json", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
