/*
 * Runs background Runnables on one shared static thread pool whose waiting queue orders work by
 * priority. execute and executeWithPriority wrap each Runnable in a PriorityTask tagged NORMAL or
 * LOW. They hand it to the single ThreadPoolExecutor, which the static initializer builds before
 * any call can reach it. Tasks waiting in the PriorityBlockingQueue leave it in compareTo order.
 */
package com.weltezo.android.util.thread;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class WorkThreadPool {

    /**
     * Read once when the class loads; the core and maximum thread counts below are scaled from it.
     */
    private static final int processorCount = Runtime.getRuntime().availableProcessors();
    private static ExecutorService executor;


    // Queued tasks are ordered by priority: NORMAL runs before LOW
    private static class PriorityTask implements Comparable, Runnable {
        private final Priority priority;
        private final Runnable runnable;

        @Override
        public int compareTo(@NonNull Object i) {
            // The queue only compares its own elements, and each one is created by
            // executeWithPriority, so this cast meets a PriorityTask.
            return comparePriority((PriorityTask) i);
        }

        PriorityTask(Priority priority, Runnable runnable) {
            this.priority = priority;
            this.runnable = runnable;
        }

        public void run() {
            // A null runnable is accepted and does nothing when its turn comes.
            if (runnable != null) {
                runnable.run();
            }
        }

        public int comparePriority(@NonNull PriorityTask pt) {
            // Subtracts enum ordinals: NORMAL (0) against LOW (1) gives -1, so the NORMAL task
            // sorts first. Equal priorities give 0 and have no guaranteed order between them in
            // the queue.
            return priority.ordinal() - pt.priority.ordinal();
        }
    }

    /**
     * Declaration order sets the ordinals that comparePriority subtracts, so swapping these
     * constants reverses which waiting tasks run first.
     */
    private enum Priority {
        NORMAL,
        LOW
    }


    public static void execute(Runnable runnable) {
        executeWithPriority(runnable, true);
    }

    /**
     * true maps to NORMAL and false to LOW. Priority only matters while a task waits in the queue,
     * not once a thread has taken it.
     */
    public static void executeWithPriority(Runnable runnable, boolean hasPriority) {
        executor.execute(new PriorityTask(hasPriority ? Priority.NORMAL : Priority.LOW, runnable));
    }

    static {
        ThreadFactory sThreadFactory = new ThreadFactory() {
            private final AtomicInteger threadNumber = new AtomicInteger(1);

            @Override
            public Thread newThread(@NonNull Runnable r) {
                // Threads are numbered from 1 in creation order, giving names such as
                // WorkThreadPool #1 and WorkThreadPool #2.
                return new Thread(r, "WorkThreadPool #" + threadNumber.getAndIncrement());
            }
        };

        // With 4 available processors this gives 8 core threads and a maximum of 16. Idle threads
        // above the core count are kept for 30 seconds.
        int corePoolSize = processorCount * 2;
        int maxPoolSize = processorCount * 4;
        long keepAliveTime = 30L;
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), sThreadFactory);
    }
}
