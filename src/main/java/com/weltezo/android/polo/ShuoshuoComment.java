/*
 * Moves one comment between components as a Parcelable. The comment has an author, text or a voice
 * link, a length and a time, and the constructor and writeToParcel share one field order.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;

public class ShuoshuoComment implements Parcelable {
    
    public int commentId;
    public int contentType;
    public User userInfo;
    public String text;
    public String voiceUrl;
    public long duration;
    public long commentTime;

    /**
     * Only constructor, so it is the path CREATOR uses. It reads two ints, the User, two strings,
     * then two longs, exactly as writeToParcel writes them.
     */
    protected ShuoshuoComment(Parcel in) {
        commentId = in.readInt();
        contentType = in.readInt();
        // The User class loader lets the nested Parcelable be found, and a null userInfo written
        // by writeToParcel comes back as null.
        userInfo = in.readParcelable(User.class.getClassLoader());
        text = in.readString();
        voiceUrl = in.readString();
        duration = in.readLong();
        commentTime = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(commentId);
        dest.writeInt(contentType);
        dest.writeParcelable(userInfo, flags);
        dest.writeString(text);
        dest.writeString(voiceUrl);
        dest.writeLong(duration);
        dest.writeLong(commentTime);
    }

    public static final Creator<ShuoshuoComment> CREATOR = new Creator<ShuoshuoComment>() {
        @Override
        public ShuoshuoComment createFromParcel(Parcel in) {
            return new ShuoshuoComment(in);
        }

        @Override
        public ShuoshuoComment[] newArray(int size) {
            return new ShuoshuoComment[size];
        }
    };
}
