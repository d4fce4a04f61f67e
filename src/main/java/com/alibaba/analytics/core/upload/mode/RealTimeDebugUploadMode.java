/*
 * Posts a CustomUploadEvent to the upload queue each time EventCenter delivers an event of type
 * 204 while this mode is started. start and stop subscribe and unsubscribe the same subscriber
 * instance.
 */
package com.alibaba.analytics.core.upload.mode;

import com.alibaba.analytics.event.EventCenter;
import com.alibaba.analytics.event.EventResult;
import com.alibaba.analytics.event.EventSubscriber;
import com.alibaba.analytics.event.IEvent;
import com.alibaba.analytics.event.ThreadMode;
import com.alibaba.analytics.core.upload.event.CustomUploadEvent;
import com.alibaba.analytics.core.upload.event.UploadEventManager;
import com.alibaba.analytics.utils.Logger;

/**
 * 实时debug
 *
 */
class RealTimeDebugUploadMode implements IUploadMode {

    /**
     * One subscriber object serves both subscribe and unsubscribe, so stop removes exactly what
     * start added.
     */
    private EventSubscriber subscriber =  new EventSubscriber(){
        @Override
        public EventResult handleEvent(IEvent event) {
            Logger.d("RealTimeDebugUploadMode", "handleEvent");
            UploadEventManager.getInstance().postEvent(CustomUploadEvent.getInstance());
            return null;
        }
        @Override
        public ThreadMode getThreadMode() {
            // CurrentThread means the post happens on the thread that dispatches the event.
            // postEvent only enqueues onto an unbounded queue, so the upload work itself runs
            // later on the queue's consumer thread.
            return ThreadMode.CurrentThread;
        }
    };

    public RealTimeDebugUploadMode() {
    }

    @Override
    public void start() {
        EventCenter.getInstance().subscribe(204,  subscriber);
    }

    @Override
    public void stop() {
        EventCenter.getInstance().unsubscribe(204,  subscriber);
    }

    @Override
    public String modeType() {
        return "real_time_debug";
    }
}
