/*
 * Contract shared by the audio process, upload and publish tasks.
 */
package com.weltezo.android.upload.task;

public interface IAudioTask {

    void execute();

    String getTaskId();

    void cancel();
}
