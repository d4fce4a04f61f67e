/*
 * List entry for an audio post that is still uploading, with view properties bound through @VMItem
 * names. Each state change sets a field and then calls notifyPropertyChanged with the matching
 * name, so the bound view shows the new upload state, retry button or progress. Playback reads
 * localPath. startCopy fills it by copying sourcePath into the media cache directory on a worker
 * thread and posts the outcome back through AppContext.post. Replying and sharing are turned off
 * for these entries.
 */
package com.weltezo.android.discover;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.au.callevex.MediaCache;
import com.au.vm.annotation.VMItem;
import com.au.vm.view.utils.ViewProperty;
import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.polo.DiscoverShuoShuoInfo;
import com.weltezo.android.upload.listener.AudioListenerAdapter;
import com.weltezo.android.upload.task.AudioTaskImpl;
import com.weltezo.android.util.FileUtils;

import java.io.File;

public class DiscoverUploadItem extends DiscoverItem {

    @VMItem(name = "prop_UploadProgress", propClass = ViewProperty.Progress.class)
    public int uploadProgress;

    @VMItem(name = "prop_RetryVisibility", propClass = ViewProperty.Visibility.class)
    public int retryVisibility = View.GONE;

    @VMItem(name = "prop_ReplyLayoutVisibility", propClass = ViewProperty.AnyProperty.class)
    public int replyVisibility = View.VISIBLE;

    @VMItem(name = "prop_PublishTypeText", propClass = ViewProperty.Text.class)
    public String publishTypeText;

    @VMItem(name = "prop_PublishTypeImgResId", propClass = ViewProperty.ImageId.class)
    public int publishTypeIconRes;

    @VMItem(name = "prop_UploadStateText", propClass = ViewProperty.Text.class)
    public String uploadStateText;

    /**
     * Set by a successful copyToLocal; url() and playId() return it unchanged, so both are null
     * while it is unset.
     */
    public String localPath;
    /**
     * Source file for startCopy; a null or empty value blocks the copy.
     */
    public String sourcePath;

    public AudioTaskImpl uploadTask;
    public AudioListenerAdapter listener;

    public DiscoverUploadItem(String sessionId, DiscoverShuoShuoInfo info, AudioTaskImpl upload) {
        super(sessionId, info);
        uploadTask = upload;

        //显示上传的公开设置
        if (upload.getUploadInfo().audioInfo.publishType == 1) {
            publishTypeText = "仅自己可见";
            publishTypeIconRes = R.drawable.ic_eye_close;
        } else {
            publishTypeText = "公开";
            publishTypeIconRes = R.drawable.ic_eye_open;
        }

        uploadStateText = "上传中...";
    }

    // -------- for upload only ----------

    public void buildUserNameAndTime() {

        // Switches the state text to success and returns the progress value to 0.
        uploadStateText = "上传成功";
        notifyPropertyChanged("prop_UploadStateText", uploadStateText);

        uploadProgress = 0;
        notifyPropertyChanged("prop_UploadProgress", uploadProgress);
    }


    public void markUploadFailed() {

        // A failure shows the retry control next to the failed state text.
        retryVisibility = View.VISIBLE;
        notifyPropertyChanged("prop_RetryVisibility", retryVisibility);

        uploadStateText = "上传失败";
        notifyPropertyChanged("prop_UploadStateText", uploadStateText);
    }


    public void markUploading() {

        // Restarting hides the retry control again and shows the in-progress text.
        retryVisibility = View.GONE;
        notifyPropertyChanged("prop_RetryVisibility", retryVisibility);

        uploadStateText = "上传中...";
        notifyPropertyChanged("prop_UploadStateText", uploadStateText);
    }


    public void selectComment(int position) {
        // The given value is passed straight through as the upload progress.
        uploadProgress = position;
        notifyPropertyChanged("prop_UploadProgress", uploadProgress);
    }


    @Override
    public String url() {
        return localPath;
    }

    @Override
    public String playId() {
        return localPath != null ? localPath : null;
    }

    @Override
    public int getViewType() {
        return 1;
    }


    /**
     * Non-null while a copy runs. The worker clears it before posting its callback, and startCopy
     * uses it to refuse a second concurrent copy.
     */
    private Thread copyThread;

    public boolean startCopy(final Context c, final CopyCallback cb) {
        //如果已经copy完毕或者正在copy则取消
        if (copyThread != null)
            return false;
        if (TextUtils.isEmpty(sourcePath))
            return false;
        // A local file that already exists needs no copy, so false is returned.
        if (FileUtils.exists(localPath))
            return false;
        copyThread = new Thread(() -> copyToLocal(c, cb));
        copyThread.start();
        return true;
    }

    private void copyToLocal(Context c, CopyCallback cb) {
        boolean success = false;
        try {
            File src = new File(sourcePath);
            // The destination keeps the source's file name inside MediaCache's media map
            // directory.
            File dest = new File(MediaCache.getMediaMapDir(c), src.getName());
            FileUtils.copy(src, dest);
            localPath = dest.getAbsolutePath();
            success = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Cleared before the callback is posted, so the callback may call startCopy again.
        copyThread = null;
        if (cb != null) {
            // The value is copied to a final local because the lambda cannot capture the
            // reassigned success variable.
            boolean result = success;
            AppContext.post(() -> notifyCopyFinished(cb, result));
        }
    }

    private static void notifyCopyFinished(CopyCallback cb, boolean b) {
        cb.onFinished(b);
    }

    /**
     * Upload entries refuse replies and sharing.
     */
    @Override
    public boolean canReply() {
        return false;
    }

    @Override
    public boolean canShare() {
        return false;
    }

    public interface CopyCallback {
        void onFinished(boolean success);
    }
}
