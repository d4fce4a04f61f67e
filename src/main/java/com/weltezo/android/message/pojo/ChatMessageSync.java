/*
 * Holds one message sync result. It has a sync type, a sequence ID, a flat list of new messages
 * and a list of sessions. Each session is a ChatSessionExt, a ChatSession that can also carry its
 * own message list.
 */
package com.weltezo.android.message.pojo;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;

import java.util.List;

public class ChatMessageSync {
    /**
     * MessageConstant.SyncType defines 1 for a full sync and 2 for an incremental one.
     */
    public long syncType;               // type of synchronization
    public long seqId;
    public List<ChatMessage> msgList;   // list of new chat messages
    public List<ChatSessionExt> sessionList;

    @Override
    public String toString() {
        return "ChatMessageSync{" +
                "syncType=" + syncType +
                ", seqId=" + seqId +
                ", sessionList=" + sessionList +
                '}';
    }

    public static class ChatSessionExt extends ChatSession {
        public List<ChatMessage> msgList;

        public ChatSessionExt(int chatType, long receiver) {
            super(chatType, receiver);
        }

        /**
         * Copies chatType and receiver through the other constructor, then copies each listed
         * session field. msgList is not copied and stays null after this constructor.
         */
        public ChatSessionExt(ChatSession session) {
            this(session.chatType, session.receiver);
            this.name = session.name;
            this.icon = session.icon;
            this.expireTime = session.expireTime;
            this.style = session.style;
            this.unreadMsgCount = session.unreadMsgCount;
            this.flags = session.flags;
            this.properties = session.properties;
            this.timestamp = session.timestamp;
            this.summary = session.summary;
        }

        /**
         * Prints only msgList, so the inherited session fields do not appear in the output.
         */
        @Override
        public String toString() {
            return "ChatSessionExt{" +
                    "msgList=" + msgList +
                    '}';
        }
    }
}
