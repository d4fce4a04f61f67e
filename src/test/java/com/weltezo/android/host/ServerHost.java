package com.weltezo.android.host;

import com.weltezo.stubserver.StubServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The servers that the app talks to, for the host: the server stand-in of stubs/server. The app is pointed
 * at it by the settings its code reads (weltezo.api.url, weltezo.legal.url, weltezo.feedback.url). When
 * weltezo.api.url is given, that server is used as it is. A setting weltezo.server.data.KEY=JSON sets the
 * operator data entry KEY (a top-level key of data.json, e.g. update) on the server the app is pointed at.
 */
public final class ServerHost {

    private static StubServer server;

    private ServerHost() {
    }

    /**
     * Points the app at a server: one already answering on the port when the port is not 0 (so several starts
     * share it), else one started here on that port (0: a free one). Given -Dstate=FILE, one is started here on
     * a free port and keeps its state in that file (so that a later start finds the same accounts and posts).
     */
    public static synchronized void ensure(int port) {
        if (System.getProperty("weltezo.api.url") != null) {
            applyDataSettings();
            return;
        }
        String state = System.getProperty("state");
        if (state != null && !state.isEmpty()) {
            port = 0;
        }
        if (port == 0 || !answers(port)) {
            try {
                server = new StubServer("127.0.0.1", port, new File("stubs/server/data.json"),
                        state == null || state.isEmpty() ? null : new File(state), null);
                server.start();
            } catch (IOException e) {
                throw new IllegalStateException("the server stand-in did not start", e);
            }
            port = server.getPort();
        }
        String base = "http://127.0.0.1:" + port;
        System.setProperty("weltezo.api.url", base + "/");
        System.setProperty("weltezo.legal.url", base);
        System.setProperty("weltezo.feedback.url", base + "/kf/feedback/api/submit_record");
        applyDataSettings();
    }

    private static void applyDataSettings() {
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("weltezo.server.data.")) {
                setData(name.substring("weltezo.server.data.".length()), System.getProperty(name));
            }
        }
    }

    /**
     * Sets the operator data entry KEY (a top-level key of data.json) to the JSON on the server the app is
     * pointed at: the one started here, else the shared one (its /stub/data).
     */
    public static synchronized void setData(String key, String json) {
        if (server != null) {
            server.setData(key, json);
            return;
        }
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                    System.getProperty("weltezo.api.url") + "stub/data?key=" + key).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            if (c.getResponseCode() != 200) {
                throw new IllegalStateException("the server did not take the data " + key);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The SMS code that the server stand-in sent last to the phone: asked of the one started here, else of
     * the shared one the app is pointed at (its /stub/smsCode).
     */
    public static synchronized String smsCode(String phone) {
        if (server != null) {
            return server.smsCode(phone);
        }
        try (java.io.InputStream in = new java.net.URL(System.getProperty("weltezo.api.url") + "stub/smsCode?phone=" + phone)
                .openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    /** The fields of the feedback forms that the server stand-in started here has stored. */
    public static synchronized List<Map<String, String>> feedback() {
        return server == null ? new ArrayList<>() : server.feedbackFields();
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
