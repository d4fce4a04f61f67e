/*
 * Offers a release() hook whose empty body makes each call a no-op.
 */
package com.weltezo.android.download.glide;

public class DownloadLifecycleHook {
    public void release() {

    }
}
