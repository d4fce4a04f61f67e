/*
 * Models a post that is both a Parcelable and an IPlayable audio item. The Parcel constructor and
 * writeToParcel share one field order, with hashtags sent as a Parcelable array. Playback state,
 * parent, replierMarkList and size are not written, so a copy made through CREATOR starts with
 * them at their defaults.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;

import com.weltezo.android.player.IPlayable;

import java.util.ArrayList;
import java.util.List;

public class ShuoshuoInfo implements Parcelable, IPlayable {

    /**
     * Leaves every field at its default except mPlayState, whose initializer sets 2 (reset) in
     * either constructor.
     */
    public ShuoshuoInfo() {
    }

    /**
     * Not written to a parcel, so it is null on any copy rebuilt through CREATOR.
     */
    public Object parent;
    public int publishId;

    public String title;
    public String text;

    public long createTime;
    public User userInfo;
    public long duration;
    public String audioURL;

    public int publishType;//publishType 1私密说说 10全站说说 11全站跟帖
    public String bgMusicId;
    public int emotionId;
    public List<HashTagInfo> hashTagInfo;

    public int replyNum;
    public List<Integer> replierMarkList;// 回复的用户列表
    public String shareUrl;
    public int size;

    /**
     * Reads in writeToParcel's order, with publishType before replyNum and bgMusicId before
     * emotionId. Any new field must be added at the same spot on both sides.
     */
    protected ShuoshuoInfo(Parcel in) {
        publishId = in.readInt();

        title = in.readString();
        text = in.readString();
        createTime = in.readLong();
        duration = in.readLong();
        audioURL = in.readString();
        publishType = in.readInt();
        replyNum = in.readInt();

        bgMusicId = in.readString();
        emotionId = in.readInt();

        // The list is non-null after this constructor even for an empty array, so hashTagId()
        // returns -1 instead of throwing.
        hashTagInfo = new ArrayList<>();
        Parcelable[] arr = in.readParcelableArray(HashTagInfo.class.getClassLoader());
        if (arr != null) {
            for (Parcelable parcelable : arr) {
                // The cast holds because writeToParcel only puts HashTagInfo objects into the
                // array.
                hashTagInfo.add((HashTagInfo) parcelable);
            }
        }
        userInfo = in.readParcelable(User.class.getClassLoader());
        shareUrl = in.readString();
    }

    /**
     * Null becomes "", so callers can concatenate or measure without a null check.
     */
    public String title() {
        return title == null ? "" : title;
    }

    public String text() {
        return text == null ? "" : text;
    }

    /**
     * Returns the first tag's id, or -1 when the list is null or empty. For example, tags
     * (7,"a"),(9,"b") give 7.
     */
    public int hashTagId() {
        return hashTagInfo != null && !hashTagInfo.isEmpty() ? hashTagInfo.get(0).id : -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(publishId);

        dest.writeString(title);
        dest.writeString(text);
        dest.writeLong(createTime);
        dest.writeLong(duration);
        dest.writeString(audioURL);
        dest.writeInt(publishType);
        dest.writeInt(replyNum);
        dest.writeString(bgMusicId);
        dest.writeInt(emotionId);

        // A null list is written as a zero-length array, so after a round trip it comes back as an
        // empty list, not null.
        HashTagInfo[] hashTagInfoArr = new HashTagInfo[hashTagInfo == null ? 0 : hashTagInfo.size()];
        if (hashTagInfo != null) {
            hashTagInfo.toArray(hashTagInfoArr);
        }
        dest.writeParcelableArray(hashTagInfoArr, flags);
        dest.writeParcelable(userInfo, flags);
        dest.writeString(shareUrl);
    }

    /**
     * Tag id and name, parcelled as int then string in both directions.
     */
    public static class HashTagInfo implements Parcelable {
        public int id;
        public String name;

        public HashTagInfo() {
        }

        public HashTagInfo(int id, String name) {
            this.id = id;
            this.name = name;
        }

        public HashTagInfo(Parcel in) {
            id = in.readInt();
            name = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<HashTagInfo> CREATOR = new Creator<HashTagInfo>() {
            @Override
            public HashTagInfo createFromParcel(Parcel in) {
                return new HashTagInfo(in);
            }

            @Override
            public HashTagInfo[] newArray(int size) {
                return new HashTagInfo[size];
            }
        };

    }

    public static final Creator<ShuoshuoInfo> CREATOR = new Creator<ShuoshuoInfo>() {
        @Override
        public ShuoshuoInfo createFromParcel(Parcel in) {
            return new ShuoshuoInfo(in);
        }

        @Override
        public ShuoshuoInfo[] newArray(int size) {
            return new ShuoshuoInfo[size];
        }
    };


    /*---------------------------------  IPlayable interface implementation ---------------------------------*/
    // 1: playing, 0: not playing, 2: reset
    public int mPlayState = 2;

    /**
     * Playback position reported through progress(). reset() puts it back to 0, and it is not
     * parcelled.
     */
    public int audioProgress;

    @Override
    public void reset() {
        // State 2 is distinct from 0: playing(false) gives 0, while only reset() restores 2 and
        // clears progress.
        mPlayState = 2;
        audioProgress = 0;
    }

    @Override
    public int getPlayState() {
        return mPlayState;
    }

    @Override
    public boolean playing() {
        return mPlayState == 1;
    }

    @Override
    public void playing(boolean isPlays) {
        mPlayState = isPlays ? 1 : 0;
    }

    @Override
    public int progress() {
        return audioProgress;
    }

    @Override
    public void progress(int progress) {
        audioProgress = progress;
    }

    @Override
    public long duration() {
        return duration;
    }

    /**
     * Writes the same duration field that is parcelled, so a length set by the player survives a
     * round trip.
     */
    @Override
    public void duration(long duration) {
        this.duration = duration;
    }

    /**
     * Returns one fixed tag for every instance, whatever the post.
     */
    @Override
    public String name() {
        return "speak_play";
    }

    @Override
    public String url() {
        return audioURL;
    }

    /**
     * Uses the audio URL as identity, so posts sharing an audioURL share a play id, and it is null
     * when audioURL is null.
     */
    @Override
    public String playId() {
        return audioURL;
    }


}
