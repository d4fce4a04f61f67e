/*
 * Hashes a string's default-charset bytes with MD5 and returns 32 lowercase hex characters, or
 * null on any exception, including a null input.
 */
package com.weltezo.android.util;

import java.security.MessageDigest;

import com.weltezo.android.log.Logger2;

public class Md5Utils {

    public static synchronized String md5(String text) {
        try {
            MessageDigest msgDigest = MessageDigest.getInstance("MD5");
            msgDigest.update(text.getBytes());
            byte[] bytes = msgDigest.digest();
            String md5Str = new String("");
            int temp;
            for (int i = 0; i < bytes.length; i++) {
                temp = bytes[i];
                // Shifts the signed byte into 0..255 and pads it to two digits: -1 becomes 255,
                // "ff"; 10 becomes "0a".
                if (temp < 0)
                    temp += 256;
                if (temp < 16)
                    md5Str += "0";
                md5Str += Integer.toHexString(temp);
            }
            return md5Str;
        } catch (Exception e) {
            Logger2.d("MD5Utils", "toMD5 error" + e.toString());
            return null;
        }
    }
}
