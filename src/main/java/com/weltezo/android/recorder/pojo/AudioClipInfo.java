/*
 * Holds one interval of a recording as start and end times plus start and end byte offsets, with
 * an extra byte size, and travels between components as a Parcelable.
 */
package com.weltezo.android.recorder.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioClipInfo implements Parcelable {
    public long startTs;//起始时间
    public long endTs;//结束时间
    public int startPosInBytes;// 起始点，字节位置
    public int endPosInBytes;// 结束点，字节位置
    /**
     * 字节大小
     */
    public int byteSize;

    public AudioClipInfo() {
    }

    public AudioClipInfo(long startTs, long endTs, int startPosInBytes, int endPosInBytes) {
        this.startTs = startTs;
        this.endTs = endTs;
        this.startPosInBytes = startPosInBytes;
        this.endPosInBytes = endPosInBytes;
    }

    /**
     * Fields are read in the same order writeToParcel writes them; adding a field means changing
     * both in step.
     */
    protected AudioClipInfo(Parcel in) {
        this.startTs = in.readLong();
        this.endTs = in.readLong();
        this.startPosInBytes = in.readInt();
        this.endPosInBytes = in.readInt();
        this.byteSize = in.readInt();
    }

    public static final Creator<AudioClipInfo> CREATOR = new Creator<AudioClipInfo>() {
        @Override
        public AudioClipInfo createFromParcel(Parcel in) {
            return new AudioClipInfo(in);
        }

        @Override
        public AudioClipInfo[] newArray(int size) {
            return new AudioClipInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.startTs);
        dest.writeLong(this.endTs);
        dest.writeInt(this.startPosInBytes);
        dest.writeInt(this.endPosInBytes);
        dest.writeInt(this.byteSize);
    }

    /**
     * Uses the time fields, not the byte offsets, and goes negative if endTs is below startTs.
     */
    public long duration() {
        return this.endTs - this.startTs;
    }
}
