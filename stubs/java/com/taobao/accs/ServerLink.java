// Part of the stand-ins for the Taobao ACCS and Agoo SDKs (which no registry serves): the link that
// carries what the SDKs would send to their push servers to the app's server stand-in (its push
// channels, stubs/server Im), over HTTP at the address of the app's setting weltezo.api.url, and the
// long poll that brings down what it has for the client. Without the setting there is no link: every
// call fails as an unreachable server does.
package com.taobao.accs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class ServerLink {
    /** The answer code when the server could not be reached. */
    public static final int NETWORK_ERROR = -1;

    private ServerLink() {
    }

    /** The server's address (ending in "/"), or null when the app is pointed at none. */
    public static String base() {
        String url = System.getProperty("weltezo.api.url");
        if (url == null || url.isEmpty()) {
            return null;
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /** Posts the request and returns the answer's code (NETWORK_ERROR when it failed). */
    public static int post(String path, JsonObject request) {
        try {
            JsonObject answer = call("POST", path, request.toString(), 15000);
            return answer.has("code") ? answer.get("code").getAsInt() : NETWORK_ERROR;
        } catch (IOException | RuntimeException e) {
            return NETWORK_ERROR;
        }
    }

    /** Waits for what the server has for the client under the key; throws when unreachable. */
    public static JsonArray poll(String path, String key, String value) throws IOException {
        JsonObject answer = call("GET", path + "?" + key + "=" + URLEncoder.encode(value, "UTF-8"), null, 30000);
        return answer.has("frames") ? answer.getAsJsonArray("frames") : new JsonArray();
    }

    private static JsonObject call(String method, String path, String body, int readTimeout) throws IOException {
        if (base() == null) {
            throw new IOException("no server address");
        }
        HttpURLConnection c = (HttpURLConnection) new URL(base() + path).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(5000);
            c.setReadTimeout(readTimeout);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
                return JsonParser.parseString(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } finally {
            c.disconnect();
        }
    }
}
