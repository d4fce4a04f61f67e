/*
 * Drives the chat page with Robolectric against a live server. Each test makes two befriended
 * accounts, sets A as the current user in UserManager and then opens the chat with B. The tests
 * work the header's more menu and check the outcome at the server, not only on screen. The first
 * test seeds a blacklist entry at the server, waits for ChatViewModel to show it, flips it twice
 * and then sends a report. The second deletes the friend and then asks the IM server directly
 * about the session.
 */
package com.weltezo.android.message.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.weltezo.android.R;
import com.weltezo.android.discover.detail.DetailFixture;
import com.weltezo.android.host.AppHost;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.APIService;
import com.weltezo.android.manager.UserManager;
import com.google.gson.JsonObject;
import com.weltezo.android.message.ChatPair;
import com.weltezo.android.message.ImPeer;
import com.weltezo.android.message.OpenedActivities;
import com.weltezo.android.message.Waits;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.viewmodel.ChatViewModel;
import com.melbelio.easylib.util.ViewModelUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7.3: the chat page's more menu shows the blacklist state the server keeps and toggles it there, reports the
 * friend (bizType 4) and deletes the friend.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRelationshipTest {

    /**
     * A JUnit rule that every activity built in open() is passed through.
     */
    @org.junit.Rule
    public final OpenedActivities opened = new OpenedActivities();

    @Test
    public void blacklistToggleIsStoredAndShownAndTheFriendIsReported() throws Exception {
        // Runs any main-looper work still queued before the accounts are made.
        shadowOf(Looper.getMainLooper()).idle();
        ChatPair pair = ChatPair.friends(Waits.phone(), Waits.phone());
        APIService api = ApiClient.getInstance().getApiService();
        // Blacklists B as A at the server before the page exists, so the state the page shows
        // first has to come from the server.
        ChatPair.as(pair.a, () -> api.addToBlacklist(pair.b.userId).blockingFirst());
        UserManager.getInstance().setUser(pair.a);

        ChatActivity chat = open(pair);
        ChatViewModel vm = ViewModelUtils.getViewModelProvider(chat).get(ChatViewModel.class);
        // Waits until the view model reports the blacklist entry seeded above.
        Waits.until("the blacklist state from the server", vm::isUserBlacklisted);
        more(chat);
        // While B is blacklisted the menu offers the removed_from_blacklist entry, and clicking it
        // must clear both the view model flag and the server state checked below.
        AppHost.clickText(chat, chat.getString(R.string.removed_from_blacklist));
        Waits.until("removed from the blacklist", () -> !vm.isUserBlacklisted());
        assertFalse(blacklisted(pair));

        // The menu is reopened before each choice; with B no longer blacklisted, the
        // add_to_blacklist entry is the one clicked.
        more(chat);
        AppHost.clickText(chat, chat.getString(R.string.add_to_blacklist));
        Waits.until("added to the blacklist", vm::isUserBlacklisted);
        assertTrue(blacklisted(pair));

        more(chat);
        AppHost.clickText(chat, chat.getString(R.string.report));
        // Lets the list of report reasons appear before one is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.clickText(chat, chat.getString(R.string.report_reason_ad));
        Waits.until("the report toast", () -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        // The report is recorded as the pair {bizType, target id}, here {4, B's user id}.
        assertArrayEquals(new long[]{4, pair.b.userId}, DetailFixture.lastReport());
    }

    @Test
    public void deletingTheFriendEndsTheChat() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ChatPair pair = ChatPair.friends(Waits.phone(), Waits.phone());
        UserManager.getInstance().setUser(pair.a);

        ChatActivity chat = open(pair);
        more(chat);
        AppHost.clickText(chat, chat.getString(R.string.delete_friend));
        shadowOf(Looper.getMainLooper()).idle();
        // Deleting asks for confirmation first; the newest dialog is that confirmation, and its
        // positive button confirms.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positive).performClick();
        // The page finishes itself once the deletion goes through.
        Waits.until("the chat closed", chat::isFinishing);
        // the friendship is gone at the server: it no longer knows A's session with B
        ImPeer a = new ImPeer(pair.a.userId);
        JsonObject query = new JsonObject();
        query.addProperty("chatType", 1);
        query.addProperty("receiver", pair.b.userId);
        // The request id is q_ followed by A's user id.
        a.send("querySession", "q_" + pair.a.userId, query);
        List<JsonObject> got = a.until("querySessionResp");
        // Only the last querySessionResp collected is checked, and any header code other than 200
        // counts as the session being gone.
        assertNotEquals(200, got.get(got.size() - 1).getAsJsonObject("header").get("code").getAsInt());
    }

    /**
     * Starts ChatActivity for a session with B, passed in the extra_session extra. The looper is
     * then idled so that work posted while the page starts has run before the test clicks
     * anything.
     */
    private ChatActivity open(ChatPair pair) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("extra_session", new ChatSessionMinimal(1, pair.b.userId));
        ChatActivity chat = opened.open(Robolectric.buildActivity(ChatActivity.class, intent).setup());
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    /** Opens the header's more menu. */
    private static void more(ChatActivity chat) {
        // Idling lets the menu appear before a caller looks for an entry by its text.
        chat.findViewById(R.id.iv_end).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asks the server, as A, whether B is on A's blacklist, blocking until the answer arrives.
     */
    private static boolean blacklisted(ChatPair pair) throws Exception {
        return ChatPair.as(pair.a, () -> ApiClient.getInstance().getApiService()
                .isUserBlacklisted(pair.b.userId).blockingFirst().data.isBlacklisted);
    }
}
