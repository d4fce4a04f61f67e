/*
 * Robolectric tests that start WXEntryActivity with an intent shaped like a WeChat app reply and
 * check that the entry finishes afterwards. The shared helper deliver packs any BaseResp into that
 * intent, runs the entry through its lifecycle and reports whether it was finishing. The login
 * test first registers the listener through SocialAuthManager, and the listener records each
 * callback in order in results, so one string assertion covers both what arrived and the order.
 */
package com.weltezo.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.manager.social.AuthListener;
import com.weltezo.android.manager.social.SocialAuthManager;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /**
     * One entry per listener callback, in call order. JUnit makes a new test instance for each
     * test method, so the list starts empty in every test.
     */
    private final List<String> results = new ArrayList<>();
    private final AuthListener listener = new AuthListener() {
        @Override
        public void onComplete(PlatformInfo.Platform platform, SocialInfo info) {
            // The expected string in the login test shows the response's code arriving as
            // accessToken and openType as 1.
            results.add(platform + " complete " + info.openType + " " + info.openId + " " + info.accessToken);
        }

        @Override
        public void onError(PlatformInfo.Platform platform, String error) {
            results.add(platform + " error " + error);
        }

        @Override
        public void onCancel(PlatformInfo.Platform platform) {
            results.add(platform + " cancel");
        }
    };

    @Test
    public void theWechatAppsLoginAnswerReachesTheAuthListenerAndTheEntryFinishes() {
        // authorize needs a set-up activity, and this one is torn down at the end of the test.
        ActivityController<Activity> login = Robolectric.buildActivity(Activity.class).setup();
        SocialAuthManager.getInstance(AppContext.getContext()).authorize(login.get(), PlatformInfo.Platform.WECHAT, listener);

        SendAuth.Resp ok = new SendAuth.Resp();
        ok.errCode = BaseResp.ErrCode.ERR_OK;
        ok.openId = "oWX123";
        ok.code = "CODE1";
        // Each deliver call opens a separate entry instance.
        assertTrue(deliver(ok));
        SendAuth.Resp cancelled = new SendAuth.Resp();
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // The cancel goes to a fresh entry after the success, and the expected list shows the
        // listener still gets it.
        assertTrue(deliver(cancelled));

        // ERR_OK gives the complete line and ERR_USER_CANCEL gives the cancel line, in delivery
        // order.
        assertEquals("[WECHAT complete 1 oWX123 CODE1, WECHAT cancel]", results.toString());
        login.pause().stop().destroy();
    }

    @Test
    public void aShareAnswerForNoRequestOfTheAppIsDroppedAndTheEntryFinishes() {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.transaction = "unknown";
        // Only finishing is asserted here; results is not checked.
        assertTrue(deliver(resp));
    }

    /**
     * Opens the entry with the intent the WeChat app sends back (the response's bundle and its checksum);
     * whether the entry finished.
     */
    private static boolean deliver(BaseResp resp) {
        Bundle bundle = new Bundle();
        // The response writes its own fields, type-specific ones included, into the extras.
        resp.toBundle(bundle);
        // content and sdkVersion are each used twice, as extras and as arguments to a.a, so the
        // two uses always get the same values.
        String content = "weixin://sendresp?appid=wx0000000000000000";
        int sdkVersion = 0x28000000;
        Intent intent = new Intent(AppContext.getContext(), WXEntryActivity.class)
                .putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", a.a(content, sdkVersion, "com.tencent.mm"))
                .putExtra("_wxapi_command_type", resp.getType());
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
        // Runs work the entry posted to the main looper before finishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Read before destroy, while the activity is still current.
        boolean finishing = entry.get().isFinishing();
        // Tears the entry down so a later deliver starts with no leftover activity.
        entry.pause().stop().destroy();
        return finishing;
    }
}
