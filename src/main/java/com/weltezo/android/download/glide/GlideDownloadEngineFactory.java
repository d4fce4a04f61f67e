/*
 * Builds the Glide-based download engines. The foreground and background engines are the two
 * DownloadRequestManager subclasses in this package.
 */
package com.weltezo.android.download.glide;

import com.weltezo.android.download.ForegroundDetector;
import com.weltezo.android.download.engine.DownloadEngine;
import com.weltezo.android.download.engine.DownloadEngineFactory;

public class GlideDownloadEngineFactory implements DownloadEngineFactory {

    @Override
    public DownloadEngine createForegroundEngine(ForegroundDetector appStatus) {
        return new ForegroundDownloadEngine(appStatus);
    }

    @Override
    public DownloadEngine createBackgroundEngine(ForegroundDetector appStatus) {
        return new BackgroundDownloadEngine(appStatus);
    }

    @Override
    public DownloadEngine createKeepAliveEngine(ForegroundDetector appStatus) {
        // The keep-alive engine is a ForegroundDownloadScheduler rather than either of the engines
        // above.
        return new ForegroundDownloadScheduler(appStatus);
    }

}
