// Stand-in for the launcher's content server, which cannot be had: a small HTTP server on
// 127.0.0.1 that answers each API the app calls (GET {base}api?api=<Name>&...) from the data
// files in stubs/data, computing each answer from the request (look-up by id, paging, keyword
// matching, reports). Files under stubs/www are served as they are (web pages, images), and those
// the build makes under target/stub-www (the apps' APKs, see build/aapt.sh).
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
    /** One API: answers a request's query with a JSON body, or throws Status for an error. */
    public interface Api {
        Object answer(Query q) throws Exception;
    }

    /** An HTTP error answer, e.g. 404 for an unknown id. */
    public static class Status extends RuntimeException {
        final int code;

        public Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A request's query parameters, the asking client's address, and the server's base URL. */
    public static class Query {
        public final Map<String, String> params;
        public final String base;
        public final String client;

        Query(Map<String, String> params, String base, String client) {
            this.params = params;
            this.base = base;
            this.client = client;
        }

        public String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }

        public int getInt(String key, int def) {
            try {
                return Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    private static StubServer running;

    private final Map<String, Api> apis = new HashMap<>();
    private final Map<String, Object> data = new HashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private final File dir;
    private volatile HttpServer server;
    private HttpServer heartbeat;
    private String base;

    public StubServer(File dir) {
        this.dir = dir;
        Apis.register(this);
    }

    /** The shared server of this JVM, started on first use; its base URL ends with '/'. */
    public static synchronized StubServer get() {
        if (running == null) {
            running = new StubServer(findDir());
            running.start(0);
        }
        return running;
    }

    static File findDir() {
        return new File("stubs").getAbsoluteFile();
    }

    public void register(String apiName, Api api) {
        apis.put(apiName, api);
    }

    /** The parsed JSON of stubs/data/&lt;name&gt;.json (an object or an array), read once. */
    public synchronized Object data(String name) {
        return data.computeIfAbsent(name, n -> {
            try {
                String text = new String(Files.readAllBytes(new File(dir, "data/" + n + ".json").toPath()), StandardCharsets.UTF_8).trim();
                return text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
            } catch (Exception e) {
                throw new IllegalStateException("stubs/data/" + n + ".json: " + e.getMessage(), e);
            }
        });
    }

    public JSONObject object(String name) {
        return (JSONObject) data(name);
    }

    public JSONArray array(String name) {
        return (JSONArray) data(name);
    }

    /** Every request line served so far ("/api?api=GetMenu&..."), oldest first. */
    public List<String> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** Records what a client reported (install status, orders...). */
    public void report(String line) {
        reports.add(line);
    }

    /** Every report received so far, oldest first. */
    public List<String> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    /**
     * The served file at this path ("/img/a.png"): from stubs/www, or from target/stub-www where
     * the build puts the files it makes (the apps' APKs); null when neither has it.
     */
    public File file(String path) throws IOException {
        for (File root : new File[]{new File(dir, "www"), new File(dir.getAbsoluteFile().getParentFile(), "target/stub-www")}) {
            File f = new File(root, path).getCanonicalFile();
            if (f.getPath().startsWith(root.getCanonicalPath() + File.separator) && f.isFile()) {
                return f;
            }
        }
        return null;
    }

    public String base() {
        return base;
    }

    public void start(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this::handle);
            server.start();
            base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The app probes its heartbeat URL on port 80 of a host that a hosts file maps to this
        // machine (see README); answer there too when the port can be had. While another stand-in
        // (another run on this machine) holds it, that one answers, and this one takes the port
        // as soon as it is free.
        if (!listenOnHeartbeatPort()) {
            Thread retry = new Thread(() -> {
                while (server != null && !listenOnHeartbeatPort()) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "heartbeat port");
            retry.setDaemon(true);
            retry.start();
        }
    }

    private synchronized boolean listenOnHeartbeatPort() {
        try {
            heartbeat = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            heartbeat.createContext("/", this::handle);
            heartbeat.start();
            return true;
        } catch (IOException e) {
            heartbeat = null;
            return false;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        log.add(path + (rawQuery == null ? "" : "?" + rawQuery));
        Map<String, String> params = parse(rawQuery);
        try {
            if (params.containsKey("api") && (path.equals("/") || path.equals("/api"))) {
                Api api = apis.get(params.get("api"));
                if (api == null) {
                    throw new Status(404, "unknown api " + params.get("api"));
                }
                Object body = api.answer(new Query(params, base, ex.getRemoteAddress().getAddress().getHostAddress()));
                // Data files write links relative to the server as {base}path.
                send(ex, 200, "application/json; charset=utf-8", body.toString().replace("{base}", base).getBytes(StandardCharsets.UTF_8));
            } else {
                File f = file(path);
                if (f == null) {
                    throw new Status(404, "no file " + path);
                }
                send(ex, 200, type(f.getName()), Files.readAllBytes(f.toPath()));
            }
        } catch (Status s) {
            send(ex, s.code, "text/plain; charset=utf-8", s.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String type(String name) {
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".jpg")) return "image/jpeg";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (name.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static Map<String, String> parse(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return params;
    }
}
