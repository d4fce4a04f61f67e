package com.weltezo.android.discover;

import com.weltezo.android.host.ServerHost;
import com.weltezo.android.http.APIService;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.manager.SecurityManager;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.User;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Accounts and posts on the server stand-in, made through the app's own API calls as the login and
 * publish screens make them: a user registered by phone with the SMS code the server sent, posts
 * published with audio the server serves. As a Runnable (AppHost -Dbefore=...) it publishes a feed
 * of 25 posts by one author and leaves a second, freshly registered user logged in.
 */
public class FeedFixture implements Runnable {

    private static final AtomicInteger next = new AtomicInteger((int) (System.currentTimeMillis() % 100000));

    @Override
    public void run() {
        User author = register();
        for (int i = 1; i <= 25; i++) {
            publish(author, "第" + i + "条说说", "topic" + (1 + i % 3) + ".wav", 1000, i % 5 == 0 ? 2 : 0);
        }
        register();
    }

    /** Registers a new phone user and logs them in as LoginViewModel does (UserManager.setUser). */
    public static User register() {
        APIService api = ApiClient.getInstance().getApiService();
        String phone = "139" + String.format("%08d", next.incrementAndGet() % 100000000);
        String encrypted = SecurityManager.getInstance().encrypt(phone);
        api.getLoginVerifyCode(encrypted).blockingFirst();
        String code = ServerHost.smsCode(phone);
        if (code == null) {
            throw new IllegalStateException("no SMS code for " + phone + ": the server stand-in must run in this process");
        }
        User user = api.registerByPhone(encrypted, code, 1, 3, 1, "", "", 0, 0, "").blockingFirst().data;
        UserManager.getInstance().setUser(user);
        return user;
    }

    /** The id of the newest post in the feed, as the logged-in user sees it. */
    public static int latestPublishId() {
        return ApiClient.getInstance().getApiService().getDiscoverDataList(1, 1, 1)
                .blockingFirst().data.list.get(0).recEntity.publishId;
    }

    /** Leaves a voice reply on the post as the user (logged in for the call). */
    public static void comment(User replier, int publishId, String media, int durationMs) {
        UserManager.getInstance().setUser(replier);
        String url = System.getProperty("weltezo.api.url") + "media/" + media;
        ApiClient.getInstance().getApiService()
                .publishComment("c" + System.nanoTime(), publishId, 1, url, "", "回应", 4000, durationMs, 0)
                .blockingFirst();
    }

    /** Publishes a public post as the user (logged in for the call) with one of the server's /media/ files. */
    public static void publish(User author, String text, String media, int durationMs, long tagId) {
        User current = UserManager.getInstance().getUser();
        UserManager.getInstance().setUser(author);
        String url = System.getProperty("weltezo.api.url") + "media/" + media;
        ApiClient.getInstance().getApiService()
                .publishShuoshuo("b" + System.nanoTime(), text, url, text, 8000, durationMs, 0, 0, tagId, 10)
                .blockingFirst();
        if (current != null && current.session != null) {
            UserManager.getInstance().setUser(current);
        }
    }
}
