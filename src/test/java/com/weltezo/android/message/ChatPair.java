package com.weltezo.android.message;

import com.weltezo.android.host.ServerHost;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.APIService;
import com.weltezo.android.http.Response;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.ShuoshuoComment;
import com.weltezo.android.polo.User;
import com.weltezo.android.polo.UserShuoshuoInfo;
import com.weltezo.android.recorder.pojo.AudioInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * Two users who became friends the way the app implies, through the app's own API against the server
 * stand-in: both register by phone, A publishes a post, B comments on it, A replies to B's response.
 * Calls as one of them run with that user's session in UserManager (without logging the messenger in).
 */
public final class ChatPair {
    public final User a;
    public final User b;

    private ChatPair(User a, User b) {
        this.a = a;
        this.b = b;
    }

    public static ChatPair friends(String phoneA, String phoneB) throws Exception {
        User a = register(phoneA, "甲" + phoneA.substring(phoneA.length() - 4));
        User b = register(phoneB, "乙" + phoneB.substring(phoneB.length() - 4));
        return befriend(a, b);
    }

    /** Two registered users become friends: A publishes a post, B comments on it, A replies. */
    public static ChatPair befriend(User a, User b) throws Exception {
        APIService api = ApiClient.getInstance().getApiService();
        as(a, () -> ok(api.publishShuoshuo("post_" + a.userId, "一起聊聊", "/media/prologue.mp3", "你好", 1000, 3, 0, 0, 0, 10)
                .blockingFirst()));
        int publishId = as(b, () -> ok(api.getUserShuoshuoList(a.userId, 1, 1, 20).blockingFirst()).list.get(0).publishId);
        ShuoshuoComment comment = as(b, () -> ok(api.publishComment("c_" + b.userId, publishId, 2, null, "我来了", "", 0, 0, 0)
                .blockingFirst()));
        as(a, () -> api.reply("r_" + a.userId, comment.commentId, 2, null, "欢迎", "", 0, 0, 0).blockingFirst());
        return new ChatPair(a, b);
    }

    public static User register(String phone, String nickName) throws Exception {
        APIService api = ApiClient.getInstance().getApiService();
        api.getLoginVerifyCode(phone).blockingFirst();
        User u = ok(api.registerByPhone(phone, ServerHost.smsCode(phone), 1, 2, 1, nickName, null, 0, 0, null)
                .blockingFirst());
        return u;
    }

    /** What the recorder hands over when a take is finished: the server's mask01.wav, copied into dir. */
    public static AudioInfo take(File dir) throws Exception {
        File take = new File(dir, "take.wav");
        Files.copy(Paths.get("stubs/server/media/mask01.wav"), take.toPath());
        AudioInfo audio = new AudioInfo();
        audio.filePath = take.getPath();
        audio.voiceDuration = 2500;
        audio.voiceSize = (int) take.length();
        return audio;
    }

    /** Runs a call with the user's session as the app's current session. */
    public static <T> T as(User user, Callable<T> call) throws Exception {
        Field f = UserManager.class.getDeclaredField("sessionId");
        f.setAccessible(true);
        Object before = f.get(UserManager.getInstance());
        f.set(UserManager.getInstance(), user.session);
        try {
            return call.call();
        } finally {
            f.set(UserManager.getInstance(), before);
        }
    }

    private static <T> T ok(Response<T> r) {
        if (!r.isOK()) {
            throw new IllegalStateException("server answered " + r.code + " " + r.message);
        }
        return r.data;
    }
}
