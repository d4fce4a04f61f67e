/*
 * Tracks the download of one music file to a local path and reports its progress and state to the
 * view. resetMusic is the entry point. It ignores a repeat of the current url and path. Otherwise
 * it drops any earlier task, then either reports success at once when the file already exists or
 * builds a download task whose listener writes into the shared progress and state fields. Each
 * change goes out through updateData, and subclasses react to completion through
 * onDownloadMusicSuccess. Clearing the view model removes the outstanding task.
 */
package com.weltezo.android.module.shuoshuo.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.MainThread;

import com.weltezo.android.download.DownloadManager2;
import com.weltezo.android.download.DownloadTask;
import com.weltezo.android.download.Downloader;
import com.weltezo.android.download.ThrottledDownloadListener;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.util.FileUtils;
import com.melbelio.easylib.base.vm.BaseViewModel;

public abstract class MusicDownloadViewModel extends BaseViewModel {

    /**
     * Values carried by the state event; STATE_DOWNLOADING is numbered after the terminal states,
     * so the numbers do not follow the order of a download.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_SUCC = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_DOWNLOADING = 3;

    public static final String VM_EVENT_UPDATE_MUSIC_DOWNLOAD_PROGRESS = "vm_event_update_music_download_progress";
    public static final String VM_EVENT_UPDATE_MUSIC_DOWNLOAD_STATE = "vm_event_update_music_download_state";
    public static final String DATA_MUSIC_DOWNLOAD_PROGRESS = "dataMusicDownloadProgress";

    private String mUrl;
    private String mSavePath;
    private int mProgress = 0;
    private int mState = STATE_IDLE;
    private DownloadTask mDownloadTask;

    public MusicDownloadViewModel(Application application) {
        super(application);
        mProgress = 0;
        mState = STATE_IDLE;
    }

    @MainThread
    public void resetMusic(String url, String savePath) {
        // The comparison ignores case, so the same url and path differing only in letter case also
        // return early; on the first call mUrl is null and the check always falls through.
        if (mUrl != null
                && mUrl.equalsIgnoreCase(url)
                && mSavePath != null
                && mSavePath.equalsIgnoreCase(savePath)) {
            return;
        }
        // The old task is removed before the fields change; the savePath check in onTaskSuccess
        // still ignores a success that arrives for a path that is no longer current.
        cancelCurrentDownloadTask();

        mUrl = url;
        mSavePath = savePath;

        if (FileUtils.exists(mSavePath)) {
            mProgress = 100;
            mState = STATE_SUCC;
            updateData();
            onDownloadMusicSuccess();
            return;
        }

        mProgress = 0;
        // An empty url or path fails without calling updateData, so observers get no event for
        // this failure and keep the previous progress and state.
        if (TextUtils.isEmpty(mUrl) || TextUtils.isEmpty(mSavePath)) {
            mState = STATE_FAILED;
            return;
        } else {
            mState = STATE_DOWNLOADING;
            updateData();
        }

        mDownloadTask = Downloader.newBuilder(mUrl)
                .setSavePath(mSavePath)
                .setListener(new ThrottledDownloadListener() {
                    @Override
                    public void onThrottledProgress(DownloadTask task, float progress) {
                        // The float progress is truncated, e.g. 42.9 becomes 42.
                        mProgress = (int) progress;
                        updateData();
                    }

                    @Override
                    public void onTaskSuccess(DownloadTask task) {
                        super.onTaskSuccess(task);
                        // Ignore results of a download whose target path has since been replaced
                        if (savePath.equalsIgnoreCase(mSavePath)) {
                            mState = STATE_SUCC;
                            mProgress = 100;
                            updateData();
                            onDownloadMusicSuccess();
                        }
                    }

                    @Override
                    public void onTaskFailed(DownloadTask task, Throwable e) {
                        super.onTaskFailed(task, e);
                        // Only the state event fires here, not the binding value or the progress
                        // event, so the shown progress keeps its last value.
                        mState = STATE_FAILED;
                        fireEvent(VM_EVENT_UPDATE_MUSIC_DOWNLOAD_STATE, mState);
                    }
                })
                .build();
    }

    private void cancelCurrentDownloadTask() {
        if (mDownloadTask != null) {
            DownloadManager2.getInstance().removeTask(mDownloadTask);
            mDownloadTask = null;
        }
    }

    /**
     * The path to delete is passed in and need not equal mSavePath; mUrl and mSavePath are kept,
     * so a later resetMusic with the same pair returns early.
     */
    public void deleteMusicFile(String localPath) {
        FileUtils.delete(localPath);
        mState = STATE_IDLE;
        mProgress = 0;
        updateData();
    }

    /**
     * Sends progress both as a binding value and as an event, then the state event, in that order.
     */
    private void updateData() {
        setBindingValue(DATA_MUSIC_DOWNLOAD_PROGRESS, mProgress);
        fireEvent(VM_EVENT_UPDATE_MUSIC_DOWNLOAD_PROGRESS, mProgress);
        fireEvent(VM_EVENT_UPDATE_MUSIC_DOWNLOAD_STATE, mState);
    }

    protected abstract void onDownloadMusicSuccess();

    @Override
    public void onCleared() {
        super.onCleared();
        cancelCurrentDownloadTask();
        Logger2.log("onCleared");
    }
}
