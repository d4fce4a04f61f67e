/*
 * Keeps the available upload modes by name together with the active mode. The interval mode
 * becomes the active mode and is started as soon as the singleton is built. switchMode stops the
 * active mode before starting the chosen one, so a switch does not leave two modes running side by
 * side.
 */
package com.alibaba.analytics.core.upload.mode;

import java.util.Hashtable;
import java.util.Map;

/**
 * manage the upload mode
 *
 */
public class UploadModeManager {

    private static volatile UploadModeManager instance = null;

    private IUploadMode currentMode;
    private Map<String, IUploadMode> modes;

    private UploadModeManager(){
        modes = new Hashtable<String, IUploadMode>();

        // default mode
        IUploadMode intervalUploadMode = new IntervalUploadMode();
        currentMode = intervalUploadMode;
        currentMode.start();
        // The interval mode is registered under both "default" and its own type, so either name
        // selects the same instance.
        modes.put("default", intervalUploadMode);
        modes.put(intervalUploadMode.modeType(), intervalUploadMode);

        IUploadMode realTimeDebugMode = new RealTimeDebugUploadMode();
        modes.put(realTimeDebugMode.modeType(), realTimeDebugMode);
    }

    public static UploadModeManager getInstance() {
        if (instance == null) {
            synchronized (UploadModeManager.class) {
                if (instance == null) {
                    instance = new UploadModeManager();
                }
            }
        }
        return instance;
    }

    public IUploadMode getCurrentMode() {
        return currentMode;
    }

    public void switchMode(String modeType) {
        IUploadMode mode = modes.get(modeType);
        // An unknown mode name is ignored, and the active mode keeps running unchanged.
        if (mode != null) {
            currentMode.stop();
            currentMode = mode;
            currentMode.start();
        }
    }



}
