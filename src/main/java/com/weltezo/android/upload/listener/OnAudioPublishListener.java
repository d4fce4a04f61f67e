/*
 * Callbacks for publishing: start, success with the server's response, or failure.
 */
package com.weltezo.android.upload.listener;

import com.weltezo.android.polo.PublishResponseInfo;

public interface OnAudioPublishListener {
    void onPublishStart();
    void onPublishSuccess(PublishResponseInfo publishResponseInfo);
    void onPublishError(Throwable throwable);
}
