/*
 * Covers SocialAuthManager's QQ path and its table of authorizers, plus the older TencentManager
 * login. A shared AuthListener checks that every completion is for QQ, collects each SocialInfo,
 * and fails the test on any error or cancel. The first QQ authorize completes once an activity
 * result is forwarded to the manager and the main looper is idled. A second authorize must
 * complete at once from the valid session, with the same open id and token. Each test that builds
 * an activity tears it down with pause, stop and destroy.
 */
package com.weltezo.android.manager.social;

import android.app.Activity;
import android.os.Looper;

import com.tencent.tauth.Tencent;
import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.manager.TencentManager;
import com.weltezo.android.module.share.PlatformInfo;
import com.weltezo.android.polo.SocialInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialAuthManagerTest {

    /**
     * This is an instance field and JUnit creates a new instance for each test method, so every
     * test starts with an empty list.
     */
    private final List<SocialInfo> completed = new ArrayList<>();
    private final AuthListener listener = new AuthListener() {
        @Override
        public void onComplete(PlatformInfo.Platform platform, SocialInfo info) {
            assertEquals(PlatformInfo.Platform.QQ, platform);
            completed.add(info);
        }

        @Override
        public void onError(PlatformInfo.Platform platform, String error) {
            // Throwing inside the callback turns an error or cancel into a test failure with its
            // message, rather than just a wrong count.
            throw new AssertionError(error);
        }

        @Override
        public void onCancel(PlatformInfo.Platform platform) {
            throw new AssertionError("cancelled");
        }
    };

    @Test
    public void qqLoginAnswersWithTheQqSocialInfoAndTheNextAuthorizeReusesTheSession() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity login = controller.get();
        SocialAuthManager manager = SocialAuthManager.getInstance(AppContext.getContext());
        // Starts QQ authorization from a plain activity that plays the part of the login screen.
        manager.authorize(login, PlatformInfo.Platform.QQ, listener);
        // LoginActivity forwards every activity result; the QQ authorizer hands it to the SDK
        manager.onActivityResult(11101, Activity.RESULT_OK, null);
        // Idling the main looper delivers anything posted there before the count of completions is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, completed.size());
        SocialInfo first = completed.get(0);
        assertEquals(SocialInfo.Type.QQ, first.openType);
        assertTrue(first.isDataMatch());
        Tencent tencent = Tencent.createInstance(login.getString(R.string.qq_app_id), login);
        // A Tencent instance for the same app id must report the open id that the listener
        // received.
        assertEquals(tencent.getOpenId(), first.openId);

        // a valid session answers at once, with the same account and token
        manager.authorize(login, PlatformInfo.Platform.QQ, listener);
        // Neither an activity result nor a looper idle comes first here, so the second completion
        // has to arrive within the authorize call itself.
        assertEquals(2, completed.size());
        assertEquals(first.openId, completed.get(1).openId);
        assertEquals(first.accessToken, completed.get(1).accessToken);
        controller.pause().stop().destroy();
    }

    @Test
    public void onlyQqAndWechatHaveAnAuthorizer() {
        SocialAuthManager manager = SocialAuthManager.getInstance(AppContext.getContext());
        // QQ and WeChat map to their own authorizer types and Weibo maps to null, so callers of
        // getAuthorizer must handle a missing one.
        assertTrue(manager.getAuthorizer(PlatformInfo.Platform.QQ) instanceof QqAuthorizer);
        assertTrue(manager.getAuthorizer(PlatformInfo.Platform.WECHAT) instanceof WechatAuthorizer);
        assertNull(manager.getAuthorizer(PlatformInfo.Platform.WEIBO));
    }

    @Test
    public void theOlderQqHelperSignsInThroughTheSameSdk() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // The older helper is judged only by the SDK state it leaves: a valid session and an open
        // id on a Tencent instance for the app id.
        TencentManager.getInstance().login(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Tencent tencent = Tencent.createInstance(activity.getString(R.string.qq_app_id), activity);
        assertTrue(tencent.isSessionValid());
        assertNotNull(tencent.getOpenId());
        controller.pause().stop().destroy();
    }
}
