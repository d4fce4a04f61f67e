package com.weltezo.android.module.user;

import android.os.Looper;

import com.weltezo.android.host.ServerHost;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.APIService;
import com.weltezo.android.manager.SecurityManager;
import com.weltezo.android.polo.User;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts on the server stand-in for the account tests, and waiting for the app's background work. */
final class Accounts {

    private static final AtomicLong NEXT = new AtomicLong(System.nanoTime() % 100000000L);

    private Accounts() {
    }

    /** A phone number that no account on the server has yet. */
    static String newPhone() {
        return String.format("139%08d", NEXT.incrementAndGet() % 100000000L);
    }

    static APIService api() {
        return ApiClient.getInstance().getApiService();
    }

    /** Registers a phone account through the app's API (code from the server), as the registration pages do. */
    static User register(String phone, int gender, int maskId) {
        String encrypted = SecurityManager.getInstance().encrypt(phone);
        api().getLoginVerifyCode(encrypted).blockingFirst();
        return api().registerByPhone(encrypted, ServerHost.smsCode(phone), gender, 4, maskId,
                "", "", 0, 0, "").blockingFirst().data;
    }

    /** Runs the main looper (its clock and real time) until the condition holds, for at most 10 s. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
