/*
 * Holds just the (chatType, receiver) primary key of chat_session, so a session row can be
 * addressed without its other columns. Equality and hashing use only this pair, and it is
 * parcelled as an int, then a long.
 */
package com.weltezo.android.message.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;
import androidx.room.Entity;
import androidx.room.Ignore;

import java.util.Objects;

/**
 * 会话表（缩减版）
 */
@Entity(tableName = "chat_session",
        primaryKeys = {"chatType", "receiver"})
public class ChatSessionMinimal implements Parcelable {

    /**
     * 会话类型
     */
    public int chatType;

    /**
     * 接收者ID
     */
    public long receiver;

    @Ignore
    public ChatSessionMinimal(int chatType, long receiver) {
        this.chatType = chatType;
        this.receiver = receiver;
    }

    public ChatSessionMinimal() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.chatType);
        dest.writeLong(this.receiver);
    }

    protected ChatSessionMinimal(Parcel in) {
        this.chatType = in.readInt();
        this.receiver = in.readLong();
    }

    public static final Creator<ChatSessionMinimal> CREATOR = new Creator<ChatSessionMinimal>() {
        @Override
        public ChatSessionMinimal createFromParcel(Parcel source) {
            return new ChatSessionMinimal(source);
        }

        @Override
        public ChatSessionMinimal[] newArray(int size) {
            return new ChatSessionMinimal[size];
        }
    };

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal keys land in the same bucket.
        return Objects.hash((long) chatType, receiver);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Subclass fields are not compared, so a ChatSession equals a ChatSessionMinimal or
        // another ChatSession with the same type and receiver.
        if (!(obj instanceof ChatSessionMinimal)) {
            return false;
        }

        ChatSessionMinimal other = (ChatSessionMinimal) obj;

        return other.receiver == receiver
                && other.chatType == chatType;
    }
}
