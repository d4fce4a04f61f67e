/*
 * Splits an int into four big-endian bytes; for example 258 gives {0, 0, 1, 2}, and -1 gives four
 * 0xFF bytes.
 */
package com.alibaba.analytics.utils;

public class IntByteConverter {

    public static byte[] intToBytes(int paramInt) {
        int temp = paramInt;
        byte[] bytes = new byte[4];
        bytes[3] = (byte) (temp % 256);
        temp = temp >> 8;
        bytes[2] = (byte) (temp % 256);
        temp = temp >> 8;
        bytes[1] = (byte) (temp % 256);
        temp = temp >> 8;
        bytes[0] = (byte) (temp % 256);
        return bytes;
    }

}
