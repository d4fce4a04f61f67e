// Part of the server stand-in (stubs/server) for the app's own server: its push channels, ACCS and
// Agoo.
package com.weltezo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The push channels of the app's server: the ACCS connection (the app's IM requests up, their
 * answers and the IM events down) and Agoo (notification pushes). The client stand-ins of
 * stubs/java (com.taobao.accs.ACCSClient, com.taobao.agoo.TaobaoRegister) reach it over HTTP:
 *
 * <pre>
 * POST /accs/bindApp    {conn, ttid, services:[serviceId]}      -> {code}
 * POST /accs/bindUser   {conn, userId}                           -> {code}
 * POST /accs/unbindUser {conn}                                   -> {code}
 * POST /accs/sendData   {conn, userId, serviceId, dataId, data}  -> {code}
 * GET  /accs/poll?conn=C                                         -> {code, frames:[{serviceId, userId, dataId, data}]}
 * POST /agoo/register   {deviceToken}                            -> {code}
 * POST /agoo/setAlias   {deviceToken, alias}                     -> {code}
 * POST /agoo/removeAlias {deviceToken}                           -> {code}
 * GET  /agoo/poll?deviceToken=T                                  -> {code, frames:[{body}]}
 * </pre>
 * A poll waits up to POLL_WAIT_MS for something to deliver. The data of sendData is the app's
 * RequestMessage JSON {header:{cmd, id, token}, body}; the IM commands (bind, sendMsg,
 * setLastReadMsg, syncMsg, querySession) are carried out on the chat store (Store.chatMessages,
 * Store.chatSessions) and answered with "cmd + Resp" on the same connection, and the events
 * (newMsgEvent, sessionUpdateEvent, sessionExpireEvent) go to the connections of the user they
 * concern. A chat message for a user with no bound connection also goes out over Agoo (type 1),
 * and so does every new response (type 2, see Api).
 */
public class Im {
    static final long POLL_WAIT_MS = 15000;
    static final long SESSION_TTL_MS = 7L * 24 * 60 * 60 * 1000;
    static final int MAX_AGOO_QUEUE = 50;
    /** The messages of a session that the first sync gives: as many as the chat page shows at once. */
    static final int FIRST_SYNC_SIZE = 20;

    static final int OK = 200;
    static final int NOT_BOUND = 401;
    static final int USER_BLACKLISTED = 40401;
    static final int SESSION_EXPIRED = 40403;
    static final int SESSION_NON_EXIST = 40404;

    /** One ACCS connection: an app's client, bound to a user or not, with what waits to go down. */
    static class Conn {
        final String id;
        String serviceId = "weltezo";
        long userId;
        final Deque<JsonObject> frames = new ArrayDeque<>();

        Conn(String id) {
            this.id = id;
        }
    }

    private final StubServer s;
    private final Store store;
    private final Map<String, Conn> conns = new HashMap<>();
    private final Map<String, String> agooAliases = new HashMap<>();
    private final Map<String, Deque<JsonObject>> agooQueues = new HashMap<>();

    Im(StubServer s) {
        this.s = s;
        this.store = s.store;
    }

    void handle(StubServer.Req r) throws IOException {
        String path = r.path;
        JsonObject in = "POST".equals(r.method) && r.body().length > 0
                ? JsonParser.parseString(new String(r.body(), StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        JsonObject out = new JsonObject();
        out.addProperty("code", OK);
        switch (path) {
            case "/accs/bindApp":
                synchronized (this) {
                    Conn c = conn(str(in, "conn"));
                    if (in.has("services") && in.getAsJsonArray("services").size() > 0) {
                        c.serviceId = in.getAsJsonArray("services").get(0).getAsString();
                    }
                }
                break;
            case "/accs/bindUser":
                synchronized (this) {
                    conn(str(in, "conn")).userId = Long.parseLong(str(in, "userId"));
                }
                break;
            case "/accs/unbindUser":
                synchronized (this) {
                    conn(str(in, "conn")).userId = 0;
                }
                break;
            case "/accs/sendData":
                out.addProperty("code", sendData(in));
                break;
            case "/accs/poll": {
                Deque<JsonObject> queue = accsQueue(r.str("conn"));
                out.add("frames", poll(() -> queue));
                break;
            }
            case "/agoo/register":
                break;
            case "/agoo/setAlias":
                synchronized (this) {
                    agooAliases.put(str(in, "deviceToken"), str(in, "alias"));
                    notifyAll();
                }
                break;
            case "/agoo/removeAlias":
                synchronized (this) {
                    agooAliases.remove(str(in, "deviceToken"));
                }
                break;
            case "/agoo/poll":
                out.add("frames", poll(() -> agooQueue(r.str("deviceToken"))));
                break;
            default:
                out.addProperty("code", 404);
        }
        s.sendJson(r.ex, 200, out);
        if (!path.endsWith("/poll")) {
            StubServer.log(r.method + " " + path + " -> " + out.get("code"));
        }
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    private synchronized Conn conn(String id) {
        Conn c = conns.get(id);
        if (c == null) {
            c = new Conn(id);
            conns.put(id, c);
        }
        return c;
    }

    /** The queue of the connection, after telling its user of sessions that ran out (no lock held). */
    private Deque<JsonObject> accsQueue(String connId) {
        Conn c = conn(connId);
        long userId;
        synchronized (this) {
            userId = c.userId;
        }
        if (userId != 0) {
            checkExpiredSessions(userId);
        }
        return c.frames;
    }

    /** The Agoo queue of the alias that the device token is set to (none while it has none). */
    private synchronized Deque<JsonObject> agooQueue(String deviceToken) {
        String alias = agooAliases.get(deviceToken);
        return alias == null ? null : agooQueues.computeIfAbsent(alias, a -> new ArrayDeque<>());
    }

    /**
     * Waits until the queue has frames or the wait is over, and takes them all. The queue is looked
     * up again on each wake, so a device token that gets its alias meanwhile gets the alias's pushes.
     */
    private JsonArray poll(Supplier<Deque<JsonObject>> queueOf) {
        JsonArray frames = new JsonArray();
        long end = System.currentTimeMillis() + POLL_WAIT_MS;
        synchronized (this) {
            Deque<JsonObject> queue = queueOf.get();
            while ((queue == null || queue.isEmpty()) && System.currentTimeMillis() < end) {
                try {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                queue = queueOf.get();
            }
            while (queue != null && !queue.isEmpty()) {
                frames.add(queue.poll());
            }
        }
        return frames;
    }

    /* ---------- down ---------- */

    private synchronized void toConn(Conn c, JsonObject message) {
        JsonObject frame = new JsonObject();
        frame.addProperty("serviceId", c.serviceId);
        frame.addProperty("userId", String.valueOf(c.userId));
        frame.addProperty("dataId", message.getAsJsonObject("header").get("id").getAsString());
        frame.addProperty("data", s.gson.toJson(message));
        c.frames.add(frame);
        notifyAll();
    }

    /** Sends a message down every connection bound to the user; false when there is none. */
    synchronized boolean toUser(long userId, JsonObject message) {
        boolean any = false;
        for (Conn c : conns.values()) {
            if (c.userId == userId) {
                toConn(c, message);
                any = true;
            }
        }
        return any;
    }

    /** An Agoo push to the devices whose alias is the user's id (kept until one polls). */
    synchronized void agoo(long userId, String title, String text, int type, String id, String body, String link) {
        JsonObject exts = new JsonObject();
        exts.addProperty("id", id);
        exts.addProperty("type", type);
        if (body != null) {
            exts.addProperty("body", body);
        }
        if (link != null) {
            exts.addProperty("link", link);
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("title", title);
        msg.addProperty("text", text);
        msg.add("exts", exts);
        JsonObject frame = new JsonObject();
        frame.addProperty("body", s.gson.toJson(msg));
        Deque<JsonObject> queue = agooQueues.computeIfAbsent(String.valueOf(userId), a -> new ArrayDeque<>());
        queue.add(frame);
        while (queue.size() > MAX_AGOO_QUEUE) {
            queue.poll();
        }
        notifyAll();
        StubServer.log("agoo push to " + userId + ": type " + type + " \"" + title + "\" " + text);
    }

    static JsonObject message(String cmd, String id, int code, String msg, JsonElement body) {
        JsonObject header = new JsonObject();
        header.addProperty("cmd", cmd);
        header.addProperty("id", id);
        header.addProperty("code", code);
        if (msg != null) {
            header.addProperty("msg", msg);
        }
        JsonObject o = new JsonObject();
        o.add("header", header);
        if (body != null) {
            o.add("body", body);
        }
        return o;
    }

    /* ---------- the IM commands ---------- */

    private int sendData(JsonObject in) {
        Conn c;
        synchronized (this) {
            c = conn(str(in, "conn"));
            if (str(in, "serviceId") != null) {
                c.serviceId = str(in, "serviceId");
            }
        }
        if (c.userId == 0) {
            return NOT_BOUND;
        }
        JsonObject request = JsonParser.parseString(str(in, "data")).getAsJsonObject();
        JsonObject header = request.getAsJsonObject("header");
        String cmd = header.get("cmd").getAsString();
        String id = header.has("id") ? header.get("id").getAsString() : "";
        JsonObject body = request.has("body") && request.get("body").isJsonObject() ? request.getAsJsonObject("body") : new JsonObject();
        List<Runnable> after = new ArrayList<>();
        JsonObject answer;
        synchronized (store) {
            Store.UserRec me = store.users.get(c.userId);
            if (me == null) {
                answer = message(cmd + "Resp", id, NOT_BOUND, "未登录", null);
            } else {
                answer = command(me, cmd, id, body, after);
            }
            store.save();
        }
        toConn(c, answer);
        for (Runnable r : after) {
            r.run();
        }
        StubServer.log("im " + cmd + " from " + c.userId + " -> " + answer.getAsJsonObject("header").get("code"));
        return OK;
    }

    private JsonObject command(Store.UserRec me, String cmd, String id, JsonObject body, List<Runnable> after) {
        switch (cmd) {
            case "bind":
                return message("bindResp", id, OK, null, null);
            case "sendMsg":
                return sendMsg(me, id, body, after);
            case "setLastReadMsg": {
                Store.ChatSessionRec cs = chatSession(me.userId, body.get("chatType").getAsInt(), body.get("receiver").getAsLong());
                if (cs != null) {
                    cs.lastReadMsgId = Math.max(cs.lastReadMsgId, body.get("msgId").getAsLong());
                }
                return message("setLastReadMsgResp", id, OK, null, null);
            }
            case "syncMsg":
                return syncMsg(me, id, body);
            case "querySession": {
                Store.ChatSessionRec cs = chatSession(me.userId, body.get("chatType").getAsInt(), body.get("receiver").getAsLong());
                if (cs == null) {
                    return message("querySessionResp", id, SESSION_NON_EXIST, "会话不存在", null);
                }
                return message("querySessionResp", id, OK, null, sessionJson(cs, false));
            }
            default:
                return message(cmd + "Resp", id, 404, "unknown command", null);
        }
    }

    private JsonObject sendMsg(Store.UserRec me, String id, JsonObject body, List<Runnable> after) {
        int chatType = body.has("chatType") ? body.get("chatType").getAsInt() : 1;
        long to = body.get("receiver").getAsLong();
        String clientMsgId = body.has("clientMsgId") ? body.get("clientMsgId").getAsString() : id;
        for (Store.ChatMsgRec m : store.chatMessages) {
            if (m.sender == me.userId && clientMsgId.equals(m.clientMsgId)) {
                // a resend of a message already stored: answered again, not stored twice
                return message("sendMsgResp", id, OK, null, sendAnswer(m));
            }
        }
        Store.ChatSessionRec mine = chatSession(me.userId, chatType, to);
        Store.UserRec other = store.users.get(to);
        if (mine == null || other == null) {
            return message("sendMsgResp", id, SESSION_NON_EXIST, "你们已不是好友，无法发送消息", null);
        }
        if (mine.expireTime > 0 && mine.expireTime < System.currentTimeMillis()) {
            return message("sendMsgResp", id, SESSION_EXPIRED, "好友关系已过期，无法发送消息", null);
        }
        if (other.blacklist.contains(me.userId)) {
            return message("sendMsgResp", id, USER_BLACKLISTED, "对方已将你加入黑名单", null);
        }
        Store.ChatMsgRec m = new Store.ChatMsgRec();
        m.msgId = store.nextMsgId++;
        m.clientMsgId = clientMsgId;
        m.chatType = chatType;
        m.sender = me.userId;
        m.receiver = to;
        m.msgType = body.has("msgType") ? body.get("msgType").getAsInt() : 1;
        JsonElement content = body.has("msgContent") ? body.get("msgContent") : JsonNull.INSTANCE;
        if (content.isJsonObject()) {
            content = content.deepCopy();
            // the sender's file path means nothing to anyone else
            content.getAsJsonObject().remove("localFilePath");
            if (content.getAsJsonObject().has("url")) {
                content.getAsJsonObject().addProperty("url", s.oss.normalizeUrl(content.getAsJsonObject().get("url").getAsString()));
            }
        }
        m.msgContent = s.gson.toJson(content);
        m.createTime = System.currentTimeMillis();
        store.chatMessages.add(m);
        if (chatSession(to, chatType, me.userId) == null) {
            Store.ChatSessionRec theirs = newChatSession(to, chatType, me.userId, mine.expireTime);
            after.add(() -> toUser(theirs.owner, sessionUpdateEvent(theirs)));
        }
        JsonObject event = newMsgEvent(m);
        String summary = m.msgType == 2 ? "[语音消息]" : (content.isJsonObject() && content.getAsJsonObject().has("text")
                ? content.getAsJsonObject().get("text").getAsString() : "");
        String title = me.nickName == null ? String.valueOf(me.userId) : me.nickName;
        after.add(() -> {
            if (!toUser(to, event)) {
                agoo(to, title, summary, 1, "chat_" + m.msgId, s.gson.toJson(event), null);
            }
        });
        return message("sendMsgResp", id, OK, null, sendAnswer(m));
    }

    private JsonObject sendAnswer(Store.ChatMsgRec m) {
        JsonObject o = new JsonObject();
        o.addProperty("msgId", m.msgId);
        o.addProperty("createTime", m.createTime);
        JsonElement content = JsonParser.parseString(m.msgContent);
        if (m.msgType == 2 && content.isJsonObject() && content.getAsJsonObject().has("url")) {
            o.addProperty("url", fullUrl(content.getAsJsonObject().get("url").getAsString()));
        }
        return o;
    }

    /**
     * A stored path on this server ("/bucket/key") goes out as a full URL, as a real server hands
     * out OSS URLs: the app plays it as it is, and a bare path would be taken for a local file.
     */
    private String fullUrl(String url) {
        return url != null && url.startsWith("/") ? "http://" + s.host + ":" + s.port + url : url;
    }

    private JsonObject newMsgEvent(Store.ChatMsgRec m) {
        JsonArray list = new JsonArray();
        list.add(messageJson(m));
        JsonObject body = new JsonObject();
        body.add("msgList", list);
        return message("newMsgEvent", "newMsg_" + m.msgId, OK, null, body);
    }

    /**
     * isFirst: the whole state, each session with its unread count and its newest FIRST_SYNC_SIZE messages
     * (syncType 1; older ones come by loadHistoryChatMsg); else the messages after seqId (syncType 2).
     * The seqId is the newest message id the user can see.
     */
    private JsonObject syncMsg(Store.UserRec me, String id, JsonObject body) {
        boolean first = body.has("isFirst") && body.get("isFirst").getAsBoolean();
        long after = body.has("seqId") ? body.get("seqId").getAsLong() : 0;
        long seq = after;
        JsonObject out = new JsonObject();
        if (first) {
            JsonArray sessions = new JsonArray();
            for (Store.ChatSessionRec cs : store.chatSessions) {
                if (cs.owner == me.userId) {
                    JsonObject o = sessionJson(cs, true);
                    JsonArray msgs = new JsonArray();
                    List<Store.ChatMsgRec> all = visible(me.userId, cs.chatType, cs.receiver);
                    for (int i = 0; i < all.size(); i++) {
                        if (i >= all.size() - FIRST_SYNC_SIZE) {
                            msgs.add(messageJson(all.get(i)));
                        }
                        seq = Math.max(seq, all.get(i).msgId);
                    }
                    o.add("msgList", msgs);
                    sessions.add(o);
                }
            }
            out.addProperty("syncType", 1);
            out.add("sessionList", sessions);
        } else {
            JsonArray msgs = new JsonArray();
            for (Store.ChatMsgRec m : store.chatMessages) {
                if ((m.receiver == me.userId || m.sender == me.userId) && m.msgId > after && !m.hiddenFor.contains(me.userId)) {
                    msgs.add(messageJson(m));
                    seq = Math.max(seq, m.msgId);
                }
            }
            out.addProperty("syncType", 2);
            out.add("msgList", msgs);
        }
        out.addProperty("seqId", seq);
        return message("syncMsgResp", id, OK, null, out);
    }

    private List<Store.ChatMsgRec> visible(long userId, int chatType, long other) {
        List<Store.ChatMsgRec> list = new ArrayList<>();
        for (Store.ChatMsgRec m : store.chatMessages) {
            boolean between = (m.sender == userId && m.receiver == other) || (m.sender == other && m.receiver == userId);
            if (between && m.chatType == chatType && !m.hiddenFor.contains(userId)) {
                list.add(m);
            }
        }
        return list;
    }

    JsonObject messageJson(Store.ChatMsgRec m) {
        JsonObject o = new JsonObject();
        o.addProperty("msgId", m.msgId);
        o.addProperty("chatType", m.chatType);
        o.addProperty("clientMsgId", m.clientMsgId != null ? m.clientMsgId : "s" + m.msgId);
        o.addProperty("sender", m.sender);
        o.addProperty("receiver", m.receiver);
        o.addProperty("msgType", m.msgType);
        JsonElement content = m.msgContent == null ? JsonNull.INSTANCE : JsonParser.parseString(m.msgContent);
        if (content.isJsonObject() && content.getAsJsonObject().has("url")) {
            content.getAsJsonObject().addProperty("url", fullUrl(content.getAsJsonObject().get("url").getAsString()));
        }
        o.add("msgContent", content);
        o.addProperty("createTime", m.createTime);
        return o;
    }

    /* ---------- chat sessions ---------- */

    Store.ChatSessionRec chatSession(long owner, int chatType, long receiver) {
        for (Store.ChatSessionRec cs : store.chatSessions) {
            if (cs.owner == owner && cs.chatType == chatType && cs.receiver == receiver) {
                return cs;
            }
        }
        return null;
    }

    private Store.ChatSessionRec newChatSession(long owner, int chatType, long receiver, long expireTime) {
        Store.ChatSessionRec cs = new Store.ChatSessionRec();
        cs.owner = owner;
        cs.chatType = chatType;
        cs.receiver = receiver;
        cs.createTime = System.currentTimeMillis();
        cs.expireTime = expireTime;
        store.chatSessions.add(cs);
        return cs;
    }

    /**
     * Called by Api (store locked) when two users become friends: each gets a one-to-one chat
     * session with the other, valid for SESSION_TTL_MS, and is told of it once the lock is left.
     */
    void friendsMade(long a, long b, List<Runnable> after) {
        long expire = System.currentTimeMillis() + SESSION_TTL_MS;
        for (long[] pair : new long[][]{{a, b}, {b, a}}) {
            Store.ChatSessionRec cs = chatSession(pair[0], 1, pair[1]);
            if (cs == null) {
                cs = newChatSession(pair[0], 1, pair[1], expire);
            } else {
                cs.expireTime = expire;
                cs.expireNotified = false;
            }
            Store.ChatSessionRec told = cs;
            after.add(() -> toUser(told.owner, sessionUpdateEvent(told)));
        }
    }

    /** Called by Api (store locked) when a friendship ends: both sessions go. */
    void friendsParted(long a, long b) {
        store.chatSessions.removeIf(cs -> cs.chatType == 1 && ((cs.owner == a && cs.receiver == b) || (cs.owner == b && cs.receiver == a)));
    }

    private JsonObject sessionUpdateEvent(Store.ChatSessionRec cs) {
        JsonObject body = new JsonObject();
        body.addProperty("chatType", cs.chatType);
        body.addProperty("receiver", cs.receiver);
        return message("sessionUpdateEvent", "sessUpdate_" + cs.owner + "_" + cs.receiver + "_" + System.nanoTime(), OK, null, body);
    }

    /** Tells the user once of each of its sessions whose time ran out. */
    private void checkExpiredSessions(long userId) {
        List<JsonObject> events = new ArrayList<>();
        synchronized (store) {
            long now = System.currentTimeMillis();
            for (Store.ChatSessionRec cs : store.chatSessions) {
                if (cs.owner == userId && cs.expireTime > 0 && cs.expireTime < now && !cs.expireNotified) {
                    cs.expireNotified = true;
                    JsonObject body = new JsonObject();
                    body.addProperty("chatType", cs.chatType);
                    body.addProperty("receiver", cs.receiver);
                    events.add(message("sessionExpireEvent", "sessExpire_" + userId + "_" + cs.receiver, OK, null, body));
                }
            }
            if (!events.isEmpty()) {
                store.save();
            }
        }
        for (JsonObject e : events) {
            toUser(userId, e);
        }
    }

    /**
     * message/db/entity/ChatSession: the other user's nickname as name and mask id as icon; with
     * the unread count when asked (what came from the other after the last read message).
     */
    private JsonObject sessionJson(Store.ChatSessionRec cs, boolean withUnread) {
        Store.UserRec other = store.users.get(cs.receiver);
        JsonObject o = new JsonObject();
        o.addProperty("chatType", cs.chatType);
        o.addProperty("receiver", cs.receiver);
        o.addProperty("name", other == null ? String.valueOf(cs.receiver) : other.nickName);
        o.addProperty("icon", other == null ? "0" : String.valueOf(other.maskId));
        o.addProperty("expireTime", cs.expireTime);
        o.addProperty("style", 0);
        o.addProperty("flags", 0);
        if (withUnread) {
            int unread = 0;
            for (Store.ChatMsgRec m : visible(cs.owner, cs.chatType, cs.receiver)) {
                if (m.sender == cs.receiver && m.msgId > cs.lastReadMsgId) {
                    unread++;
                }
            }
            o.addProperty("unreadMsgCount", unread);
        }
        return o;
    }
}
