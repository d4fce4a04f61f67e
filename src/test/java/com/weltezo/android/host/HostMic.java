package com.weltezo.android.host;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for recording: the microphone hears a WAV file of the host's (16-bit PCM mono; its data
 * chunk is played at the rate the app records at, in real time, then silence), and the user grants the
 * permissions that the manifest asks for. The default sound is a short spoken English sentence (the speech
 * stand-in recognises English) made with espeak-ng and sox into target/mic/speech-en.wav, at an eighth of
 * espeak's level (as quiet as a phone's microphone hears a voice: the app's recorder amplifies the take eight
 * times), with half a second of silence before and after it.
 */
public final class HostMic {

    private HostMic() {
    }

    /** The sound the microphone hears: -Dmic=path/to.wav, else the default speech. */
    public static File configured() {
        String mic = System.getProperty("mic", "");
        return mic.isEmpty() ? speech() : new File(mic);
    }

    /** Feeds the WAV file to every AudioRecord the app opens from now on. */
    public static void feed(File wav) {
        byte[] pcm = pcmOf(wav);
        // Robolectric asks the provider on every read: each AudioRecord keeps its one source.
        Map<AudioRecord, WavSource> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new WavSource(pcm, r.getSampleRate())));
    }

    /** Grants every permission the manifest asks for, as the user would on the system dialog. */
    public static void grantManifestPermissions(Application app) {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A spoken sentence, 16 kHz mono 16-bit, with silence around it (made once per build directory). */
    public static synchronized File speech() {
        File wav = new File("target/mic/speech-en.wav");
        if (wav.length() > 44) {
            return wav;
        }
        wav.getParentFile().mkdirs();
        File raw = new File("target/mic/espeak.wav");
        run("espeak-ng", "-v", "en-us", "-s", "150", "-w", raw.getPath(), "Hello, the weather is very nice today, let us take a walk in the park.");
        run("sox", raw.getPath(), "-r", "16000", "-c", "1", "-b", "16", wav.getPath(), "vol", "0.125", "pad", "0.5", "0.5");
        return wav;
    }

    private static void run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            byte[] out = process.getInputStream().readAllBytes();
            if (process.waitFor() != 0) {
                throw new IllegalStateException(String.join(" ", command) + ": " + new String(out));
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(String.join(" ", command), e);
        }
    }

    /** The data chunk of a RIFF/WAVE file. */
    public static byte[] pcmOf(File wav) {
        try {
            byte[] all = Files.readAllBytes(wav.toPath());
            int pos = 12;
            while (pos + 8 <= all.length) {
                String id = new String(all, pos, 4, "US-ASCII");
                int size = (all[pos + 4] & 0xff) | (all[pos + 5] & 0xff) << 8 | (all[pos + 6] & 0xff) << 16 | (all[pos + 7] & 0xff) << 24;
                if (id.equals("data")) {
                    int len = Math.min(size, all.length - pos - 8);
                    byte[] pcm = new byte[len];
                    System.arraycopy(all, pos + 8, pcm, 0, len);
                    return pcm;
                }
                pos += 8 + size + (size & 1);
            }
            throw new IllegalArgumentException("no data chunk in " + wav);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A microphone hearing the PCM at its real pace: a read returns when its bytes would have been heard. */
    private static final class WavSource implements ShadowAudioRecord.AudioRecordSource {
        private final byte[] pcm;
        private final int bytesPerSecond;
        private long position;
        private long startNanos = -1;

        WavSource(byte[] pcm, int sampleRate) {
            this.pcm = pcm;
            this.bytesPerSecond = Math.max(sampleRate, 8000) * 2;
        }

        @Override
        public synchronized int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            if (startNanos < 0) {
                startNanos = System.nanoTime();
            }
            size &= ~1;
            for (int i = 0; i < size; i++) {
                long at = position + i;
                buffer[offset + i] = at < pcm.length ? pcm[(int) at] : 0;
            }
            position += size;
            long dueNanos = startNanos + position * 1_000_000_000L / bytesPerSecond;
            long wait = dueNanos - System.nanoTime();
            if (wait < -200_000_000L) {
                // The recording was stopped for a while: the microphone goes on from now.
                startNanos -= wait;
                wait = 0;
            }
            if (blocking && wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return size;
        }

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            byte[] bytes = new byte[size * 2];
            int read = readInByteArray(bytes, 0, bytes.length, blocking) / 2;
            for (int i = 0; i < read; i++) {
                buffer[offset + i] = (short) ((bytes[2 * i] & 0xff) | bytes[2 * i + 1] << 8);
            }
            return read;
        }
    }
}
