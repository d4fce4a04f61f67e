/*
 * Sends a text from the chat page as user A and checks, as user B through ImPeer, that the server
 * holds it. The page is built with Robolectric, typed into and its send button clicked, while a
 * send_msg_done subscription tells when the send is confirmed.
 */
package com.weltezo.android.message.view;

import android.os.Looper;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.weltezo.android.R;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.ChatPair;
import com.weltezo.android.message.ImPeer;
import com.weltezo.android.message.Waits;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.service.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7.2: the chat page sends a text, confirmed by the server, and the other user receives it from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Test
    public void sendsATextThatTheOtherUserReceives() throws Exception {
        // the app's start finishes first (its message service connects), as before a user acts
        shadowOf(Looper.getMainLooper()).idle();
        ChatPair pair = ChatPair.friends(Waits.phone(), Waits.phone());
        UserManager.getInstance().setUser(pair.a);
        List<ChatMessage> done = new CopyOnWriteArrayList<>();
        // Records each confirmed send; the wait below expects exactly one.
        Messenger.getInstance().subscribe("send_msg_done", (ChatMessage m) -> done.add(m));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("extra_session", new ChatSessionMinimal(1, pair.b.userId));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ((EditText) chat.findViewById(R.id.et_text_message)).setText("你好");
        // Clicks only once the typed text has enabled the button.
        Waits.until("send enabled", () -> chat.findViewById(R.id.btn_send).isEnabled());
        chat.findViewById(R.id.btn_send).performClick();
        Waits.until("text sent", () -> done.size() == 1);
        assertEquals(2, done.get(0).state);

        ImPeer b = new ImPeer(pair.b.userId);
        JsonObject sync = new JsonObject();
        sync.addProperty("seqId", 0);
        // With isFirst false the answer's body carries a flat msgList rather than the sessionList
        // of a first sync.
        sync.addProperty("isFirst", false);
        b.send("syncMsg", "sync_b", sync);
        List<JsonObject> got = b.until("syncMsgResp");
        JsonObject body = got.get(got.size() - 1).getAsJsonObject("body");
        // Exactly one message, so the page sent the text once.
        assertEquals(1, body.getAsJsonArray("msgList").size());
        JsonObject content = body.getAsJsonArray("msgList").get(0).getAsJsonObject().getAsJsonObject("msgContent");
        assertEquals("你好", content.get("text").getAsString());
    }
}
