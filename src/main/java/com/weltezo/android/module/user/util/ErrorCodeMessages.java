/*
 * Maps server error codes to string resource ids and resolves a code to its localized text through
 * the application context.
 */
package com.weltezo.android.module.user.util;

import android.util.ArrayMap;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;

import java.util.Map;

public class ErrorCodeMessages {
    /**
     * Builds a fresh map with four entries on each call.
     */
    public static Map<Integer, Integer> getErrorMessages() {
        Map<Integer, Integer> errorMessages = new ArrayMap<>();
        errorMessages.put(40002, R.string.phone_has_register);
        errorMessages.put(40003, R.string.verify_code_invalid);
        errorMessages.put(40007, R.string.phone_not_register);
        errorMessages.put(40010, R.string.phone_already_bind);
        return errorMessages;
    }

    public static String getErrorMessage(int errorCode) {
        Integer integer = getErrorMessages().get(errorCode);
        // Any code outside the four mapped ones returns null, so callers need their own fallback
        // text.
        if (integer == null) {
            return null;
        }
        String errorMessage = AppContext.getContext().getString(integer);
        return errorMessage;
    }
}
