package com.weltezo.android.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The device's audio output: a blocking write returns when the samples it hands over would have been
 * played, as on a device, where the track's buffer drains at the sample rate. Robolectric's own shadow
 * takes the bytes at once, so a player that writes a whole clip ends straight away (see
 * robolectric.properties, which names this shadow).
 */
@Implements(AudioTrack.class)
public class ShadowDeviceAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private long startNanos;
    private long framesWritten;

    @Override
    @Implementation
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        int written = super.native_write_byte(audioData, offsetInBytes, sizeInBytes, format, isBlocking);
        int frameBytes = Math.max(1, track.getChannelCount()) * (format == 3 ? 1 : format == 4 ? 4 : 2);
        long now = System.nanoTime();
        long dueNanos = startNanos + framesWritten * 1_000_000_000L / track.getSampleRate();
        if (framesWritten == 0 || dueNanos < now - 200_000_000L) {
            // The first write, or the track stood still for a while: it plays on from now.
            startNanos = now;
            framesWritten = 0;
        }
        framesWritten += Math.max(written, 0) / frameBytes;
        long wait = startNanos + framesWritten * 1_000_000_000L / track.getSampleRate() - now;
        if (isBlocking && wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return written;
    }
}
