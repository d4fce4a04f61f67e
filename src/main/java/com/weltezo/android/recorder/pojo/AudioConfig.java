package com.weltezo.android.recorder.pojo;

/**
 * Recording parameters handed to the recorder. audioFormat and channelConfig are the AudioFormat
 * constants passed to AudioRecord; bitsPerSample and channelCount state the same format as numbers
 * (16-bit, mono) and must agree with them.
 */
public class AudioConfig {
    public int sampleRate;
    /** A MediaRecorder.AudioSource constant, e.g. 1 for MIC. */
    public int audioSource;
    /** An AudioFormat encoding, e.g. 2 for ENCODING_PCM_16BIT. */
    public int audioFormat;
    /** An AudioFormat input channel mask: 16 for CHANNEL_IN_MONO, 12 for CHANNEL_IN_STEREO. */
    public int channelConfig;
    public int bitsPerSample;
    public int channelCount;

    /** Voice activity detection: silent stretches are collected as clips and trimmed on save. */
    public boolean enableVad;
    /** Noise suppression on each captured frame. */
    public boolean enableNs;
    /** The platform acoustic echo canceler on the recording session. */
    public boolean enableAec;
    /** The platform automatic gain control on the recording session. */
    public boolean enableAgc;
}
