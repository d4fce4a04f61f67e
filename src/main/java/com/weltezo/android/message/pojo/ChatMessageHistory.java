package com.weltezo.android.message.pojo;

import com.weltezo.android.message.db.entity.ChatMessage;

import java.util.List;

/**
 * One batch of history messages, plus a flag saying whether older ones remain.
 */
public class ChatMessageHistory {
    public List<ChatMessage> msgList;      // list of chat messages
    public boolean hasMore;  // whether there are more history chat messages
}
