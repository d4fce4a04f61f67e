/*
 * Starts and stops upload processing as one unit: start2 starts the upload event queue and then
 * the upload mode currently selected in UploadModeManager, and stop2 stops both in the same order.
 * The queue must run first, because postEvent drops events while it is stopped and a newly started
 * mode may post at once. The started flag only records which of the two ran last.
 */
package com.alibaba.analytics.core.upload;

import com.alibaba.analytics.core.upload.event.CustomUploadEvent;
import com.alibaba.analytics.core.upload.event.UploadEventManager;
import com.alibaba.analytics.core.upload.mode.UploadModeManager;

public class UploadManager {

    private boolean started = false;
    /**
     * Lazily created single instance; volatile so that the double-checked locking in getInstance
     * hands out a fully built object.
     */
    private static volatile UploadManager instance = null;

    private UploadManager(){
    }

    public static UploadManager getInstance(){
        if (instance == null){
            synchronized (UploadManager.class){
                if (instance == null){
                    instance = new UploadManager();
                }
            }
        }
        return instance;
    }

    public synchronized void start2(){
        UploadEventManager.getInstance().start();
        UploadModeManager.getInstance().getCurrentMode().start();
        started = true;
    }

    public synchronized void stop2(){
        UploadEventManager.getInstance().stop();
        UploadModeManager.getInstance().getCurrentMode().stop();
        started = false;
    }

    @Deprecated
    public synchronized void postCustomUploadEvent(){
        UploadEventManager.getInstance().postEvent(CustomUploadEvent.getInstance());
    }

    /**
     * Reports only the last start2/stop2 call, not the state of the queue or the mode.
     */
    public synchronized boolean isStopped(){
        return !started;
    }

}
