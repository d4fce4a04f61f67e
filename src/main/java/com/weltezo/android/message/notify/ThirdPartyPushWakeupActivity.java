/*
 * Handles a tap on a push notification delivered through the Agoo base activity.
 * DefaultAgooService turns the intent into an AgooPushMessage, and the result is handled on the UI
 * thread. A type 1 push whose body carries a message list opens the chat with the other party of
 * the last message; otherwise MainActivity opens with notification extras. Every path finishes
 * this activity.
 */
package com.weltezo.android.message.notify;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weltezo.android.MainActivity;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.ChatNavigator;
import com.weltezo.android.message.pojo.AgooPushMessage;
import com.weltezo.android.message.pojo.ResponseMessage;
import com.weltezo.android.message.service.DefaultAgooService;
import com.taobao.agoo.BaseNotifyClickActivity;

import java.util.List;

public class ThirdPartyPushWakeupActivity extends BaseNotifyClickActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onMessage(Intent intent) {
        Logger2.debug("received system push: %s", intent.getExtras());
        AgooPushMessage msg = DefaultAgooService.handleAgooMessage(this, intent, false);
        // runOnUiThread moves the handling onto the main thread, where activities are started and
        // this one is finished.
        runOnUiThread(() -> handlePushMessage(msg));
    }

    private void handlePushMessage(AgooPushMessage intent) {
        // With no parsed push there is nothing to open, so the activity just closes.
        if (intent == null) {
            finish();
            return;
        }

        // fallback if any exception occurs
        if (intent.exts.type == 1) {
            try {
                ResponseMessage resp = new Gson().fromJson(intent.exts.body, ResponseMessage.class);
                List<ChatMessage> list = new Gson().fromJson(
                        resp.body.get("msgList").getAsJsonArray(),
                        new TypeToken<List<ChatMessage>>() {
                        }
                                .getType());
                if (!list.isEmpty()) {
                    // The last message in the list decides which chat opens: the one with its
                    // other party, the sender of a message this user received.
                    ChatMessage msg = list.get(list.size() - 1);
                    // With user id 5, a message from 9 to 5 opens chat 9, and one from 5 to 9 also
                    // opens chat 9.
                    long other = msg.receiver == UserManager.getInstance().getUserId() ? msg.sender : msg.receiver;
                    ChatSessionMinimal session = new ChatSessionMinimal(msg.chatType, other);
                    startActivities(ChatNavigator.buildChatStack(this, session, intent.exts.id).getIntents());
                    finish();
                    return;
                }
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }

        // Reached for other push types, for an empty list, or after a failure above.
        Intent notifyIntent = new Intent(this, MainActivity.class);
        notifyIntent.putExtra("extra_from_chat_notif", true);
        notifyIntent.putExtra("extra_from_chat_notif_msgid", intent.exts.id);
        startActivity(notifyIntent);
        finish();
    }
}
