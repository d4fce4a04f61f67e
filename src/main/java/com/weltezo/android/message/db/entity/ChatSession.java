/*
 * Extends the (chatType, receiver) key of ChatSessionMinimal into the full chat_session row with
 * display, expiry, style, unread count, flags and JSON properties. summary and timestamp are not
 * stored by Room but still travel through a Parcel, and sessions sort by timestamp, newest first.
 */
package com.weltezo.android.message.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.Entity;
import androidx.room.Ignore;

import com.google.gson.JsonElement;
import com.weltezo.android.message.db.MessageTypeConverters;

/**
 * 会话表
 */
@Entity(tableName = "chat_session",
        inheritSuperIndices = true)
public class ChatSession extends ChatSessionMinimal implements Comparable<ChatSession> {

    /**
     * 会话名称
     */
    public String name;

    /**
     * 会话图标
     */
    public String icon;

    /**
     * 会话摘要
     */
    @Ignore
    public String summary = "";

    /**
     * 有效期
     */
    public long expireTime;

    /**
     * 会话时间戳：用于会话列表排序
     */
    @Ignore
    public long timestamp;

    /**
     * 会话样式
     */
    public int style;

    /**
     * 未读消息数量
     */
    public int unreadMsgCount;

    /**
     * 位标志
     */
    public int flags;

    /**
     * 可扩展属性
     */
    public JsonElement properties;

    public ChatSession() {
    }

    /**
     * Room ignores this constructor and uses the no-arg one; this one fills only the key.
     */
    @Ignore
    public ChatSession(int chatType, long receiver) {
        super(chatType, receiver);
    }

    /**
     * Reads the key fields through the superclass first and then the rest, in the order
     * writeToParcel writes them, including the two unstored fields.
     */
    protected ChatSession(Parcel in) {
        super(in);
        name = in.readString();
        icon = in.readString();
        summary = in.readString();
        expireTime = in.readLong();
        style = in.readInt();
        unreadMsgCount = in.readInt();
        flags = in.readInt();
        properties = MessageTypeConverters.stringToElement(in.readString());
        timestamp = in.readLong();
    }

    public static final Creator<ChatSession> CREATOR = new Creator<ChatSession>() {
        @Override
        public ChatSession createFromParcel(Parcel in) {
            return new ChatSession(in);
        }

        @Override
        public ChatSession[] newArray(int size) {
            return new ChatSession[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeString(summary);
        dest.writeLong(expireTime);
        dest.writeInt(style);
        dest.writeInt(unreadMsgCount);
        dest.writeInt(this.flags);
        dest.writeString(MessageTypeConverters.elementToString(properties));
        dest.writeLong(timestamp);
    }

    /**
     * Comparing the other session's timestamp against this one reverses the order: a session at
     * 200 sorts before one at 100, and equal timestamps compare as 0.
     */
    @Override
    public int compareTo(ChatSession o) {
        return Long.compare(o.timestamp, this.timestamp);
    }
}
