/*
 * Drives the chat page, ChatActivity, as two friends against the server, with Robolectric
 * controllers built by open and wound down in closePages after each test. The tests read the page
 * through its ChatViewModel: items pulls the bound message list by reflection, and indexOf,
 * message and texts pick messages out of it, while row and shown find a message's laid-out list
 * row. ImPeer acts for the friend who is not on the page, and Messenger subscriptions tell when a
 * send is confirmed or a sync arrives. pullDown fakes a finger dragging the list down to ask for
 * older history.
 */
package com.weltezo.android.message.view;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.weltezo.android.R;
import com.weltezo.android.discover.DiscoverFragmentTest;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.ChatPair;
import com.weltezo.android.message.ImPeer;
import com.weltezo.android.message.Waits;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.pojo.ChatTimeTag;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.message.pojo.VoiceMessagePlayable;
import com.weltezo.android.message.service.Messenger;
import com.weltezo.android.message.viewmodel.ChatViewModel;
import com.weltezo.android.polo.User;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.melbelio.easylib.util.ViewModelUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7.2 on the chat page against the server stand-in: a voice message from one user to the other and
 * played there, older history pulled in from the server, and a refused message sent again.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatPageTest {

    /**
     * Controllers built by open; closePages destroys every one still listed, so a test that closes
     * a page itself removes it first.
     */
    private final List<ActivityController<ChatActivity>> opened = new ArrayList<>();

    @After
    public void closePages() throws Exception {
        for (ActivityController<ChatActivity> c : opened) {
            c.pause().stop().destroy();
        }
        // Stops playback that a tapped voice message may have started, so it does not run into the
        // next test.
        DiscoverFragmentTest.stopPlayerNow();
    }

    @Test
    public void aVoiceMessageReachesTheFriendWhoPlaysIt() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ChatPair pair = ChatPair.friends(Waits.phone(), Waits.phone());
        UserManager.getInstance().setUser(pair.a);
        AtomicReference<ChatMessage> done = new AtomicReference<>();
        Messenger.getInstance().subscribe("send_msg_done", (ChatMessage m) -> done.set(m));

        // what the recorder hands the page when a take is finished
        ChatActivity chatA = open(pair.b.userId);
        // An audio file in the page's files dir, as a finished recording would give.
        AudioInfo audio = ChatPair.take(chatA.getFilesDir());
        vm(chatA).sendVoiceMessage(audio);

        ChatMessage sent = Waits.value("voice message sent", done);
        assertEquals(MessageConstant.MessageState.SYNCHRONIZED, sent.state);
        // The url of the uploaded file that the confirmed message carries.
        String url = ((ChatMessage.VoiceContent) sent.getMsgContentAs()).url;
        // the file went to OSS and is served back as uploaded
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(Paths.get(audio.filePath)), in.readAllBytes());
        }

        // A leaves the chat; B signs in, and once synced opens the chat with A and taps the voice message
        opened.remove(0).pause().stop().destroy();
        AtomicReference<List<ChatSession>> sessions = new AtomicReference<>();
        // Only a list whose first session is with A counts, so a list from A's sign-in, with B as
        // receiver, is passed over.
        Messenger.getInstance().subscribe("sess_list", (List<ChatSession> l) -> {
            if (!l.isEmpty() && l.get(0).receiver == pair.a.userId) {
                sessions.set(l);
            }
        });
        UserManager.getInstance().setUser(pair.b);
        // B's first sync shows the one voice message as unread.
        assertEquals(1, Waits.value("B's first sync", sessions).get(0).unreadMsgCount);
        ChatActivity chatB = open(pair.a.userId);
        Waits.until("the voice message on B's page", () -> indexOf(chatB, sent.clientMsgId) >= 0);
        // indexOf counts time tags too, so its index fits the full item list.
        ChatMessage received = (ChatMessage) items(chatB).get(indexOf(chatB, sent.clientMsgId));
        assertEquals(MessageConstant.MessageType.VOICE, received.msgType);
        // The row shows the take's duration in seconds.
        assertEquals("3s", ((TextView) row(chatB, sent.clientMsgId).findViewById(R.id.tv_duration)).getText().toString());
        row(chatB, sent.clientMsgId).findViewById(R.id.layout_voice_content_container).performClick();
        VoiceMessagePlayable playing = vm(chatB).getCurrentPlayingVoiceMessage();
        // The same object as in the page's list, not an equal copy.
        assertTrue(playing.getChatMessage() == received);
        // the receiver plays the served file, not the sender's path
        assertEquals(url, playing.url());
    }

    @Test
    public void pullingDownLoadsOlderMessagesFromTheServer() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ChatPair pair = ChatPair.friends(Waits.phone(), Waits.phone());
        ImPeer b = new ImPeer(pair.b.userId);
        List<String> all = new ArrayList<>();
        // Each message waits for its sendMsgResp before the next, so the server has all 25 in
        // order, oldest first.
        for (int i = 1; i <= 25; i++) {
            all.add("历史" + i);
            b.sendText(pair.a.userId, "h_" + i + "_" + pair.b.userId, all.get(i - 1));
            b.until("sendMsgResp");
        }
        AtomicReference<List<ChatSession>> sessions = new AtomicReference<>();
        Messenger.getInstance().subscribe("sess_list", (List<ChatSession> l) -> {
            // Only a list with B as the first session's receiver is kept.
            if (!l.isEmpty() && l.get(0).receiver == pair.b.userId) {
                sessions.set(l);
            }
        });
        UserManager.getInstance().setUser(pair.a);
        // the first sync brings the newest 20 messages, and the count of all unread ones
        assertEquals(25, Waits.value("A's first sync", sessions).get(0).unreadMsgCount);

        ChatActivity chat = open(pair.b.userId);
        // The first 20 shown are the newest: 25 - 20 = 5, so indexes 5 to 24 of all.
        Waits.until("the newest messages", () -> texts(chat).equals(all.subList(5, 25)));
        pullDown(chat.findViewById(R.id.layout_swipe_refresh));
        // After the pull the older five come in ahead of them, giving all 25 in order.
        Waits.until("the older messages", () -> texts(chat).equals(all));
        // the history comes in before the shown messages, under a time tag of its own
        assertTrue(items(chat).get(0) instanceof ChatTimeTag);
        // The second pull waits until the first refresh is over, so it starts a fresh one.
        Waits.until("refresh finished", () -> ((com.scwang.smartrefresh.layout.SmartRefreshLayout) chat.findViewById(R.id.layout_swipe_refresh)).getState()
                == com.scwang.smartrefresh.layout.constant.RefreshState.None);

        // nothing older is left: the page says so and keeps its list
        pullDown(chat.findViewById(R.id.layout_swipe_refresh));
        // Matched on the page's exact toast text.
        Waits.until("no more history", () -> "\u6ca1\u6709\u66f4\u591a\u5386\u53f2\u6d88\u606f".equals(ShadowToast.getTextOfLatestToast()));
        // The empty answer leaves the 25 shown messages as they were.
        assertEquals(all, texts(chat));
    }

    @Test
    public void aRefusedMessageShowsFailedAndIsSentAgainOnTap() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ChatPair pair = ChatPair.friends(Waits.phone(), Waits.phone());
        // B blacklists A, acting as B through ChatPair.as, so A's message will be refused.
        ChatPair.as(pair.b, () -> ApiClient.getInstance().getApiService().addToBlacklist(pair.a.userId).blockingFirst());
        UserManager.getInstance().setUser(pair.a);
        ChatActivity chat = open(pair.b.userId);

        chat.findViewById(R.id.common_recorder_view).findViewById(R.id.record).performLongClick();
        ((EditText) chat.findViewById(R.id.et_text_message)).setText("在吗");
        Waits.until("send enabled", () -> chat.findViewById(R.id.btn_send).isEnabled());
        chat.findViewById(R.id.btn_send).performClick();
        // message finds the message by its text, since its clientMsgId is not known before the
        // send.
        Waits.until("the message failed", () -> {
            ChatMessage m = message(chat, "在吗");
            return m != null && m.state == MessageConstant.MessageState.FAILED;
        });
        String clientMsgId = message(chat, "在吗").clientMsgId;
        Waits.until("the failed mark", () -> shown(chat, clientMsgId, R.id.iv_state_failed) == View.VISIBLE);
        // The server's refusal text is shown under the message.
        assertEquals("对方已将你加入黑名单", ((TextView) row(chat, clientMsgId).findViewById(R.id.tv_error_msg)).getText().toString());

        // With the block lifted, tapping the failed mark sends the same message again.
        ChatPair.as(pair.b, () -> ApiClient.getInstance().getApiService().removeFromBlacklist(pair.a.userId).blockingFirst());
        row(chat, clientMsgId).findViewById(R.id.iv_state_failed).performClick();
        Waits.until("the message sent", () -> message(chat, "在吗").state == MessageConstant.MessageState.SYNCHRONIZED);
        Waits.until("the marks cleared", () -> shown(chat, clientMsgId, R.id.iv_state_failed) == View.GONE
                && shown(chat, clientMsgId, R.id.layout_error_msg_container) == View.GONE);
        // Still one text: the resend reuses the message and adds none.
        assertEquals(1, texts(chat).size());

        // the server holds it once, under the same id
        ImPeer b = new ImPeer(pair.b.userId);
        JsonObject sync = new JsonObject();
        sync.addProperty("seqId", 0);
        sync.addProperty("isFirst", false);
        b.send("syncMsg", "sync_" + clientMsgId, sync);
        List<JsonObject> got = b.until("syncMsgResp");
        JsonObject body = got.get(got.size() - 1).getAsJsonObject("body");
        // One stored message under the original clientMsgId, so the refused try left nothing on
        // the server and the resend kept its id.
        assertEquals(1, body.getAsJsonArray("msgList").size());
        assertEquals(clientMsgId, body.getAsJsonArray("msgList").get(0).getAsJsonObject().get("clientMsgId").getAsString());
    }

    @Test
    public void aBlankTextIsRefusedAndALongOneGoesOutInPiecesOfAThousand() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ChatPair pair = ChatPair.friends(Waits.phone(), Waits.phone());
        UserManager.getInstance().setUser(pair.a);
        ChatActivity chat = open(pair.b.userId);
        // the friendship's time left shows over the conversation
        Waits.until("the countdown", () -> chat.findViewById(R.id.layout_countdown).getVisibility() == View.VISIBLE);
        assertEquals("倒计时 7 天", ((TextView) chat.findViewById(R.id.tv_countdown_days)).getText().toString());

        EditText input = chat.findViewById(R.id.et_text_message);
        // Only spaces: the button enables since the field is not empty, but the page refuses the
        // send with a toast and keeps the text.
        input.setText("   ");
        Waits.until("send enabled", () -> chat.findViewById(R.id.btn_send).isEnabled());
        chat.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\u6d88\u606f\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a", ShadowToast.getTextOfLatestToast());
        assertEquals("   ", input.getText().toString());

        StringBuilder text = new StringBuilder();
        // 2500 letters cycling a to z, so i = 26 gives a again.
        for (int i = 0; i < 2500; i++) {
            text.append((char) ('a' + i % 26));
        }
        // Padded with a space each side while the expected pieces are cut from the unpadded text,
        // so the page trims before splitting: 2500 letters give 1000, 1000 and 500.
        input.setText(" " + text + " ");
        chat.findViewById(R.id.btn_send).performClick();
        // Waits until three text items are confirmed, counting only SYNCHRONIZED ones.
        Waits.until("three messages sent", () -> {
            List<String> sent = new ArrayList<>();
            for (Object item : items(chat)) {
                if (item instanceof ChatMessage && ((ChatMessage) item).state == MessageConstant.MessageState.SYNCHRONIZED) {
                    sent.add(((ChatMessage.TextContent) ((ChatMessage) item).getMsgContentAs()).text);
                }
            }
            return sent.size() == 3;
        });
        assertEquals(Arrays.asList(text.substring(0, 1000), text.substring(1000, 2000), text.substring(2000)), texts(chat));
        // The field is cleared once the text is sent.
        assertEquals("", input.getText().toString());
    }

    /**
     * Builds the page on a session with the friend, runs it through setup, and records its
     * controller for closePages.
     */
    private ChatActivity open(long friend) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("extra_session", new ChatSessionMinimal(1, friend));
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        opened.add(c);
        return c.get();
    }

    private static ChatViewModel vm(ChatActivity chat) {
        return ViewModelUtils.getViewModelProvider(chat).get(ChatViewModel.class);
    }

    private static List<?> items(ChatActivity chat) {
        try {
            // getBindingValue is declared on BaseViewModel and not reachable from here, so it is
            // called by reflection with the message list key.
            java.lang.reflect.Method m = cn.uc.android.lib.valuebinding.mvvm.BaseViewModel.class.getDeclaredMethod("getBindingValue", String.class);
            m.setAccessible(true);
            // Copied so callers iterate a snapshot while the page keeps changing its list.
            return new ArrayList<>((List<?>) m.invoke(vm(chat), ChatViewModel.KEY_CHAT_MESSAGE_LIST));
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an unchecked error so callers need not handle them.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Position among all items, time tags included, or -1 if absent.
     */
    private static int indexOf(ChatActivity chat, String clientMsgId) {
        List<?> items = items(chat);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof ChatMessage && clientMsgId.equals(((ChatMessage) items.get(i)).clientMsgId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The first text message with exactly this text, or null if none has arrived yet.
     */
    private static ChatMessage message(ChatActivity chat, String text) {
        for (Object item : items(chat)) {
            if (item instanceof ChatMessage && ((ChatMessage) item).msgType == MessageConstant.MessageType.TEXT
                    && text.equals(((ChatMessage.TextContent) ((ChatMessage) item).getMsgContentAs()).text)) {
                return (ChatMessage) item;
            }
        }
        return null;
    }

    /**
     * The texts of text messages in list order; time tags and other types are skipped.
     */
    private static List<String> texts(ChatActivity chat) {
        List<String> texts = new ArrayList<>();
        for (Object item : items(chat)) {
            if (item instanceof ChatMessage && ((ChatMessage) item).msgType == MessageConstant.MessageType.TEXT) {
                texts.add(((ChatMessage.TextContent) ((ChatMessage) item).getMsgContentAs()).text);
            }
        }
        return texts;
    }

    /** The list row that shows the message (the list has no header, so data index = adapter position). */
    private static View row(ChatActivity chat, String clientMsgId) throws InterruptedException {
        RecyclerView list = chat.findViewById(R.id.rv_chat_message_list);
        // indexOf is recomputed each time since items can shift while the list loads; the row
        // exists once the RecyclerView has a holder at that position.
        Waits.until("the row of " + clientMsgId, () -> indexOf(chat, clientMsgId) >= 0
                && list.findViewHolderForAdapterPosition(indexOf(chat, clientMsgId)) != null);
        return list.findViewHolderForAdapterPosition(indexOf(chat, clientMsgId)).itemView;
    }

    /** The visibility of a view in the message's row, -1 while the row is not laid out. */
    private static int shown(ChatActivity chat, String clientMsgId, int id) {
        RecyclerView list = chat.findViewById(R.id.rv_chat_message_list);
        int i = indexOf(chat, clientMsgId);
        RecyclerView.ViewHolder holder = i < 0 ? null : list.findViewHolderForAdapterPosition(i);
        // -1 either when the message is absent or when its row has no holder yet, so waits on a
        // visibility keep polling.
        return holder == null ? -1 : holder.itemView.findViewById(id).getVisibility();
    }

    /** A finger pulling the list down from its top (the list scrolled there first). */
    private static void pullDown(View layout) {
        ((RecyclerView) layout.findViewById(R.id.rv_chat_message_list)).scrollToPosition(0);
        // Runs the scroll before the touch events go in.
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // Down at y 20 in the middle, moves every 20 px from 40 to 620 (30 moves) each timed t +
        // y, and up at 620 at t + 700: a 600 px drag.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int y = 40; y <= 620; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 620, 0));
        // Lets the layout start its refresh from the drag.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
