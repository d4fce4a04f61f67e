/*
 * Maps a chat message to a Room row in chat_message and to Gson JSON, with clientMsgId unique and
 * the (chatType, receiver, serverMsgId) triple unique. The raw JSON body in msgContent is turned
 * into a typed Content object chosen by msgType and cached in msgContentObject. That cache is
 * neither stored nor parcelled, so getMsgContentAs rebuilds it lazily. A separate JSON object,
 * extendedContent, holds optional extras read and written through typed ExtendedContentKey
 * constants. Two messages are equal when they share a non-empty clientMsgId.
 */
package com.weltezo.android.message.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.weltezo.android.common.gson.ExcludeField;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.message.db.MessageTypeConverters;
import com.weltezo.android.recorder.pojo.AudioInfo;

/**
 * 消息表
 */
@Entity(tableName = "chat_message",
        indices = {
                @Index(value = "clientMsgId", unique = true),
                @Index(value = {"chatType", "receiver", "serverMsgId"}, unique = true)
        })
public class ChatMessage implements Parcelable {

    /**
     * 聊天消息扩展内容定义
     */
    public static class ExtendedContentKey<T> {
        public final String key;
        public final Class<T> cls;

        /**
         * Pairs a JSON member name inside extendedContent with the class Gson converts it to and
         * from, so callers get a typed value without casting.
         */
        public ExtendedContentKey(String key, Class<T> cls) {
            this.key = key;
            this.cls = cls;
        }
    }

    /**
     * 录音信息
     */
    public static final ExtendedContentKey<AudioInfo> AUDIO_INFO = new ExtendedContentKey<>("audioInfo", AudioInfo.class);

    /**
     * 错误信息
     */
    public static final ExtendedContentKey<String> ERROR_MESSAGE = new ExtendedContentKey<>("errorMsg", String.class);

    /**
     * 消息ID
     */
    @PrimaryKey(autoGenerate = true)
    public long id;

    /**
     * 会话类型
     */
    public int chatType;

    /**
     * 客户端消息ID
     */
    @NonNull
    public String clientMsgId = "";

    /**
     * 服务端消息ID
     */
    @SerializedName("msgId")
    @ExcludeField
    public long serverMsgId;

    /**
     * 发送者ID
     */
    public long sender;

    /**
     * 接收者ID
     */
    public long receiver;

    /**
     * 消息类型
     */
    public int msgType;

    /**
     * 消息内容
     */
    private JsonElement msgContent;

    /**
     * 状态
     */
    @ExcludeField
    public int state;

    /**
     * 位标志
     */
    public int flags;

    /**
     * 创建时间
     */
    @SerializedName("createTime")
    public long timestamp;

    /**
     * 扩展内容
     */
    private JsonObject extendedContent;

    /**
     * 已解释的消息内容
     */
    @Ignore
    @ExcludeField
    private Object msgContentObject;

    // Room and Gson can build messages through this constructor, and the content object then stays
    // unparsed until getMsgContentAs is called.
    public ChatMessage() {
    }

    // Reads fields in exactly the order writeToParcel writes them; a change on one side must be
    // made on the other, or every later field shifts. JSON parts travel as strings rebuilt through
    // MessageTypeConverters, and msgContentObject is left null for lazy parsing.
    protected ChatMessage(Parcel in) {
        id = in.readLong();
        chatType = in.readInt();
        clientMsgId = in.readString();
        serverMsgId = in.readLong();
        sender = in.readLong();
        receiver = in.readLong();
        msgType = in.readInt();
        msgContent = MessageTypeConverters.stringToElement(in.readString());
        state = in.readInt();
        flags = in.readInt();
        timestamp = in.readLong();
        extendedContent = MessageTypeConverters.stringToObject(in.readString());
    }

    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    // Parses at once using the current msgType, so msgType must already hold the matching type;
    // the parsed object is cached, and getMsgContentAs will not reparse it later.
    public void setMsgContent(JsonElement msgContent) {
        this.msgContent = msgContent;
        // 解释消息内容
        parseMsgContent();
    }

    public JsonElement getMsgContent() {
        return msgContent;
    }

    @SuppressWarnings("unchecked")
    public <T extends Content> void setMsgContentAs(T msgContentObject) {
        // Keeps the given object as the cached content and derives both stored fields from it: for
        // example TextContent("hi") gives msgContent {"text":"hi"} and msgType 1.
        this.msgContentObject = msgContentObject;
        msgContent = new Gson().toJsonTree(msgContentObject);
        msgType = msgContentObject.getMessageType();
    }

    @SuppressWarnings("unchecked")
    public <T extends Content> T getMsgContentAs() {
        // Fails fast when there is no JSON body to parse, instead of returning a placeholder.
        if (msgContent == null) {
            throw new IllegalStateException("msgContent is null");
        }
        // Messages filled by Gson or read from a Parcel reach here with only msgContent set, so
        // the first call parses and caches.
        if (msgContentObject == null) {
            parseMsgContent();
        }
        // parseMsgContent already sets UnknownContent for unlisted types, so this catches only a
        // null result from Gson, such as a JSON null body; this placeholder's summary is empty
        // rather than the upgrade prompt.
        if (msgContentObject == null) {
            // 对于无法识别的消息内容，赋予空消息内容
            msgContentObject = new UnknownContent("");
        }
        return (T) msgContentObject;
    }

    /**
     * 转换成消息内容
     */
    private void parseMsgContent() {
        // Chooses the content class from msgType: msgType 2 gives a VoiceContent filled from the
        // JSON, while an unlisted type such as 7 is logged and becomes an UnknownContent whose
        // summary is the upgrade prompt.
        switch (msgType) {
            case 1:
                msgContentObject = new Gson().fromJson(msgContent, TextContent.class);
                break;
            case 100:
                msgContentObject = new Gson().fromJson(msgContent, TextContent.class);
                break;
            case 2:
                msgContentObject = new Gson().fromJson(msgContent, VoiceContent.class);
                break;
            default:
                Logger2.warn("invalid msg type: %d", msgType);
                msgContentObject = new UnknownContent();
        }
    }

    public void setExtendedContent(JsonObject extendedContent) {
        this.extendedContent = extendedContent;
    }

    public JsonObject getExtendedContent() {
        return extendedContent;
    }

    /**
     * One message is one clientMsgId, whichever copy of it the message service last published: the
     * chat page finds the message a voice playback holds in a list published since.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // A null or empty clientMsgId makes a message equal only to itself, so messages without an
        // id never match each other.
        return obj instanceof ChatMessage && clientMsgId != null && !clientMsgId.isEmpty()
                && clientMsgId.equals(((ChatMessage) obj).clientMsgId);
    }

    @Override
    public int hashCode() {
        // Follows the same rule as equals: messages without a clientMsgId fall back to identity
        // hashing, which keeps hash-based collections consistent with equals.
        return clientMsgId == null || clientMsgId.isEmpty() ? System.identityHashCode(this) : clientMsgId.hashCode();
    }

    // 对于自定义数据，提供扩展读写器，方便获取特定类型的内容。

    public <T> T getExtendedContentMember(ExtendedContentKey<T> info) {
        // Returns null when there is no extended content or the key is absent; otherwise Gson
        // converts the stored element to info.cls, so AUDIO_INFO yields an AudioInfo.
        T result = null;
        if (extendedContent != null) {
            JsonElement element = extendedContent.get(info.key);
            if (element != null) {
                result = new Gson().fromJson(element, info.cls);
            }
        }
        return result;
    }

    public <T> void setExtendedContentMember(ExtendedContentKey<T> info, T object) {
        // The container is made on first write, so a message that had no extras can still take
        // one.
        if (extendedContent == null) {
            // 重新创建扩展内容
            extendedContent = new JsonObject();
        }
        // JsonObject.add replaces any earlier value under the same key, so each key holds a single
        // value.
        extendedContent.add(info.key, new Gson().toJsonTree(object));
    }

    public <T> void clearExtendedContentMember(ExtendedContentKey<T> info) {
        if (extendedContent != null) {
            extendedContent.remove(info.key);
        }
    }

    // Common shape of every parsed body: a text summary and the msgType number that
    // setMsgContentAs writes back into the message.
    public interface Content {
        String getSummary();
        int getMessageType();
    }

    // Placeholder for bodies this code cannot parse; it reports type 9999, and with no message its
    // summary is the fixed upgrade prompt.
    public static class UnknownContent implements Content {
        private String mMessage;

        public UnknownContent() {
        }

        public UnknownContent(String message) {
            this.mMessage = message;
        }

        @Override
        public String getSummary() {
            if (mMessage == null) {
                return "版本太低，升级新版查看此信息。";
            } else {
                return mMessage;
            }
        }

        @Override
        public int getMessageType() {
            return 9999;
        }
    }

    public static class TextContent implements Content {
        public final String text;

        public TextContent(String text) {
            this.text = text;
        }

        @Override
        public String getSummary() {
            return text;
        }

        @Override
        public int getMessageType() {
            return 1;
        }
    }

    // Body of msgType 2; its summary is a fixed voice-message label rather than any of its fields.
    public static class VoiceContent implements Content {
        public final String url;
        public final int size;
        public final int duration;
        public final String recgText;

        public final String localFilePath;

        public VoiceContent(String url, int size, int duration, String recgText, String localFilePath) {
            this.url = url;
            this.size = size;
            this.duration = duration;
            this.recgText = recgText;
            this.localFilePath = localFilePath;
        }

        @Override
        public int getMessageType() {
            return 2;
        }

        @Override
        public String getSummary() {
            return "[语音消息]";
        }
    }

    public static class SystemMessageContent implements Content {

        public final String text;

        public SystemMessageContent(String text) {
            this.text = text;
        }

        @Override
        public String getSummary() {
            return text;
        }

        @Override
        public int getMessageType() {
            return 100;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the same order the Parcel constructor reads; this.flags is the message's own
        // bit field, not the parcel flags parameter.
        dest.writeLong(id);
        dest.writeInt(chatType);
        dest.writeString(clientMsgId);
        dest.writeLong(serverMsgId);
        dest.writeLong(sender);
        dest.writeLong(receiver);
        dest.writeInt(msgType);
        dest.writeString(MessageTypeConverters.elementToString(msgContent));
        dest.writeInt(state);
        dest.writeInt(this.flags);
        dest.writeLong(timestamp);
        dest.writeString(MessageTypeConverters.objectToString(extendedContent));
    }

    @Override
    public String toString() {
        return "ChatMessage{" +
                "id=" + id +
                ", chatType=" + chatType +
                ", clientMsgId='" + clientMsgId + '\'' +
                ", serverMsgId=" + serverMsgId +
                ", sender=" + sender +
                ", receiver=" + receiver +
                ", msgType=" + msgType +
                ", msgContent=" + msgContent +
                ", state=" + state +
                ", flags=" + flags +
                ", timestamp=" + timestamp +
                ", extendedContent=" + extendedContent +
                '}';
    }
}
