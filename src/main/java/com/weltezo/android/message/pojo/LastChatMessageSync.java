/*
 * Immutable record tying one chat, given by chat type and receiver, to one message ID.
 */
package com.weltezo.android.message.pojo;

// 按聊天会话同步的最后一条消息 ID
public class LastChatMessageSync {
    public final int chatType;
    public final long receiver;
    public final long msgId;

    public LastChatMessageSync(int chatType, long receiver, long msgId) {
        this.chatType = chatType;
        this.receiver = receiver;
        this.msgId = msgId;
    }
}
