/*
 * Handles push intents from the push library: the "body" extra is parsed as JSON into an
 * AgooPushMessage, and its exts.type chooses the path. Type 2 starts MainProcessService with the
 * RECEIVE_RESPONSE action and, if asked and the app is not in the foreground, shows a notification
 * that opens MainActivity, with the push link as data when one is present. Type 1 starts
 * IPCMessageService if its flag says it is not running, and records a receive event for the
 * embedded chat message. onMessage always asks for the notification, while the static
 * handleAgooMessage lets the caller choose.
 */
package com.weltezo.android.message.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.weltezo.android.MainActivity;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.message.ChatNavigator;
import com.weltezo.android.message.pojo.AgooPushMessage;
import com.weltezo.android.message.pojo.ResponseMessage;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.util.NotificationHelper;
import com.taobao.agoo.TaobaoBaseIntentService;

import java.util.Objects;

public class DefaultAgooService extends TaobaoBaseIntentService {

    public static AgooPushMessage handleAgooMessage(Context context, Intent intent, boolean showNotification) {
        String msgBody = intent.getStringExtra("body");
        // This stays null when the body is missing or is not valid JSON. Once parsing succeeds,
        // the parsed object is returned even if later handling throws.
        AgooPushMessage result = null;
        try {
            Gson gson = new Gson();
            result = gson.fromJson(msgBody, AgooPushMessage.class);
            // A missing exts throws here, and the outer catch logs the raw body. Any type other
            // than 1 or 2 does nothing.
            if (result.exts.type == 2) {
                // 通知有回复
                Intent agooService = new Intent(context, MainProcessService.class);
                agooService.setAction("weltezo.action.RECEIVE_RESPONSE");
                context.startService(agooService);
                // The service start above happens in every type 2 case; only the notification
                // depends on the flag and the foreground check.
                if (showNotification && !ChatNavigator.isAppInForeground(context)) {
                    Intent ai = new Intent(context, MainActivity.class);
                    ai.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    if (!TextUtils.isEmpty(result.exts.link)) {
                        ai.setData(Uri.parse(result.exts.link));
                    }
                    // With a fixed request code and FLAG_UPDATE_CURRENT, an existing pending
                    // intent for an equal intent (same target and data) is updated instead of a
                    // new one being made.
                    PendingIntent pi = PendingIntent.getActivity(context,
                            1, ai, PendingIntent.FLAG_UPDATE_CURRENT);
                    // 弹出通知
                    int notificationId = Objects.hash(result.exts.id);
                    // The id is the hash of exts.id, so a repeated push with the same id replaces
                    // its notification. A null id still hashes to one fixed value.
                    NotificationHelper.showNotification(context, notificationId, result.title, result.text, null, pi);
                    StatTracker.newCustomEvent("outside_page", "msg_show")
                            .setProperty("qe_msg_type", "1")
                            .setProperty("qe_msg_id", result.exts.id)  // push ID
                            .send2();
                }
            } else if (result.exts.type == 1) {
                // This reads IPCMessageService's static flag, which its onReady sets.
                if (!IPCMessageService.isServiceRunning()) {
                    context.startService(new Intent(context, IPCMessageService.class));
                }

                // The inner parse has its own catch, so a malformed chat body only loses the stat
                // event and the parsed push is still returned.
                try {
                    ResponseMessage message = new Gson().fromJson(result.exts.body, ResponseMessage.class);
                    StatTracker.newCustomEvent("friend_chat", "msg_receive")
                            .setProperty("qe_im_req_id", message.header.id)
                            .send2();
                } catch (Exception e) {
                    Logger2.debug("failed to extract message: %s", result.exts.body);
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Logger2.error("failed to parse AgooPushMessage: %s", msgBody);
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Logger2.debug("received agoo push: %s", intent.getExtras());
        handleAgooMessage(this, intent, true);
    }

    /**
     * It only logs the broadcast's action and its message_id extra; no navigation happens here.
     */
    public static class NotificationClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.info(">>>>>>>>>> agoo receive: %s, %s", intent.getAction(), intent.getStringExtra("message_id"));

        }
    }
}
