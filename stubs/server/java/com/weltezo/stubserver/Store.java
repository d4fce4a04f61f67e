// Part of the server stand-in (stubs/server) for the app's own server: what it keeps (accounts, posts,
// chats...), saved to its state file.
package com.weltezo.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything the server keeps: accounts, sessions, posts, comments and replies, reports,
 * blacklists, friendships, upload tokens, short links and feedback. Saved as JSON to the state
 * file after each change when one was given.
 */
public class Store {

    public static class Social {
        public int openType;
        public String openId;
        public String accessToken;
    }

    public static class UserRec {
        public long userId;
        public String displayId;
        public String phone;
        public String nickName;
        public int gender;
        public int ageLabel;
        public String birth;
        public int maskId;
        public int audioId;
        public String desc;
        public String resUrl;
        public int audioSize;
        public int audioDuration;
        public String recognitionText;
        public long createTime;
        public List<Social> socials = new ArrayList<>();
        public Set<Long> blacklist = new HashSet<>();
        public Set<Long> friends = new HashSet<>();
    }

    public static class SessionRec {
        public String id;
        public long userId;
        public long seq;
        public long createTime;
        public boolean ended;
    }

    public static class PostRec {
        public int publishId;
        public long userId;
        public String businessId;
        public String title;
        public String text;
        public String voiceUrl;
        public int voiceSize;
        public int voiceDuration;
        public long bgMusicId;
        public long voiceTuningId;
        public long tagId;
        public int publishType;
        public long createTime;
    }

    /**
     * A comment on a post (replyToId 0), or a reply back to one (replyToId = the comment answered).
     * toUserId is whose responses list shows it.
     */
    public static class CommentRec {
        public int commentId;
        public int publishId;
        public long userId;
        public long toUserId;
        public int replyToId;
        public String businessId;
        public int contentType;
        public String voiceUrl;
        public String text;
        public String recognitionText;
        public int voiceSize;
        public int voiceDuration;
        public long voiceTuningId;
        public long createTime;
        public boolean hiddenForReceiver;
    }

    public static class ReportRec {
        public long reporterId;
        public long bizId;
        public int bizType;
        public String reason;
        public long createTime;
    }

    public static class TokenRec {
        public String accessKeyId;
        public String accessKeySecret;
        public String securityToken;
        public long expireAt;
    }

    public static class FeedbackRec {
        public long createTime;
        public Map<String, String> fields = new LinkedHashMap<>();
    }

    public static class ChatMsgRec {
        public long msgId;
        public String clientMsgId;
        public int chatType;
        public long sender;
        public long receiver;
        public int msgType;
        public String msgContent;
        public long createTime;
        public Set<Long> hiddenFor = new HashSet<>();
    }

    /**
     * A user's one-to-one chat session with another (receiver): it arises with the friendship and
     * ends with it; lastReadMsgId is what the owner has read.
     */
    public static class ChatSessionRec {
        public long owner;
        public int chatType;
        public long receiver;
        public long createTime;
        public long expireTime;
        public long lastReadMsgId;
        public boolean expireNotified;
    }

    public long nextUserId = 10001;
    public int nextPublishId = 1;
    public int nextCommentId = 1;
    public int nextAudioId = 1;
    public long nextSessionSeq = 1;
    public long nextMsgId = 1;
    public Map<Long, UserRec> users = new LinkedHashMap<>();
    public Map<String, SessionRec> sessions = new HashMap<>();
    public List<PostRec> posts = new ArrayList<>();
    public List<CommentRec> comments = new ArrayList<>();
    public List<ReportRec> reports = new ArrayList<>();
    public Map<String, TokenRec> tokens = new HashMap<>();
    public Map<String, String> shortLinks = new HashMap<>();
    public List<FeedbackRec> feedback = new ArrayList<>();
    public List<ChatMsgRec> chatMessages = new ArrayList<>();
    public List<ChatSessionRec> chatSessions = new ArrayList<>();

    private transient File file;

    public static Store load(File file) throws IOException {
        Store store = null;
        if (file != null && file.isFile()) {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            store = new Gson().fromJson(json, Store.class);
        }
        if (store == null) {
            store = new Store();
        }
        store.file = file;
        return store;
    }

    /**
     * Writes to a temporary file first so that a crash never leaves half a state file.
     */
    public synchronized void save() {
        if (file == null) {
            return;
        }
        try {
            File tmp = new File(file.getPath() + ".tmp");
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Files.write(tmp.toPath(), gson.toJson(this).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.err.println("could not save state: " + e);
        }
    }

    public UserRec userByPhone(String phone) {
        for (UserRec u : users.values()) {
            if (phone != null && phone.equals(u.phone)) {
                return u;
            }
        }
        return null;
    }

    public UserRec userBySocial(int openType, String openId) {
        for (UserRec u : users.values()) {
            for (Social s : u.socials) {
                if (s.openType == openType && openId != null && openId.equals(s.openId)) {
                    return u;
                }
            }
        }
        return null;
    }

    public PostRec post(int publishId) {
        for (PostRec p : posts) {
            if (p.publishId == publishId) {
                return p;
            }
        }
        return null;
    }

    public CommentRec comment(int commentId) {
        for (CommentRec c : comments) {
            if (c.commentId == commentId) {
                return c;
            }
        }
        return null;
    }

    /**
     * The newest session of a user, ended or not.
     */
    public SessionRec latestSession(long userId) {
        SessionRec latest = null;
        for (SessionRec s : sessions.values()) {
            if (s.userId == userId && (latest == null || s.seq > latest.seq)) {
                latest = s;
            }
        }
        return latest;
    }
}
