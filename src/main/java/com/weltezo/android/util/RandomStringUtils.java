/*
 * Collects unrelated static string and clipboard helpers that share no state beyond one
 * SecureRandom instance.
 */
package com.weltezo.android.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class RandomStringUtils {

    private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private final static SecureRandom RANDOM = new SecureRandom();

    /**
     * Each character is drawn uniformly from the 62-character alphabet; count 0 gives an empty
     * string, and a negative count makes the StringBuilder constructor throw.
     */
    public static String randomAlphanumeric(int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }

    /**
     * Null input gives an empty string; invalid UTF-8 sequences become replacement characters
     * rather than failing.
     */
    public static String decodeUtf8(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Example: 99 gives "99" and 100 gives "99⁺"; negative counts are printed unchanged.
     */
    public static String formatBadgeCount(int badge) {
        return badge <= 99 ? String.valueOf(badge) : "99⁺";
    }

    /**
     * Null, empty or non-numeric text such as "12a" returns def, as does a value outside int
     * range.
     */
    public static int parseIntOrDefault(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipData clipData = ClipData.newPlainText("", text);
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(clipData);
    }
}
