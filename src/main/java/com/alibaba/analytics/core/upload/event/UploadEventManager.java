/*
 * Runs one consumer loop over a blocking queue of upload events. start marks the manager running
 * and passes this object to ScheduleExecutor with zero delay. run then takes events one at a time
 * and calls onHandle on each. Producers call postEvent, which adds an event only while the manager
 * is running and only if an equal event is not already waiting.
 */
package com.alibaba.analytics.core.upload.event;

import com.alibaba.analytics.utils.Logger;
import com.alibaba.analytics.utils.ScheduleExecutor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Manage the upload event
 *
 */
public class UploadEventManager implements Runnable {

    private boolean running = false;
    private static UploadEventManager instance = null;
    /**
     * Static queue shared by postEvent callers and the run loop; it is created in the constructor.
     */
    private static BlockingQueue<IUploadEvent> eventQueue;

    private UploadEventManager(){
        eventQueue = new LinkedBlockingQueue<IUploadEvent>();
    }

    public static UploadEventManager getInstance(){
        if (instance == null){
            synchronized (UploadEventManager.class){
                if (instance == null){
                    instance = new UploadEventManager();
                }
            }
        }
        return instance;
    }

    public synchronized void start(){
        // The running check keeps a repeated start call from scheduling a second consumer loop on
        // the executor.
        if (!running) {
            running = true;
            ScheduleExecutor.getInstance().scheduleDelayed(null, UploadEventManager.getInstance(), 0);
        }
    }

    public synchronized void stop(){
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            try {
                // take blocks until an event arrives, so the loop waits here instead of polling.
                IUploadEvent event = eventQueue.take();
                Logger.d("UploadEventMgr", "UploadEventQueue size", eventQueue.size());
                event.onHandle();
            } catch (Throwable e) {
                Logger.d("UploadEventMgr", e);
            }
        }
    }

    public boolean postEvent(IUploadEvent event) {
        if (event == null || !running) {
            return false;
        }

        // A second post of an event that is still waiting in the queue (by equals) is dropped and
        // returns false, so a shared event such as CustomUploadEvent does not pile up.
        if (eventQueue.contains(event) == false) {
            try {
                eventQueue.put(event);
                Logger.d("UploadEventMgr", "UploadEventQueue post", event.getType(), "size", eventQueue.size());
                return true;
            } catch (Exception e) {
                Logger.d("UploadEventMgr", e);
            }
        } else {
            Logger.d("UploadEventMgr", "UploadEvent in UploadEventQueue", event.getType());
        }

        return false;
    }
}
