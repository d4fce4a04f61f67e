/*
 * Runs the chat side as a RemoteService. onReady configures the IPC messenger, creates the
 * notification channel, a dbQueue worker and the ChatIpcService, then starts listening for local
 * push messages. Each "local_push_msg" payload is parsed as a ResponseMessage and routed by
 * header.cmd. Replies ending in "Resp" clear their pending request and are sent on under the same
 * cmd. New-message events go to ChatIpcService, and session-update events are turned into a query
 * request. Database writes are posted to dbQueue instead of running on the callback thread, and
 * onDestroy releases the cache and quits that queue.
 */
package com.weltezo.android.message.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.text.TextUtils;

import cn.uc.android.library.easyipc.IPCRemoteMessenger;
import cn.uc.android.library.easyipc.RemoteService;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.weltezo.android.R;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.pojo.ChatMessageSync;
import com.weltezo.android.message.pojo.LocalMessage;
import com.weltezo.android.message.pojo.ResponseMessage;
import com.weltezo.android.message.service.ipc.ChatIpcService;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.util.WorkerThread2;

import java.util.List;

public class IPCMessageService extends RemoteService {

    /**
     * Created in onReady and registered as the remote interface; it is null before that, so
     * onDestroy checks it.
     */
    private ChatIpcService requestCache;
    private WorkerThread2 dbQueue;
    /**
     * Static so that isServiceRunning can be read without an instance; only onReady assigns it.
     */
    private static boolean running = false;
    private IPCRemoteMessenger messenger;

    @Override
    protected void onReady() {
        running = true;

        messenger = IPCRemoteMessenger.getInstance();
        // The messenger is configured before the listener below exists, so every send made from a
        // handled push goes through a configured messenger.
        messenger.configure(MainProcessService.class, this);
        createNotificationChannel2();
        dbQueue = new WorkerThread2("DBOperationQueue");
        // ChatIpcService is given the same dbQueue, so its database work and the posts made here
        // share one worker.
        requestCache = new ChatIpcService(this, dbQueue);

        register(requestCache);
        // Registered last, after requestCache exists, because every handled push uses
        // requestCache.
        messenger.setLocalMessageListener((tag, msg) -> onPushMessage((String) tag, msg));
        Logger2.info("started!");
    }

    /**
     * Only the local_push_msg tag is handled; other tags are ignored. Any exception while parsing
     * or dispatching is caught here and logged with the raw data.
     */
    private void onPushMessage(String key, Object msg) {
        if ("local_push_msg".equals(key)) {
            LocalMessage msg2 = (LocalMessage) msg;
            try {
                handleLocalMessage(msg2);
            } catch (Exception e) {
                Logger2.debug("failed to extract message: %s", msg2.data);
                e.printStackTrace();
            }
        }
    }

    private void handleLocalMessage(LocalMessage message) {
        Gson gson = new Gson();
        // A null result or header throws here, and onPushMessage catches it.
        ResponseMessage result = gson.fromJson(message.data, ResponseMessage.class);
        String cmd = result.header.cmd;
        if (TextUtils.isEmpty(cmd)) {
            Logger2.warn("cmd is empty, the response is invalid");
            return;
        }
        Logger2.info("received push message: %s, %s", cmd, result.header.code);
        // A command that matches none of these names falls through with no action.
        if (cmd.endsWith("Resp")) {
            handleResponse(cmd, result);
        } else if (cmd.equals("newMsgEvent")) {
            handleNewMessages(result);
        } else if (cmd.equals("sessionExpireEvent")) {
            handleSessionExpire(result);
        } else if (cmd.equals("sessionUpdateEvent")) {
            handleSessionUpdate(result);
        }
    }

    private void handleResponse(String cmd, ResponseMessage result) {
        if (cmd.equals("sendMsgResp")) {
            handleSendMsgResp(result);
        } else if (result.header.code == 200 && cmd.equals("querySessionResp")) {
            handleQuerySessionResp(result);
        } else if (cmd.equals("syncMsgResp")) {
            Gson gson = new Gson();
            ChatMessageSync sync = gson.fromJson(result.body, ChatMessageSync.class);
            // Any syncType other than 1 or 2 is only logged.
            if (sync.syncType == 1) { // 会话信息
                requestCache.onSyncSessions(sync);
            } else if (sync.syncType == 2) { // 消息
                requestCache.onSyncMessages(sync);
            } else {
                Logger2.error("unknown syncType: %d", sync.syncType);
            }
        }
        // This runs for every Resp command whatever its code. It clears the entry that
        // Messenger.enqueueRequest registered through notifyPendingRequest, then sends the raw
        // response under its own cmd so that subscribers to that tag receive it.
        requestCache.removePendingRequest(result.header.id);
        messenger.send(result.header.cmd, result, 2);
    }

    private void handleSessionExpire(ResponseMessage result) {
        dbQueue.post(IPCMessageService::noop);
    }

    private static void noop() {
    }

    private void handleSessionUpdate(ResponseMessage result) {
        // The body is sent as a ChatSessionMinimal under remote_req_query_sess. Messenger
        // subscribes to that tag and queues a querySession request, whose reply comes back through
        // handleQuerySessionResp.
        IPCRemoteMessenger.getInstance().send("remote_req_query_sess", result.getBodyAs(ChatSessionMinimal.class), 2);
    }

    private void handleNewMessages(ResponseMessage result) {
        Gson gson = new Gson();
        // A body without a msgList array throws here, and the exception reaches onPushMessage's
        // catch.
        List<ChatMessage> messageList = gson.fromJson(result.body.get("msgList").getAsJsonArray(), new TypeToken<List<ChatMessage>>() {
        }.getType());
        // An empty or null list returns early, so ChatIpcService is only called with messages.
        if (messageList == null || messageList.isEmpty()) {
            return;
        }
        requestCache.receiveNewMessages(messageList);
    }

    private void handleSendMsgResp(ResponseMessage result) {
        // The reply's request id identifies which outgoing message this result belongs to.
        final String id = result.header.id;
        if (result.header.code == 200) {
            // The fields are read on this thread before posting, so a missing msgId or createTime
            // throws before anything is queued; url may be absent.
            long msgId = result.body.get("msgId").getAsLong();
            long createTime = result.body.get("createTime").getAsLong();
            JsonElement url = result.body.get("url");
            dbQueue.post(() -> saveSentMessage(id, msgId, createTime, url));
        } else {
            dbQueue.post(() -> handleSendFailure(result, id));
        }
        // The send_suc event is also recorded for failures, with the reply code as the send
        // status.
        StatTracker.newCustomEvent("friend_chat", "send_suc").setProperty("qe_im_req_id", result.header.id)
                .setIntProperty("qe_im_send_status", result.header.code)
                .send2();
    }

    private void saveSentMessage(String id, long msgId, long createTime, JsonElement maybeUrl) {
        // An absent url key becomes null; a present one is read as a string.
        requestCache.onSendMessageSucceeded(id, msgId, createTime, maybeUrl != null ? maybeUrl.getAsString() : null);
    }

    private void handleSendFailure(ResponseMessage result, String id) {
        // Codes 40401 to 40406 inclusive pass the server's header message to onSendMessageFailed.
        // For example, 40403 takes that path, while 40407 or 500 go to markMessageFailed with no
        // message.
        if (result.header.code >= 40401 && result.header.code <= 40406) {
            requestCache.onSendMessageFailed(id, result.header.msg);
        } else {
            requestCache.markMessageFailed(id, null);
        }
    }

    private void handleQuerySessionResp(ResponseMessage result) {
        Gson gson = new Gson();
        final ChatSession session = gson.fromJson(result.body, ChatSession.class);
        // Parsing happens on the callback thread; only the save is queued.
        dbQueue.post(() -> saveSession(session));
    }

    private void saveSession(ChatSession session) {
        // The summary is refreshed, then the session saved, and new_sess is sent only after both
        // calls return.
        requestCache.refreshSessionSummary(session);
        requestCache.saveSession(session);
        messenger.send("new_sess", session, 2);
    }

    @Override
    public void onDestroy() {
        // Both fields may still be null if the service is destroyed before onReady runs.
        super.onDestroy();
        if (requestCache != null) {
            requestCache.release();
        }
        if (dbQueue != null) {
            dbQueue.quit();
        }
        Logger2.info("service quit");
    }

    public static boolean isServiceRunning() {
        return running;
    }

    /**
     * Channels exist only from API 26 on. This runs on every onReady, and repeating it with the
     * same channel id does not add a second channel.
     */
    private void createNotificationChannel2() {
        // for android >= 8
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Uri soundUri = Uri.parse("android.resource://" + getPackageName() + "/2131623936");
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            // IMPORTANCE_HIGH lets notifications on this channel make sound and appear as
            // heads-up.
            NotificationChannel mChannel = new NotificationChannel(getString(R.string.notification_channel), getString(R.string.notification_channel_name), android.app.NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("");
            mChannel.setSound(soundUri, attributes);

            NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
            mNotificationManager.createNotificationChannel(mChannel);
        }

    }
}
