/*
 * Hashes bytes with MD5 and renders the digest as lowercase hex.
 */
package com.alibaba.analytics.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // High nibble first, so byte 0xAB appends "ab"; a 16-byte MD5 digest becomes 32
            // characters.
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                                              'a', 'b', 'c', 'd', 'e', 'f' };

    public static String md5Hex(byte[] bytes) {
        // Returned unchanged when md5 gives null, that is for null input or when MD5 is
        // unavailable.
        String x = "0000000000000000";

        byte[] dig = md5(bytes);

        if (dig != null) {
            x = toHexString(dig);
        }

        return x;
    }

    private static byte[] md5(byte[] bytes) {
        byte[] dig = null;

        // Null input skips hashing and returns null; NoSuchAlgorithmException is printed and also
        // yields null.
        if (bytes != null) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(bytes);
                dig = md.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        return dig;
    }
}
