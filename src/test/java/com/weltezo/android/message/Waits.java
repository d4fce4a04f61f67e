/*
 * Test helpers: until polls a condition while advancing the Robolectric main looper and fails
 * after sixty seconds of real time, value waits for a reference to be set, and phone makes random
 * numbers.
 */
package com.weltezo.android.message;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Bounded waits for the message service's background work, running the main looper meanwhile. */
public final class Waits {
    private Waits() {
    }

    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, not the looper's clock; a condition already true
        // returns after only the final idle.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                for (org.robolectric.shadows.ShadowLog.LogItem li : org.robolectric.shadows.ShadowLog.getLogs()) {
                    System.out.println("LOG " + li.timeString + " " + li.tag + " " + li.msg);
                }
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    System.out.println("THREAD " + e.getKey().getName());
                    for (StackTraceElement st : e.getValue()) {
                        System.out.println("    " + st);
                    }
                }
                throw new AssertionError("timed out waiting for " + what);
            }
            // Moves the main looper's clock on by 20 ms, running what falls due, while the sleep
            // lets background threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T> T value(String what, AtomicReference<T> ref) throws InterruptedException {
        until(what, () -> ref.get() != null);
        return ref.get();
    }

    public static String phone() {
        // Eleven digits, 13 then the random part zero-padded to nine: 0.000123456 gives
        // 13000123456.
        return "13" + String.format("%09d", (long) (Math.random() * 1e9));
    }
}
