/*
 * Posts CustomUploadEvent to the upload event queue on a repeating timer built from a
 * self-rescheduling task. Each run posts the event, recomputes the interval from the foreground
 * state and schedules itself again. BackgroundTrigger callbacks change the foreground state and
 * reschedule at once when the interval changes. start runs the task immediately and registers the
 * callbacks. stop unregisters them and cancels the pending run.
 */
package com.alibaba.analytics.core.upload.mode;

import com.alibaba.analytics.core.CoreContext;
import com.alibaba.analytics.core.config.UTSystemConfigBiz;
import com.alibaba.analytics.core.upload.event.CustomUploadEvent;
import com.alibaba.analytics.core.upload.event.UploadEventManager;
import com.alibaba.analytics.utils.AppStatusMonitor;
import com.alibaba.analytics.utils.BackgroundTrigger;
import com.alibaba.analytics.utils.Logger;
import com.alibaba.analytics.utils.ScheduleExecutor;

import java.util.concurrent.ScheduledFuture;

/**
 * 定时上传
 *
 */
class IntervalUploadMode implements IUploadMode, BackgroundTrigger.AppStatusChangeCallback {

    private final static String TAG = "IntervalUploadMode";
    private static final int DEFAULT_FOREGROUND_INTERVAL = 30000;
    private static final long DEFAULT_BACKGROUND_INTERVAL = 5 * 60000;
    /**
     * Latest pending run; it is passed to each scheduleDelayed call and cancelled by stop.
     */
    private ScheduledFuture scheduledFuture; // 支持cancel
    private Runnable uploadTask; // 上传任务
    /**
     * Starts at the foreground default; the first task run replaces it with the result of
     * calculateInterval.
     */
    private long interval = DEFAULT_FOREGROUND_INTERVAL;
    private boolean foreground = false;

    public IntervalUploadMode(){
        // Initial state is read from the app context at construction; later changes arrive only
        // through onForeground and onBackground.
        foreground = AppStatusMonitor.isAppOnForeground(CoreContext.getInstance().getContext());
        uploadTask = new Runnable(){

            @Override
            public void run() {
                Logger.d(TAG, "post CustomUploadEvent");
                UploadEventManager.getInstance().postEvent(CustomUploadEvent.getInstance());
                interval = calculateInterval();
                // Rescheduling from inside the task keeps the cycle going; without it, only one
                // upload event would ever be posted.
                scheduledFuture = ScheduleExecutor.getInstance().scheduleDelayed(scheduledFuture, uploadTask, interval);
            }
        };
    }

    @Override
    public void start() {
        // A delay of 0 posts an upload event right away, and that run then sets up the periodic
        // schedule.
        scheduledFuture = ScheduleExecutor.getInstance().scheduleDelayed(scheduledFuture, uploadTask, 0);
        BackgroundTrigger.addCallback(this);
    }

    @Override
    public void stop() {
        BackgroundTrigger.removeCallback(this);
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
        }
    }

    @Override
    public void onBackground() {
        foreground = false;
        long interval = calculateInterval();
        // Reschedule only when the interval really changed, so a repeated callback does not keep
        // pushing the next upload further away.
        if (this.interval != interval) {
            this.interval = interval;
            scheduledFuture = ScheduleExecutor.getInstance().scheduleDelayed(scheduledFuture, uploadTask, this.interval);
        }
    }

    @Override
    public void onForeground() {
        foreground = true;
        long interval = calculateInterval();
        if (this.interval != interval) {
            this.interval = interval;
            scheduledFuture = ScheduleExecutor.getInstance().scheduleDelayed(scheduledFuture, uploadTask, this.interval);
        }
    }

    /**
     * Config values are in seconds. A foreground value of 10 gives 10000 ms, which is raised to
     * the 25000 ms floor, while 60 gives 60000 ms. A background value of 120 gives 120000 ms,
     * which is raised to 180000 ms. A value of 0 returns the default (30000 or 300000 ms) without
     * applying the floor.
     */
    private long calculateInterval() {
        long interval;
        if (foreground) {
            interval = UTSystemConfigBiz.getInstance().getInt("fu")*1000;
            if (interval == 0) {
                Logger.d(TAG, "DEFAULT_FOREGROUND_INTERVAL", DEFAULT_FOREGROUND_INTERVAL);
                return DEFAULT_FOREGROUND_INTERVAL;
            }
            interval = interval < 25000L?  25000L: interval;
        } else {
            interval = UTSystemConfigBiz.getInstance().getInt("bu")*1000;
            if (interval == 0) {
                Logger.d(TAG, "DEFAULT_BACKGROUND_INTERVAL", DEFAULT_BACKGROUND_INTERVAL);
                return DEFAULT_BACKGROUND_INTERVAL;
            }
            interval = interval < 180000L? 180000L: interval;
        }

        Logger.d(TAG, "IsAppOnForeground", foreground, "CurrentUploadInterval", interval);
        return interval;
    }

    @Override
    public String modeType() {
        return "interval";
    }
}
