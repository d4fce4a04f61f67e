/*
 * Drives one audio job through up to three stages by creating AudioProcessTask, AudioUploadTask
 * and AudioPublishTask and chaining them from their completion callbacks according to
 * uploadInfo.taskType. Processing covers an effect file and then a conversion, followed by upload
 * and then publish. Each callback records its stage as a code in uploadInfo.retryCount and an
 * overall percentage in progress and uploadInfo.uploadProgress. It then posts a Runnable through
 * AppContext.post that passes the event to the registered listener lists. execute and retry read
 * taskType and that stage code to pick where to start, so a failed upload or publish resumes
 * without repeating earlier stages. Listener lists are emptied after upload completes for types
 * other than 4, after a publish succeeds, or on cancel.
 */
package com.weltezo.android.upload.task;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.polo.PublishResponseInfo;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.upload.listener.AudioListenerAdapter;
import com.weltezo.android.upload.listener.OnAudioProcessListener;
import com.weltezo.android.upload.listener.OnAudioPublishListener;
import com.weltezo.android.upload.listener.OnAudioUploadListener;
import com.weltezo.android.upload.pojo.AudioUploadInfo;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance per AudioUploadInfo; it keeps the subtask last started for each stage so cancel can
 * reach it.
 */
public class AudioTaskImpl implements IAudioTask {
    /**
     * CopyOnWriteArrayList lets the notify loops iterate a snapshot while listeners are added,
     * removed or cleared elsewhere, so a clear inside a posted notification does not disturb the
     * loop already running. The lists are created lazily by the add methods, so every reader
     * checks for null first.
     */
    private CopyOnWriteArrayList<AudioListenerAdapter> taskListeners;
    private CopyOnWriteArrayList<OnAudioProcessListener> processListeners;
    private CopyOnWriteArrayList<OnAudioUploadListener> uploadListeners;
    private CopyOnWriteArrayList<OnAudioPublishListener> publishListeners;
    /**
     * Mutated by every callback, and publishing receives the whole object; retryCount serves as
     * the stage code that execute reads.
     */
    private AudioUploadInfo uploadInfo;
    private String taskId;
    private AudioProcessTask processTask;
    private AudioUploadTask uploadTask;
    private AudioPublishTask publishTask;
    /**
     * Overall percentage for the whole job, built up step by step by the callbacks and mirrored
     * into uploadInfo.uploadProgress; the step sizes depend on taskType.
     */
    private int progress;


    /**
     * info must not be null; the task id is its businessId, so two infos with the same businessId
     * give tasks with the same id.
     */
    public AudioTaskImpl(AudioUploadInfo info){
        this.uploadInfo = info;
        this.taskId = this.uploadInfo.businessId;
    }


    /**
     * A listener already present (by equals) is not added again, so adding it twice still yields
     * one callback per event; a null can be stored, but the notify loops skip it.
     */
    public void addTaskListener(AudioListenerAdapter l){
        if(taskListeners == null){
            taskListeners = new CopyOnWriteArrayList<>();
        }
        if(!taskListeners.contains(l)){
            taskListeners.add(l);
        }
    }


    /**
     * Does nothing before any task listener has been added.
     */
    public void removeTaskListener(AudioListenerAdapter l){
        if(taskListeners != null){
            taskListeners.remove(l);
        }
    }


    /**
     * Same lazy, duplicate-skipping rule as addTaskListener; these listeners hear upload progress,
     * error and completion, but not upload start.
     */
    public void addUploadListener(OnAudioUploadListener l){
        if(uploadListeners == null){
            uploadListeners = new CopyOnWriteArrayList<>();
        }
        if(!uploadListeners.contains(l)){
            uploadListeners.add(l);
        }
    }


    /**
     * Same lazy, duplicate-skipping rule; these listeners hear publish start, success and error.
     */
    public void addPublishListener(OnAudioPublishListener l){
        if(publishListeners == null){
            publishListeners = new CopyOnWriteArrayList<>();
        }
        if(!publishListeners.contains(l)){
            publishListeners.add(l);
        }
    }


    /**
     * Returns the live object that the callbacks keep updating, so the stage code and progress
     * read from it reflect the latest callback.
     */
    public AudioUploadInfo getUploadInfo(){
        return uploadInfo;
    }


    /**
     * Starts at the stage matching taskType: 1 only processes, 2 only uploads, 3 processes then
     * uploads, and 4 also publishes after the upload; any other type does nothing.
     */
    @Override
    public void execute() {
        switch (uploadInfo.taskType) {
            case 1:
                startProcessing();
                break;
            case 2:
                startUploading();
                break;
            case 3:
            case 4:
                // Code 11 is left by onUploadError, so a failed upload is retried without
                // processing again; other codes reprocess from the start, except code 15 on type
                // 4.
                if(uploadInfo.retryCount == 11){
                    startUploading();
                }else {
                    //对于发布任务，如果压缩完成但服务器发布失败时，直接开始发布即可，不需要再压缩
                    if(uploadInfo.taskType == 4 &&
                            uploadInfo.retryCount == 15){
                        // Code 15 is written by onPublishError.
                        startPublishing();
                     }else {
                        startProcessing();
                    }
                }
                break;
        }
    }



    /**
     * Replaces processTask with a fresh AudioProcessTask on uploadInfo.audioInfo, so cancel
     * reaches only the newest one. Its listener updates state inside each callback and defers the
     * listener calls to AppContext.post.
     */
    private void startProcessing(){
        processTask = new AudioProcessTask(uploadInfo.audioInfo, new OnAudioProcessListener() {
            @Override
            public void onProcessStart(String bussinessId) {
                // Resetting progress and the stage code to 0 means a rerun counts the percentage
                // again from zero.
                progress = 0;
                uploadInfo.uploadProgress = progress;
                uploadInfo.retryCount = 0;
                // The posted Runnable reads the progress field when it runs, not when it was
                // posted, so onProgress reports whatever value is current at that moment.
                AppContext.post(()->notifyProcessStart());
            }

            private void notifyProcessStart(){
                if (taskListeners != null){
                    for(AudioListenerAdapter l : taskListeners){
                        if(l != null){
                            l.onProcessStart(taskId);
                            l.onProgress(progress);
                        }
                    }
                }

                if(processListeners != null){
                    for(OnAudioProcessListener l : processListeners){
                        if(l != null){
                            l.onProcessStart(taskId);
                        }
                    }
                }
            }

            @Override
            public void onCreateEffectFileStart() {
                // Stage codes written by these callbacks: 1 effect start, 3 effect error, 4 effect
                // done, 5 convert start, 7 convert error, 8 convert done.
                uploadInfo.retryCount = 1;
                AppContext.post(()->notifyEffectFileStart());
            }

            private void notifyEffectFileStart(){
                if (taskListeners != null){
                    for(AudioListenerAdapter l : taskListeners){
                        if(l != null){
                            l.onCreateEffectFileStart();
                        }
                    }
                }

                if (processListeners != null){
                    for(OnAudioProcessListener l : processListeners){
                        if(l != null){
                            l.onCreateEffectFileStart();
                        }
                    }
                }
            }


            @Override
            public void onCreateEffectFileError(Throwable t) {
                uploadInfo.retryCount = 3;
                AppContext.post(()->notifyEffectFileError(t));
            }

            private void notifyEffectFileError(Throwable t){
                if (taskListeners != null){
                    for(AudioListenerAdapter l : taskListeners){
                        if(l != null){
                            l.onCreateEffectFileError(t);
                        }
                    }
                }

                if (processListeners != null){
                    for(OnAudioProcessListener l : processListeners){
                        if(l != null){
                            l.onCreateEffectFileError(t);
                        }
                    }
                }
            }

            @Override
            public void onCreateEffectFileCompleted(AudioInfo audio) {
                uploadInfo.retryCount = 4;
                // Effect step by type: 25 for type 3, 15 for type 4, 50 for type 1; type 2 never
                // processes, so it has no case. Starting from 0, type 3 stands at 25 here.
                switch (uploadInfo.taskType){
                    case 3:
                        progress += 25;
                        break;
                    case 4:
                        progress += 15;
                        break;
                    case 1:
                        progress += 50;
                        break;
                }
                uploadInfo.uploadProgress = progress;

                AppContext.post(()->notifyEffectFileCompleted(audio));
            }

            private void notifyEffectFileCompleted(AudioInfo audio){
                if (taskListeners != null){
                    for(AudioListenerAdapter l : taskListeners){
                        if(l != null){
                            l.onCreateEffectFileCompleted(audio);
                            l.onProgress(progress);
                        }
                    }
                }

                if (processListeners != null){
                    for(OnAudioProcessListener l : processListeners){
                        if(l != null){
                            l.onCreateEffectFileCompleted(audio);
                        }
                    }
                }
            }

            @Override
            public void onConvertFileStart() {
                uploadInfo.retryCount = 5;
                AppContext.post(()->notifyConvertStart());
            }

            private void notifyConvertStart(){
                if (taskListeners != null){
                    for(AudioListenerAdapter l : taskListeners){
                        if(l != null){
                            l.onConvertFileStart();
                        }
                    }
                }

                if (processListeners != null){
                    for(OnAudioProcessListener l : processListeners){
                        if(l != null){
                            l.onConvertFileStart();
                        }
                    }
                }
            }


            @Override
            public void onConvertFileError(Throwable t) {
                uploadInfo.retryCount = 7;
                AppContext.post(()->notifyConvertError(t));
            }

            private void notifyConvertError(Throwable t){
                if (taskListeners != null){
                    for(AudioListenerAdapter l : taskListeners){
                        if(l != null){
                            l.onConvertFileError(t);
                        }
                    }
                }

                if (processListeners != null){
                    for(OnAudioProcessListener l : processListeners){
                        if(l != null){
                            l.onConvertFileError(t);
                        }
                    }
                }
            }

            @Override
            public void onConvertFileCompleted() {
                uploadInfo.retryCount = 8;
                AppContext.post(()->notifyConvertCompleted());
            }

            private void notifyConvertCompleted(){
                if (taskListeners != null){
                    for(AudioListenerAdapter l : taskListeners){
                        if(l != null){
                            l.onConvertFileCompleted();
                        }
                    }
                }

                if (processListeners != null){
                    for(OnAudioProcessListener l : processListeners){
                        if(l != null){
                            l.onConvertFileCompleted();
                        }
                    }
                }
            }

            @Override
            public void onProcessCompleted(AudioInfo audio) {
                // Adds a fixed 15 plus the same per-type step as effect completion; for type 3
                // that takes 25 to 25 + 15 + 25 = 65.
                progress += 15;
                switch (uploadInfo.taskType){
                    case 3:
                        progress += 25;
                        break;
                    case 4:
                        progress += 15;
                        break;
                    case 1:
                        progress += 50;
                        break;
                }

                uploadInfo.uploadProgress = progress;
                AppContext.post(()->notifyProcessCompleted(audio));

                //压缩完成后，包含上传环节的任务继续执行上传操作
                if(uploadInfo.taskType == 3 ||
                        uploadInfo.taskType == 4){
                    // The upload starts right after the completion notice is posted, so it may
                    // begin before that notice reaches listeners.
                    startUploading();
                }
            }

            private void notifyProcessCompleted(AudioInfo audio){
                if (taskListeners != null){
                    for(AudioListenerAdapter l : taskListeners){
                        if(l != null){
                            l.onProcessCompleted(audio);
                            l.onProgress(progress);
                        }
                    }
                }

                if (processListeners != null){
                    for(OnAudioProcessListener l : processListeners){
                        if(l != null){
                            l.onProcessCompleted(audio);
                        }
                    }
                }
            }
        });

        processTask.execute();
    }


    /**
     * Uploads uploadInfo.audioInfo with a fresh AudioUploadTask; stage codes here are 9 start, 10
     * progress, 11 error and 12 done.
     */
    private void startUploading(){
        uploadTask = new AudioUploadTask(uploadInfo.audioInfo, new OnAudioUploadListener() {
            @Override
            public void onUploadStart() {
                uploadInfo.retryCount = 9;
                AppContext.post(()->notifyUploadStart());
            }

            // Upload start reaches task listeners only.
            private void notifyUploadStart(){
                if (taskListeners != null){
                    for(AudioListenerAdapter l : taskListeners){
                        if(l != null){
                            l.onUploadStart();
                        }
                    }
                }
            }

            @Override
            public void onUploadProgress(int percent) {
                uploadInfo.retryCount = 10;
                // Maps the upload percent into the job's range: type 2 uses it as is, type 3 spans
                // 50 to 100, and type 4 spans 30 to 80, leaving 20 for publishing. For type 4 at
                // 41 percent, 30 + 41*50/100 = 50.5, which the int cast truncates to 50.
                switch (uploadInfo.taskType){
                    case 2:
                        progress = percent;
                        break;
                    case 3:
                        progress = (int)(50 + (float)percent*50/100);
                        break;
                    case 4:
                        progress = (int)(30 + (float)percent*50/100);
                        break;
                }
                uploadInfo.uploadProgress = progress;

                // Both lists get the raw percent; only task listeners also get the mapped overall
                // progress.
                AppContext.post(()->notifyUploadProgress(percent));
            }

            private void notifyUploadProgress(int percent){
                if (taskListeners != null){
                    for(AudioListenerAdapter l : taskListeners){
                        if(l != null){
                            l.onUploadProgress(percent);
                            l.onProgress(progress);
                        }
                    }
                }

                if (uploadListeners != null){
                    for(OnAudioUploadListener l : uploadListeners){
                        if(l != null){
                            l.onUploadProgress(percent);
                        }
                    }
                }
            }

            @Override
            public void onUploadError(Throwable t) {
                // Code 11 is what execute checks in order to retry only the upload.
                uploadInfo.retryCount = 11;
                AppContext.post(()->notifyUploadError(t));
            }

            private void notifyUploadError(Throwable t){
                if (taskListeners != null){
                    for(AudioListenerAdapter l : taskListeners){
                        if(l != null){
                            l.onUploadError(t);
                        }
                    }
                }

                if (uploadListeners != null){
                    for(OnAudioUploadListener l : uploadListeners){
                        if(l != null){
                            l.onUploadError(t);
                        }
                    }
                }
            }

            @Override
            public void onUploadCompleted(AudioInfo audio) {
                // Code 12 marks the upload as done.
                uploadInfo.retryCount = 12;
                AppContext.post(()->notifyUploadCompleted(audio));

                //发布任务在上传完成后，才去执行发布操作
                if(uploadInfo.taskType == 4){
                    startPublishing();
                }
            }

            private void notifyUploadCompleted(AudioInfo audio){
                if (taskListeners != null){
                    for(AudioListenerAdapter l : taskListeners){
                        if(l != null){
                            l.onUploadCompleted(audio);
                        }
                    }
                }

                if (uploadListeners != null){
                    for(OnAudioUploadListener l : uploadListeners){
                        if(l != null){
                            l.onUploadCompleted(audio);
                        }
                    }
                }

                // Type 4 listeners must stay registered to hear the publish stage, so for that
                // type the clearing waits for onPublishSuccess.
                if(uploadInfo.taskType != 4){
                    clearListeners();
                }
            }

            @Override
            public void onCancel() {

            }
        });

        uploadTask.execute();
    }


    /**
     * Publishes with the whole uploadInfo; stage codes are 13 start, 15 error and 16 success.
     */
    private void startPublishing(){
        publishTask = new AudioPublishTask(uploadInfo, new OnAudioPublishListener() {
            @Override
            public void onPublishStart() {
                uploadInfo.retryCount = 13;
                AppContext.post(()->notifyPublishStart());
            }

            private void notifyPublishStart(){
                if (taskListeners != null){
                    for(AudioListenerAdapter l : taskListeners){
                        if(l != null){
                            l.onPublishStart();
                        }
                    }
                }

                if(publishListeners != null){
                    for(OnAudioPublishListener l : publishListeners){
                        if(l != null){
                            l.onPublishStart();
                        }
                    }
                }
            }

            @Override
            public void onPublishSuccess(PublishResponseInfo info) {
                // Adds the last 20 points: type 4 stands at 80 after a full upload, so success
                // lands on 100.
                progress += 20;
                uploadInfo.uploadProgress = progress;
                uploadInfo.retryCount = 16;
                // A null response leaves uploadUrl unchanged, while listeners still receive the
                // null.
                if(info != null){
                    uploadInfo.uploadUrl = info.shareUrl;
                }

                AppContext.post(()->notifyPublishSuccess(info));
            }

            private void notifyPublishSuccess(PublishResponseInfo info){
                if (taskListeners != null){
                    for(AudioListenerAdapter l : taskListeners){
                        if(l != null){
                            // Task listeners get the final progress before the success event.
                            l.onProgress(progress);
                            l.onPublishSuccess(info);
                        }
                    }
                }

                if(publishListeners != null){
                    for(OnAudioPublishListener l : publishListeners){
                        if(l != null){
                            l.onPublishSuccess(info);
                        }
                    }
                }

                // Publishing is the last stage, so every list is emptied after the success notice,
                // and stage code 16 remains in uploadInfo.
                clearListeners();
            }


            @Override
            public void onPublishError(Throwable t) {
                // Code 15 on a type 4 task makes execute go straight to publishing.
                uploadInfo.retryCount = 15;
                AppContext.post(()->notifyPublishError(t));
            }

            private void notifyPublishError(Throwable t){
                if (taskListeners != null){
                    for(AudioListenerAdapter l : taskListeners){
                        if(l != null){
                            l.onPublishError(t);
                        }
                    }
                }

                if(publishListeners != null){
                    for(OnAudioPublishListener l : publishListeners){
                        if(l != null){
                            l.onPublishError(t);
                        }
                    }
                }
            }
        });

        publishTask.execute();
    }


    @Override
    public String getTaskId() {
        return taskId;
    }


    /**
     * Resumes through execute, so the stage it restarts depends on the code the last callback left
     * in uploadInfo.retryCount.
     */
    public void retry(){
        execute();
    }


    /**
     * Cancels whichever subtasks were created, then empties every list, so notifications posted
     * earlier that run afterwards reach no listener.
     */
    @Override
    public void cancel() {
        if(processTask != null)processTask.cancel();
        if(uploadTask != null)uploadTask.cancel();
        if(publishTask != null)publishTask.cancel();
        clearListeners();
    }


    /**
     * Empties the lists but keeps the list objects, so listeners added afterwards are still stored
     * and notified.
     */
    private void clearListeners(){
        if (taskListeners != null){
            taskListeners.clear();
        }
        if(processListeners != null){
            processListeners.clear();
        }
        if(uploadListeners != null){
            uploadListeners.clear();
        }
        if(publishListeners != null){
            publishListeners.clear();
        }
    }
}
