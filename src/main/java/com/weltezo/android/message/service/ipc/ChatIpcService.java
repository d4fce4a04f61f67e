package com.weltezo.android.message.service.ipc;

import android.os.Handler;
import android.text.TextUtils;

import cn.uc.android.library.easyipc.IPCRemoteMessenger;

import com.weltezo.android.log.Logger2;
import com.weltezo.android.message.db.IMDao;
import com.weltezo.android.message.db.MessageDatabase;
import com.weltezo.android.message.db.MessageTypeConverters;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.db.entity.SyncSeqId;
import com.weltezo.android.message.pojo.ChatMessageSync;
import com.weltezo.android.message.pojo.MessageConstant;
import com.weltezo.android.message.pojo.ResponseMessage;
import com.weltezo.android.message.pojo.SyncMessageRequest;
import com.weltezo.android.message.service.IPCMessageService;
import com.weltezo.android.polo.User;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.upload.listener.OnAudioUploadListener;
import com.weltezo.android.upload.task.AudioUploadTask;
import com.weltezo.android.util.WorkerThread2;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The message service's side of IRemoteMessageService. It keeps the current user's message
 * database, answers the UI's queries by publishing to the main process, and tracks the requests
 * Messenger sends over ACCS until their answers arrive.
 * <p>
 * Every database access runs on dbQueue, so calls arriving on the IPC pool threads and pushes
 * handled by IPCMessageService are applied one at a time in arrival order.
 */
public class ChatIpcService implements IRemoteMessageService {

    private final IPCMessageService service;
    private final WorkerThread2 dbQueue;
    // Runs the send timeouts on the database thread, so they are ordered with the answers.
    private final Handler timeoutHandler;
    // Request id to command, for every request sent and not yet answered.
    private final Map<String, String> pendingRequests = new ConcurrentHashMap<>();
    // Send answers that overtook their message's save (void IPC calls run on pool threads), by
    // clientMsgId; each is applied once the save arrives. Used on dbQueue only.
    private final Map<String, Runnable> earlyAnswers = new HashMap<>();
    // Unsent messages have no server id yet, but (chatType, receiver, serverMsgId) is unique, so
    // each gets its own negative stand-in, rising like server ids so a later one sorts as newer.
    // The count and trim queries only look at ids above 0.
    private final AtomicLong localMsgId = new AtomicLong(System.currentTimeMillis() * 1000 - Long.MAX_VALUE);

    private MessageDatabase database;
    private IMDao dao;
    private long userId;
    private ChatSessionMinimal activeSession;
    private boolean appInForeground;

    public ChatIpcService(IPCMessageService service, WorkerThread2 dbQueue) {
        this.service = service;
        this.dbQueue = dbQueue;
        this.timeoutHandler = new Handler(dbQueue.getLooper());
    }

    // ---------- IRemoteMessageService, called by Messenger

    @Override
    public void login(User user) {
        dbQueue.post(() -> openDatabase(user.userId));
    }

    @Override
    public void logout() {
        dbQueue.post(() -> {
            closeDatabase();
            pendingRequests.clear();
            timeoutHandler.removeCallbacksAndMessages(null);
            activeSession = null;
        });
    }

    @Override
    public void setAppIsInForeground(boolean inForeground) {
        dbQueue.post(() -> appInForeground = inForeground);
    }

    @Override
    public void queryChatSessionList() {
        dbQueue.post(() -> {
            if (isLoggedIn()) {
                publish("sess_list", loadSessionList());
            }
        });
    }

    @Override
    public void queryChatMessageList(ChatSessionMinimal chatSession) {
        dbQueue.post(() -> publishMessageList(chatSession.chatType, chatSession.receiver));
    }

    /**
     * Stores a text message (or any message resent by Messenger) as sending. Messenger sends the
     * request itself right after this call.
     */
    @Override
    public void saveOutgoingChatMessage(ChatMessage message) {
        dbQueue.post(() -> {
            if (isLoggedIn()) {
                saveOutgoing(message);
            }
        });
    }

    /**
     * Stores a voice message as sending and uploads its file. Once the file is uploaded,
     * voice_msg_file_uploaded asks Messenger to send the request.
     */
    @Override
    public void uploadVoiceFileAndSendChatMessage(ChatMessage message) {
        dbQueue.post(() -> {
            if (!isLoggedIn()) {
                return;
            }
            AudioInfo audio = message.getExtendedContentMember(ChatMessage.AUDIO_INFO);
            if (audio != null && dao.queryChatMessage(message.clientMsgId) == null) {
                // A new recording: the content is built from the audio info the chat page attached.
                message.setMsgContentAs(new ChatMessage.VoiceContent(null, audio.voiceSize,
                        audio.voiceDuration, audio.recognitionText, audio.filePath));
            }
            saveOutgoing(message);
            uploadVoiceFile(message);
        });
    }

    @Override
    public void setActiveChatSession(ChatSessionMinimal session) {
        dbQueue.post(() -> {
            activeSession = session;
            if (session != null && isLoggedIn()) {
                dao.clearChatSessionUnreadMsgCount(session.chatType, session.receiver);
                publishSessionUpdate(session.chatType, session.receiver);
            }
        });
    }

    @Override
    public void deleteChatSessionAndMessages(int sessionType, long targetId) {
        dbQueue.post(() -> {
            if (!isLoggedIn()) {
                return;
            }
            dao.deleteChatMessages(sessionType, targetId);
            dao.deleteChatSession(sessionType, targetId);
            publish("sess_deleted", new ChatSessionMinimal(sessionType, targetId));
        });
    }

    /**
     * Messenger passes the request's command as the second argument. A request still unanswered
     * after SEND_MESSAGE_TIMEOUT is dropped; a sendMsg request also fails its message.
     */
    @Override
    public void notifyPendingRequest(String dataId, String cmd) {
        pendingRequests.put(dataId, cmd);
        timeoutHandler.postDelayed(() -> onRequestTimeout(dataId), MessageConstant.SEND_MESSAGE_TIMEOUT);
    }

    // ---------- Called by IPCMessageService

    public void removePendingRequest(String id) {
        if (id != null) {
            pendingRequests.remove(id);
        }
    }

    /**
     * syncType 1: the full state, as sessions each carrying their messages.
     */
    public void onSyncSessions(ChatMessageSync sync) {
        dbQueue.post(() -> {
            if (!isLoggedIn()) {
                return;
            }
            if (sync.sessionList != null) {
                for (ChatMessageSync.ChatSessionExt ext : sync.sessionList) {
                    if (ext.msgList != null) {
                        storeIncomingMessages(ext.msgList);
                    }
                    // Here the server's unread count is taken as it is.
                    if (isActive(ext)) {
                        ext.unreadMsgCount = 0;
                    }
                    dao.saveOrReplaceChatSession(ext);
                }
            }
            dao.saveOrReplaceSyncSeqId(new SyncSeqId(sync.seqId));
            publish("sess_list", loadSessionList());
            if (activeSession != null) {
                publishMessageList(activeSession.chatType, activeSession.receiver);
            }
        });
    }

    /**
     * syncType 2: the messages that arrived since the stored seqId.
     */
    public void onSyncMessages(ChatMessageSync sync) {
        dbQueue.post(() -> {
            if (!isLoggedIn()) {
                return;
            }
            if (sync.msgList != null) {
                receive(sync.msgList);
            }
            dao.saveOrReplaceSyncSeqId(new SyncSeqId(sync.seqId));
        });
    }

    public void receiveNewMessages(List<ChatMessage> messages) {
        dbQueue.post(() -> {
            if (isLoggedIn()) {
                receive(messages);
            }
        });
    }

    /**
     * Runs on dbQueue (IPCMessageService posts the send answer there).
     */
    public void onSendMessageSucceeded(String clientMsgId, long msgId, long createTime, String url) {
        if (!isLoggedIn()) {
            return;
        }
        ChatMessage message = dao.queryChatMessage(clientMsgId);
        if (message == null) {
            earlyAnswers.put(clientMsgId, () -> onSendMessageSucceeded(clientMsgId, msgId, createTime, url));
            return;
        }
        if (url != null && message.msgType == MessageConstant.MessageType.VOICE) {
            ChatMessage.VoiceContent voice = message.getMsgContentAs();
            message.setMsgContentAs(new ChatMessage.VoiceContent(url, voice.size, voice.duration,
                    voice.recgText, voice.localFilePath));
        }
        message.state = MessageConstant.MessageState.SYNCHRONIZED;
        message.serverMsgId = msgId;
        message.timestamp = createTime;
        message.clearExtendedContentMember(ChatMessage.ERROR_MESSAGE);
        dao.updateSucceededChatMessage(clientMsgId, message.state, msgId, createTime,
                MessageTypeConverters.elementToString(message.getMsgContent()),
                MessageTypeConverters.objectToString(message.getExtendedContent()));
        // Void IPC calls run on pool threads, so messages sent together may have been saved out of
        // order; the server's id and time put the open conversation back in the order they were sent.
        if (new ChatSessionMinimal(message.chatType, message.receiver).equals(activeSession)) {
            publishMessageList(message.chatType, message.receiver);
        }
        publish("send_msg_done", message);
        publishSessionUpdate(message.chatType, message.receiver);
    }

    /**
     * The server refused the message; errorMsg is its text for the user.
     */
    public void onSendMessageFailed(String clientMsgId, String errorMsg) {
        markMessageFailed(clientMsgId, errorMsg);
    }

    /**
     * Runs on dbQueue. A null errorMsg fails the message without a text.
     */
    public void markMessageFailed(String clientMsgId, String errorMsg) {
        if (!isLoggedIn()) {
            return;
        }
        ChatMessage message = dao.queryChatMessage(clientMsgId);
        if (message == null) {
            return;
        }
        message.state = MessageConstant.MessageState.FAILED;
        if (!TextUtils.isEmpty(errorMsg)) {
            message.setExtendedContentMember(ChatMessage.ERROR_MESSAGE, errorMsg);
        }
        dao.updateChatMessageStateAndExtendedContent(clientMsgId, message.state,
                MessageTypeConverters.objectToString(message.getExtendedContent()));
        publish("send_msg_done", message);
    }

    /**
     * Sets the session's summary and timestamp (neither is stored) from its latest message.
     */
    public void refreshSessionSummary(ChatSession session) {
        if (!isLoggedIn()) {
            return;
        }
        ChatMessage last = null;
        for (ChatMessage message : dao.queryChatMessageList(session.chatType, session.receiver)) {
            if (last == null || message.timestamp > last.timestamp) {
                last = message;
            }
        }
        if (last != null && last.getMsgContent() != null) {
            ChatMessage.Content content = last.getMsgContentAs();
            session.summary = content.getSummary();
            session.timestamp = last.timestamp;
        }
    }

    /**
     * Saves a session the server described. The unread count is kept locally, so a stored count
     * wins over the server's; the session open on screen has none.
     */
    public void saveSession(ChatSession session) {
        if (!isLoggedIn()) {
            return;
        }
        ChatSession stored = dao.queryChatSession(session.chatType, session.receiver);
        if (isActive(session)) {
            session.unreadMsgCount = 0;
        } else if (stored != null) {
            session.unreadMsgCount = stored.unreadMsgCount;
        }
        dao.saveOrReplaceChatSession(session);
    }

    public void release() {
        dbQueue.post(this::closeDatabase);
    }

    // ---------- Database

    private void openDatabase(long uid) {
        if (database != null && userId == uid) {
            return;
        }
        closeDatabase();
        userId = uid;
        database = MessageDatabase.create(service, uid);
        dao = database.getImDao();
        Logger2.info("message database opened for user %d", uid);

        resendStalledMessages();

        // With no stored cursor the server sends the full state (sessions with their messages),
        // otherwise only what came after the cursor.
        SyncSeqId syncSeqId = dao.queryChatMessageSync();
        publish("remote_req_sync_msg", syncSeqId == null
                ? new SyncMessageRequest(0, true)
                : new SyncMessageRequest(syncSeqId.seqId, false));
    }

    private void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
            dao = null;
            Logger2.info("message database closed for user %d", userId);
        }
    }

    private boolean isLoggedIn() {
        if (dao == null) {
            Logger2.warn("no user logged in, the message database is closed");
            return false;
        }
        return true;
    }

    /**
     * Messages left sending past their timeout when the last run ended are sent again: through
     * Messenger, or by uploading first for a voice message whose file never reached OSS.
     */
    private void resendStalledMessages() {
        List<ChatMessage> stalled = dao.queryFailedPendingChatMessageList(MessageConstant.MessageState.PENDING,
                MessageConstant.SEND_MESSAGE_TIMEOUT, System.currentTimeMillis());
        for (ChatMessage message : stalled) {
            if (message.msgType == MessageConstant.MessageType.VOICE
                    && TextUtils.isEmpty(((ChatMessage.VoiceContent) message.getMsgContentAs()).url)) {
                uploadVoiceFile(message);
            } else {
                publish("remote_req_resend_msg", message);
            }
        }
    }

    // ---------- Outgoing messages

    /**
     * A new message is inserted and the conversation republished so the chat page shows it. A
     * resent one is already stored, and only goes back to sending without its old error text.
     */
    private void saveOutgoing(ChatMessage message) {
        message.state = MessageConstant.MessageState.PENDING;
        message.clearExtendedContentMember(ChatMessage.ERROR_MESSAGE);
        if (message.timestamp == 0) {
            message.timestamp = System.currentTimeMillis();
        }
        if (message.serverMsgId == 0) {
            message.serverMsgId = localMsgId.incrementAndGet();
        }
        long rowId = dao.saveOutgoingChatMessage(message);
        if (rowId == -1) {
            dao.updateChatMessageStateAndExtendedContent(message.clientMsgId, message.state,
                    MessageTypeConverters.objectToString(message.getExtendedContent()));
        } else {
            message.id = rowId;
            touchSession(message.chatType, message.receiver, 0);
        }
        publishMessageList(message.chatType, message.receiver);
        Runnable early = earlyAnswers.remove(message.clientMsgId);
        if (early != null) {
            early.run();
        }
    }

    private void uploadVoiceFile(ChatMessage message) {
        ChatMessage.VoiceContent voice = message.getMsgContentAs();
        if (!TextUtils.isEmpty(voice.url)) {
            // Uploaded on an earlier try; only the send is left.
            publish("voice_msg_file_uploaded", message);
            return;
        }
        if (voice.localFilePath == null || !new File(voice.localFilePath).exists()) {
            Logger2.error("voice file is missing: %s", voice.localFilePath);
            markMessageFailed(message.clientMsgId, null);
            return;
        }
        AudioInfo audio = new AudioInfo();
        audio.filePath = voice.localFilePath;
        new AudioUploadTask(audio, new OnAudioUploadListener() {
            @Override
            public void onUploadStart() {
            }

            @Override
            public void onUploadProgress(int percent) {
            }

            @Override
            public void onUploadCompleted(AudioInfo uploaded) {
                dbQueue.post(() -> onVoiceFileUploaded(message.clientMsgId, uploaded.voiceUrl));
            }

            @Override
            public void onUploadError(Throwable throwable) {
                dbQueue.post(() -> markMessageFailed(message.clientMsgId, null));
            }

            @Override
            public void onCancel() {
            }
        }).execute();
    }

    private void onVoiceFileUploaded(String clientMsgId, String url) {
        if (!isLoggedIn()) {
            return;
        }
        ChatMessage message = dao.queryChatMessage(clientMsgId);
        if (message == null) {
            return;
        }
        ChatMessage.VoiceContent voice = message.getMsgContentAs();
        message.setMsgContentAs(new ChatMessage.VoiceContent(url, voice.size, voice.duration,
                voice.recgText, voice.localFilePath));
        dao.updateChatMessageContentAndExtendedContent(MessageTypeConverters.elementToString(message.getMsgContent()),
                MessageTypeConverters.objectToString(message.getExtendedContent()), clientMsgId);
        publish("voice_msg_file_uploaded", message);
    }

    private void onRequestTimeout(String dataId) {
        String cmd = pendingRequests.remove(dataId);
        if (cmd == null) {
            return;
        }
        Logger2.warn("request timed out: %s, %s", cmd, dataId);
        if (!"sendMsg".equals(cmd) || !isLoggedIn()) {
            return;
        }
        ChatMessage message = dao.queryChatMessage(dataId);
        if (message == null || message.state != MessageConstant.MessageState.PENDING) {
            return;
        }
        dao.updateChatMessageState(dataId, MessageConstant.MessageState.FAILED);
        // The chat page marks the message failed on this code.
        publish("sendMsgResp", new ResponseMessage("sendMsgResp", dataId,
                MessageConstant.ErrorCode.TIMEOUT, null));
    }

    // ---------- Incoming messages

    /**
     * Stores the messages not stored yet, counts them as unread in their sessions and publishes
     * them per conversation, oldest first.
     */
    private void receive(List<ChatMessage> messages) {
        Map<ChatSessionMinimal, List<ChatMessage>> byConversation = new LinkedHashMap<>();
        for (ChatMessage message : storeIncomingMessages(messages)) {
            ChatSessionMinimal key = new ChatSessionMinimal(message.chatType, message.receiver);
            List<ChatMessage> list = byConversation.get(key);
            if (list == null) {
                list = new ArrayList<>();
                byConversation.put(key, list);
            }
            list.add(message);
        }
        for (Map.Entry<ChatSessionMinimal, List<ChatMessage>> entry : byConversation.entrySet()) {
            ChatSessionMinimal key = entry.getKey();
            ArrayList<ChatMessage> list = new ArrayList<>(entry.getValue());
            Collections.sort(list, (a, b) -> Long.compare(a.timestamp, b.timestamp));
            int unread = 0;
            for (ChatMessage message : list) {
                if (message.sender != userId) {
                    unread++;
                }
            }
            touchSession(key.chatType, key.receiver, isActive(key) ? 0 : unread);
            publish("new_msgs", list);
        }
    }

    /**
     * Returns the messages that were new. A message is filed under the other party of a one-to-one
     * chat, which is its receiver for messages this user sent and its sender otherwise.
     */
    private List<ChatMessage> storeIncomingMessages(List<ChatMessage> messages) {
        List<ChatMessage> fresh = new ArrayList<>();
        for (ChatMessage message : messages) {
            if (message.chatType == MessageConstant.ChatType.SINGLE && message.receiver == userId) {
                message.receiver = message.sender;
            }
            if (TextUtils.isEmpty(message.clientMsgId)) {
                message.clientMsgId = "msg_" + message.chatType + "_" + message.receiver + "_" + message.serverMsgId;
            }
            if (dao.queryChatMessage(message.clientMsgId) != null) {
                continue;
            }
            if (message.msgType == MessageConstant.MessageType.VOICE && message.sender != userId) {
                // The sender's file path means nothing on this device; the url is played instead.
                ChatMessage.VoiceContent voice = message.getMsgContentAs();
                message.setMsgContentAs(new ChatMessage.VoiceContent(voice.url, voice.size,
                        voice.duration, voice.recgText, null));
            }
            message.state = MessageConstant.MessageState.SYNCHRONIZED;
            fresh.add(message);
        }
        dao.saveIncomingChatMessageList(fresh);
        return fresh;
    }

    // ---------- Sessions

    /**
     * Adds unread messages to a stored session and publishes it refreshed. A session not stored
     * yet is kept as a bare row with its unread count, and its details are asked from the server;
     * the answer is published as new_sess.
     */
    private void touchSession(int chatType, long receiver, int unread) {
        if (dao.queryChatSession(chatType, receiver) == null) {
            ChatSession session = new ChatSession(chatType, receiver);
            session.unreadMsgCount = unread;
            dao.saveOrReplaceChatSession(session);
            publish("remote_req_query_sess", new ChatSessionMinimal(chatType, receiver));
            return;
        }
        if (unread > 0) {
            dao.updateChatSessionAndIncrementUnreadMsgCount(chatType, receiver, unread);
        }
        publishSessionUpdate(chatType, receiver);
    }

    private void publishSessionUpdate(int chatType, long receiver) {
        ChatSession session = dao.queryChatSession(chatType, receiver);
        if (session != null) {
            refreshSessionSummary(session);
            publish("update_sess", session);
        }
    }

    private ArrayList<ChatSession> loadSessionList() {
        ArrayList<ChatSession> sessions = new ArrayList<>(dao.queryChatSessionList());
        for (ChatSession session : sessions) {
            refreshSessionSummary(session);
        }
        // Newest first.
        Collections.sort(sessions);
        return sessions;
    }

    private boolean isActive(ChatSessionMinimal session) {
        return appInForeground && session.equals(activeSession);
    }

    // ---------- Publishing

    /**
     * The conversation newest first, which the chat page reverses. Unsent messages carry a local
     * time, so they are placed by time rather than by server id.
     */
    private void publishMessageList(int chatType, long receiver) {
        if (!isLoggedIn()) {
            return;
        }
        ArrayList<ChatMessage> messages = new ArrayList<>(dao.queryChatMessageList(chatType, receiver));
        Collections.sort(messages, (a, b) -> Long.compare(b.timestamp, a.timestamp));
        publish("msg_list", messages);
    }

    private static void publish(String tag, Object data) {
        IPCRemoteMessenger.getInstance().send(tag, data, 2);
    }
}
