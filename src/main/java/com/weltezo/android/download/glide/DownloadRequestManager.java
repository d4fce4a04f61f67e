/*
 * Runs file downloads through Glide's download-only pipeline and reports each step to the task's
 * listener. addTask puts a task in pendingTasks. resumeQueuedTasks drains that list: a task that
 * already holds a Glide target goes to resumeTask, and a task without one goes to notifyTaskStart.
 * notifyTaskStart builds a progress listener, fires onTaskStart and posts loadTaskTarget.
 * loadTaskTarget registers progress by URL, submits the request, and on completion moves or copies
 * the cached file to the task's save path. pauseTask, stopTask and resumeTask act on the Request
 * behind the task's target; pause keeps the target and stop drops it.
 */
package com.weltezo.android.download.glide;

import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.download.DownloadTask;
import com.weltezo.android.download.ForegroundDetector;
import com.weltezo.android.download.engine.DownloadEngine;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.thread.WorkThreadPool;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 下载请求管理类
 */
abstract class DownloadRequestManager extends RequestManager implements DownloadEngine {
    /**
     * Parent of the app cache directory, read once when the class loads, so AppContext must
     * already hold the application by then; isCrossStorage compares path prefixes against it.
     */
    private static final String cacheRootPath = AppContext.getApplication()
            .getCacheDir()
            .getParent();
    private ForegroundDetector foregroundDetector;
    /**
     * Tasks waiting to start or resume; a copy-on-write list, so an iterator walks a fixed
     * snapshot and a clear() made during the loop in resumeQueuedTasks does not disturb it.
     */
    protected final List<GlideDownloadTask> pendingTasks = new CopyOnWriteArrayList<>();

    private DownloadRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode,
                                   ForegroundDetector foregroundDetector, Context context) {
        super(glide, lifecycle, treeNode, context);
        this.foregroundDetector = foregroundDetector;
    }

    /**
     * Builds on the process-wide Glide instance and the application context, with a lifecycle that
     * starts requests at once and a tree node with no children, so downloads are not tied to any
     * screen.
     */
    DownloadRequestManager(ForegroundDetector foregroundDetector) {
        this(Glide.get(AppContext.getApplication()), new NoOpLifecycle(), new EmptyTreeNode(), foregroundDetector,
                AppContext.getApplication()
        );
    }

    /**
     * Returns false when no detector was given, otherwise whatever the detector reports.
     */
    protected boolean isAppForeground() {
        return foregroundDetector == null ? false : foregroundDetector.isAppForeground();
    }

    /**
     * A null task, or one equal to a task already queued, is rejected with false and nothing is
     * added; otherwise the task is appended and true is returned.
     */
    protected boolean addTask(GlideDownloadTask task) {
        if (task == null) {
            return false;
        }
        if (pendingTasks.contains(task)) {
            return false;
        }
        pendingTasks.add(task);
        return true;
    }

    protected void resumeQueuedTasks() {
        if (pendingTasks == null) {
            return;
        }
        // The iterator is taken before clear(), so it still sees every task queued at this moment
        // while the list itself starts empty for new additions.
        Iterator<GlideDownloadTask> iterator = pendingTasks.iterator();
        pendingTasks.clear();
        while (iterator.hasNext()) {
            GlideDownloadTask downloadTask = iterator.next();
            // A non-null target means the task was loaded before, so its existing Glide request is
            // restarted instead of a new one being built.
            if (downloadTask.target != null) {
                Logger2.log("恢复下载:" + downloadTask.toString());
                resumeTask(downloadTask);
                break;
            }
            Logger2.log("发起下载任务:" + downloadTask.toString());
            notifyTaskStart(downloadTask);
        }
    }

    /**
     * Order matters: the progress listener must be on the task before loadTaskTarget registers it
     * with ProgressDispatcher, and onTaskStart fires before the load is posted through AppContext.
     */
    protected void notifyTaskStart(GlideDownloadTask task) {
        createProgressListener(task);
        onTaskStart(task);
        AppContext.post(() -> loadTaskTarget(task));
    }

    private void loadTaskTarget(GlideDownloadTask task) {
        // Progress is routed by URL, so the listener is registered under the same key that
        // removeProgressListener later uses to drop it.
        ProgressDispatcher.getInstance().addListener(task.getUrl(), task.progressListener);
        final File targetFile = new File(task.getSavePath());
        // Data-only disk caching, no memory cache, original size and immediate priority make Glide
        // fetch the raw file; the target returned by submit() is kept on the task so pause, stop
        // and resume can reach its Request.
        task.target = downloadOnly().apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.DATA)
                        .priority(Priority.IMMEDIATE)
                        .skipMemoryCache(true)
                        .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                ).listener(new RequestListener() {
                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        // The resource is a File because the builder comes from downloadOnly().
                        return handleFileReady((File) resource, model, target, dataSource, isFirstResource);
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object o, Target target,
                                                boolean b) {
                        removeProgressListener(task);
                        notifyTaskFailed(task, e);
                        // Returning false leaves the failure unhandled here, so Glide still passes
                        // it on to the target after this listener has reported it.
                        return false;
                    }

                    public boolean handleFileReady(File resource, Object model, Target<File> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        removeProgressListener(task);
                        final File readyFile = resource;
                        // 跨存储直接物理拷贝
                        if (isCrossStorage(readyFile, targetFile)) {
                            // The copy runs on WorkThreadPool so file I/O stays off the calling
                            // thread.
                            WorkThreadPool.execute(() -> copyAndNotify(readyFile, targetFile, task));
                        } else {
                            // Both paths are on the same side of the cache root, so the file is
                            // moved with renameTo and success is reported right away.
                            readyFile.renameTo(targetFile);
                            notifyTaskSuccess(task);
                        }
                        return false;
                    }

                    private void copyAndNotify(File readyFile, File targetFile, GlideDownloadTask task) {
                        try {
                            // The cached file is deleted after the copy. Success is posted through
                            // AppContext.post, while a failure in the copy or delete is reported
                            // from the pool thread that ran it.
                            FileUtils.copy(readyFile, targetFile);
                            readyFile.delete();
                            AppContext.post(() -> notifyCopyDone(task));
                        } catch (Throwable e) {
                            notifyTaskFailed(task, e);
                        }
                    }

                    private void notifyCopyDone(GlideDownloadTask task) {
                        notifyTaskSuccess(task);
                    }
                })
                .load(task.getUrl())
                .submit();
    }

    /**
     * Only percent reaches the task listener; the byte counts and the done flag are dropped here.
     */
    private void onProgressChanged(GlideDownloadTask task, long currentBytesRead, long totalBytes,
                                   float percent, boolean done) {
        notifyProgress(percent, task);
    }

    protected OkProgressListener createProgressListener(GlideDownloadTask downloadTask) {
        // Stores the new listener on the task as well as returning it; loadTaskTarget and
        // removeProgressListener both read it back from that field.
        return downloadTask.progressListener = (currentBytesRead, totalBytes, percent, done) -> {
            onProgressChanged(downloadTask, currentBytesRead, totalBytes, percent, done);
        };
    }

    /**
     * True when exactly one of the two paths starts with cacheRootPath. With a root of /r,
     * cacheFile /r/cache/a and savePath /s/a give true != false, so the result is true and a copy
     * is made; two paths both under /r give false and a rename.
     */
    protected boolean isCrossStorage(File cacheFile, File savePath) {
        return cacheFile.toString()
                .startsWith(cacheRootPath) !=
                savePath.toString()
                        .startsWith(cacheRootPath);
    }

    /**
     * Expects a GlideDownloadTask; it unregisters the listener by URL and then clears the field so
     * a finished task holds no listener.
     */
    protected void removeProgressListener(DownloadTask downloadTask) {
        ProgressDispatcher.getInstance()
                .removeListener(downloadTask.getUrl(), ((GlideDownloadTask) downloadTask)
                        .progressListener);
        ((GlideDownloadTask) downloadTask).progressListener = null;
    }

    /**
     * Each notify wrapper catches and prints any Throwable raised while calling the task's
     * listener, including a null listener, so a failing callback does not break the download flow
     * that called it.
     */
    protected void onTaskStart(DownloadTask task) {
        try {
            task.getListener().onTaskStart(task);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    protected void onTaskPaused(DownloadTask task) {
        try {
            task.getListener().onTaskPaused(task);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    protected void onTaskStop(DownloadTask task) {
        try {
            task.getListener().onTaskStop(task);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    protected void notifyTaskSuccess(DownloadTask task) {
        try {
            task.getListener().onTaskSuccess(task);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    protected void notifyTaskFailed(DownloadTask task, Throwable error) {
        try {
            task.getListener().onTaskFailed(task, error);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    protected void notifyProgress(float percent, DownloadTask task) {
        try {
            task.getListener().onProgress(task, percent);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @MainThread
    @Override
    public void pauseTask(DownloadTask downloadTask) {
        // Other task types are ignored. Only a running request is cleared and reported as paused;
        // the target and progress listener stay on the task so resumeTask can call begin() on the
        // same request.
        if (!(downloadTask instanceof GlideDownloadTask)) {
            return;
        }
        pendingTasks.remove(downloadTask);
        Target<File> target = ((GlideDownloadTask) downloadTask).target;
        if (target != null) {
            Request request = target.getRequest();
            if (request != null && request.isRunning()) {
                request.clear();
                onTaskPaused(downloadTask);
            }
        }
    }

    @MainThread
    @Override
    public void stopTask(DownloadTask downloadTask) {
        // Clears the request, then drops the target and progress listener. onTaskStop
        // fires only when a request existed.
        if (!(downloadTask instanceof GlideDownloadTask)) {
            return;
        }
        // Unlike pauseTask, the request is cleared whether or not it is running. The null target
        // means a later queue drain starts the task afresh through notifyTaskStart.
        pendingTasks.remove(downloadTask);
        Target<File> target = ((GlideDownloadTask) downloadTask).target;
        if (target != null) {
            Request request = target.getRequest();
            if (request != null) {
                request.clear();
                ((GlideDownloadTask) downloadTask).target = null;
                removeProgressListener(downloadTask);
                onTaskStop(downloadTask);
            }
        }
    }

    /**
     * Restarts only a request that exists, is not complete and is not running, such as one cleared
     * by pauseTask; a stopped task has no target, so nothing happens.
     */
    protected void resumeTask(DownloadTask source) {
        Target<File> target = ((GlideDownloadTask) source).target;
        if (target != null) {
            Request request = target.getRequest();
            if (request != null && !request.isComplete() && !request.isRunning()) {
                request.begin();
                onTaskStart(source);
            }
        }
    }

    /**
     * Reports no descendant request managers, so tree-wide operations from this manager reach no
     * other manager.
     */
    private static final class EmptyTreeNode implements RequestManagerTreeNode {
        @Override
        public Set<RequestManager> getDescendants() {
            return Collections.emptySet();
        }
    }

    // Starts every listener at once, so requests are not bound to a UI lifecycle.
    private static class NoOpLifecycle implements Lifecycle {
        @Override
        public void addListener(LifecycleListener listener) {
            listener.onStart();
        }

        /**
         * Nothing to undo here, since this lifecycle only ever delivers onStart.
         */
        @Override
        public void removeListener(LifecycleListener listener) {
        }
    }
}
