/*
 * Validates by length only: non-null phone numbers need 11 characters, verify codes 6.
 */
package com.weltezo.android.util;

public class InputValidator {

    public static boolean isPhoneNumber(String phone) {
        return phone != null && phone.length() == 11;
    }

    public static boolean isVerifyCode(String verifyCode) {
        return verifyCode != null && verifyCode.length() == 6;
    }
}
