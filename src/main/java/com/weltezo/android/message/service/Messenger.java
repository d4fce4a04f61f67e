/*
 * Singleton client that app code uses to reach IPCMessageService. init starts the service, builds
 * an IRemoteMessageService proxy and subscribes to the requests the service sends back. Server
 * requests go through enqueueRequest, which hands them to AccsPushManager and registers the id and
 * command with the remote service as pending, so the matching Resp can clear them. init must run
 * before the other methods, because ipcClient, remoteService and handler are null until then.
 */
package com.weltezo.android.message.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.pojo.LastChatMessageSync;
import com.weltezo.android.message.pojo.RequestMessage;
import com.weltezo.android.message.pojo.SyncMessageRequest;
import com.weltezo.android.message.service.ipc.IRemoteMessageService;
import com.weltezo.android.polo.User;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.util.RandomStringUtils;

import io.reactivex.disposables.Disposable;

import org.jetbrains.annotations.NotNull;

public class Messenger {

    private cn.uc.android.library.easyipc.IPCClient ipcClient;
    /**
     * Proxy whose calls are forwarded to IPCMessageService through ipcClient.
     */
    private IRemoteMessageService remoteService;
    /**
     * Main-thread handler that subscribe uses to deliver callbacks; it is replaced on every init
     * call.
     */
    private Handler handler;

    public interface ReceiveMessageCallback<T> {
        void onReceiveMessage(T msg);
    }

    private static Messenger instance;

    private Messenger() {
    }

    /**
     * IPCMessageService is started and connected, and the callbacks registered, only on the first
     * call. Later calls only replace the handler.
     */
    public void init(Context context) {
        if (ipcClient == null) {
            context.startService(new Intent(context, IPCMessageService.class));
            ipcClient = new cn.uc.android.library.easyipc.IPCClient(context, IPCMessageService.class, true);
            remoteService = ipcClient.createProxy(IRemoteMessageService.class);
            registerCallbacks();
        }
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates the single instance lazily, with creation synchronized on the class.
     */
    public static Messenger getInstance() {
        if (instance == null) {
            synchronized (Messenger.class) {
                if (instance == null) {
                    instance = new Messenger();
                }
            }
        }
        return instance;
    }

    /**
     * The remote service gets the user first, then the push connection binds the userId as text,
     * then a bind request with an empty body is queued.
     */
    public void login(User user) {
        remoteService.login(user);
        AccsPushManager.getInstance().bindUserId(String.valueOf(user.userId));
        enqueueRequest(new RequestMessage(newRequestHeader("bind"), null));
    }

    public void logout() {
        remoteService.logout();
        AccsPushManager.getInstance().unbindUser();
    }

    public void setActiveChatSession(ChatSessionMinimal session) {
        remoteService.setActiveChatSession(session);
    }

    public void setAppInForeground(boolean foreground) {
        remoteService.setAppIsInForeground(foreground);
    }

    public <T> Disposable subscribe(final String tag, final ReceiveMessageCallback<T> callback) {
        // Callbacks always run on the main thread through handler, so init must come first. A
        // message still queued there when the subscriber disposes (a closed page) is dropped.
        final Disposable[] subscription = new Disposable[1];
        // The one-element array lets the lambda read the Disposable that subscribe returns, which
        // does not exist yet when the lambda is created.
        subscription[0] = ipcClient.subscribe(tag, msg -> dispatchOnMain(callback, msg, subscription));
        return subscription[0];
    }

    private void dispatchOnMain(ReceiveMessageCallback callback, Object msg, Disposable[] subscription) {
        handler.post(() -> {
            if (!subscription[0].isDisposed()) {
                deliverMessage(callback, msg);
            }
        });
    }

    private static void deliverMessage(ReceiveMessageCallback callback, Object msg) {
        callback.onReceiveMessage(msg);
    }

    public void sendChatMessage(ChatMessage message) {
        // An id is generated only when missing, so a resent message keeps its id. For example,
        // chatType 1 to receiver 42 gives "sendMsg_1_42_" plus 12 random characters.
        if (TextUtils.isEmpty(message.clientMsgId)) {
            message.clientMsgId = withRandomSuffix("sendMsg_" + message.chatType + "_" + message.receiver);
        }
        // Nothing is queued here. When voice_msg_file_uploaded arrives, handleVoiceUploaded queues
        // the sendMsg request.
        remoteService.uploadVoiceFileAndSendChatMessage(message);
    }

    public void saveAndSendMessage(ChatMessage message) {
        if (TextUtils.isEmpty(message.clientMsgId)) {
            message.clientMsgId = withRandomSuffix("sendMsg_" + message.chatType + "_" + message.receiver);
        }
        // The save is requested before the network request is queued, and both use the same
        // clientMsgId.
        remoteService.saveOutgoingChatMessage(message);
        RequestMessage.Header header = new RequestMessage.Header("sendMsg", message.clientMsgId, UserManager.getInstance().getSessionId());
        RequestMessage rm = new RequestMessage(header, message);
        enqueueRequest(rm);
        StatTracker.newCustomEvent("friend_chat", "msg_send")
                .setProperty("qe_im_req_id", message.clientMsgId)
                .send2();
    }

    public void syncLastReadMessage(LastChatMessageSync status) {
        enqueueRequest(new RequestMessage(newRequestHeader("setLastReadMsg"), status));
    }

    public <T> void enqueueRequest(RequestMessage<T> msg) {
        // The request is sent first and then registered as pending; IPCMessageService removes the
        // entry by header.id when the Resp arrives.
        AccsPushManager.getInstance().sendMessage(msg);
        remoteService.notifyPendingRequest(msg.header.id, msg.header.cmd);
    }

    public void queryChatSessionList() {
        remoteService.queryChatSessionList();
    }

    public void deleteChatSessionAndMessages(int chatType, long sessionId) {
        remoteService.deleteChatSessionAndMessages(chatType, sessionId);
    }

    public void queryChatMessageList(ChatSessionMinimal session) {
        // Only chatType and receiver are copied into a fresh object, so extra fields of a subclass
        // such as ChatSession are not sent.
        remoteService.queryChatMessageList(new ChatSessionMinimal(session.chatType, session.receiver));
    }

    private static String withRandomSuffix(String s) {
        return s + "_" + RandomStringUtils.randomAlphanumeric(12);
    }

    /**
     * Registered once, from init, and never disposed. These tags carry requests from
     * IPCMessageService that this side turns into server requests; for example, its
     * handleSessionUpdate sends remote_req_query_sess.
     */
    private void registerCallbacks() {
        ipcClient.subscribe("remote_req_query_sess", (ChatSessionMinimal body) -> handleSessionQuery(body));
        ipcClient.subscribe("remote_req_sync_msg", (SyncMessageRequest r) -> handleSyncRequest(r));
        ipcClient.subscribe("remote_req_resend_msg", (ChatMessage m) -> handleResendRequest(m));
        ipcClient.subscribe("voice_msg_file_uploaded", (ChatMessage message) -> handleVoiceUploaded(message));
    }

    private void handleSessionQuery(ChatSessionMinimal body) {
        querySession(body);
    }

    private void handleSyncRequest(SyncMessageRequest request) {
        enqueueRequest(new RequestMessage(newRequestHeader("syncMsg"), request));
    }

    private void handleResendRequest(ChatMessage message) {
        saveAndSendMessage(message);
    }

    private void handleVoiceUploaded(ChatMessage message) {
        // 声音上传成功
        RequestMessage.Header header = new RequestMessage.Header("sendMsg", message.clientMsgId, UserManager.getInstance().getSessionId());
        enqueueRequest(new RequestMessage(header, message));
        StatTracker.newCustomEvent("friend_chat", "msg_send")
                .setProperty("qe_im_req_id", message.clientMsgId)
                .send2();
    }

    public void querySession(ChatSessionMinimal body) {
        ChatSessionMinimal data;
        // A full ChatSession is reduced to chatType and receiver; a plain ChatSessionMinimal is
        // sent unchanged.
        if (body instanceof ChatSession) {
            data = new ChatSessionMinimal(body.chatType, body.receiver);
        } else {
            data = body;
        }
        enqueueRequest(new RequestMessage(newRequestHeader("querySession"), data));
    }

    @NotNull
    private RequestMessage.Header newRequestHeader(String msgType) {
        // The command name is also the id prefix: "querySession" becomes "querySession_" plus 12
        // random alphanumeric characters. The current session id from UserManager goes in the
        // header.
        String clientMsgId = withRandomSuffix(msgType);
        return new RequestMessage.Header(msgType, clientMsgId, UserManager.getInstance().getSessionId());
    }
}
