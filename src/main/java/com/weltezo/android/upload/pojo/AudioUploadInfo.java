/*
 * Holds the state of one audio job as it moves through processing, upload and publishing. It
 * carries the audio, the resulting URLs, progress, the job's task type and current sub-step, and
 * the scene, topic and speak ids that publishing reads. TaskType and SubTask group the int codes
 * these fields take.
 */
package com.weltezo.android.upload.pojo;

import com.weltezo.android.recorder.pojo.AudioInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AudioUploadInfo {
    public String businessId;
    public AudioInfo audioInfo;
    public String uploadUrl;
    public String shareUrl;
    public int uploadProgress;
    public int taskType = TaskType.PROCESS_UPLOAD;
    public int subTask = SubTask.CREATE_EFFECT_FILE;
    public int retryCount;

    /**
     * The annotation types serve only as named groups of int constants, and SOURCE retention drops
     * them after compilation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface TaskType {
        int PROCESS = 1; // 处理任务
        int UPLOAD = 2; // 上传任务
        int PROCESS_UPLOAD = 3; // 处理与上传
        int PROCESS_UPLOAD_PUBLISH = 4; // 处理、上传与发布
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SubTask {
        int CREATE_EFFECT_FILE = 1;
        int CONVERT_FILE = 2;
        int UPLOAD = 3;
    }

    public int scene; // 操作场景 1：树洞 100：评论

    public int topicId;
    public int speakId;

    /**
     * scene, topicId and speakId stay 0 here, so AudioPublishTask, which tests scene == 100, sends
     * such a job down its non-comment path.
     */
    public AudioUploadInfo(String businessId, AudioInfo audioInfo, int taskType) {
        this.businessId = businessId;
        this.audioInfo = audioInfo;
        this.taskType = taskType;
    }

    public AudioUploadInfo(String businessId, AudioInfo audioInfo, int taskType, int scene, int topicId, int speakId) {
        this.businessId = businessId;
        this.audioInfo = audioInfo;
        this.taskType = taskType;
        this.scene = scene;
        this.topicId = topicId;
        this.speakId = speakId;
    }
}
