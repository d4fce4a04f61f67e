/*
 * Keeps one shared registry of running downloads keyed by URL and hands each new task to an engine
 * chosen by its priority. addTask records the task and attaches a listener that drops the URL
 * entry on success or failure. It then picks the engine, stores it on the task and starts the
 * task. removeTask stops a task, detaches its listeners and drops its entry. Engines come from a
 * Glide-based factory and are built lazily, one per priority kind, then reused for every later
 * task of that kind.
 */
package com.weltezo.android.download;

import com.weltezo.android.download.engine.DownloadEngine;
import com.weltezo.android.download.engine.DownloadEngineFactory;
import com.weltezo.android.download.glide.GlideDownloadEngineFactory;
import com.weltezo.android.log.Logger2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager2 {

    private static ForegroundDetector foregroundDetector;

    private DownloadEngine foregroundEngine;
    private DownloadEngine backgroundEngine;
    private DownloadEngine keepAliveEngine;

    /**
     * URL to task; a ConcurrentHashMap so entries can be read, added and removed from several
     * threads.
     */
    private Map<String, DownloadTask> tasks = new ConcurrentHashMap<>();

    private DownloadEngineFactory engineFactory = new GlideDownloadEngineFactory();

    public static DownloadManager2 getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private boolean containsTask(String taskUrl) {
        return tasks.containsKey(taskUrl);
    }

    /**
     * clearListener drops every listener, including the one addTask attached, so the entry is
     * removed here directly rather than through a callback.
     */
    public void removeTask(DownloadTask task) {
        if (task == null) {
            return;
        }
        task.stop();
        task.clearListener();
        Logger2.info("从Manager移除任务");
        tasks.remove(task.getUrl());
    }

    public void addTask(DownloadTask task) {
        // A second task for a URL already in the map is not started; the caller still holds that
        // task, but it never gets an engine.
        if (task == null || containsTask(task.getUrl())) {
            return;
        }
        Logger2.debug("添加下载任务到Manager");
        tasks.put(task.getUrl(), task);
        // Added before the engine starts the task, so even an immediate success or failure removes
        // the URL entry and the same URL can be downloaded again.
        task.addListener(new ThrottledDownloadListener() {
            @Override
            public void onTaskSuccess(DownloadTask downloadTask) {
                super.onTaskSuccess(downloadTask);
                // Detaches itself; group dispatch walks a snapshot, so removal inside the callback
                // is allowed.
                downloadTask.removeListener(this);
                tasks.remove(downloadTask.getUrl());
                Logger2.info("下载成功,从Manager移除任务");
            }

            @Override
            public void onTaskFailed(DownloadTask downloadTask, Throwable error) {
                super.onTaskFailed(downloadTask, error);
                downloadTask.removeListener(this);
                tasks.remove(downloadTask.getUrl());
            }

            @Override
            public void onThrottledProgress(DownloadTask downloadTask, float percent) {

            }
        });
        DownloadEngine engine = selectEngine(task);
        task.setEngine(engine);
        engine.startTask(task);
    }

    private DownloadEngine selectEngine(DownloadTask task) {
        // 0 gives the foreground engine, 1 the background one and 2 the keep-alive one; any other
        // value yields no engine.
        switch (task.getPriority()) {
            case 0:
                return getForegroundEngine();
            case 1:
                return getBackgroundEngine();
            case 2:
                return getKeepAliveEngine();
            default:
                return null;
        }
    }

    /**
     * synchronized so that concurrent first calls create only one engine; the other two getters
     * work the same way.
     */
    private synchronized DownloadEngine getForegroundEngine() {
        if (foregroundEngine == null) {
            foregroundEngine = engineFactory.createForegroundEngine(foregroundDetector);
        }
        return foregroundEngine;
    }

    private synchronized DownloadEngine getBackgroundEngine() {
        if (backgroundEngine == null) {
            backgroundEngine = engineFactory.createBackgroundEngine(foregroundDetector);
        }
        return backgroundEngine;
    }

    private synchronized DownloadEngine getKeepAliveEngine() {
        if (keepAliveEngine == null) {
            keepAliveEngine = engineFactory.createKeepAliveEngine(foregroundDetector);
        }
        return keepAliveEngine;
    }

    /**
     * Holder class: the JVM creates INSTANCE once, thread-safely, when getInstance first touches
     * this class.
     */
    private static class InstanceHolder {
        private static DownloadManager2 INSTANCE = new DownloadManager2();
    }
}
