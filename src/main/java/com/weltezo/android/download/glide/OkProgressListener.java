/*
 * Receives one download's bytes so far, full length, percent progress (0 to 100) and finished
 * flag.
 */
package com.weltezo.android.download.glide;

public interface OkProgressListener {
    public void update(long total, long contentLength, float progress, boolean done);
}
