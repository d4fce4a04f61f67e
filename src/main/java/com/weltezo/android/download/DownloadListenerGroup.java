/*
 * Fans each download callback out to a list of listeners, so one task can report to several
 * observers. The list is a CopyOnWriteArrayList, so each loop walks a snapshot. A listener may
 * therefore add or remove listeners, itself included, while a callback is being dispatched. Each
 * listener's call is wrapped in a catch of Throwable, so a listener that throws has its stack
 * trace printed and the rest still get the event.
 */
package com.weltezo.android.download;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class DownloadListenerGroup implements DownloadListener {

    private List<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Takes the given listeners in order without dropping nulls or duplicates; nulls are skipped
     * when events are dispatched.
     */
    public DownloadListenerGroup(DownloadListener... listeners) {
        this.listeners.addAll(Arrays.asList(listeners));
    }

    public void addListener(DownloadListener listener) {
        if (listener == null) {
            return;
        }
        // A listener already present by equals is ignored, so adding it twice still gets it called
        // only once.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(DownloadListener listener) {
        if (listener == null) {
            return;
        }
        // Removes the first matching entry; a listener not in the list leaves it unchanged.
        this.listeners.remove(listener);
    }

    @Override
    public void onTaskStart(DownloadTask downloadTask) {
        // Listeners are called in list order; when DownloadTask.addListener creates the group, the
        // newly added listener comes first.
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onTaskStart(downloadTask);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onTaskPaused(DownloadTask downloadTask) {
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onTaskPaused(downloadTask);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onTaskStop(DownloadTask downloadTask) {
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onTaskStop(downloadTask);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onTaskSuccess(DownloadTask downloadTask) {
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onTaskSuccess(downloadTask);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onTaskFailed(DownloadTask downloadTask, Throwable error) {
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onTaskFailed(downloadTask, error);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onProgress(DownloadTask downloadTask, float progress) {
        for (DownloadListener listener : listeners) {
            if (listener != null) {
                try {
                    listener.onProgress(downloadTask, progress);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }
}
