package com.weltezo.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server: one HTTP port that answers the API of
 * com.weltezo.android.http.APIService (see Api), takes and serves OSS object uploads (see Oss),
 * serves the audio that data.json names (/media/...), the legal pages, the feedback form and the
 * share and short-link pages, and carries the push channels (ACCS and Agoo, see Im). For a tester
 * that can't read the log, /stub/smsCode?phone=P gives the SMS code sent last to a phone; a POST of
 * JSON to /stub/data?key=K sets the operator data entry K (as data.json would give it) on the running
 * server, e.g. an "update" that offers a newer version.
 *
 * Usage: java -cp CLASSES:GSON_JAR com.weltezo.stubserver.StubServer [--port N] [--host ADDR]
 * [--data data.json] [--state state.json] [--objects DIR]
 */
public class StubServer {
    public static final int DEFAULT_PORT = 18080;

    final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    final Random random = new SecureRandom();
    final JsonObject data;
    final File dataDir;
    final Store store;
    final SecurityBridge security;
    final Api api;
    final Oss oss;
    final Im im;
    final String host;
    int port;
    private HttpServer server;

    public StubServer(String host, int port, File dataFile, File stateFile, File objectDir) throws IOException {
        this.host = host;
        this.port = port;
        this.data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        this.dataDir = dataFile.getAbsoluteFile().getParentFile();
        this.store = Store.load(stateFile);
        List<String> keys = new ArrayList<>();
        if (data.has("appKeys")) {
            for (JsonElement e : data.getAsJsonArray("appKeys")) {
                keys.add(e.getAsString());
            }
        }
        this.security = new SecurityBridge(keys);
        if (objectDir == null) {
            objectDir = stateFile != null ? new File(stateFile.getPath() + ".objects")
                    : Files.createTempDirectory("stub-oss").toFile();
        }
        this.oss = new Oss(this, objectDir);
        this.im = new Im(this);
        this.api = new Api(this);
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        String host = "127.0.0.1";
        File dataFile = null;
        File stateFile = null;
        File objectDir = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if ("--port".equals(a)) {
                port = Integer.parseInt(args[++i]);
            } else if ("--host".equals(a)) {
                host = args[++i];
            } else if ("--data".equals(a)) {
                dataFile = new File(args[++i]);
            } else if ("--state".equals(a)) {
                stateFile = new File(args[++i]);
            } else if ("--objects".equals(a)) {
                objectDir = new File(args[++i]);
            } else {
                System.err.println("usage: StubServer [--port N] [--host ADDR] [--data data.json] [--state state.json] [--objects DIR]");
                System.exit(2);
            }
        }
        if (dataFile == null) {
            dataFile = new File("stubs/server/data.json");
        }
        StubServer s = new StubServer(host, port, dataFile, stateFile, objectDir);
        s.start();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", this::handle);
        // long polls of the push channels hold a thread each while they wait
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        log("stand-in server listening on http://" + host + ":" + port + "/ (data " + dataDir + ", objects " + oss.dir + ")");
        log("security guard stand-in: " + security.describe());
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
        }
    }

    public int getPort() {
        return port;
    }

    /** The SMS code that the log printed last for this phone (for a tester that can't read the log). */
    public String smsCode(String phone) {
        return api.pendingCode(phone);
    }

    /** The fields of the feedback forms stored so far (for a tester that can't read the state). */
    public List<Map<String, String>> feedbackFields() {
        List<Map<String, String>> all = new ArrayList<>();
        synchronized (store) {
            for (Store.FeedbackRec f : store.feedback) {
                all.add(new LinkedHashMap<>(f.fields));
            }
        }
        return all;
    }

    /** Sets one entry of the operator data (a top-level key of data.json) to the given JSON. */
    public void setData(String key, String json) {
        synchronized (data) {
            data.add(key, JsonParser.parseString(json));
        }
        log("data " + key + " = " + json);
    }

    static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /* ---------- dispatch ---------- */

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(this, ex);
            String path = r.path;
            int apiAt = path.indexOf("/api/");
            if (path.endsWith("/kf/feedback/api/submit_record")) {
                api.feedback(r);
            } else if (path.startsWith("/accs/") || path.startsWith("/agoo/")) {
                im.handle(r);
            } else if ("/stub/smsCode".equals(path) && isRead(r)) {
                String code = smsCode(r.str("phone"));
                sendText(r, code == null ? 404 : 200, "text/plain; charset=utf-8", code == null ? "" : code);
            } else if ("/stub/data".equals(path) && "POST".equals(r.method) && r.str("key") != null) {
                setData(r.str("key"), new String(r.body(), StandardCharsets.UTF_8));
                sendText(r, 200, "text/plain; charset=utf-8", "");
            } else if (apiAt >= 0) {
                api.handle(r, path.substring(apiAt));
            } else if (path.startsWith("/media/") && isRead(r)) {
                sendFile(r, new File(new File(dataDir, "media"), safeName(path.substring(7))));
            } else if (("/privacy".equals(path) || "/userSLA".equals(path)) && isRead(r)) {
                legal(r, path.substring(1));
            } else if (path.startsWith("/s/") && isRead(r)) {
                shortLink(r, path.substring(3));
            } else if (path.startsWith("/share/") && isRead(r)) {
                api.sharePage(r, path.substring(7));
            } else if ("/".equals(path) && isRead(r)) {
                sendText(r, 200, "text/plain; charset=utf-8", "stand-in server up\n");
            } else {
                oss.handle(r);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                sendJson(ex, 500, envelope(500, "server error: " + t, null));
            } catch (Throwable ignored) {
                // the response was already under way
            }
        } finally {
            ex.close();
        }
    }

    private static boolean isRead(Req r) {
        return "GET".equals(r.method) || "HEAD".equals(r.method);
    }

    private void legal(Req r, String page) throws IOException {
        JsonObject legal = data.has("legal") ? data.getAsJsonObject("legal") : new JsonObject();
        String body = legal.has(page) ? legal.get(page).getAsString() : "<html><body>" + page + "</body></html>";
        sendText(r, 200, "text/html; charset=utf-8", body);
    }

    private void shortLink(Req r, String code) throws IOException {
        String target;
        synchronized (store) {
            target = store.shortLinks.get(code);
        }
        if (target == null) {
            sendText(r, 404, "text/plain; charset=utf-8", "no such link\n");
            return;
        }
        r.ex.getResponseHeaders().set("Location", target);
        r.ex.sendResponseHeaders(302, -1);
        log(r.method + " " + r.path + " -> 302 " + target);
    }

    /* ---------- helpers used by Api and Oss ---------- */

    JsonObject envelope(int code, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    void sendJson(HttpExchange ex, int status, JsonElement body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    void sendText(Req r, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        r.ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(r.method)) {
            r.ex.sendResponseHeaders(status, -1);
        } else {
            r.ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = r.ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        log(r.method + " " + r.path + " -> " + status);
    }

    /**
     * Serves a file with one optional byte range (players ask for ranges).
     */
    void sendFile(Req r, File f) throws IOException {
        if (f == null || !f.isFile()) {
            sendText(r, 404, "text/plain; charset=utf-8", "not found\n");
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        sendBytes(r, bytes, contentType(f.getName()), null);
    }

    void sendBytes(Req r, byte[] bytes, String type, Map<String, String> extra) throws IOException {
        Headers h = r.ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Accept-Ranges", "bytes");
        if (extra != null) {
            for (Map.Entry<String, String> e : extra.entrySet()) {
                h.set(e.getKey(), e.getValue());
            }
        }
        int start = 0;
        int end = bytes.length - 1;
        int status = 200;
        String range = r.header("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",") && bytes.length > 0) {
            String[] se = range.substring(6).trim().split("-", -1);
            try {
                if (se[0].isEmpty()) {
                    start = Math.max(0, bytes.length - Integer.parseInt(se[1]));
                } else {
                    start = Integer.parseInt(se[0]);
                    if (se.length > 1 && !se[1].isEmpty()) {
                        end = Math.min(end, Integer.parseInt(se[1]));
                    }
                }
                if (start > end) {
                    h.set("Content-Range", "bytes */" + bytes.length);
                    r.ex.sendResponseHeaders(416, -1);
                    log(r.method + " " + r.path + " -> 416");
                    return;
                }
                status = 206;
                h.set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
            } catch (NumberFormatException ignored) {
                start = 0;
                end = bytes.length - 1;
            }
        }
        int len = end - start + 1;
        if ("HEAD".equals(r.method)) {
            h.set("Content-Length", String.valueOf(len));
            r.ex.sendResponseHeaders(status, -1);
        } else {
            r.ex.sendResponseHeaders(status, len == 0 ? -1 : len);
            if (len > 0) {
                try (OutputStream os = r.ex.getResponseBody()) {
                    os.write(bytes, start, len);
                }
            }
        }
        log(r.method + " " + r.path + " -> " + status + " (" + len + " bytes)");
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (n.endsWith(".wav")) {
            return "audio/wav";
        } else if (n.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (n.endsWith(".m4a") || n.endsWith(".aac")) {
            return "audio/mp4";
        } else if (n.endsWith(".amr")) {
            return "audio/amr";
        } else if (n.endsWith(".png")) {
            return "image/png";
        } else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (n.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        } else if (n.endsWith(".html")) {
            return "text/html; charset=utf-8";
        }
        return "application/octet-stream";
    }

    static String safeName(String name) {
        if (name.contains("..") || name.contains("/") || name.contains("\\")) {
            return "-";
        }
        return name;
    }

    /**
     * Values in data.json and stored URLs that start with "/" are paths on this server; they get
     * the address the client used (its Host header) in front.
     */
    String url(Req r, String stored) {
        if (stored == null || stored.isEmpty() || !stored.startsWith("/")) {
            return stored;
        }
        return r.base + stored;
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /* ---------- request ---------- */

    /**
     * One request: method, path, the parameters from the query and (for a form POST) the body,
     * and the address the client reached this server at.
     */
    static class Req {
        final HttpExchange ex;
        final String method;
        final String path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final String base;
        byte[] body;

        Req(StubServer s, HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase();
            URI uri = ex.getRequestURI();
            this.path = uri.getPath() == null ? "/" : uri.getPath();
            parse(uri.getRawQuery());
            String hostHeader = ex.getRequestHeaders().getFirst("Host");
            this.base = "http://" + (hostHeader != null && !hostHeader.isEmpty() ? hostHeader : s.host + ":" + s.port);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (("POST".equals(method) || "PUT".equals(method)) && type != null
                    && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                parse(new String(body(), StandardCharsets.UTF_8));
            }
        }

        byte[] body() throws IOException {
            if (body == null) {
                try (InputStream in = ex.getRequestBody()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    body = out.toByteArray();
                }
            }
            return body;
        }

        private void parse(String raw) throws UnsupportedEncodingException {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String str(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(v.size() - 1);
        }

        List<String> all(String name) {
            List<String> v = params.get(name);
            return v == null ? new ArrayList<>() : v;
        }

        long num(String name, long def) {
            String v = str(name);
            if (v == null || v.trim().isEmpty()) {
                return def;
            }
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        int i(String name, int def) {
            return (int) num(name, def);
        }
    }

    /* ---------- data file accessors ---------- */

    JsonArray dataArray(String name) {
        return data.has(name) && data.get(name).isJsonArray() ? data.getAsJsonArray(name) : new JsonArray();
    }

    String dataString(String name, String def) {
        return data.has(name) && !data.get(name).isJsonNull() ? data.get(name).getAsString() : def;
    }
}
