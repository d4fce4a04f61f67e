/*
 * Holds a login from an external social account (provider code, open id and access token) and
 * passes it between components as a Parcelable. It writes an int then two strings, in the order
 * the Parcel constructor reads them back. isDataMatch reports whether both strings are present.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SocialInfo implements Parcelable {

    @Type
    public int openType;
    public String openId;
    public String accessToken;

    /**
     * True only when openId and accessToken are both non-null and non-empty. openType is not
     * checked, so a code outside Type still passes.
     */
    public boolean isDataMatch() {
        return !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken);
    }

    /**
     * Stores the arguments as given. Emptiness is only judged later by isDataMatch.
     */
    public SocialInfo(int openType, String openId, String accessToken) {
        this.openId = openId;
        this.accessToken = accessToken;
        this.openType = openType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.openType);
        dest.writeString(this.openId);
        dest.writeString(this.accessToken);
    }

    protected SocialInfo(Parcel in) {
        this.openType = in.readInt();
        this.openId = in.readString();
        this.accessToken = in.readString();
    }

    public static final Creator<SocialInfo> CREATOR = new Creator<SocialInfo>() {
        @Override
        public SocialInfo createFromParcel(Parcel source) {
            return new SocialInfo(source);
        }

        @Override
        public SocialInfo[] newArray(int size) {
            return new SocialInfo[size];
        }
    };

    @Override
    public String toString() {
        return "SocialInfo{" +
                "openType=" + openType +
                ", openId='" + openId + '\'' +
                ", accessToken='" + accessToken + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Source-only codes for openType, so the annotation is not kept at runtime and does not limit
     * the stored value.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int WECHAT = 1;
        int QQ = 2;
        int WEIBO = 3;
    }
}
