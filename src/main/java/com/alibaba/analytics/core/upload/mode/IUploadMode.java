package com.alibaba.analytics.core.upload.mode;

/**
 * define the upload mode interface
 *
 */
public interface IUploadMode {
    /**
     * start the upload mode
     */
    void start();

    /**
     * stop the upload mode
     */
    void stop();

    /**
     * Key under which UploadModeManager registers the mode and that switchMode looks up.
     */
    String modeType();
}
