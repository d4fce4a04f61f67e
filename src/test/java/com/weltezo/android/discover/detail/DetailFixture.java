package com.weltezo.android.discover.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.au.callevex.PlayManager;
import com.weltezo.android.host.ServerHost;
import com.weltezo.android.http.APIService;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.Response;
import com.weltezo.android.manager.SecurityManager;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.ShuoshuoComment;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.polo.UserShuoshuoInfo;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the detail tests stand on: users registered and posts and comments published through the app's own
 * API calls against the server stand-in, as the account and recording screens would do it.
 */
public final class DetailFixture {

    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000000));

    private DetailFixture() {
    }

    static APIService api() {
        return ApiClient.getInstance().getApiService();
    }

    /** Registers a new user with its own phone number and makes it the app's user, as LoginViewModel does. */
    static User login() {
        User user = register();
        UserManager.getInstance().setUser(user);
        idle(100);
        return user;
    }

    /** Leaves the app without a user, as the other tests of the run expect to find it. */
    static void logout() {
        UserManager.getInstance().logout();
        idle(100);
    }

    static User register() {
        String phone = "139" + String.format("%08d", PHONES.incrementAndGet() % 100000000);
        api().getLoginVerifyCode(phone).blockingFirst();
        String code = ServerHost.smsCode(phone);
        Response<User> registered = api().registerByPhone(SecurityManager.getInstance().encrypt(phone), code,
                1, 3, 2, "", "", 0, 0, "").blockingFirst();
        if (!registered.isOK()) {
            throw new IllegalStateException("register failed: " + registered.fullErrorMsg());
        }
        return registered.data;
    }

    /**
     * Publishes a voice post (the audio the server serves) in the topic 晚安 (2) as the app's current user;
     * returns its publishId.
     */
    static int publish(String title) {
        String voice = System.getProperty("weltezo.api.url") + "media/topic1.wav";
        Response<?> published = api().publishShuoshuo("biz-" + System.nanoTime(), title, voice, title, 1000, 3000,
                0, 0, 2, 10).blockingFirst();
        if (!published.isOK()) {
            throw new IllegalStateException("publish failed: " + published.fullErrorMsg());
        }
        List<UserShuoshuoInfo> mine = api().getUserShuoshuoList(UserManager.getInstance().getUserId(), 1, 1, 1)
                .blockingFirst().data.list;
        return mine.get(0).publishId;
    }

    static ShuoshuoComment voiceComment(int publishId, String text) {
        String voice = System.getProperty("weltezo.api.url") + "media/topic2.wav";
        return api().publishComment("biz-" + System.nanoTime(), publishId, 2, voice, "", text, 1000, 2000, 0)
                .blockingFirst().data;
    }

    static ShuoshuoComment textComment(int publishId, String text) {
        return api().publishComment("biz-" + System.nanoTime(), publishId, 1, null, text, null, 0, 0, 0)
                .blockingFirst().data;
    }

    static ShuoshuoInfo detail(int publishId) {
        return api().getShuoshuoDetail(publishId).blockingFirst().data;
    }

    static Intent deepLink(int publishId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("weltezo://app/detail?publishId=" + publishId))
                .setClassName(RuntimeEnvironment.getApplication(), ShuoshuoDetailActivity.class.getName());
    }

    static Intent parcel(ShuoshuoInfo info) {
        return new Intent(RuntimeEnvironment.getApplication(), ShuoshuoDetailActivity.class)
                .putExtra("EXTRA_SHUOSHUO_DATA", info)
                .putExtra("EXTRA_SHUOSHUO_FROM_SCENE", "discover");
    }

    /** The last report the server stand-in of this run took, as {bizType, bizId}. */
    public static long[] lastReport() {
        try {
            java.lang.reflect.Field serverField = ServerHost.class.getDeclaredField("server");
            serverField.setAccessible(true);
            Object server = serverField.get(null);
            java.lang.reflect.Field storeField = server.getClass().getDeclaredField("store");
            storeField.setAccessible(true);
            Object store = storeField.get(server);
            List<?> reports = (List<?>) store.getClass().getField("reports").get(store);
            Object last = reports.get(reports.size() - 1);
            return new long[]{last.getClass().getField("bizType").getInt(last), last.getClass().getField("bizId").getLong(last)};
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the next tap through: the app drops a tap within 300 ms of the last one, timed by a process-wide
     * static (Binding.mLastClickTs) that outlives the clock of the previous test.
     */
    static void newTaps() {
        try {
            java.lang.reflect.Field last = com.au.vm.Binding.class.getDeclaredField("mLastClickTs");
            last.setAccessible(true);
            last.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle(400);
    }

    /**
     * Keeps the play commands from the player (PlayManager) for a test: ExoPlayer under Robolectric can
     * lock up its playback thread against the main looper (the player's own issue). The commands still go
     * out on the EventBus, where the tests read them.
     */
    static void holdPlayer() {
        if (EventBus.getDefault().isRegistered(PlayManager.getInstance())) {
            EventBus.getDefault().unregister(PlayManager.getInstance());
            playerHeld = true;
        }
    }

    static void releasePlayer() {
        if (playerHeld) {
            EventBus.getDefault().register(PlayManager.getInstance());
            playerHeld = false;
        }
    }

    private static boolean playerHeld;

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper while background Rx work runs, until the condition holds (at most 5 s). */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle(20);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }
}
