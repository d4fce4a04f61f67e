/*
 * Declares the calls the remote message service accepts: login and logout, foreground state,
 * session and message queries, saving or uploading outgoing messages, choosing the active session,
 * deleting a session with its messages, and reporting the result of a pending request.
 */
package com.weltezo.android.message.service.ipc;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.polo.User;

public interface IRemoteMessageService {
    void login(User user);

    void logout();

    void setAppIsInForeground(boolean inForeground);

    void queryChatSessionList();

    void queryChatMessageList(ChatSessionMinimal chatSession);

    void saveOutgoingChatMessage(ChatMessage message);

    void uploadVoiceFileAndSendChatMessage(ChatMessage message);

    void setActiveChatSession(ChatSessionMinimal activeSession);

    void deleteChatSessionAndMessages(int sessionType, long targetId);

    void notifyPendingRequest(String dataId, String errorCode);
}
