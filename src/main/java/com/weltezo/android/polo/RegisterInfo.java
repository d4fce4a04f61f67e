/*
 * Registration data for either a phone-and-code sign-up or a social-account sign-up, chosen by
 * type. It adds gender, mask and age choices, and validation methods that build on each other:
 * isBirthdayAndGenderValid requires isPhoneAndVerifyCodeValid. It is Parcelable so it can move
 * between screens.
 */
package com.weltezo.android.polo;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;

import com.weltezo.android.util.InputValidator;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RegisterInfo implements Parcelable {
    public String phone;
    public String code;
    public int gender;
    public int maskId;
    public int ageLabel;
    public SocialInfo socialInfo;

    /**
     * Source-retention IntDef, so only lint checks it; the parcel constructor accepts any int.
     */
    @IntDef({Type.PHONE, Type.SOCIAL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int PHONE = 2;
        int SOCIAL = 1;
    }

    public
    @Type
    int type;

    /**
     * Values run from 1 to 6; the default 0 means no age has been chosen.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({AgeLabel.YEAR_BEFORE_70, AgeLabel.YEAR_70, AgeLabel.YEAR_80, AgeLabel.YEAR_90, AgeLabel.YEAR_95, AgeLabel.YEAR_00})
    public @interface AgeLabel {
        int YEAR_BEFORE_70 = 1;    //70前
        int YEAR_70 = 2;            //70后
        int YEAR_80 = 3;            //80后
        int YEAR_90 = 4;            //90后
        int YEAR_95 = 5;            //95后
        int YEAR_00 = 6;            //00后
    }

    /**
     * 社交账号方式
     */
    public RegisterInfo(SocialInfo socialInfo) {
        // The social constructor leaves phone and code null, so phone validation fails until they
        // are set.
        type = Type.SOCIAL;
        this.socialInfo = socialInfo;
    }

    public RegisterInfo(String phone, String code) {
        type = Type.PHONE;
        this.phone = phone;
        this.code = code;
    }

    /**
     * 判断社交账号资料是否匹配
     */
    public boolean isSocialInfoValid() {
        // True only for the social type with socialInfo present and matching.
        return Type.SOCIAL == type && socialInfo != null && socialInfo.isDataMatch();
    }

    /**
     * 判断手机号和验证码方式, 是否匹配
     */
    public boolean isPhoneAndVerifyCodeValid() {
        // The social type also needs matching socialInfo in addition to a valid phone and code.
        if (Type.SOCIAL == type) {
            return socialInfo != null
                    && socialInfo.isDataMatch()
                    && InputValidator.isPhoneNumber(phone)
                    && InputValidator.isVerifyCode(code);
        }
        return InputValidator.isPhoneNumber(phone) && InputValidator.isVerifyCode(code);
    }

    public boolean isBirthdayAndGenderValid() {
        // gender and ageLabel default to 0, so both must be set to non-zero values after
        // construction.
        return isPhoneAndVerifyCodeValid() && ageLabel != 0 && gender != 0;
    }

    @Override
    public String toString() {
        return "RegisterInfo{" +
                "phone='" + phone + '\'' +
                ", code='" + code + '\'' +
                ", gender=" + gender +
                ", maskId=" + maskId +
                ", ageLabel=" + ageLabel +
                ", socialInfo=" + socialInfo +
                ", type=" + type +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is phone, code, gender, maskId, ageLabel, socialInfo, type. The parcel
     * constructor must read in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(phone);
        dest.writeString(code);
        dest.writeInt(gender);
        dest.writeInt(maskId);
        dest.writeInt(ageLabel);
        dest.writeParcelable(socialInfo, flags);
        dest.writeInt(type);
    }

    /**
     * Mirrors writeToParcel's order. socialInfo is read with SocialInfo's class loader so the
     * nested Parcelable can be rebuilt.
     */
    protected RegisterInfo(Parcel in) {
        phone = in.readString();
        code = in.readString();
        gender = in.readInt();
        maskId = in.readInt();
        ageLabel = in.readInt();
        socialInfo = in.readParcelable(SocialInfo.class.getClassLoader());
        type = in.readInt();
    }

    public static final Creator<RegisterInfo> CREATOR = new Creator<RegisterInfo>() {
        @Override
        public RegisterInfo createFromParcel(Parcel source) {
            return new RegisterInfo(source);
        }

        @Override
        public RegisterInfo[] newArray(int size) {
            return new RegisterInfo[size];
        }
    };
}
