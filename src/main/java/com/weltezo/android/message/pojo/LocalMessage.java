/*
 * Immutable triple of user ID, data ID and data strings. The constructor does no null check, so
 * the @NonNull fields depend on callers.
 */
package com.weltezo.android.message.pojo;

import androidx.annotation.NonNull;

public class LocalMessage {
    @NonNull
    public final String userId;
    @NonNull
    public final String dataId;
    @NonNull
    public final String data;

    public LocalMessage(String userId, String dataId, String data) {
        this.userId = userId;
        this.dataId = dataId;
        this.data = data;
    }
}
