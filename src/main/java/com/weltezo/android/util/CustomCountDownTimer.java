/*
 * Counts down to a deadline on the main thread, reporting the time left through onTick at each
 * interval and then onFinish or onCancel. The deadline is set in the constructor, so time spent
 * before start() counts toward it. One TickTask reposts itself through the handler and reads the
 * shared cancelled flag.
 */
package com.weltezo.android.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class CustomCountDownTimer {
    private final long countDownInterval;
    private long millisInFuture;
    private long stopTimeInFuture;
    private TimerTickListener listener;
    private boolean cancelled = false;

    private Handler handler = new Handler(Looper.getMainLooper());
    private TickTask task;

    public CustomCountDownTimer(long millisInFuture, long countDownInterval, TimerTickListener listener) {
        this.millisInFuture = millisInFuture;
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
        this.countDownInterval = countDownInterval;
        this.listener = listener;
    }

    public synchronized void start() {
        cancelled = false;
        task = new TickTask();
        handler.post(task);
    }

    public final synchronized void cancel() {
        this.cancelled = true;
        if (task == null) return;
        // Before the first tick has run, running is false, so this returns and the still-queued
        // task reports onCancel itself; once the timer has finished, no onCancel is sent.
        if (!task.running) return;

        handler.removeCallbacks(task);
        if (listener != null) {
            listener.onCancel();
        }
    }

    public interface TimerTickListener {
        void onTick(long millisUntilFinished);

        void onFinish();

        void onCancel();
    }

    private class TickTask implements Runnable {
        public boolean running = false;

        @Override
        public void run() {
            final long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();

            if (cancelled) {
                running = false;
                listener.onCancel();
                return;
            }

            if (millisLeft <= 0) {
                running = false;
                listener.onFinish();
            } else {
                running = true;
                // With 3000 ms and a 1000 ms interval, ticks report about 3000, 2000 and 1000 ms
                // left, then onFinish.
                handler.postDelayed(this, countDownInterval);
                listener.onTick(millisLeft);
            }
        }
    }
}
