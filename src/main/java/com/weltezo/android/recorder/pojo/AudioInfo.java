/*
 * Carries everything known about one recording: metadata such as title, tag and publish type, the
 * audio format, the silent clip list, local file paths and remote URLs. It is passed between
 * components as a Parcelable, prints all of its fields through toString, and copy makes a new
 * instance holding the same field values.
 */
package com.weltezo.android.recorder.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class AudioInfo implements Parcelable {

    public String title;
    public String voiceUrl;
    public String recognitionText;
    public int voiceSize; //文件大小
    public int voiceDuration; //音频时长
    public long bgMusicId; // 背景音乐id
    public long voiceTuningId;  //变声 id
    public long tagId;  //标签 id
    public String tagName;  //标签 title
    public int publishType;  //发布类型
    public int sampleRate;  //采样率
    public int channels;  //采样通道数
    public int sampleBit;  //采样大小
    /**
     * May be null; writeTypedList and createTypedArrayList carry a null list across a Parcel as
     * null.
     */
    public List<AudioClipInfo> clipInfos;  //音频静音区间
    public String filePath; //原始录音文件
    public String effectFilePath; //混音、变声之后的文件
    public String bgMusicUrl; //背景音乐地址


    public AudioInfo() {
    }

    /**
     * The read order must match writeToParcel field for field, since a Parcel holds no field
     * names; a missing or reordered read shifts every later value.
     */
    protected AudioInfo(Parcel in) {
        this.title = in.readString();
        this.voiceUrl = in.readString();
        this.recognitionText = in.readString();
        this.voiceSize = in.readInt();
        this.voiceDuration = in.readInt();
        this.bgMusicId = in.readLong();
        this.voiceTuningId = in.readLong();
        this.tagId = in.readLong();
        this.tagName = in.readString();
        this.publishType = in.readInt();
        this.sampleRate = in.readInt();
        this.channels = in.readInt();
        this.sampleBit = in.readInt();
        // Each element is rebuilt through AudioClipInfo.CREATOR, which reads the five clip fields
        // in their written order.
        this.clipInfos = in.createTypedArrayList(AudioClipInfo.CREATOR);
        this.filePath = in.readString();
        this.effectFilePath = in.readString();
        this.bgMusicUrl = in.readString();
    }

    /**
     * Used by Android to rebuild AudioInfo objects from a Parcel, for example when one is passed
     * in a Bundle or Intent.
     */
    public static final Creator<AudioInfo> CREATOR = new Creator<AudioInfo>() {
        @Override
        public AudioInfo createFromParcel(Parcel in) {
            return new AudioInfo(in);
        }

        @Override
        public AudioInfo[] newArray(int size) {
            return new AudioInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.voiceUrl);
        dest.writeString(this.recognitionText);
        dest.writeInt(this.voiceSize);
        dest.writeInt(this.voiceDuration);
        dest.writeLong(this.bgMusicId);
        dest.writeLong(this.voiceTuningId);
        dest.writeLong(this.tagId);
        dest.writeString(this.tagName);
        dest.writeInt(this.publishType);
        dest.writeInt(this.sampleRate);
        dest.writeInt(this.channels);
        dest.writeInt(this.sampleBit);
        // Each clip is written through its own writeToParcel.
        dest.writeTypedList(this.clipInfos);
        dest.writeString(this.filePath);
        dest.writeString(this.effectFilePath);
        dest.writeString(this.bgMusicUrl);
    }

    @Override
    public String toString() {
        // AudioClipInfo defines no toString, so clipInfos prints each clip as a class name with a
        // hash code rather than its times.
        return "AudioInfo{" +
                "title='" + title + '\'' +
                ", voiceUrl='" + voiceUrl + '\'' +
                ", recognitionText='" + recognitionText + '\'' +
                ", voiceSize=" + voiceSize +
                ", voiceDuration=" + voiceDuration +
                ", bgMusicId=" + bgMusicId +
                ", bgMusicUrl='" + bgMusicUrl + '\'' +
                ", voiceTuningId=" + voiceTuningId +
                ", tagId=" + tagId +
                ", tagName=" + tagName +
                ", publishType=" + publishType +
                ", sampleRate=" + sampleRate +
                ", channels=" + channels +
                ", sampleBit=" + sampleBit +
                ", clipInfos=" + clipInfos +
                ", filePath='" + filePath + '\'' +
                ", effectFilePath='" + effectFilePath + '\'' +
                '}';
    }

    /**
     * The copy is shallow: both objects share the same clipInfos list and clip objects, so
     * changing a clip through one is seen through the other; the other fields are primitives or
     * immutable Strings.
     */
    public AudioInfo copy() {
        AudioInfo audioInfo = new AudioInfo();

        audioInfo.title = title;
        audioInfo.voiceUrl = voiceUrl;
        audioInfo.recognitionText = recognitionText;
        audioInfo.voiceSize = voiceSize;
        audioInfo.voiceDuration = voiceDuration;
        audioInfo.bgMusicId = bgMusicId;

        audioInfo.voiceTuningId = voiceTuningId;
        audioInfo.tagId = tagId;
        audioInfo.tagName = tagName;
        audioInfo.publishType = publishType;
        audioInfo.sampleRate = sampleRate;

        audioInfo.channels = channels;
        audioInfo.sampleBit = sampleBit;
        audioInfo.clipInfos = clipInfos;
        audioInfo.filePath = filePath;
        audioInfo.effectFilePath = effectFilePath;
        audioInfo.bgMusicUrl = bgMusicUrl;
        return audioInfo;
    }

}
