package com.weltezo.android.message;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taobao.accs.ServerLink;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A second IM client of the server stand-in, for a test in which the app is one user and this the
 * other: its own push connection, bound to the user, sending the app's request JSON and reading the
 * answers and events that come down.
 */
public final class ImPeer {
    private final String conn = UUID.randomUUID().toString();

    public ImPeer(long userId) {
        JsonObject o = new JsonObject();
        o.addProperty("conn", conn);
        ServerLink.post("accs/bindApp", o);
        o.addProperty("userId", String.valueOf(userId));
        ServerLink.post("accs/bindUser", o);
    }

    /** Sends one request {header:{cmd, id}, body}. */
    public void send(String cmd, String id, JsonObject body) {
        JsonObject header = new JsonObject();
        header.addProperty("cmd", cmd);
        header.addProperty("id", id);
        JsonObject request = new JsonObject();
        request.add("header", header);
        request.add("body", body);
        JsonObject o = new JsonObject();
        o.addProperty("conn", conn);
        o.addProperty("dataId", id);
        o.addProperty("data", request.toString());
        ServerLink.post("accs/sendData", o);
    }

    public void sendText(long to, String clientMsgId, String text) {
        JsonObject content = new JsonObject();
        content.addProperty("text", text);
        JsonObject body = new JsonObject();
        body.addProperty("chatType", 1);
        body.addProperty("clientMsgId", clientMsgId);
        body.addProperty("receiver", to);
        body.addProperty("msgType", 1);
        body.add("msgContent", content);
        send("sendMsg", clientMsgId, body);
    }

    /** What came down until the first message with the command (waiting for it), that one last. */
    public List<JsonObject> until(String cmd) throws Exception {
        List<JsonObject> got = new ArrayList<>();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            JsonArray frames = ServerLink.poll("accs/poll", "conn", conn);
            for (JsonElement f : frames) {
                JsonObject m = JsonParser.parseString(f.getAsJsonObject().get("data").getAsString()).getAsJsonObject();
                got.add(m);
                if (cmd.equals(m.getAsJsonObject("header").get("cmd").getAsString())) {
                    return got;
                }
            }
        }
        throw new AssertionError("no " + cmd + " came down; got " + got);
    }
}
