/*
 * Maps null to an empty string; other strings return unchanged.
 */
package com.weltezo.android.util;

public class StringUtils {

    public static String orEmpty(String nullable) {
        if (nullable == null) {
            return "";
        } else {
            return nullable;
        }
    }
}
