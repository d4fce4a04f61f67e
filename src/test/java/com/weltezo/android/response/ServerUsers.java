package com.weltezo.android.response;

import android.os.Looper;

import com.weltezo.android.host.ServerHost;
import com.weltezo.android.http.APIService;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.Response;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.NetworkUtil;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Users and posts on the server stand-in, made through the app's own API as the login screens and
 * the publishing pipeline make them; a user is signed in the way LoginViewModel does it.
 */
final class ServerUsers {
    private static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 100000));

    private ServerUsers() {
    }

    static APIService api() {
        return ApiClient.getInstance().getApiService();
    }

    /** Registers a new user with a phone number of its own and signs it in. */
    static User register() {
        String phone = String.format("139%08d", SEQ.incrementAndGet() % 100000000);
        assertTrue(api().getLoginVerifyCode(phone).blockingFirst().isOK());
        String code = ServerHost.smsCode(phone);
        Response<User> r = api().registerByPhone(phone, code, 1, 3, 1, "", "", 0, 0, "").blockingFirst();
        assertEquals(r.message, 200, r.code);
        signIn(r.data);
        return r.data;
    }

    static void signIn(User user) {
        UserManager.getInstance().setUser(user);
    }

    /** A voice post of the signed-in user; returns its publishId (the end of its share page address). */
    static int publish(String title) {
        String voiceUrl = System.getProperty("weltezo.legal.url") + "/media/mask01.wav";
        String shareUrl = api().publishShuoshuo(NetworkUtil.generateBusinessId(), title, voiceUrl, title, 1000, 3, 0L, 0L, 0L, 12)
                .blockingFirst().data.shareUrl;
        return Integer.parseInt(shareUrl.substring(shareUrl.lastIndexOf('/') + 1));
    }

    /** A text comment of the signed-in user on a post. */
    static void comment(int publishId, String text) {
        Response<?> r = api().publishComment(NetworkUtil.generateBusinessId(), publishId, 1, null, text, null, 0, 0, 0L)
                .blockingFirst();
        assertEquals(r.message, 200, r.code);
    }

    /** A voice comment of the signed-in user on a post (one of the server's own sounds). */
    static void voiceComment(int publishId) {
        String voiceUrl = System.getProperty("weltezo.legal.url") + "/media/mask01.wav";
        Response<?> r = api().publishComment(NetworkUtil.generateBusinessId(), publishId, 2, voiceUrl, "", "语音", 1000, 3, 0L)
                .blockingFirst();
        assertEquals(r.message, 200, r.code);
    }

    /** Runs the main looper while real time passes, until the condition holds or 10 s are over. */
    /** Lets the main looper and background work run for a while. */
    static void settle(long millis) {
        waitFor(() -> false, millis);
    }

    static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 30_000);
    }

    private static void waitFor(BooleanSupplier condition, long bound) {
        long end = System.currentTimeMillis() + bound;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
