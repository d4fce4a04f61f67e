/*
 * Carries the code and message of a recorder failure to the dialog.
 */
package com.weltezo.android.widget.recorder;

public class RecordingError {

    public int code;

    public String message;

    public RecordingError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
