package com.weltezo.android.module.shuoshuo.listener;

/**
 * 说说录制Fragment操作监听
 */
public interface OnRecordActionListener {

    /**
     * 准备录制
     * 录制前准备
     */
    void onPrepareRecording();

    /**
     * 开始录制
     */
    void onStartRecording();

    /**
     * 停止录制
     */
    void onStopRecording();

    /**
     * 退出
     */
    void onExit();

    /**
     * 发布
     */
    void onPublish();
}
