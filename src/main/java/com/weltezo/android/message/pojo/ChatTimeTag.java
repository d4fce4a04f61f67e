/*
 * Immutable marker holding one timestamp, fixed when it is built.
 */
package com.weltezo.android.message.pojo;

public class ChatTimeTag {
    public final long timestamp;

    public ChatTimeTag(long timestamp) {
        this.timestamp = timestamp;
    }
}
