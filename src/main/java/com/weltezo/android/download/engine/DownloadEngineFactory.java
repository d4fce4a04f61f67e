/*
 * Declares a factory for the three kinds of download engine: foreground, background and
 * keep-alive. Each is built around the ForegroundDetector it is given.
 */
package com.weltezo.android.download.engine;

import com.weltezo.android.download.ForegroundDetector;

public interface DownloadEngineFactory {

    DownloadEngine createForegroundEngine(ForegroundDetector appStatus);

    DownloadEngine createBackgroundEngine(ForegroundDetector appStatus);

    DownloadEngine createKeepAliveEngine(ForegroundDetector appStatus);
}
