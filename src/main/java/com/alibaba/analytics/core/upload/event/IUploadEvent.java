package com.alibaba.analytics.core.upload.event;

/**
 * UploadEvent interface
 *
 */
public interface IUploadEvent {
    /**
     * get the event type
     * @return the event type
     */
    String getType();

    /**
     * handle the event
     */
    void onHandle();
}
