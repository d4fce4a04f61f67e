package com.melbelio.easylib.arch;

import androidx.annotation.StringRes;

/**
 * A {@link SingleLiveEvent} used for Snackbar messages.
 * Snackbar的消息记录
 */
public class SnackbarMessage extends SingleLiveEvent<Integer> {

    /**
     * Values are string resource ids, delivered once by SingleLiveEvent.
     */
    public interface SnackbarObserver {

        /**
         * Called when there is a new message to be shown.
         *
         * @param snackbarMessageResourceId The new message, non-null.
         */
        void onNewMessage(@StringRes int snackbarMessageResourceId);
    }
}
