/*
 * Converts between ints and big-endian byte arrays of one to four bytes, and copies byte ranges;
 * invalid input yields 0 or null instead of an exception.
 */
package com.alibaba.analytics.utils;

public class ByteUtils {
    public static int readInt(byte[] buf, int offset, int len) {
        // Out-of-range or null input returns 0; a len above 4 also ends as 0 because bytesToInt
        // rejects it.
        if (buf != null && offset >= 0 && len >= 0 && (buf.length >= offset + len)) {
            return bytesToInt(copyOfRange(buf, offset, len));
        } else {
            return 0;
        }
    }

    public static int bytesToInt(byte[] byteNum) {
        int num = 0;

        // Each byte shifts the total left 8 bits, so {0x01, 0x02} gives 0x0102 = 258; only a full
        // 4-byte array can produce a negative result.
        if (byteNum != null && byteNum.length <= 4) {
            for (int ix = 0; ix < byteNum.length; ++ix) {
                num <<= 8;
                num |= (byteNum[ix] & 0xFF);
            }
        } else {
            return 0;
        }

        return num;
    }

    public static byte[] intToBytes1(int n) {
        byte[] result = new byte[1];
        result[0] = (byte)(n & 0xFF);
        return result;
    }

    /**
     * Keeps only the low 16 bits: 0x12345 becomes {0x23, 0x45}.
     */
    public static byte[] intToBytes2(int i) {
        byte[] result = new byte[2];
        result[0] = (byte)((i >> 8) & 0xFF);
        result[1] = (byte)(i & 0xFF);
        return result;
    }

    public static byte[] intToBytes3(int n) {
        byte[] result = new byte[3];
        result[0] = (byte)((n >> 16) & 0xFF);
        result[1] = (byte)((n >> 8) & 0xFF);
        result[2] = (byte)(n & 0xFF);
        return result;
    }

    public static byte[] intToBytes4(int n) {
        byte[] result = new byte[4];
        result[0] = (byte)((n >> 24) & 0xFF);
        result[1] = (byte)((n >> 16) & 0xFF);
        result[2] = (byte)((n >> 8) & 0xFF);
        result[3] = (byte)(n & 0xFF);
        return result;
    }

    public static byte[] copyOfRange(byte[] original, int from, int len) {
        byte[] destination = null;

        // Returns null for a bad range; len 0 gives an empty array.
        if (original != null && from >= 0 && len >= 0 && (original.length >= from + len)) {
            destination = new byte[len];
            for (int ix = from; ix < from + len; ++ix) {
                destination[ix - from] = original[ix];
            }
        }

        return destination;
    }
}
