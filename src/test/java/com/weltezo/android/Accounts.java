package com.weltezo.android;

import android.os.Looper;

import com.weltezo.android.host.ServerHost;
import com.weltezo.android.http.APIService;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.Response;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.User;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** For tests: a user of their own on the server stand-in, signed in as the app's login does, and their posts. */
public final class Accounts {

    private static final AtomicInteger next = new AtomicInteger((int) (System.nanoTime() % 1000000));
    private static String phone;

    private Accounts() {
    }

    /** Registers a new phone through the app's API (the code from the server's log) and keeps it as the app does. */
    public static User signUp() {
        phone = String.format("139%08d", next.incrementAndGet() % 100000000);
        APIService api = ApiClient.getInstance().getApiService();
        api.getLoginVerifyCode(phone).blockingFirst();
        Response<User> response = api.registerByPhone(phone, ServerHost.smsCode(phone), 1, 1, 1, "", null, 0, 0, null)
                .blockingFirst();
        if (!response.isOK()) {
            throw new IllegalStateException("registration failed: " + response.code + " " + response.message);
        }
        UserManager.getInstance().setUser(response.data);
        shadowOf(Looper.getMainLooper()).idle();
        return response.data;
    }

    /** The last signed-up user logs in on another device: the server refuses the app's session from then on (413). */
    public static void signInElsewhere() {
        APIService api = ApiClient.getInstance().getApiService();
        api.getLoginVerifyCode(phone).blockingFirst();
        Response<User> other = api.loginByPhone(phone, ServerHost.smsCode(phone)).blockingFirst();
        if (!other.isOK()) {
            throw new IllegalStateException("login failed: " + other.code + " " + other.message);
        }
    }

    /** Publishes a post of the signed-in user (publishType 1 private, 10 public) with audio the server serves. */
    public static void publish(int publishType, String title) {
        String media = System.getProperty("weltezo.legal.url") + "/media/topic1.wav";
        Response<?> response = ApiClient.getInstance().getApiService()
                .publishShuoshuo(null, title, media, title, 1000, 3, 0, 0, 0, publishType).blockingFirst();
        if (!response.isOK()) {
            throw new IllegalStateException("publish failed: " + response.code + " " + response.message);
        }
    }

    /** Runs the main looper until the condition holds (background Rx work included), at most 5 s. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
