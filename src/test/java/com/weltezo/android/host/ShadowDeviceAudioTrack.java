package com.weltezo.android.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * The device's audio output: while the track plays, its play head moves on at the sample rate through the
 * frames written to it. A non-blocking write takes only what fits the track's buffer ahead of the head, and a
 * blocking write returns when the samples it hands over would have been played. Robolectric's own shadow takes
 * the bytes at once and counts them as played, so a player that writes a whole clip ends straight away (see
 * robolectric.properties, which names this shadow).
 */
@Implements(AudioTrack.class)
public class ShadowDeviceAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private boolean playing;
    // frames written since the last flush, and how many of them had been played at playedAt (System.nanoTime)
    private long written;
    private long played;
    private long playedAt;

    /** The play head: it moves at the sample rate while the track plays, and stands at the end of what was written. */
    private synchronized long head() {
        long now = System.nanoTime();
        if (playing) {
            long frames = Math.min(written - played, (now - playedAt) * track.getSampleRate() / 1_000_000_000L);
            played += frames;
            playedAt = played == written ? now : playedAt + frames * 1_000_000_000L / track.getSampleRate();
        }
        return played;
    }

    /** The bytes a write may hand over: all of a blocking one, of another what fits the buffer ahead of the head. */
    private synchronized int room(int sizeInBytes, boolean isBlocking) {
        long free = track.getBufferSizeInFrames() - (written - head());
        return isBlocking ? sizeInBytes : (int) Math.min(sizeInBytes, Math.max(0, free) * track.getFormat().getFrameSizeInBytes());
    }

    /** Counts the bytes a write took; a blocking write then waits until they would have been played. */
    private int taken(int bytes, boolean isBlocking) {
        long wait;
        synchronized (this) {
            head();
            written += Math.max(bytes, 0) / track.getFormat().getFrameSizeInBytes();
            wait = playing ? (written - head()) * 1_000_000_000L / track.getSampleRate() : 0;
        }
        if (isBlocking && wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return bytes;
    }

    @Override
    @Implementation
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        return taken(super.native_write_byte(audioData, offsetInBytes, room(sizeInBytes, isBlocking), format, isBlocking), isBlocking);
    }

    @Override
    @Implementation
    protected int native_write_native_bytes(ByteBuffer audioData, int positionInBytes, int sizeInBytes, int format, boolean isBlocking) {
        return taken(super.native_write_native_bytes(audioData, positionInBytes, room(sizeInBytes, isBlocking), format, isBlocking), isBlocking);
    }

    @Implementation
    protected synchronized void native_start() {
        head();
        playing = true;
        playedAt = System.nanoTime();
    }

    @Implementation
    protected synchronized void native_pause() {
        head();
        playing = false;
    }

    @Override
    @Implementation
    protected synchronized void flush() {
        super.flush();
        written = 0;
        played = 0;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) head();
    }

    @Implementation
    protected int native_get_timestamp(long[] longArray) {
        longArray[0] = head();
        longArray[1] = System.nanoTime();
        return AudioTrack.SUCCESS;
    }
}
