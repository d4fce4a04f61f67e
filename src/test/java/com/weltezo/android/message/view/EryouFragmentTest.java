/*
 * Drives the friends page of the Responses tab in MainActivity against a live IM server. Account B
 * is signed in, and other accounts send to B through their own ImPeer connections. Messages sent
 * before MainActivity is built test what the page loads; messages sent while it is open test live
 * updates. The row() and text() helpers read a TextView only when it is shown and return null
 * otherwise, so a hidden unread badge reads as null rather than a stale number. Each test reaches
 * the page by clicking btn_msg, idling the looper and then clicking ll_tab_2.
 */
package com.weltezo.android.message.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weltezo.android.MainActivity;
import com.weltezo.android.R;
import com.weltezo.android.host.AppHost;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.ChatPair;
import com.weltezo.android.message.ImPeer;
import com.weltezo.android.message.OpenedActivities;
import com.weltezo.android.message.Waits;
import com.weltezo.android.message.pojo.ChatMessageHistory;
import com.weltezo.android.polo.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7.1: the friends page of the Responses tab lists the chat session with its unread count and the unread
 * total on the tab, follows a new message live, and deletes the session at the server and on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class EryouFragmentTest {

    @org.junit.Rule
    public final OpenedActivities opened = new OpenedActivities();

    @Test
    public void showsUnreadCountsLiveAndDeletesTheSession() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ChatPair pair = ChatPair.friends(Waits.phone(), Waits.phone());
        // B is the signed-in user, so the page lists B's sessions.
        UserManager.getInstance().setUser(pair.b);
        ImPeer a = new ImPeer(pair.a.userId);
        a.sendText(pair.b.userId, "e1_" + pair.a.userId, "你好");
        // Waits for the server to acknowledge the send before any UI exists, so the first count
        // has to come from what the page loads.
        a.until("sendMsgResp");

        MainActivity main = opened.open(Robolectric.buildActivity(MainActivity.class).setup());
        main.findViewById(R.id.btn_msg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.ll_tab_2).performClick();
        // tv_unread_msg_count is the row's badge and tv_red_dot_2 the tab total; with a single
        // session holding one message, both read 1.
        Waits.until("the session with one unread message", () -> "1".equals(text(main, R.id.tv_unread_msg_count)));
        assertEquals("1", text(main, R.id.tv_red_dot_2));
        assertEquals("你好", text(main, R.id.tv_summary));

        // Sent while the page is open, so the count of 2 and the new summary can only arrive
        // through a live update.
        a.sendText(pair.b.userId, "e2_" + pair.a.userId, "在吗");
        Waits.until("the second message counted", () -> "2".equals(text(main, R.id.tv_unread_msg_count)));
        assertEquals("在吗", text(main, R.id.tv_summary));
        assertEquals("2", text(main, R.id.tv_red_dot_2));

        RecyclerView list = main.findViewById(R.id.rv_chat_session_list);
        // Long-pressing the only row opens its menu, whose delete entry then asks for
        // confirmation.
        list.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.clickText(main, main.getString(R.string.delete));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positive).performClick();
        // With no session left, the page shows its no-friend layout and hides both the list and
        // the tab's red dot.
        Waits.until("the empty friends page", () -> main.findViewById(R.id.layout_no_friend).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.tv_red_dot_2).getVisibility());

        // Loads B's history with A from the server as B; a null list and an empty list both count
        // as deleted.
        ChatMessageHistory history = ChatPair.as(pair.b, () -> ApiClient.getInstance().getApiService()
                .loadChatHistory(1, pair.a.userId, 0, 20).blockingFirst().data);
        assertTrue(history.msgList == null || history.msgList.isEmpty());
    }

    @Test
    public void aNewMessageMovesItsSessionToTheTopAndReadingItClearsItsCount() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ChatPair first = ChatPair.friends(Waits.phone(), Waits.phone());
        User b = first.b;
        String phoneC = Waits.phone();
        // Registers C with a nickname built from the phone's digits after index 7 and befriends C
        // with B; .a of the returned pair is C.
        User c = ChatPair.befriend(ChatPair.register(phoneC, "丙" + phoneC.substring(7)), b).a;
        UserManager.getInstance().setUser(b);
        ImPeer fromA = new ImPeer(first.a.userId);
        ImPeer fromC = new ImPeer(c.userId);
        // A writes first and C second, each acknowledged before the next send, so C's session is
        // the newer one.
        fromA.sendText(b.userId, "t1_" + b.userId, "来自甲");
        fromA.until("sendMsgResp");
        fromC.sendText(b.userId, "t2_" + b.userId, "来自丙");
        fromC.until("sendMsgResp");

        MainActivity main = opened.open(Robolectric.buildActivity(MainActivity.class).setup());
        main.findViewById(R.id.btn_msg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.ll_tab_2).performClick();
        RecyclerView list = main.findViewById(R.id.rv_chat_session_list);
        // Rows are ordered newest first, with C at position 0 and A at 1; the tab total is 1 + 1 =
        // 2.
        Waits.until("both sessions, the newest first", () -> "来自丙".equals(row(list, 0, R.id.tv_summary))
                && "来自甲".equals(row(list, 1, R.id.tv_summary)));
        assertEquals("2", text(main, R.id.tv_red_dot_2));

        // A's third message lifts A's row to the top with 2 unread and leaves C's row at 1, so the
        // total is 2 + 1 = 3.
        fromA.sendText(b.userId, "t3_" + b.userId, "甲又来了");
        Waits.until("A's session moved to the top", () -> "甲又来了".equals(row(list, 0, R.id.tv_summary)));
        assertEquals("2", row(list, 0, R.id.tv_unread_msg_count));
        assertEquals("来自丙", row(list, 1, R.id.tv_summary));
        assertEquals("3", text(main, R.id.tv_red_dot_2));

        // Clicking A's row only records the ChatActivity intent; the test then builds that
        // activity itself from the recorded intent.
        list.getLayoutManager().findViewByPosition(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        opened.open(Robolectric.buildActivity(ChatActivity.class, open).setup());
        // Reading A's messages hides A's badge, so row() gives null, and the total drops to C's
        // count of 1.
        Waits.until("A's messages read", () -> row(list, 0, R.id.tv_unread_msg_count) == null
                && "1".equals(text(main, R.id.tv_red_dot_2)));
        assertEquals("1", row(list, 1, R.id.tv_unread_msg_count));
    }

    /**
     * findViewByPosition gives null for a position that is not laid out, and a hidden child also
     * gives null, so the waits call equals on the expected string rather than on the result.
     */
    private static String row(RecyclerView list, int position, int id) {
        View item = list.getLayoutManager().findViewByPosition(position);
        View v = item == null ? null : item.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    /**
     * isShown also checks every ancestor, so a badge inside a hidden row or page reads as null.
     */
    private static String text(MainActivity main, int id) {
        View v = main.findViewById(id);
        return v != null && v.isShown() ? ((TextView) v).getText().toString() : null;
    }
}
