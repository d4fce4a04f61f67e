// Part of the server stand-in (stubs/server) for the app's own server: its API (the endpoints of the
// app's APIService).
package com.weltezo.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The endpoints of com.weltezo.android.http.APIService. Every answer is the app's Response
 * envelope {code, message, data} (200 = success), with paged lists as ListData {list, header:
 * {total, hasMore}}, and data objects built with the field names of the app's classes under
 * com.weltezo.android.polo. GET requests carry their parameters in the query, POST requests in a
 * form body; both also carry the common parameters (platformID, vc, vn, utdid, osver, channel,
 * brand, model, sessionID) and the qr-signature header.
 */
public class Api {
    static final int OK = 200;
    static final int FORWARD_LOGIN = 303;
    static final int NOT_LOGIN = 401;
    static final int KICK_OUT = 413;
    static final int NOT_FOUND = 404;
    static final int BAD_REQUEST = 400;
    static final int FORBIDDEN = 403;
    static final int PHONE_EXIST = 40002;
    static final int VERIFY_CODE_ERROR = 40003;
    static final int PHONE_NOT_EXIST = 40007;
    static final int OPEN_ID_NOT_EXIST = 40008;
    static final int PHONE_ALREADY_BIND = 40010;

    static final long CODE_TTL_MS = 10 * 60 * 1000L;

    static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class SmsCode {
        String code;
        long expireAt;
    }

    private final StubServer s;
    private final Store store;
    private final Map<String, SmsCode> smsCodes = new HashMap<>();
    private final boolean checkSignature;
    /** Pushes that a request leads to, sent once the store is unlocked (filled under its lock). */
    private final List<Runnable> after = new ArrayList<>();

    Api(StubServer s) {
        this.s = s;
        this.store = s.store;
        this.checkSignature = !s.data.has("checkSignature") || s.data.get("checkSignature").getAsBoolean();
    }

    void handle(StubServer.Req r, String path) throws IOException {
        int code = OK;
        String message = "success";
        JsonElement data = null;
        List<Runnable> pushes = new ArrayList<>();
        try {
            checkSignature(r);
            synchronized (store) {
                try {
                    data = route(r, path);
                } finally {
                    pushes.addAll(after);
                    after.clear();
                }
            }
        } catch (ApiError e) {
            code = e.code;
            message = e.getMessage();
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            message = "server error: " + e;
            data = null;
        }
        s.sendJson(r.ex, code == NOT_FOUND && message.startsWith("no such endpoint") ? 404 : 200,
                s.envelope(code, message, data));
        StubServer.log(r.method + " " + path + " -> " + code + (code == OK ? "" : " " + message));
        if (code == OK) {
            for (Runnable push : pushes) {
                push.run();
            }
        }
    }

    private JsonElement route(StubServer.Req r, String path) throws ApiError {
        switch (path) {
            /* ---------- login & registration ---------- */
            case "/api/user/v1/getLoginVerifyCode":
            case "/api/user/v1/getRegisterVerifyCode":
            case "/api/user/v1/getBindVerifyCode":
                return sendCode(r, path.substring(path.lastIndexOf('/') + 1));
            case "/api/user/v1/checkVerifyCodeForRegister":
                return checkRegisterCode(r);
            case "/api/user/v1/login":
                return loginByPhone(r);
            case "/api/user/v1/registerByPhoneNum":
                return register(r, false);
            case "/api/user/v1/thirdPartyLogin":
                return socialLogin(r);
            case "/api/user/v1/checkVerifyCodeForBind":
                return checkBindCode(r);
            case "/api/user/v1/thirdPartyBind":
                return register(r, true);
            case "/api/user/v1/logOut":
                return logout(r);
            /* ---------- user ---------- */
            case "/api/user/v1/getBaseInfo":
                return getUserInfo(r);
            case "/api/user/v1/updateNickName":
                return updateNickName(r);
            case "/api/user/v1/updateUserDesc":
                return updateUserDesc(r);
            case "/api/user/v1/updatePersonalAudioStyle":
                return updatePersonalAudioStyle(r);
            case "/api/user/v1/getPersonalHomeTalkList":
                return userPostList(r);
            /* ---------- friends & blacklist & chat ---------- */
            case "/api/im/v1/unsubscribe":
                return deleteFriend(r);
            case "/api/userBlacklist/v1/isUserBlacklisted":
                return isBlacklisted(r);
            case "/api/userBlacklist/v1/addUserBlacklist":
                return setBlacklisted(r, true);
            case "/api/userBlacklist/v1/deleteUserBlacklist":
                return setBlacklisted(r, false);
            case "/api/im/v1/loadHistoryChatMsg":
                return chatHistory(r);
            case "/api/im/v1/deleteSession":
                return deleteChatSession(r);
            /* ---------- config & tokens ---------- */
            case "/api/config/v1/initConfigList":
                return initConfig(r);
            case "/api/oss/v1/getSTSToken":
                return stsToken(r);
            case "/api/nls/v1/getNLSToken":
                return nlsToken();
            case "/api/update/v1/info":
                return updateInfo(r);
            case "/api/hashtag/v1/suggestion":
                return hashTagSuggestion(r);
            case "/api/publish/v1/talkMaterialList":
                return materials(r);
            case "/api/s/v1/generate":
                return shortLink(r);
            /* ---------- posts, comments, responses ---------- */
            case "/api/publish/v1/post":
                return publish(r);
            case "/api/discovery/v1/recommend":
                return discover(r);
            case "/api/hashtag/v1/publishList":
                return hashTagPosts(r);
            case "/api/publish/v1/detail":
                return detail(r);
            case "/api/publish/v1/commentList":
                return commentList(r);
            case "/api/publish/v1/featuredReplyList":
                return featuredReplies(r);
            case "/api/publish/v1/comment":
                return publishComment(r);
            case "/api/reply/v1/list":
                return responseList(r);
            case "/api/reply/v1/response":
                return reply(r);
            case "/api/reply/v1/delete":
                return deleteResponse(r);
            case "/api/spam/v1/post":
                return report(r);
            default:
                throw new ApiError(NOT_FOUND, "no such endpoint: " + path);
        }
    }

    /* ---------- signature, session, encrypted values ---------- */

    /**
     * The app signs the sorted "k=v" concatenation of every parameter it sends (common and
     * request parameters). Checked when the Security Guard stand-in offers a verify helper.
     */
    private void checkSignature(StubServer.Req r) throws ApiError {
        if (!checkSignature || r.params.isEmpty()) {
            return;
        }
        TreeMap<String, String> sorted = new TreeMap<>();
        for (String k : r.params.keySet()) {
            sorted.put(k, r.str(k));
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        Boolean ok = s.security.verify(sb.toString(), r.header("qr-signature"));
        if (Boolean.FALSE.equals(ok)) {
            throw new ApiError(FORBIDDEN, "signature mismatch");
        }
    }

    /**
     * The user of the sessionID common parameter (the session id as the app's SecurityManager
     * encrypted it). Unknown or logged-out sessions answer 401; a session of a user who has logged
     * in again since answers 413.
     */
    private Store.UserRec requireUser(StubServer.Req r) throws ApiError {
        Store.SessionRec session = session(r);
        if (session == null || session.ended) {
            throw new ApiError(NOT_LOGIN, "未登录或登录已失效");
        }
        if (store.latestSession(session.userId) != session) {
            throw new ApiError(KICK_OUT, "账号已在其他设备登录");
        }
        Store.UserRec u = store.users.get(session.userId);
        if (u == null) {
            throw new ApiError(NOT_LOGIN, "未登录或登录已失效");
        }
        return u;
    }

    private Store.SessionRec session(StubServer.Req r) {
        String raw = r.str("sessionID");
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        Store.SessionRec session = store.sessions.get(raw);
        if (session == null) {
            String plain = s.security.decrypt(raw);
            if (plain != null) {
                session = store.sessions.get(plain);
            }
        }
        return session;
    }

    /**
     * A phone number as sent: encrypted by the app (decrypted here), or plain digits.
     */
    private String phone(StubServer.Req r) throws ApiError {
        String raw = r.str("phoneNum");
        if (raw == null || raw.isEmpty()) {
            throw new ApiError(BAD_REQUEST, "手机号不能为空");
        }
        if (raw.matches("\\+?\\d{5,15}")) {
            return raw;
        }
        String plain = s.security.decrypt(raw);
        if (plain == null) {
            StubServer.log("could not decrypt phoneNum; using it as sent");
            return raw;
        }
        return plain;
    }

    private String newSession(Store.UserRec u) {
        Store.SessionRec session = new Store.SessionRec();
        session.id = s.randomHex(16);
        session.userId = u.userId;
        session.seq = store.nextSessionSeq++;
        session.createTime = System.currentTimeMillis();
        store.sessions.put(session.id, session);
        return session.id;
    }

    /* ---------- login & registration ---------- */

    private JsonElement sendCode(StubServer.Req r, String kind) throws ApiError {
        String phone = phone(r);
        SmsCode c = new SmsCode();
        c.code = String.format("%06d", s.random.nextInt(1000000));
        c.expireAt = System.currentTimeMillis() + CODE_TTL_MS;
        smsCodes.put(phone, c);
        StubServer.log("SMS code for " + phone + ": " + c.code + " (" + kind + ")");
        return null;
    }

    /** The last SMS code sent to the phone, as the log shows it; null when none is pending. */
    String pendingCode(String phone) {
        SmsCode c = smsCodes.get(phone);
        return c == null ? null : c.code;
    }

    private void checkCode(String phone, String code) throws ApiError {
        SmsCode c = smsCodes.get(phone);
        if (c == null || c.expireAt < System.currentTimeMillis() || code == null || !c.code.equals(code.trim())) {
            throw new ApiError(VERIFY_CODE_ERROR, "验证码错误");
        }
    }

    private JsonElement checkRegisterCode(StubServer.Req r) throws ApiError {
        String phone = phone(r);
        checkCode(phone, r.str("verifyCode"));
        if (store.userByPhone(phone) != null) {
            throw new ApiError(PHONE_EXIST, "该手机号已注册");
        }
        return null;
    }

    private JsonElement loginByPhone(StubServer.Req r) throws ApiError {
        String phone = phone(r);
        checkCode(phone, r.str("verifyCode"));
        Store.UserRec u = store.userByPhone(phone);
        if (u == null) {
            // The code stays valid: the app goes on to register with it.
            throw new ApiError(PHONE_NOT_EXIST, "该手机号未注册");
        }
        smsCodes.remove(phone);
        String session = newSession(u);
        store.save();
        return userJson(r, u, session);
    }

    private JsonElement socialLogin(StubServer.Req r) throws ApiError {
        int openType = r.i("openType", 0);
        String openId = r.str("openId");
        Store.UserRec u = store.userBySocial(openType, openId);
        if (u == null) {
            throw new ApiError(OPEN_ID_NOT_EXIST, "该账号未注册");
        }
        for (Store.Social so : u.socials) {
            if (so.openType == openType && so.openId.equals(openId) && r.str("accessToken") != null) {
                so.accessToken = r.str("accessToken");
            }
        }
        String session = newSession(u);
        store.save();
        return userJson(r, u, session);
    }

    /**
     * Checks the bind code of a social registration. A phone that already has an account gets
     * the social account bound to it and answers 303 (the app then logs in socially).
     */
    private JsonElement checkBindCode(StubServer.Req r) throws ApiError {
        String phone = phone(r);
        checkCode(phone, r.str("verifyCode"));
        int openType = r.i("openType", 0);
        String openId = r.str("openId");
        if (openId == null || openId.isEmpty()) {
            throw new ApiError(BAD_REQUEST, "openId不能为空");
        }
        Store.UserRec u = store.userByPhone(phone);
        if (u == null) {
            return null;
        }
        Store.UserRec owner = store.userBySocial(openType, openId);
        if (owner != null && owner != u) {
            throw new ApiError(PHONE_ALREADY_BIND, "该账号已绑定其他手机号");
        }
        for (Store.Social so : u.socials) {
            if (so.openType == openType && !so.openId.equals(openId)) {
                throw new ApiError(PHONE_ALREADY_BIND, "手机号已绑定");
            }
        }
        if (owner == null) {
            Store.Social so = new Store.Social();
            so.openType = openType;
            so.openId = openId;
            so.accessToken = r.str("accessToken");
            u.socials.add(so);
        }
        smsCodes.remove(phone);
        store.save();
        throw new ApiError(FORWARD_LOGIN, "手机号已注册，已绑定该账号，请直接登录");
    }

    private JsonElement register(StubServer.Req r, boolean social) throws ApiError {
        String phone = phone(r);
        checkCode(phone, r.str("verifyCode"));
        if (store.userByPhone(phone) != null) {
            throw new ApiError(PHONE_EXIST, "该手机号已注册");
        }
        Store.Social so = null;
        if (social) {
            so = new Store.Social();
            so.openType = r.i("openType", 0);
            so.openId = r.str("openId");
            so.accessToken = r.str("accessToken");
            if (so.openId == null || so.openId.isEmpty()) {
                throw new ApiError(BAD_REQUEST, "openId不能为空");
            }
            if (store.userBySocial(so.openType, so.openId) != null) {
                throw new ApiError(PHONE_ALREADY_BIND, "该账号已绑定其他手机号");
            }
        }
        Store.UserRec u = new Store.UserRec();
        u.userId = store.nextUserId++;
        u.displayId = String.valueOf(100000 + u.userId);
        u.phone = phone;
        u.gender = r.i("gender", 0);
        u.ageLabel = r.i("ageLabel", 0);
        JsonObject labels = s.data.has("ageLabels") ? s.data.getAsJsonObject("ageLabels") : new JsonObject();
        u.birth = labels.has(String.valueOf(u.ageLabel)) ? labels.get(String.valueOf(u.ageLabel)).getAsString() : "";
        u.maskId = r.i("maskId", 0);
        u.desc = nz(r.str("desc"));
        u.nickName = s.dataString("defaultNickNamePrefix", "") + u.displayId;
        u.createTime = System.currentTimeMillis();
        setAudio(u, r);
        if (so != null) {
            u.socials.add(so);
        }
        store.users.put(u.userId, u);
        smsCodes.remove(phone);
        String session = newSession(u);
        store.save();
        StubServer.log("registered user " + u.userId + " (" + phone + ")");
        return userJson(r, u, session);
    }

    private void setAudio(Store.UserRec u, StubServer.Req r) {
        String resUrl = r.str("resUrl");
        if (resUrl != null && !resUrl.isEmpty()) {
            u.resUrl = s.oss.normalizeUrl(resUrl);
            u.audioSize = r.i("size", 0);
            u.audioDuration = r.i("duration", 0);
            u.recognitionText = r.str("recognitionText");
            u.audioId = store.nextAudioId++;
        }
    }

    /**
     * Ends the session the request carries. A session that was already ended or replaced is
     * ended quietly; an unknown one answers 401.
     */
    private JsonElement logout(StubServer.Req r) throws ApiError {
        Store.SessionRec session = session(r);
        if (session == null) {
            throw new ApiError(NOT_LOGIN, "未登录或登录已失效");
        }
        session.ended = true;
        store.save();
        return null;
    }

    /* ---------- user ---------- */

    private JsonElement getUserInfo(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        long id = r.num("userId", 0);
        Store.UserRec u = id == 0 ? me : store.users.get(id);
        if (u == null) {
            throw new ApiError(NOT_FOUND, "用户不存在");
        }
        return userJson(r, u, null);
    }

    private JsonElement updateNickName(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        String raw = r.str("nickName");
        String name = raw == null ? null : s.security.decrypt(raw);
        if (name == null) {
            name = raw;
        }
        if (name == null || name.trim().isEmpty()) {
            throw new ApiError(BAD_REQUEST, "昵称不能为空");
        }
        me.nickName = name.trim();
        store.save();
        return null;
    }

    private JsonElement updateUserDesc(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        me.desc = nz(r.str("desc"));
        store.save();
        return null;
    }

    private JsonElement updatePersonalAudioStyle(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        int maskId = r.i("maskId", 0);
        if (maskId > 0) {
            me.maskId = maskId;
        }
        setAudio(me, r);
        store.save();
        return userJson(r, me, null);
    }

    private JsonElement userPostList(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        long userId = r.num("userId", me.userId);
        int type = r.i("type", 1);
        List<Store.PostRec> list = new ArrayList<>();
        if (type != 2 || userId == me.userId) {
            for (Store.PostRec p : store.posts) {
                if (p.userId == userId && (type == 2) == (p.publishType == 1)) {
                    list.add(p);
                }
            }
        }
        list.sort(NEWEST_POST);
        JsonArray all = new JsonArray();
        String lastDay = null;
        for (Store.PostRec p : list) {
            JsonObject o = postJson(r, p);
            String day = day(p.createTime);
            o.addProperty("showDate", !day.equals(lastDay));
            lastDay = day;
            all.add(o);
        }
        return page(r, all);
    }

    /* ---------- friends, blacklist, chat ---------- */

    private JsonElement deleteFriend(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        long contactId = r.num("contactId", 0);
        me.friends.remove(contactId);
        Store.UserRec other = store.users.get(contactId);
        if (other != null) {
            other.friends.remove(me.userId);
        }
        s.im.friendsParted(me.userId, contactId);
        store.save();
        return null;
    }

    private JsonElement isBlacklisted(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        JsonObject o = new JsonObject();
        o.addProperty("isBlacklisted", me.blacklist.contains(r.num("contactId", 0)));
        return o;
    }

    private JsonElement setBlacklisted(StubServer.Req r, boolean add) throws ApiError {
        Store.UserRec me = requireUser(r);
        long contactId = r.num("contactId", 0);
        if (add) {
            if (!store.users.containsKey(contactId)) {
                throw new ApiError(NOT_FOUND, "用户不存在");
            }
            me.blacklist.add(contactId);
        } else {
            me.blacklist.remove(contactId);
        }
        store.save();
        return null;
    }

    /**
     * Chat messages travel over the push channel, not this API; the server keeps whatever
     * messages it holds and pages them back, older than msgId, oldest first.
     */
    private JsonElement chatHistory(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        int chatType = r.i("chatType", 0);
        long other = r.num("receiver", 0);
        long before = r.num("msgId", 0);
        int size = (int) Math.max(1, r.num("size", 20));
        List<Store.ChatMsgRec> match = new ArrayList<>();
        for (Store.ChatMsgRec m : store.chatMessages) {
            boolean between = (m.sender == me.userId && m.receiver == other) || (m.sender == other && m.receiver == me.userId);
            if (between && m.chatType == chatType && !m.hiddenFor.contains(me.userId) && (before <= 0 || m.msgId < before)) {
                match.add(m);
            }
        }
        match.sort(Comparator.comparingLong(m -> m.msgId));
        int from = Math.max(0, match.size() - size);
        JsonArray list = new JsonArray();
        for (Store.ChatMsgRec m : match.subList(from, match.size())) {
            list.add(s.im.messageJson(m));
        }
        JsonObject o = new JsonObject();
        o.add("msgList", list);
        o.addProperty("hasMore", from > 0);
        return o;
    }

    private JsonElement deleteChatSession(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        int chatType = r.i("chatType", 0);
        long other = r.num("receiver", 0);
        for (Store.ChatMsgRec m : store.chatMessages) {
            boolean between = (m.sender == me.userId && m.receiver == other) || (m.sender == other && m.receiver == me.userId);
            if (between && m.chatType == chatType) {
                m.hiddenFor.add(me.userId);
            }
        }
        store.save();
        return null;
    }

    /* ---------- operator content from data.json, tokens ---------- */

    private JsonElement initConfig(StubServer.Req r) {
        JsonObject o = new JsonObject();
        JsonArray masks = new JsonArray();
        for (JsonElement e : s.dataArray("maskVoices")) {
            masks.add(withUrls(r, e.getAsJsonObject(), "voiceUrl"));
        }
        JsonArray music = new JsonArray();
        for (JsonElement e : s.dataArray("bgMusic")) {
            music.add(withUrls(r, e.getAsJsonObject(), "iconUrl", "resUrl"));
        }
        JsonArray tags = new JsonArray();
        for (JsonElement e : s.dataArray("hashTags")) {
            tags.add(hashTagInfo(e.getAsJsonObject()));
        }
        o.add("maskVoiceList", masks);
        o.add("recordBgMusicList", music);
        o.add("recordHashTagList", tags);
        return o;
    }

    private JsonElement stsToken(StubServer.Req r) {
        Store.TokenRec t = s.oss.newToken();
        JsonObject o = new JsonObject();
        o.addProperty("aki", t.accessKeyId);
        o.addProperty("aks", t.accessKeySecret);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        o.addProperty("expiration", iso.format(new Date(t.expireAt)));
        o.addProperty("st", t.securityToken);
        o.addProperty("bn", s.oss.bucket);
        o.addProperty("ep", s.oss.endpoint(r));
        return o;
    }

    private JsonElement nlsToken() {
        JsonObject nls = s.data.has("nls") ? s.data.getAsJsonObject("nls") : new JsonObject();
        JsonObject o = new JsonObject();
        o.addProperty("appKey", nls.has("appKey") ? nls.get("appKey").getAsString() : "");
        o.addProperty("tk", nls.has("token") ? nls.get("token").getAsString() : s.randomHex(16));
        long ttl = nls.has("ttlSeconds") ? nls.get("ttlSeconds").getAsLong() : 86400;
        o.addProperty("expireTime", System.currentTimeMillis() / 1000 + ttl);
        return o;
    }

    private JsonElement updateInfo(StubServer.Req r) {
        JsonObject u = s.data.has("update") ? s.data.getAsJsonObject("update") : new JsonObject();
        return withUrls(r, u, "downloadUrl");
    }

    /**
     * Topics whose name or keywords occur in the recognized text come first, then the others;
     * topics the client has already shown (exposureHashTagIdList) come last.
     */
    private JsonElement hashTagSuggestion(StubServer.Req r) {
        String text = nz(r.str("recognitionText"));
        Set<Integer> shown = new LinkedHashSet<>();
        for (String v : r.all("exposureHashTagIdList")) {
            for (String part : v.split(",")) {
                try {
                    shown.add(Integer.parseInt(part.trim()));
                } catch (NumberFormatException ignored) {
                    // not an id
                }
            }
        }
        List<JsonObject> matched = new ArrayList<>();
        List<JsonObject> fresh = new ArrayList<>();
        List<JsonObject> seen = new ArrayList<>();
        for (JsonElement e : s.dataArray("hashTags")) {
            JsonObject t = e.getAsJsonObject();
            boolean hit = !text.isEmpty() && text.contains(t.get("name").getAsString());
            if (t.has("keywords")) {
                for (JsonElement k : t.getAsJsonArray("keywords")) {
                    hit |= !text.isEmpty() && text.contains(k.getAsString());
                }
            }
            if (hit) {
                matched.add(t);
            } else if (shown.contains(t.get("hashTagId").getAsInt())) {
                seen.add(t);
            } else {
                fresh.add(t);
            }
        }
        matched.addAll(fresh);
        matched.addAll(seen);
        int max = s.data.has("hashTagSuggestionCount") ? s.data.get("hashTagSuggestionCount").getAsInt() : 6;
        JsonArray out = new JsonArray();
        for (JsonObject t : matched.subList(0, Math.min(max, matched.size()))) {
            out.add(hashTagInfo(t));
        }
        return out;
    }

    private JsonElement materials(StubServer.Req r) {
        JsonArray all = new JsonArray();
        for (JsonElement e : s.dataArray("materials")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            if (m.has("talkMaterialInfo")) {
                m.add("talkMaterialInfo", withUrls(r, m.getAsJsonObject("talkMaterialInfo"), "audioUrl", "shareUrl"));
            }
            all.add(m);
        }
        return page(r, all);
    }

    private JsonElement shortLink(StubServer.Req r) throws ApiError {
        String origin = r.str("originURL");
        if (origin == null || origin.isEmpty()) {
            throw new ApiError(BAD_REQUEST, "originURL不能为空");
        }
        String code;
        do {
            code = Long.toString(s.random.nextInt(Integer.MAX_VALUE), 36);
        } while (store.shortLinks.containsKey(code));
        store.shortLinks.put(code, origin);
        store.save();
        JsonObject o = new JsonObject();
        o.addProperty("link", r.base + "/s/" + code);
        return o;
    }

    /* ---------- posts ---------- */

    private JsonElement publish(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        String businessId = r.str("businessId");
        Store.PostRec p = null;
        if (businessId != null && !businessId.isEmpty()) {
            for (Store.PostRec q : store.posts) {
                if (q.userId == me.userId && businessId.equals(q.businessId)) {
                    p = q;
                }
            }
        }
        if (p == null) {
            String voiceUrl = r.str("voiceUrl");
            if (voiceUrl == null || voiceUrl.isEmpty()) {
                throw new ApiError(BAD_REQUEST, "voiceUrl不能为空");
            }
            p = new Store.PostRec();
            p.publishId = store.nextPublishId++;
            p.userId = me.userId;
            p.businessId = businessId;
            p.title = nz(r.str("title"));
            p.text = nz(r.str("recognitionText"));
            p.voiceUrl = s.oss.normalizeUrl(voiceUrl);
            p.voiceSize = r.i("voiceSize", 0);
            p.voiceDuration = r.i("voiceDuration", 0);
            p.bgMusicId = r.num("bgMusicId", 0);
            p.voiceTuningId = r.num("voiceTuningId", 0);
            p.tagId = r.num("tagId", 0);
            p.publishType = r.i("publishType", 10);
            p.createTime = System.currentTimeMillis();
            store.posts.add(p);
            store.save();
            StubServer.log("user " + me.userId + " published post " + p.publishId + " (" + p.voiceUrl + ")");
        }
        JsonObject o = new JsonObject();
        o.addProperty("shareUrl", shareUrl(r, p));
        return o;
    }

    private JsonElement discover(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        return page(r, feed(r, me, -1));
    }

    private JsonElement hashTagPosts(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        return page(r, feed(r, me, r.i("hashTagId", 0)));
    }

    /**
     * Public posts, newest first, as DiscoverShuoShuoInfo {type, recEntity}; without the posts of
     * users the reader has blacklisted. A hashTagId >= 0 keeps that topic only.
     */
    private JsonArray feed(StubServer.Req r, Store.UserRec me, long hashTagId) {
        List<Store.PostRec> list = new ArrayList<>();
        for (Store.PostRec p : store.posts) {
            if (p.publishType != 1 && !me.blacklist.contains(p.userId) && (hashTagId < 0 || p.tagId == hashTagId)) {
                list.add(p);
            }
        }
        list.sort(NEWEST_POST);
        JsonArray out = new JsonArray();
        for (Store.PostRec p : list) {
            JsonObject o = new JsonObject();
            o.addProperty("type", 1);
            o.add("recEntity", postJson(r, p));
            out.add(o);
        }
        return out;
    }

    private JsonElement detail(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        return postJson(r, visiblePost(me, r.i("publishId", 0)));
    }

    private Store.PostRec visiblePost(Store.UserRec me, int publishId) throws ApiError {
        Store.PostRec p = store.post(publishId);
        if (p == null || (p.publishType == 1 && p.userId != me.userId)) {
            throw new ApiError(NOT_FOUND, "说说不存在");
        }
        return p;
    }

    /* ---------- comments ---------- */

    private List<Store.CommentRec> commentsOf(int publishId, boolean voiceOnly) {
        List<Store.CommentRec> list = new ArrayList<>();
        for (Store.CommentRec c : store.comments) {
            if (c.publishId == publishId && c.replyToId == 0 && (!voiceOnly || !nz(c.voiceUrl).isEmpty())) {
                list.add(c);
            }
        }
        list.sort((a, b) -> Long.compare(b.createTime, a.createTime) != 0 ? Long.compare(b.createTime, a.createTime)
                : Integer.compare(b.commentId, a.commentId));
        return list;
    }

    private JsonElement commentList(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        Store.PostRec p = visiblePost(me, r.i("publishId", 0));
        JsonArray all = new JsonArray();
        for (Store.CommentRec c : commentsOf(p.publishId, false)) {
            all.add(commentJson(r, c));
        }
        return page(r, all);
    }

    private JsonElement featuredReplies(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        Store.PostRec p = visiblePost(me, r.i("publishId", 0));
        JsonArray all = new JsonArray();
        for (Store.CommentRec c : commentsOf(p.publishId, true)) {
            JsonObject o = new JsonObject();
            o.add("replyInfo", replyItemJson(r, c));
            o.add("replierUserInfo", userJson(r, store.users.get(c.userId), null));
            all.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("list", all);
        out.add("header", header(all.size(), false));
        return out;
    }

    private JsonElement publishComment(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        Store.PostRec p = visiblePost(me, r.i("publishId", 0));
        Store.CommentRec c = newComment(r, me);
        c.publishId = p.publishId;
        c.toUserId = p.userId;
        store.comments.add(c);
        store.save();
        StubServer.log("user " + me.userId + " commented " + c.commentId + " on post " + p.publishId);
        newResponsePush(me, c);
        return commentJson(r, c);
    }

    private Store.CommentRec newComment(StubServer.Req r, Store.UserRec me) throws ApiError {
        Store.CommentRec c = new Store.CommentRec();
        c.commentId = store.nextCommentId++;
        c.userId = me.userId;
        c.businessId = r.str("businessId");
        c.contentType = r.i("contentType", 1);
        c.voiceUrl = s.oss.normalizeUrl(r.str("voiceUrl"));
        c.text = nz(r.str("text"));
        c.recognitionText = nz(r.str("recognitionText"));
        c.voiceSize = r.i("voiceSize", 0);
        c.voiceDuration = r.i("voiceDuration", 0);
        c.voiceTuningId = r.num("voiceTuningId", 0);
        c.createTime = System.currentTimeMillis();
        if (nz(c.voiceUrl).isEmpty() && c.text.isEmpty()) {
            store.nextCommentId--;
            throw new ApiError(BAD_REQUEST, "内容不能为空");
        }
        return c;
    }

    /* ---------- responses to my posts ---------- */

    /**
     * What others left for the user (comments on the user's posts, and replies back to the
     * user's comments), grouped by post and sender as UserResponse, newest group first.
     */
    private JsonElement responseList(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        Map<String, List<Store.CommentRec>> groups = new LinkedHashMap<>();
        for (Store.CommentRec c : store.comments) {
            if (c.toUserId == me.userId && c.userId != me.userId && !c.hiddenForReceiver) {
                groups.computeIfAbsent(c.publishId + ":" + c.userId, k -> new ArrayList<>()).add(c);
            }
        }
        List<List<Store.CommentRec>> ordered = new ArrayList<>(groups.values());
        for (List<Store.CommentRec> g : ordered) {
            g.sort((a, b) -> Integer.compare(b.commentId, a.commentId));
        }
        ordered.sort((a, b) -> Integer.compare(b.get(0).commentId, a.get(0).commentId));
        JsonArray all = new JsonArray();
        for (List<Store.CommentRec> g : ordered) {
            Store.CommentRec first = g.get(0);
            Store.PostRec p = store.post(first.publishId);
            JsonObject o = new JsonObject();
            o.addProperty("publishId", first.publishId);
            o.addProperty("publishTitle", p == null ? "" : nz(p.title));
            o.add("replierUserInfo", userJson(r, store.users.get(first.userId), null));
            o.addProperty("latestReplyTime", first.createTime);
            o.addProperty("userReplyCount", g.size());
            JsonArray items = new JsonArray();
            boolean repliedBack = false;
            for (Store.CommentRec c : g) {
                items.add(replyItemJson(r, c));
                for (Store.CommentRec back : store.comments) {
                    if (back.replyToId == c.commentId && back.userId == me.userId) {
                        repliedBack = true;
                    }
                }
            }
            o.add("userReplyList", items);
            o.addProperty("hasRepliedBack", repliedBack);
            all.add(o);
        }
        return page(r, all);
    }

    /**
     * Replies back to a response (replyId = a comment left for the user). The reply reaches the
     * author of that comment in their responses list, and the two become friends.
     */
    private JsonElement reply(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        Store.CommentRec target = store.comment(r.i("replyId", 0));
        if (target == null || target.toUserId != me.userId) {
            throw new ApiError(NOT_FOUND, "回应不存在");
        }
        Store.CommentRec c = newComment(r, me);
        c.publishId = target.publishId;
        c.toUserId = target.userId;
        c.replyToId = target.commentId;
        store.comments.add(c);
        me.friends.add(target.userId);
        Store.UserRec other = store.users.get(target.userId);
        if (other != null) {
            other.friends.add(me.userId);
        }
        s.im.friendsMade(me.userId, target.userId, after);
        store.save();
        StubServer.log("user " + me.userId + " replied " + c.commentId + " to response " + target.commentId);
        newResponsePush(me, c);
        return replyItemJson(r, c);
    }

    /**
     * Tells the receiver of a comment or reply over Agoo (type 2, a new response).
     */
    private void newResponsePush(Store.UserRec me, Store.CommentRec c) {
        String title = "收到新回应";
        String text = (me.nickName == null ? "有人" : me.nickName) + "回应了你";
        after.add(() -> s.im.agoo(c.toUserId, title, text, 2, "resp_" + c.commentId, null, null));
    }

    /**
     * Removes a response (all that its sender left on that post) from the user's list.
     */
    private JsonElement deleteResponse(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        Store.CommentRec target = store.comment(r.i("replyId", 0));
        if (target == null || target.toUserId != me.userId) {
            throw new ApiError(NOT_FOUND, "回应不存在");
        }
        for (Store.CommentRec c : store.comments) {
            if (c.toUserId == me.userId && c.userId == target.userId && c.publishId == target.publishId) {
                c.hiddenForReceiver = true;
            }
        }
        store.save();
        return null;
    }

    private JsonElement report(StubServer.Req r) throws ApiError {
        Store.UserRec me = requireUser(r);
        Store.ReportRec rep = new Store.ReportRec();
        rep.reporterId = me.userId;
        rep.bizId = r.num("bizId", 0);
        rep.bizType = r.i("bizType", 0);
        rep.reason = nz(r.str("reportReason"));
        rep.createTime = System.currentTimeMillis();
        store.reports.add(rep);
        store.save();
        StubServer.log("report by " + me.userId + ": bizType " + rep.bizType + " bizId " + rep.bizId + " \"" + rep.reason + "\"");
        return null;
    }

    /* ---------- pages outside the API ---------- */

    /**
     * The feedback form (module/other/FeedbackApi): stored, answered as FeedbackResponse.
     */
    void feedback(StubServer.Req r) throws IOException {
        if (!feedbackSigned(r)) {
            JsonObject o = new JsonObject();
            o.addProperty("status", "100002");
            o.addProperty("code", "100002");
            o.addProperty("success", "false");
            o.addProperty("msg", "sign error");
            s.sendJson(r.ex, 200, o);
            StubServer.log(r.method + " " + r.path + " -> feedback refused: bad sign");
            return;
        }
        Store.FeedbackRec f = new Store.FeedbackRec();
        f.createTime = System.currentTimeMillis();
        for (String k : r.params.keySet()) {
            if (!"secret".equals(k)) {
                f.fields.put(k, r.str(k));
            }
        }
        synchronized (store) {
            store.feedback.add(f);
        }
        store.save();
        JsonObject o = new JsonObject();
        o.addProperty("status", "000000");
        o.addProperty("code", "000000");
        o.addProperty("success", "true");
        o.addProperty("msg", "ok");
        s.sendJson(r.ex, 200, o);
        StubServer.log(r.method + " " + r.path + " -> feedback stored: \"" + nz(r.str("content")) + "\"");
    }

    /**
     * The feedback service's sign: MD5 (lowercase hex) of instance + secret + nonce, then key=value of every
     * other field in key order except sign, nonce, timestamp and instance. The secret is the feedback
     * service's (data.json "feedbackSecret"); the form's own secret field is one of the signed pairs.
     */
    private boolean feedbackSigned(StubServer.Req r) {
        String secret = s.dataString("feedbackSecret", "");
        StringBuilder sb = new StringBuilder().append(r.str("instance")).append(secret).append(r.str("nonce"));
        for (String k : new java.util.TreeSet<>(r.params.keySet())) {
            if (!"sign".equals(k) && !"nonce".equals(k) && !"timestamp".equals(k) && !"instance".equals(k)) {
                sb.append(k).append('=').append(r.str(k));
            }
        }
        return Oss.hex(Oss.md5(sb.toString().getBytes(StandardCharsets.UTF_8))).equals(r.str("sign"));
    }

    void sharePage(StubServer.Req r, String id) throws IOException {
        Store.PostRec p;
        synchronized (store) {
            try {
                p = store.post(Integer.parseInt(id));
            } catch (NumberFormatException e) {
                p = null;
            }
        }
        if (p == null || p.publishType == 1) {
            s.sendText(r, 404, "text/plain; charset=utf-8", "not found\n");
            return;
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(p.title) + "</title></head><body><h1>"
                + esc(p.title) + "</h1><p>" + esc(p.text) + "</p><audio controls src=\"" + esc(s.url(r, p.voiceUrl))
                + "\"></audio></body></html>";
        s.sendText(r, 200, "text/html; charset=utf-8", html);
    }

    /* ---------- JSON views with the app's field names ---------- */

    /**
     * polo/User. The session goes out only on login and registration.
     */
    private JsonObject userJson(StubServer.Req r, Store.UserRec u, String session) {
        JsonObject o = new JsonObject();
        if (u == null) {
            return o;
        }
        o.addProperty("gender", u.gender);
        o.addProperty("userId", u.userId);
        o.addProperty("audioId", u.audioId);
        o.addProperty("maskId", u.maskId);
        o.addProperty("displayId", u.displayId);
        o.addProperty("nickName", u.nickName);
        if (session != null) {
            o.addProperty("session", session);
        }
        o.addProperty("desc", u.desc);
        o.addProperty("birth", u.birth);
        return o;
    }

    /**
     * polo/ShuoshuoInfo.
     */
    private JsonObject postJson(StubServer.Req r, Store.PostRec p) {
        JsonObject o = new JsonObject();
        o.addProperty("publishId", p.publishId);
        o.addProperty("title", p.title);
        o.addProperty("text", p.text);
        o.addProperty("createTime", p.createTime);
        o.add("userInfo", userJson(r, store.users.get(p.userId), null));
        o.addProperty("duration", p.voiceDuration);
        o.addProperty("audioURL", s.url(r, p.voiceUrl));
        o.addProperty("publishType", p.publishType);
        o.addProperty("bgMusicId", String.valueOf(p.bgMusicId));
        o.addProperty("emotionId", p.voiceTuningId);
        JsonArray tags = new JsonArray();
        for (JsonElement e : s.dataArray("hashTags")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("hashTagId").getAsLong() == p.tagId && p.tagId != 0) {
                JsonObject h = new JsonObject();
                h.addProperty("id", t.get("hashTagId").getAsInt());
                h.addProperty("name", t.get("name").getAsString());
                tags.add(h);
            }
        }
        o.add("hashTagInfo", tags);
        List<Store.CommentRec> comments = commentsOf(p.publishId, false);
        o.addProperty("replyNum", comments.size());
        Set<Long> repliers = new LinkedHashSet<>();
        JsonArray marks = new JsonArray();
        for (Store.CommentRec c : comments) {
            Store.UserRec u = store.users.get(c.userId);
            if (u != null && repliers.add(u.userId) && marks.size() < 5) {
                marks.add(u.maskId);
            }
        }
        o.add("replierMarkList", marks);
        o.addProperty("shareUrl", shareUrl(r, p));
        o.addProperty("size", p.voiceSize);
        return o;
    }

    /**
     * polo/ShuoshuoComment (also read as polo/Comment).
     */
    private JsonObject commentJson(StubServer.Req r, Store.CommentRec c) {
        JsonObject o = new JsonObject();
        o.addProperty("commentId", c.commentId);
        o.addProperty("contentType", c.contentType);
        o.add("userInfo", userJson(r, store.users.get(c.userId), null));
        o.addProperty("text", c.text.isEmpty() ? c.recognitionText : c.text);
        o.addProperty("voiceUrl", s.url(r, c.voiceUrl));
        o.addProperty("duration", c.voiceDuration);
        o.addProperty("commentTime", c.createTime);
        return o;
    }

    /**
     * polo/ReplyItem, and FeatureShuoshuoComment.CommentDetail (same fields).
     */
    private JsonObject replyItemJson(StubServer.Req r, Store.CommentRec c) {
        JsonObject o = new JsonObject();
        o.addProperty("replyId", c.commentId);
        o.addProperty("replierId", c.userId);
        o.addProperty("contentType", c.contentType);
        o.addProperty("replyTime", c.createTime);
        o.addProperty("audioDuration", c.voiceDuration);
        o.addProperty("replyText", c.text.isEmpty() ? c.recognitionText : c.text);
        o.addProperty("audioUrl", s.url(r, c.voiceUrl));
        o.addProperty("audioSize", c.voiceSize);
        return o;
    }

    private static JsonObject hashTagInfo(JsonObject t) {
        JsonObject h = new JsonObject();
        h.addProperty("hashTagId", t.get("hashTagId").getAsInt());
        h.addProperty("name", t.get("name").getAsString());
        return h;
    }

    private JsonObject withUrls(StubServer.Req r, JsonObject src, String... fields) {
        JsonObject o = src.deepCopy();
        for (String f : fields) {
            if (o.has(f) && o.get(f).isJsonPrimitive()) {
                o.addProperty(f, s.url(r, o.get(f).getAsString()));
            }
        }
        return o;
    }

    private String shareUrl(StubServer.Req r, Store.PostRec p) {
        return p.publishType == 1 ? null : r.base + "/share/" + p.publishId;
    }

    /**
     * http/ListData: page (from 1) and size (20 when absent) cut from the whole list.
     */
    private JsonObject page(StubServer.Req r, JsonArray all) {
        int page = Math.max(1, r.i("page", 1));
        int size = r.i("size", 20);
        if (size <= 0) {
            size = 20;
        }
        int from = Math.min(all.size(), (page - 1) * size);
        int to = Math.min(all.size(), from + size);
        JsonArray list = new JsonArray();
        for (int i = from; i < to; i++) {
            list.add(all.get(i));
        }
        JsonObject o = new JsonObject();
        o.add("list", list);
        o.add("header", header(all.size(), to < all.size()));
        return o;
    }

    private static JsonObject header(int total, boolean hasMore) {
        JsonObject h = new JsonObject();
        h.addProperty("total", total);
        h.addProperty("hasMore", hasMore);
        return h;
    }

    private static final Comparator<Store.PostRec> NEWEST_POST = (a, b) -> Long.compare(b.createTime, a.createTime) != 0
            ? Long.compare(b.createTime, a.createTime) : Integer.compare(b.publishId, a.publishId);

    private static String day(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.YEAR) + "-" + c.get(Calendar.DAY_OF_YEAR);
    }

    private static String nz(String v) {
        return v == null ? "" : v;
    }

    private static String esc(String v) {
        return nz(v).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
