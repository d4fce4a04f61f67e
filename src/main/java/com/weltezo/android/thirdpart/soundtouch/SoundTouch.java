package com.weltezo.android.thirdpart.soundtouch;

/**
 * Tempo and pitch set on an instance go to the same native object that transcodeFile later uses.
 */
public class SoundTouch
{
    /**
     * Pointer to the native class instance
     */
    private long nativeHandle = 0;

    /**
     * Create a new native instance
     */
    private static final native long newInstance();

    private final native void setTempo(long handle, float tempo);
    private final native void setPitchSemiTones(long handle, float pitch);
    private final native int processFile(long handle, String inputFile, String outputFile);

    /**
     * Returns the native library's error string
     */
    public static final native String getErrorString();


    /**
     * Class constructor, creates native SoundTouch routine instance
     */
    public SoundTouch()
    {
        nativeHandle = newInstance();
    }

    /**
     * Sets new tempo control value.
     */
    public void setTempo2(float tempo)
    {
        // A tempo of 1.0 keeps the original speed, and 1.5 plays it 50% faster without changing
        // pitch.
        setTempo(nativeHandle, tempo);
    }

    /**
     * Sets new pitch control value in semitones.
     */
    public void setPitchSemiTones2(float pitch)
    {
        // Pitch is in semitones: 12 raises it one octave and -12 lowers it one octave.
        setPitchSemiTones(nativeHandle, pitch);
    }

    /**
     * Runs SoundTouch processing for the given sound file.
     *
     * @param inputFile Name of the sound file to read and process
     * @param outputFile   Name of the target file to write processed output sound into.
     * @return native result code
     */
    public int transcodeFile(String inputFile, String outputFile)
    {
        // The native code is returned unchanged. No exception is thrown here.
        return processFile(nativeHandle, inputFile, outputFile);
    }
}
