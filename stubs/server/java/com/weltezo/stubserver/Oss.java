// Part of the server stand-in (stubs/server) for the app's own server: its object storage (the OSS
// uploads and downloads).
package com.weltezo.stubserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The object storage side: the STS token that getStsToken hands out names this server as the
 * endpoint, so the OSS SDK's putObject arrives here as PUT /key (host-name endpoint, CNAME style)
 * or PUT /bucket/key (IP endpoint, path style). The object is kept in a folder and served back by
 * GET /bucket/key and GET /key. The SDK's presignPublicObjectURL, which the app publishes, is
 * scheme://host/key without the port; see normalizeUrl.
 */
public class Oss {
    final StubServer s;
    final File dir;
    final String bucket;
    final boolean checkSignature;

    Oss(StubServer s, File dir) {
        this.s = s;
        this.dir = dir;
        this.bucket = s.dataString("ossBucket", "voice-bucket");
        this.checkSignature = !s.data.has("ossCheckSignature") || s.data.get("ossCheckSignature").getAsBoolean();
        dir.mkdirs();
    }

    /**
     * The endpoint handed out in the STS token: data.json's ossEndpoint, else the address the
     * client used with a loopback IP written as "localhost". For an IP endpoint the SDK builds
     * path-style URLs but sends a Host header from ClientConfiguration.setIpWithHeader, which the
     * app never sets (the upload then fails in OkHttp); for a host name it puts to /key.
     */
    String endpoint(StubServer.Req r) {
        String ep = s.dataString("ossEndpoint", "");
        if (!ep.isEmpty()) {
            return ep;
        }
        return r.base.replace("://127.0.0.1", "://localhost").replace("://[::1]", "://localhost");
    }

    /**
     * A new STS-style credential, valid for stsTokenSeconds.
     */
    Store.TokenRec newToken() {
        Store.TokenRec t = new Store.TokenRec();
        t.accessKeyId = "STS." + s.randomHex(12);
        t.accessKeySecret = s.randomHex(20);
        t.securityToken = s.randomHex(32);
        long ttl = s.data.has("stsTokenSeconds") ? s.data.get("stsTokenSeconds").getAsLong() : 3600;
        t.expireAt = System.currentTimeMillis() + ttl * 1000;
        synchronized (s.store) {
            s.store.tokens.put(t.accessKeyId, t);
        }
        s.store.save();
        return t;
    }

    void handle(StubServer.Req r) throws IOException {
        String path = r.path;
        String rest = path.length() > 1 ? path.substring(1) : "";
        int slash = rest.indexOf('/');
        String b = slash < 0 ? rest : rest.substring(0, slash);
        String key = slash < 0 ? "" : rest.substring(slash + 1);
        if ("GET".equals(r.method) || "HEAD".equals(r.method)) {
            File f = object(b, key);
            if (f == null && !rest.isEmpty()) {
                f = object(bucket, rest);
            }
            if (f == null) {
                error(r, 404, "NoSuchKey", "The specified key does not exist.");
                return;
            }
            byte[] bytes = Files.readAllBytes(f.toPath());
            Map<String, String> extra = new LinkedHashMap<>();
            extra.put("ETag", "\"" + hex(md5(bytes)).toUpperCase() + "\"");
            extra.put("Last-Modified", httpDate(new Date(f.lastModified())));
            extra.put("x-oss-request-id", s.randomHex(12).toUpperCase());
            s.sendBytes(r, bytes, StubServer.contentType(f.getName()), extra);
            return;
        }
        if (!bucket.equals(b)) {
            // An endpoint that is a host name (not an IP) is used CNAME-style: PUT /key.
            key = rest;
        }
        if (key.isEmpty() || key.contains("..")) {
            error(r, 400, "InvalidObjectName", "The specified object is not valid.");
            return;
        }
        if ("PUT".equals(r.method)) {
            put(r, key);
        } else if ("DELETE".equals(r.method)) {
            if (!authorized(r, key)) {
                return;
            }
            File f = new File(new File(dir, bucket), key);
            f.delete();
            header(r, "x-oss-request-id", s.randomHex(12).toUpperCase());
            r.ex.sendResponseHeaders(204, -1);
            StubServer.log("DELETE " + path + " -> 204");
        } else {
            error(r, 501, "NotImplemented", "Only simple object PUT, GET, HEAD and DELETE are served.");
        }
    }

    private void put(StubServer.Req r, String key) throws IOException {
        byte[] body = r.body();
        if (!authorized(r, key)) {
            return;
        }
        byte[] md5 = md5(body);
        String contentMd5 = r.header("Content-MD5");
        if (contentMd5 != null && !contentMd5.isEmpty()
                && !contentMd5.equals(Base64.getEncoder().encodeToString(md5))) {
            error(r, 400, "InvalidDigest", "The Content-MD5 you specified is not valid.");
            return;
        }
        File f = new File(new File(dir, bucket), key);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body);
        String requestId = s.randomHex(12).toUpperCase();
        header(r, "ETag", "\"" + hex(md5).toUpperCase() + "\"");
        header(r, "x-oss-request-id", requestId);
        header(r, "x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(body)));
        header(r, "Content-MD5", Base64.getEncoder().encodeToString(md5));
        r.ex.getResponseHeaders().set("Date", httpDate(new Date()));
        r.ex.getResponseHeaders().set("Server", "AliyunOSS");
        r.ex.sendResponseHeaders(200, -1);
        StubServer.log("PUT " + r.path + " -> 200 (" + body.length + " bytes stored)");
    }

    /**
     * Checks the STS credential: the access key id must be one this server issued and not
     * expired, the security token must be its own, and (unless data.json turns it off) the
     * signature must match the OSS header signature (HMAC-SHA1 over the canonical string).
     */
    private boolean authorized(StubServer.Req r, String key) throws IOException {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("OSS ") || auth.indexOf(':') < 0) {
            error(r, 403, "AccessDenied", "Anonymous access is forbidden for this operation.");
            return false;
        }
        String akId = auth.substring(4, auth.lastIndexOf(':')).trim();
        String sig = auth.substring(auth.lastIndexOf(':') + 1).trim();
        Store.TokenRec t;
        synchronized (s.store) {
            t = s.store.tokens.get(akId);
        }
        if (t == null) {
            error(r, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
            return false;
        }
        if (t.expireAt < System.currentTimeMillis()) {
            error(r, 403, "InvalidAccessKeyId", "The security token you provided has expired.");
            return false;
        }
        if (!t.securityToken.equals(r.header("x-oss-security-token"))) {
            error(r, 403, "InvalidAccessKeyId", "The security token you provided is invalid.");
            return false;
        }
        String expected = sign(t.accessKeySecret, stringToSign(r, key));
        if (!expected.equals(sig)) {
            StubServer.log("OSS signature mismatch for " + r.path + " (string to sign: "
                    + stringToSign(r, key).replace("\n", "\\n") + ")");
            if (checkSignature) {
                error(r, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
                return false;
            }
        }
        return true;
    }

    private String stringToSign(StubServer.Req r, String key) {
        StringBuilder sb = new StringBuilder();
        sb.append(r.method).append('\n');
        sb.append(nz(r.header("Content-MD5"))).append('\n');
        sb.append(nz(r.header("Content-Type"))).append('\n');
        sb.append(nz(r.header("Date"))).append('\n');
        TreeMap<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, List<String>> e : r.ex.getRequestHeaders().entrySet()) {
            String name = e.getKey().toLowerCase(Locale.US);
            if (name.startsWith("x-oss-") && !e.getValue().isEmpty()) {
                ossHeaders.put(name, e.getValue().get(0).trim());
            }
        }
        for (Map.Entry<String, String> e : ossHeaders.entrySet()) {
            sb.append(e.getKey()).append(':').append(e.getValue()).append('\n');
        }
        sb.append('/').append(bucket).append('/').append(key);
        String query = r.ex.getRequestURI().getRawQuery();
        if (query != null && !query.isEmpty()) {
            List<String> sub = new ArrayList<>();
            for (String p : query.split("&")) {
                sub.add(p);
            }
            sub.sort(null);
            sb.append('?').append(String.join("&", sub));
        }
        return sb.toString();
    }

    private static String sign(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void error(StubServer.Req r, int status, String code, String message) throws IOException {
        String requestId = s.randomHex(12).toUpperCase();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
                + message + "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>"
                + r.header("Host") + "</HostId>\n</Error>\n";
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        r.ex.getResponseHeaders().set("Content-Type", "application/xml");
        header(r, "x-oss-request-id", requestId);
        if ("HEAD".equals(r.method)) {
            r.ex.sendResponseHeaders(status, -1);
        } else {
            r.ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream os = r.ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        StubServer.log(r.method + " " + r.path + " -> " + status + " " + code);
    }

    private File object(String b, String key) {
        if (b.isEmpty() || key.isEmpty() || b.contains("..") || key.contains("..")) {
            return null;
        }
        File f = new File(new File(dir, b), key);
        return f.isFile() ? f : null;
    }

    /**
     * A URL the app publishes for an object it uploaded here becomes the server path
     * "/bucket/key", which is sent back with the address the reader uses. The SDK's public URL for
     * an IP endpoint drops the port and the bucket, so the object is matched by its path. URLs of
     * anything else are kept as they are.
     */
    String normalizeUrl(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        String path;
        try {
            path = url.startsWith("/") ? url : new URI(url).getPath();
        } catch (Exception e) {
            return url;
        }
        if (path == null || path.length() < 2) {
            return url;
        }
        String rest = path.substring(1);
        int slash = rest.indexOf('/');
        if (slash > 0 && object(rest.substring(0, slash), rest.substring(slash + 1)) != null) {
            return "/" + rest;
        }
        if (object(bucket, rest) != null) {
            return "/" + bucket + "/" + rest;
        }
        if (path.startsWith("/media/")) {
            return path;
        }
        return url;
    }

    /**
     * Sets a response header with its name spelled exactly. The SDK looks its headers up by the
     * exact or the all-lowercase name ("ETag", "x-oss-request-id"), while the JDK's Headers
     * rewrites names as "Etag" and "X-oss-request-id". The exact spelling needs
     * --add-opens jdk.httpserver/com.sun.net.httpserver=ALL-UNNAMED (run.sh passes it); without
     * it the header goes out in the JDK's spelling, which the SDK does not read (the upload still
     * succeeds, with a null ETag and request id).
     */
    @SuppressWarnings("unchecked")
    static void header(StubServer.Req r, String name, String value) {
        com.sun.net.httpserver.Headers h = r.ex.getResponseHeaders();
        if (rawHeaders != null) {
            try {
                h.remove(name);
                ((Map<String, List<String>>) rawHeaders.get(h)).put(name, new ArrayList<>(java.util.Collections.singletonList(value)));
                return;
            } catch (Exception ignored) {
                // fall back to the JDK's spelling
            }
        }
        h.set(name, value);
    }

    private static final java.lang.reflect.Field rawHeaders = rawHeadersField();

    private static java.lang.reflect.Field rawHeadersField() {
        try {
            java.lang.reflect.Field f = com.sun.net.httpserver.Headers.class.getDeclaredField("map");
            f.setAccessible(true);
            return f;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    private static String nz(String v) {
        return v == null ? "" : v;
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static String httpDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }

    /**
     * CRC-64/ECMA-182 as OSS reports it (reflected, initial and final value all ones).
     */
    static long crc64(byte[] data) {
        long poly = 0xC96C5795D7870F42L;
        long crc = ~0L;
        for (byte b : data) {
            crc ^= (b & 0xFF);
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ poly : crc >>> 1;
            }
        }
        return ~crc;
    }
}
