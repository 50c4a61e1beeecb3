/*
 * Stub: a small HTTP server on localhost that stands in for the servers Grip talks to and that
 * cannot be reached here: the back office API v3 (/am/api3/) and v2 (/am/api2/), the weighing
 * network (/wn/api2/), the Freetrack GPS tracking server (/ft/) and a Nominatim-style reverse
 * geocoder (/nominatim/). It serves only the calls the app makes, from in-memory state seeded
 * from seed.json (Store), and computes every reply from that state and the request. The
 * tracking-licence check (vehicle/check) stands in for a licence server and always refuses.
 *
 * Use: StubServer.start() / stop() from tests (one server per JVM; start is idempotent), or
 * main(): java com.lanribex.stubserver.StubServer [port]. Port: argument, else system property
 * stubserver.port, else 8089. Seed: system property stubserver.seed (a file), else the class path
 * resource com/lanribex/stubserver/seed.json, else stubs/com/lanribex/stubserver/seed.json below
 * the working directory.
 */
package com.lanribex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    public static final int DEFAULT_PORT = 8089;
    private static final String SEED_RESOURCE = "com/lanribex/stubserver/seed.json";

    private static HttpServer server;
    private static ExecutorService executor;
    private static Store store;

    private StubServer() {
    }

    /** A parsed request: the path after the API prefix, named path parameters, query and body. */
    static final class Req {
        final String method, rest, body;
        final HttpExchange exchange;
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> path = new LinkedHashMap<>();
        String action;

        Req(HttpExchange ex, String rest, String body) {
            this.exchange = ex;
            this.method = ex.getRequestMethod();
            this.rest = rest;
            this.body = body;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int i = pair.indexOf('=');
                    if (i > 0) query.put(pair.substring(0, i), decode(pair.substring(i + 1)));
                }
            }
            action = rest;
        }

        /** AM v2 / WN form: "action/" followed by "key:value/" segments (form-decoded). */
        Req namedParams() {
            String[] segs = rest.split("/");
            action = segs.length > 0 ? segs[0] + "/" : "";
            for (int i = 1; i < segs.length; i++) {
                int c = segs[i].indexOf(':');
                if (c > 0) path.put(segs[i].substring(0, c), decode(segs[i].substring(c + 1)));
            }
            return this;
        }

        String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

        String q(String k) { return query.get(k); }

        String p(String k) { return path.get(k); }

        String needP(String k) {
            String v = path.get(k);
            if (v == null || v.isEmpty()) throw new ApiError(21, "Missing parameter " + k);
            return v;
        }

        double needD(String k) {
            try {
                return Double.parseDouble(needP(k));
            } catch (NumberFormatException e) {
                throw new ApiError(21, "Invalid number for " + k);
            }
        }

        JSONObject json() {
            try {
                return body.isEmpty() ? new JSONObject() : new JSONObject(body);
            } catch (Exception e) {
                throw new ApiError(400, "Body is not JSON");
            }
        }

        static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }
    }

    public static synchronized void start() {
        start(Integer.getInteger("stubserver.port", DEFAULT_PORT));
    }

    public static synchronized void start(int port) {
        if (server != null) return;
        try {
            if (store == null) store = new Store(loadSeed());
            HttpServer s = HttpServer.create(new InetSocketAddress("localhost", port), 0);
            s.createContext("/", StubServer::handle);
            executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(executor);
            s.start();
            server = s;
        } catch (BindException e) {
            // Another instance (e.g. one loaded by another class loader in this JVM) already serves.
            System.err.println("StubServer: port " + port + " in use, assuming a stub server already runs there");
        } catch (Exception e) {
            throw new IllegalStateException("StubServer could not start", e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** Drops all state and loads the seed again. */
    public static synchronized void reset() {
        try {
            store = new Store(loadSeed());
        } catch (Exception e) {
            throw new IllegalStateException("StubServer could not load its seed", e);
        }
    }

    /** The server's state, for tests that look at what the app sent. */
    public static synchronized Store store() {
        if (store == null) reset();
        return store;
    }

    static JSONObject loadSeed() throws Exception {
        String file = System.getProperty("stubserver.seed");
        InputStream in = file != null ? new FileInputStream(file) : StubServer.class.getClassLoader().getResourceAsStream(SEED_RESOURCE);
        if (in == null) in = new FileInputStream("stubs/" + SEED_RESOURCE);
        try (InputStream i = in) {
            return new JSONObject(new String(i.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String reply;
        int status = 200;
        try {
            String path = ex.getRequestURI().getRawPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Store st = store();
            synchronized (st) {
                if (path.startsWith("/am/api3/")) {
                    reply = AmV3Api.handle(st, new Req(ex, path.substring(9), body));
                } else if (path.startsWith("/am/api2/")) {
                    reply = AmV2Api.handle(st, new Req(ex, path.substring(9), body).namedParams());
                } else if (path.startsWith("/wn/api2/")) {
                    reply = WnApi.handle(st, new Req(ex, path.substring(9), body).namedParams());
                } else if (path.startsWith("/ft/")) {
                    reply = FtApi.handle(st, new Req(ex, path.substring(4), body));
                } else if (path.startsWith("/nominatim/reverse")) {
                    reply = FtApi.reverse(st, new Req(ex, path.substring(11), body));
                } else {
                    status = 404;
                    reply = new JSONObject().put("error", "Not found: " + path).toString();
                }
            }
        } catch (Exception e) {
            status = 500;
            reply = "{\"error\":\"" + e.getClass().getSimpleName() + "\"}";
            e.printStackTrace();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", DEFAULT_PORT);
        start(port);
        System.out.println("StubServer listening on http://localhost:" + port + "/");
    }
}
