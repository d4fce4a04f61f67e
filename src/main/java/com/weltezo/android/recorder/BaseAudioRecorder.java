/*
 * Holds the configuration, file and state shared by audio recorders, and leaves start, pause,
 * resume, stop, cancel, save and release to subclasses. prepare and setConfig derive bit depth and
 * channel count from an AudioConfig, and they stop any recording that is not already in state 4
 * first. state is a volatile int, which isRecording, isPaused and isStopped read without locking.
 * Null files are rejected with IllegalArgumentException.
 */
package com.weltezo.android.recorder;

import com.weltezo.android.recorder.listener.OnAudioRecordListener;
import com.weltezo.android.recorder.pojo.AudioConfig;

import java.io.File;

public abstract class BaseAudioRecorder {

    protected static int DEFAULT_CHANNEL_COUNT = 2;

    protected AudioConfig config;

    protected int bitDepth;

    protected int channelCount;

    protected File audioFile;

    // 1, 2: recording; 3: paused; 4, 5: stopped
    protected volatile int state = 4;

    protected OnAudioRecordListener listener;

    protected int maxDurationMs = 120000;
    /**
     * This value is reset to maxDurationMs only by setAudioFile, so a later setMaxDuration takes
     * effect at the next setAudioFile call.
     */
    protected int durationMs = 120000;

    public abstract boolean start();

    public abstract boolean pause();

    public abstract boolean resume();

    public abstract boolean stop();

    public abstract boolean cancel();

    public abstract boolean save();

    public abstract void release();

    public void setListener(OnAudioRecordListener listener) {
        this.listener = listener;
    }

    public void prepare(File audioFile, AudioConfig audioConfig) {
        // Any state other than 4 triggers stop, including paused and state 5.
        if (state != 4) {
            stop();
        }

        // The config and derived fields are assigned before the file is checked, so a null file
        // throws but leaves the new config in place. durationMs is not reset here, unlike in
        // setAudioFile.
        this.config = audioConfig;
        this.bitDepth = encodingToBitDepth(config.audioFormat);
        this.channelCount = toChannelCount(config.channelConfig);

        if (audioFile != null) {
            this.audioFile = audioFile;
        } else {
            throw new IllegalArgumentException("AudioFile can not be null!");
        }
    }

    public void setConfig(AudioConfig audioConfig) {
        if (state != 4) {
            stop();
        }

        this.config = audioConfig;
        this.bitDepth = encodingToBitDepth(config.audioFormat);
        this.channelCount = toChannelCount(config.channelConfig);
    }

    public void setAudioFile(File audioFile) {
        if (audioFile != null) {
            this.audioFile = audioFile;
            this.durationMs = maxDurationMs;
        } else {
            throw new IllegalArgumentException("AudioFile can not be null!");
        }
    }

    public void setMaxDuration(int maxDurationMs) {
        this.maxDurationMs = maxDurationMs;
    }

    public boolean isRecording() {
        return state == 1 || state == 2;
    }

    public boolean isStopped() {
        return state == 4 || state == 5;
    }

    public boolean isPaused() {
        return state == 3;
    }

    public String getFilePath() {
        return audioFile != null ? audioFile.getPath() : "";
    }

    // Maps an AudioFormat encoding constant to its bit depth
    protected int encodingToBitDepth(int encoding) {
        // Any encoding other than 3 or 4 falls through to default and yields 16.
        switch (encoding) {
            case 3:
                return 8;
            case 2:
            default:
                return 16;
            case 4:
                return 32;
        }
    }

    // Maps an AudioFormat input channel mask (12 stereo, 16 mono) to a channel count
    protected int toChannelCount(int channel) {
        // Any mask other than 12 yields 1, so unrecognized masks count as one channel.
        switch (channel) {
            case 16:
            default:
                return 1;
            case 12:
                return 2;
        }
    }

}
