/*
 * Singleton that starts audio work. Each upload or clip upload is wrapped in an AudioUploadInfo
 * with a fresh business id and a literal type (3 or 4), run as an AudioTaskImpl, and optionally
 * kept in a shared list. findTask and bindListener look tasks up in that list by task id.
 * processAudio and uploadAudioSimple run stand-alone tasks that are not tracked.
 */
package com.weltezo.android.upload;

import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.upload.listener.AudioListenerAdapter;
import com.weltezo.android.upload.listener.OnAudioProcessListener;
import com.weltezo.android.upload.listener.OnAudioUploadListener;
import com.weltezo.android.upload.pojo.AudioUploadInfo;
import com.weltezo.android.upload.task.AudioProcessTask;
import com.weltezo.android.upload.task.AudioTaskImpl;
import com.weltezo.android.upload.task.AudioUploadTask;
import com.weltezo.android.util.NetworkUtil;

import java.util.concurrent.CopyOnWriteArrayList;

public class AudioUploadManager {
    /**
     * Copy-on-write lets findTask and bindListener iterate while another thread adds tasks,
     * without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<AudioTaskImpl> uploadTasks = new CopyOnWriteArrayList<>();

    private static AudioUploadManager instance;

    private AudioUploadManager() {

    }

    public synchronized static AudioUploadManager getInstance() {
        if (instance == null) {
            instance = new AudioUploadManager();
        }
        return instance;
    }

    /**
     * Returns the first task whose id equals taskId, or null when none does.
     */
    public AudioTaskImpl findTask(String taskId) {
        for (AudioTaskImpl task : uploadTasks) {
            if (task.getTaskId().equals(taskId)) {
                return task;
            }
        }
        return null;
    }

    public void uploadAudio(AudioInfo audioInfo, boolean autoPublish, OnAudioUploadListener onAudioUploadListener) {
        AudioUploadInfo uploadInfo = new AudioUploadInfo(
                NetworkUtil.generateBusinessId(),
                audioInfo,
                3
        );
        AudioTaskImpl audioTask = new AudioTaskImpl(uploadInfo);
        audioTask.addUploadListener(onAudioUploadListener);
        // Only tasks started with autoPublish are kept, so only those can be found later by id.
        if (autoPublish) {
            uploadTasks.add(audioTask);
        }
        audioTask.execute();
    }

    public void uploadAudioClip(AudioInfo audioInfo, int cardId, long minPosition, long maxPosition,
        AudioListenerAdapter audioListenerAdapter) {
        // The long positions are narrowed to int, so values beyond the int range wrap around.
        AudioUploadInfo uploadInfo = new AudioUploadInfo(
                NetworkUtil.generateBusinessId(),
                audioInfo,
                4,
                cardId,
                (int) minPosition,
                (int) maxPosition
        );
        AudioTaskImpl audioTask = new AudioTaskImpl(uploadInfo);
        audioTask.addTaskListener(audioListenerAdapter);
        // Clip uploads are always kept in the list, unlike plain uploads.
        uploadTasks.add(audioTask);
        audioTask.execute();
    }

    /**
     * Removes the given adapter from the first task whose id matches, and stops searching after
     * that match.
     */
    public void bindListener(String taskId, AudioListenerAdapter audioListenerAdapter) {
        if (uploadTasks.isEmpty()) {
            return;
        }
        for (AudioTaskImpl task : uploadTasks) {
            if (task.getTaskId().equals(taskId)) {
                task.removeTaskListener(audioListenerAdapter);
                break;
            }
        }
    }

    /**
     * Neither this task nor the uploadAudioSimple task is added to the list, so neither can be
     * found with findTask.
     */
    public void processAudio(AudioInfo audioInfo, OnAudioProcessListener processListener) {
        AudioProcessTask task = new AudioProcessTask(audioInfo, processListener);
        task.execute();
    }

    public void uploadAudioSimple(AudioInfo audioInfo, OnAudioUploadListener uploadListener) {
        AudioUploadTask task = new AudioUploadTask(audioInfo, uploadListener);
        task.execute();
    }
}
