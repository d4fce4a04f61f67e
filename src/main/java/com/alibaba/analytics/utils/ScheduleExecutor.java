package com.alibaba.analytics.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A lazily created singleton. All instances share one static three-thread pool.
 */
public class ScheduleExecutor {
    private volatile static ScheduleExecutor instance = null;

    public static ScheduleExecutor getInstance() {
        if (instance == null) {
            synchronized (ScheduleExecutor.class) {
                if (instance == null) {
                    instance = new ScheduleExecutor();
                } else {
                    return instance;
                }
            }
        } else {
            return instance;
        }
        return instance;
    }

    private ScheduleExecutor() {
    }

    //**********************************************
    //***************   Schedule  **************************
    //**********************************************
    /**
     * Schedule delayed execution task.
     *
     * @param lastScheduledFuture Last task returned by this method or null
     * @param taskBody            Task that must be executed
     * @param delay               Milliseconds
     * @return ScheduledFuture object that can be used to cancel scheduled task
     */
    public final ScheduledFuture scheduleDelayed(final ScheduledFuture lastScheduledFuture,
                                               final Runnable taskBody, final long delay) {

        // Cancel the previous task if it is still pending
        if (lastScheduledFuture != null && !lastScheduledFuture.isDone()) {
            // A pending previous task is cancelled with interrupt, so one already running may be
            // stopped mid-run.
            lastScheduledFuture.cancel(true);
        }

        return getScheduledExecutor().schedule(taskBody, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Schedule repeating execution task.
     *
     * @param lastScheduledFuture Last task returned by this method or null
     * @param taskBody            Task that must be executed
     * @param delay               Milliseconds
     * @return ScheduledFuture object that can be used to cancel scheduled task
     */
    public final ScheduledFuture scheduleRepeating(final ScheduledFuture lastScheduledFuture,
                                                 final Runnable taskBody, final long delay) {

        // Cancel the previous task if it is still pending
        if (lastScheduledFuture != null && !lastScheduledFuture.isDone()) {
            // Do not interrupt current task
            lastScheduledFuture.cancel(false);
        }

        // The first run always comes 1000 ms after scheduling; delay is only the period. If a run
        // throws, later runs are suppressed.
        return getScheduledExecutor().scheduleAtFixedRate(taskBody, 1000, delay,
                                                          TimeUnit.MILLISECONDS);
    }

    public void execute(final Runnable runnable) {
        try {
            // Exceptions from the task are kept in the discarded Future, not printed. The catch
            // covers only submission failures such as rejection.
            getScheduledExecutor().submit(runnable);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //**********************************************
    //*************** Private Functions  **************************
    //**********************************************
    private static ScheduledExecutorService scheduler;
    private final static AtomicInteger threadCounter = new AtomicInteger();

    /**
     * Created on first use and shared by all callers; its threads run at minimum priority.
     */
    private synchronized static ScheduledExecutorService getScheduledExecutor() {
        if (scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(3, new PriorityThreadFactory(
                Thread.MIN_PRIORITY));
        }
        return scheduler;
    }

    static class PriorityThreadFactory implements ThreadFactory {
        private int priority;

        PriorityThreadFactory(int priority) {
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // The counter is static, so names stay unique across factories: UtAnalytics:0,
            // UtAnalytics:1, and so on.
            int count = threadCounter.getAndIncrement();
            Thread thread = new Thread(runnable, "UtAnalytics:" + count);
            thread.setPriority(priority);
            return thread;
        }
    }
}
