/*
 * Carries a share's kind and link between Android components as a Parcelable. writeToParcel writes
 * the two fields in a fixed order, and the Parcel constructor reads them back in that same order.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ShareInfo implements Parcelable {

    /**
     * Source-only marker for the allowed mType values. It is dropped at compile time, so no
     * runtime check limits mType to these codes.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int SHUO = 1;       // 说说分享
    }

    @Type
    public int mType;
    public String shareUrl;

    public ShareInfo(int type, String shareUrl) {
        mType = type;
        this.shareUrl = shareUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Int then string, the order the Parcel constructor reads. Swapping either side would
        // misread every later field.
        dest.writeInt(this.mType);
        dest.writeString(this.shareUrl);
    }

    protected ShareInfo(Parcel in) {
        this.mType = in.readInt();
        this.shareUrl = in.readString();
    }

    public static final Creator<ShareInfo> CREATOR = new Creator<ShareInfo>() {
        @Override
        public ShareInfo createFromParcel(Parcel source) {
            return new ShareInfo(source);
        }

        @Override
        public ShareInfo[] newArray(int size) {
            return new ShareInfo[size];
        }
    };

    @Override
    public String toString() {
        return "ShareInfo{" +
                "mType=" + mType +
                ", shareUrl='" + shareUrl + '\'' +
                '}';
    }
}
