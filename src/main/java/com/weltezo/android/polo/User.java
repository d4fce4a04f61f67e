/*
 * Models a user profile passed between components as a Parcelable, with writeToParcel and the
 * Parcel constructor sharing a nine-field order. Getters supply display fallbacks: a fixed
 * placeholder for an empty nickname, and a string resource for an empty description, read through
 * the app-wide context.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class User implements Parcelable {
    /**
     * 0 - 未知, 1 - 男，2 - 女
     */
    @Gender
    public int gender;
    public long userId;
    public int audioId;
    public int maskId;
    public String displayId;
    public String nickName;
    public String session;
    public String desc;
    public String birth;

    @Override
    public String toString() {
        return "User{" +
                "displayId='" + displayId + '\'' +
                ", nickName='" + nickName + '\'' +
                ", birth='" + birth + '\'' +
                ", gender='" + gender + '\'' +
                ", userId='" + userId + '\'' +
                ", maskId='" + maskId + '\'' +
                ", desc='" + desc + '\'' +
                ", audioId='" + audioId + '\'' +
                ", session='" + session + '\'' +
                '}';
    }

    /**
     * A null or empty nickName returns the literal placeholder, so this getter never returns null
     * or "".
     */
    public String getNickName() {
        if (TextUtils.isEmpty(nickName)) {
            return "####";
        }
        return nickName;
    }

    /**
     * The fallback is read through AppContext.getContext(), so that context must be available
     * whenever desc is null or empty.
     */
    public String getDesc() {
        String res;
        if (TextUtils.isEmpty(desc)) {
            res = AppContext.getContext().getString(R.string.user_desc_null);
        } else {
            // Turns each backslash that sits right before a line break into just the line break.
            // For example, "a\\" plus newline plus "b" becomes "a" plus newline plus "b". Other
            // backslashes stay.
            res = desc.replace("\\\n", "\n");
        }

        return res;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is displayId, nickName, birth, gender, userId, maskId, desc, audioId, session. The
        // Parcel constructor must read in exactly this sequence, with userId as a long.
        dest.writeString(this.displayId);
        dest.writeString(this.nickName);
        dest.writeString(this.birth);
        dest.writeInt(this.gender);
        dest.writeLong(this.userId);
        dest.writeInt(this.maskId);
        dest.writeString(this.desc);
        dest.writeInt(this.audioId);
        dest.writeString(this.session);
    }

    /**
     * Leaves gender at 0, which matches neither MALE nor FEMALE and is the unknown code in the
     * field comment.
     */
    public User() {
    }

    protected User(Parcel in) {
        this.displayId = in.readString();
        this.nickName = in.readString();
        this.birth = in.readString();
        this.gender = in.readInt();
        this.userId = in.readLong();
        this.maskId = in.readInt();
        this.desc = in.readString();
        this.audioId = in.readInt();
        this.session = in.readString();

    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * Has no constant for 0, so the unknown gender is a bare 0.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Gender {
        int MALE = 1;
        int FEMALE = 2;
    }
}
