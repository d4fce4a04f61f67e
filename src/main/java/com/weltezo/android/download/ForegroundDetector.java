/*
 * Reports whether the app is in the foreground; passed to the download engines when they are
 * created.
 */
package com.weltezo.android.download;

public interface ForegroundDetector {
    boolean isAppForeground();
}
