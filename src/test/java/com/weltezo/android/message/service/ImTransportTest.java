/*
 * Drives the app's Messenger end to end against the server through the ACCS client: subscriptions
 * registered by topic name capture what the messenger publishes, Waits blocks until each capture
 * is set, and ImPeer acts as the other user. Requests the app sent are read back from the client's
 * sent-request record and matched by the cmd text in their UTF-8 JSON, by sent and count. Both
 * tests first idle the main looper so the app's start is done, then make two fresh friends with
 * random numbers.
 */
package com.weltezo.android.message.service;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.taobao.accs.ACCSClient;
import com.taobao.accs.ACCSManager;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.ChatPair;
import com.weltezo.android.message.ImPeer;
import com.weltezo.android.message.Waits;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.message.pojo.ResponseMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J7.4/J7.5: the app's Messenger and message service over the ACCS stand-in and the server: login binds
 * and syncs, a text goes out and is confirmed, the other user's answer comes in as an unread message.
 */
@RunWith(RobolectricTestRunner.class)
public class ImTransportTest {

    @Test
    public void loginSyncsSendsAndReceivesThroughTheServer() throws Exception {
        // the app's start finishes first (its message service connects), as before a user acts
        shadowOf(Looper.getMainLooper()).idle();
        ChatPair pair = ChatPair.friends(Waits.phone(), Waits.phone());
        Messenger messenger = Messenger.getInstance();
        // Filled by a callback and read by the wait loop, so it is a copy-on-write list.
        List<Object> seen = new CopyOnWriteArrayList<>();
        AtomicReference<List<ChatSession>> sessions = new AtomicReference<>();
        messenger.subscribe("sess_list", (List<ChatSession> l) -> sessions.set(l));
        messenger.subscribe("bindResp", (ResponseMessage m) -> seen.add(m));

        // Leaves no user bound, so the bind checked below must come from this test's setUser.
        AccsPushManager.getInstance().unbindUser();
        // The client's sent-request record keeps earlier requests, so the check compares against
        // this count.
        int sentBefore = ACCSClient.getAccsClient("default").getSentRequests().size();
        UserManager.getInstance().setUser(pair.a);
        // the bind request waits in the pending queue until the user is bound
        assertEquals(sentBefore, ACCSClient.getAccsClient("default").getSentRequests().size());
        Waits.until("bindResp", () -> !seen.isEmpty());
        // Matched by the cmd text in the request JSON, as sent does.
        assertTrue(sent("bind"));

        // the first sync brings the session that arose with the friendship
        List<ChatSession> list = Waits.value("sess_list", sessions);
        assertEquals(1, list.size());
        assertEquals(pair.b.userId, list.get(0).receiver);
        // The session has not yet expired.
        assertTrue(list.get(0).expireTime > System.currentTimeMillis());

        AtomicReference<ChatMessage> done = new AtomicReference<>();
        messenger.subscribe("send_msg_done", (ChatMessage m) -> done.set(m));
        ChatMessage text = new ChatMessage();
        text.chatType = MessageConstant.ChatType.SINGLE;
        text.sender = pair.a.userId;
        text.receiver = pair.b.userId;
        text.setMsgContentAs(new ChatMessage.TextContent("你好"));
        // saveAndSendMessage fills clientMsgId on this same object, which the server check further
        // down reads from text.
        messenger.saveAndSendMessage(text);
        ChatMessage confirmed = Waits.value("send_msg_done", done);
        // A confirmed send is in the SYNCHRONIZED state and carries the id the server gave it.
        assertEquals(MessageConstant.MessageState.SYNCHRONIZED, confirmed.state);
        assertTrue(confirmed.serverMsgId > 0);

        // B reads it from the server with A's clientMsgId, and answers
        ImPeer b = new ImPeer(pair.b.userId);
        // A full first sync from seqId 0, whose answer groups messages by session under
        // sessionList.
        b.send("syncMsg", "sync_b", syncBody());
        // Takes the last of the frames that until returns and reads its body.
        JsonObject sync = last(b.until("syncMsgResp")).getAsJsonObject("body");
        JsonObject session = sync.getAsJsonArray("sessionList").get(0).getAsJsonObject();
        assertEquals(1, session.get("unreadMsgCount").getAsInt());
        // The id the app gave the message reaches the server unchanged.
        assertEquals(text.clientMsgId, session.getAsJsonArray("msgList").get(0).getAsJsonObject().get("clientMsgId").getAsString());

        AtomicReference<List<ChatMessage>> incoming = new AtomicReference<>();
        AtomicReference<ChatSession> updated = new AtomicReference<>();
        messenger.subscribe("new_msgs", (List<ChatMessage> l) -> incoming.set(l));
        // Session updates with no unread count are ignored, so updated holds only one that B's
        // answer made unread.
        messenger.subscribe("update_sess", (ChatSession s) -> {
            if (s.unreadMsgCount > 0) {
                updated.set(s);
            }
        });
        b.sendText(pair.a.userId, "b_answer_1", "你好呀");
        List<ChatMessage> got = Waits.value("new_msgs", incoming);
        assertEquals("你好呀", ((ChatMessage.TextContent) got.get(0).getMsgContentAs()).text);
        // For a received message the receiver field holds the peer, B.
        assertEquals(pair.b.userId, got.get(0).receiver);
        assertEquals(1, Waits.value("update_sess", updated).unreadMsgCount);
        assertFalse(got.get(0).clientMsgId.isEmpty());
    }

    @Test
    public void aVoiceMessageGoesToTheServerOnceAfterASecondInit() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ChatPair pair = ChatPair.friends(Waits.phone(), Waits.phone());
        Messenger messenger = Messenger.getInstance();
        // another component of the app initialises the messenger again
        messenger.init(RuntimeEnvironment.getApplication());
        AtomicReference<List<ChatSession>> sessions = new AtomicReference<>();
        messenger.subscribe("sess_list", (List<ChatSession> l) -> sessions.set(l));
        UserManager.getInstance().setUser(pair.a);
        Waits.value("sess_list", sessions);

        AtomicReference<ChatMessage> done = new AtomicReference<>();
        messenger.subscribe("send_msg_done", (ChatMessage m) -> done.set(m));
        ChatMessage voice = new ChatMessage();
        voice.chatType = MessageConstant.ChatType.SINGLE;
        voice.sender = pair.a.userId;
        voice.receiver = pair.b.userId;
        voice.msgType = MessageConstant.MessageType.VOICE;
        // The audio file that ChatPair.take makes in the app's files dir goes in as the message's
        // audio info, to be uploaded before sending.
        voice.setExtendedContentMember(ChatMessage.AUDIO_INFO, ChatPair.take(RuntimeEnvironment.getApplication().getFilesDir()));
        messenger.sendChatMessage(voice);

        // once uploaded it goes out as one sendMsg; a second callback would send in the same turn, before the answer
        assertEquals(MessageConstant.MessageState.SYNCHRONIZED, Waits.value("send_msg_done", done).state);
        // Counted by both cmd and dataId, so only sendMsg requests that carry this message's id
        // count.
        assertEquals(1, count("sendMsg", voice.clientMsgId));
    }

    /**
     * seqId 0 with isFirst true asks for everything from the start.
     */
    private static JsonObject syncBody() {
        JsonObject o = new JsonObject();
        o.addProperty("seqId", 0);
        o.addProperty("isFirst", true);
        return o;
    }

    private static JsonObject last(List<JsonObject> l) {
        return l.get(l.size() - 1);
    }

    /**
     * Counts sent requests whose UTF-8 data contains the exact text "cmd":"<cmd>" and whose dataId
     * equals id; the match needs compact JSON with no space after the colon.
     */
    private static int count(String cmd, String id) {
        int n = 0;
        for (ACCSManager.AccsRequest r : ACCSClient.getAccsClient("default").getSentRequests()) {
            String data = new String(r.data, StandardCharsets.UTF_8);
            if (data.contains("\"cmd\":\"" + cmd + "\"") && id.equals(r.dataId)) {
                n++;
            }
        }
        return n;
    }

    /**
     * True as soon as one sent request's data contains "cmd":"<cmd>", whatever its dataId.
     */
    private static boolean sent(String cmd) {
        for (ACCSManager.AccsRequest r : ACCSClient.getAccsClient("default").getSentRequests()) {
            if (new String(r.data, StandardCharsets.UTF_8).contains("\"cmd\":\"" + cmd + "\"")) {
                return true;
            }
        }
        return false;
    }
}
