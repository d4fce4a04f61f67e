package com.weltezo.android.message.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melbelio.easylib.manager.ActivityManager;
import com.melbelio.easylib.util.ViewModelUtils;
import com.taobao.accs.ServerLink;
import com.weltezo.android.MainActivity;
import com.weltezo.android.R;
import com.weltezo.android.host.HostApplication;
import com.weltezo.android.http.APIService;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.ChatPair;
import com.weltezo.android.message.ImPeer;
import com.weltezo.android.message.OpenedActivities;
import com.weltezo.android.message.Waits;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.service.DefaultAgooService;
import com.weltezo.android.message.view.ChatActivity;
import com.weltezo.android.message.viewmodel.ChatViewModel;
import com.weltezo.android.module.shuoshuo.view.RecordPages;
import com.weltezo.android.response.ResponseTipManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7.6: the pushes the server stand-in sends over Agoo. A chat push opened from its notification brings up
 * the main page on the friends tab with the chat of the sender on top; a new-response push posts a
 * notification while the app is in the background, and none while it is in front; a response push sent right
 * after a user signs in shows the main page's badge at once, also on a device that another user has left.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatPushTest {

    @org.junit.Rule
    public final OpenedActivities opened = new OpenedActivities();

    @Test
    public void aChatPushOpensTheChatWithItsSender() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ChatPair pair = ChatPair.friends(Waits.phone(), Waits.phone());
        // B has no push connection, so the server sends A's message to B's devices over Agoo
        ImPeer a = new ImPeer(pair.a.userId);
        a.sendText(pair.b.userId, "p1_" + pair.a.userId, "你好");
        a.until("sendMsgResp");
        JsonObject push = agooPush(pair.b.userId, 1);
        UserManager.getInstance().setUser(pair.b);

        Intent click = new Intent(RuntimeEnvironment.getApplication(), ThirdPartyPushWakeupActivity.class)
                .putExtra("body", push.toString());
        ThirdPartyPushWakeupActivity wakeup = opened.open(Robolectric.buildActivity(ThirdPartyPushWakeupActivity.class, click).setup());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wakeup.isFinishing());

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // the recorder hands back the last start first: the chat on top, then the main page under it
        Intent chat = app.getNextStartedActivity();
        Intent main = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("extra_from_chat_notif", false));
        assertEquals(push.getAsJsonObject("exts").get("id").getAsString(), main.getStringExtra("extra_from_chat_notif_msgid"));
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        ChatSessionMinimal session = chat.getParcelableExtra("extra_session");
        assertEquals(pair.a.userId, session.receiver);

        ChatActivity page = opened.open(Robolectric.buildActivity(ChatActivity.class, chat).setup());
        ChatViewModel vm = ViewModelUtils.getViewModelProvider(page).get(ChatViewModel.class);
        Waits.until("the sender's name as the title", () -> vm.getChatSession().name != null
                && vm.getChatSession().name.equals(((TextView) page.findViewById(R.id.tv_title)).getText().toString()));
    }

    @Test
    public void aResponsePushIsNotifiedOnlyInTheBackground() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // B's comment on A's post is a new response for A
        ChatPair pair = ChatPair.friends(Waits.phone(), Waits.phone());
        JsonObject push = agooPush(pair.a.userId, 2);
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        ShadowNotificationManager notifications = shadowOf(manager);
        Field started = ActivityManager.class.getDeclaredField("startedCount");
        started.setAccessible(true);
        int before = started.getInt(ActivityManager.getInstance());
        try {
            started.setInt(ActivityManager.getInstance(), 1);
            deliver(push);
            assertEquals(0, notifications.size());

            started.setInt(ActivityManager.getInstance(), 0);
            deliver(push);
            assertEquals(1, notifications.size());
            Notification n = notifications.getAllNotifications().get(0);
            assertEquals(push.get("title").getAsString(), n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(push.get("text").getAsString(), n.extras.getString(Notification.EXTRA_TEXT));
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertNull(open.getData());
        } finally {
            started.setInt(ActivityManager.getInstance(), before);
        }
        // the main process is told of the response either way
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent service;
        int told = 0;
        while ((service = app.getNextStartedService()) != null) {
            if ("weltezo.action.RECEIVE_RESPONSE".equals(service.getAction())) {
                told++;
            }
        }
        assertEquals(2, told);
    }

    @Test
    public void aResponsePushRightAfterSignInShowsTheBadgeAtOnce() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ChatPair pair = ChatPair.friends(Waits.phone(), Waits.phone());
        // the device's Agoo poll runs on after another user signed in and out
        UserManager.getInstance().setUser(ChatPair.register(Waits.phone(), "丙"));
        Waits.until("the alias set", () -> ShadowLog.getLogsForTag("Weltezo").stream().anyMatch(l -> l.msg.equals("setAlias succeeded")));
        RecordPages.settle(1000);
        UserManager.getInstance().logout();
        ResponseTipManager.getInstance().clearTip();
        MainActivity main = opened.open(Robolectric.buildActivity(MainActivity.class).setup());
        View badge = main.findViewById(R.id.iv_msg_badge);
        assertEquals(View.GONE, badge.getVisibility());

        UserManager.getInstance().setUser(pair.a);
        long signedIn = System.currentTimeMillis();
        APIService api = ApiClient.getInstance().getApiService();
        int publishId = ChatPair.as(pair.b, () -> api.getUserShuoshuoList(pair.a.userId, 1, 1, 20).blockingFirst().data.list.get(0).publishId);
        ChatPair.as(pair.b, () -> api.publishComment("c2_" + pair.b.userId, publishId, 2, null, "又来了", "", 0, 0, 0).blockingFirst());
        // the host starts the services that the push service starts, as Android does
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Waits.until("the badge", () -> {
            for (Intent next; (next = app.getNextStartedService()) != null; ) {
                ((HostApplication) RuntimeEnvironment.getApplication()).startHostedService(next);
            }
            return badge.getVisibility() == View.VISIBLE;
        });
        // the server's long poll lasts 15 s
        assertTrue(System.currentTimeMillis() - signedIn < 10000);
    }

    /** Hands the push to the app's Agoo service, as the Agoo SDK does. */
    private static void deliver(JsonObject push) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DefaultAgooService.class).putExtra("body", push.toString());
        Robolectric.buildService(DefaultAgooService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first Agoo push of the type that the server holds for the user, read as a device of that user. */
    private static JsonObject agooPush(long userId, int type) throws Exception {
        JsonObject device = new JsonObject();
        device.addProperty("deviceToken", "test_" + userId);
        device.addProperty("alias", String.valueOf(userId));
        ServerLink.post("agoo/setAlias", device);
        JsonArray frames = ServerLink.poll("agoo/poll", "deviceToken", "test_" + userId);
        for (JsonElement f : frames) {
            JsonObject push = JsonParser.parseString(f.getAsJsonObject().get("body").getAsString()).getAsJsonObject();
            if (push.getAsJsonObject("exts").get("type").getAsInt() == type) {
                return push;
            }
        }
        throw new AssertionError("no push of type " + type + " for " + userId + ": " + frames);
    }
}
