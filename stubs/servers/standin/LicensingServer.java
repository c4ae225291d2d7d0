/*
 * STAND-IN licensing server. Not the real service, and it never grants anything.
 *
 * Replaces: the licensing server that app/services/ServerController.java calls under
 * https://licensing.example/api/ (callers: LicenceManager, SystemsManager, PushNotification).
 * Point the app at http://127.0.0.1:<port>/api/ instead.
 *
 * Run alone:   java stubs/servers/standin/LicensingServer.java [port]      (default port 8090)
 * In-process:  LicensingServer s = LicensingServer.start(0); ... s.port() ... s.requests() ... s.stop();
 *
 * What it does (every answer is a refusal):
 *   POST /api/activatelicence.php, /api/checklicence.php, /api/checknewgraphics.php,
 *        /api/getfilekey.php      -> 200 JSON with the app's status key set to its FAILED value and
 *                                    the app's message key set to a refusal message (getfilekey
 *                                    therefore has no file-key member, which the app treats as failure)
 *   POST /api/registerdevicetoken.php   -> 403
 *   GET  /api/downloadsystemfile.php?.. -> 403
 *   GET  /api/getnewid.php              -> 200 JSON with a fresh random device id (grants nothing)
 *   wrong method -> 405, any other path -> 404.
 * Every request (path + decoded form/query parameters) is recorded; see requests().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LicensingServer {

    // Keys and values exactly as they stand in app/services/LicenceManager.java and SystemsManager.java.
    static final String STATUS_KEY = "5F241C8C8F985B3C51E05D39CF030F4C";
    static final String STATUS_FAILED = "B9E14D9B2886BCFF408B85AEFA780419";
    static final String MESSAGE_KEY = "48F8F095E6976A1A9CAC762F8B31BFA3";
    static final String NEW_ID_KEY = "16A8F1F2174C21E0855FBEC57651895C";

    static final String REFUSAL = "Licence refused by the stand-in licensing server";

    /** One recorded request: the path and its decoded form/query parameters. */
    public static final class Request {
        public final String path;
        public final Map<String, String> params;

        Request(String path, Map<String, String> params) {
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Request> requests = new ArrayList<>();

    private LicensingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "licensing-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static LicensingServer start(int port) {
        try {
            LicensingServer s = new LicensingServer(port);
            startAsDaemon(s.server);
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start LicensingServer on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** All requests received so far, oldest first (a copy). */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                parseForm(readBody(ex.getRequestBody()), params);
            }
            synchronized (requests) {
                requests.add(new Request(path, params));
            }

            String method = ex.getRequestMethod().toUpperCase();
            switch (path) {
                case "/api/activatelicence.php":
                case "/api/checklicence.php":
                case "/api/checknewgraphics.php":
                case "/api/getfilekey.php":
                    if (!method.equals("POST")) { send(ex, 405, "text/plain", "Use POST"); return; }
                    send(ex, 200, "application/json", json(STATUS_KEY, STATUS_FAILED, MESSAGE_KEY, REFUSAL));
                    return;
                case "/api/registerdevicetoken.php":
                    if (!method.equals("POST")) { send(ex, 405, "text/plain", "Use POST"); return; }
                    send(ex, 403, "text/plain", REFUSAL);
                    return;
                case "/api/downloadsystemfile.php":
                    if (!method.equals("GET")) { send(ex, 405, "text/plain", "Use GET"); return; }
                    send(ex, 403, "text/plain", REFUSAL);
                    return;
                case "/api/getnewid.php":
                    if (!method.equals("GET")) { send(ex, 405, "text/plain", "Use GET"); return; }
                    send(ex, 200, "application/json", json(NEW_ID_KEY, "standin-" + UUID.randomUUID()));
                    return;
                default:
                    send(ex, 404, "text/plain", "Not found: " + path);
            }
        } finally {
            ex.close();
        }
    }

    // ---- small helpers ----

    static void startAsDaemon(HttpServer server) {
        // HttpServer's dispatcher thread takes its daemon flag from the thread that calls start().
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static String readBody(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Decodes "a=1&b=x%20y" into the map (later values win). */
    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(name), decode(value));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException badEscape) {
            return s;
        }
    }

    /** Builds a flat JSON object from key/value string pairs. */
    static String json(String... keysAndValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(quote(keysAndValues[i])).append(':').append(quote(keysAndValues[i + 1]));
        }
        return sb.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        LicensingServer s = start(port);
        System.out.println("LicensingServer (stand-in, refuses everything) on http://127.0.0.1:" + s.port() + "/api/");
        new CountDownLatch(1).await(); // serve until the process is killed
    }
}
