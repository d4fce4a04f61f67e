/*
 * Parcelable wrapper that pairs a type code, defaulting to 1, with a ShuoshuoInfo entry so the
 * pair can be passed through a Parcel.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 推荐评论详情，可评论类型
 */
public class DiscoverShuoShuoInfo implements Parcelable {

    public int type = 1;
    public ShuoshuoInfo recEntity;

    public DiscoverShuoShuoInfo() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them, type first and then recEntity.
     * Changing one order without the other breaks the read.
     */
    protected DiscoverShuoShuoInfo(Parcel in) {
        type = in.readInt();
        recEntity = in.readParcelable(ShuoshuoInfo.class.getClassLoader());
    }

    public static final Creator<DiscoverShuoShuoInfo> CREATOR = new Creator<DiscoverShuoShuoInfo>() {
        @Override
        public DiscoverShuoShuoInfo createFromParcel(Parcel in) {
            return new DiscoverShuoShuoInfo(in);
        }

        @Override
        public DiscoverShuoShuoInfo[] newArray(int size) {
            return new DiscoverShuoShuoInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeParcelable(recEntity, flags);
    }
}
