/*
 * Checked exception built from a message, a cause or both, each passed straight to the matching
 * Exception constructor.
 */
package com.weltezo.android.exception;

public class CustomException extends Exception {

    public CustomException(String message) {
        super(message);
    }

    public CustomException(String message, Throwable cause) {
        super(message, cause);
    }

    public CustomException(Throwable cause) {
        super(cause);
    }
}
