/*
 * Parcelable request holding a sequence ID and a flag for the first sync. It is written and read
 * as a long followed by one byte, in that order.
 */
package com.weltezo.android.message.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class SyncMessageRequest implements Parcelable {
    public final long seqId;
    public final boolean isFirst;

    public SyncMessageRequest(long seqId, boolean isFirst) {
        this.seqId = seqId;
        this.isFirst = isFirst;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.seqId);
        // The boolean is stored as a single byte, 1 or 0.
        dest.writeByte(this.isFirst ? (byte) 1 : (byte) 0);
    }

    protected SyncMessageRequest(Parcel in) {
        this.seqId = in.readLong();
        // Any nonzero byte reads back as true, so a parcel holding 1 gives isFirst true and 0
        // gives false.
        this.isFirst = in.readByte() != 0;
    }

    /**
     * Lets Android rebuild the request, or an array of them, from a Parcel.
     */
    public static final Parcelable.Creator<SyncMessageRequest> CREATOR = new Parcelable.Creator<SyncMessageRequest>() {
        @Override
        public SyncMessageRequest createFromParcel(Parcel source) {
            return new SyncMessageRequest(source);
        }

        @Override
        public SyncMessageRequest[] newArray(int size) {
            return new SyncMessageRequest[size];
        }
    };
}
