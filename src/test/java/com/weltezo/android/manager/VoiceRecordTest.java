package com.weltezo.android.manager;

import android.os.Looper;

import com.weltezo.android.host.HostMic;
import com.weltezo.android.recorder.audio.WavHeaderWriter;
import com.weltezo.android.recorder.listener.AudioRecordListenerAdapter;
import com.weltezo.android.recorder.pojo.AudioInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6.3: a post's take through VoiceManager's recorder. The microphone hears a faint steady hiss, speech,
 * 2 s of quiet, speech: voice detection cuts the quiet stretch out of the file, and noise suppression
 * takes the hiss down.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordTest {

    private static final int HISS = 60;

    @Test
    public void quietStretchIsCutAndHissSuppressed() throws Exception {
        byte[] speech = HostMic.pcmOf(HostMic.speech());
        ByteArrayOutputStream sound = new ByteArrayOutputStream();
        // The first 2.5 s of the spoken sentence (half a second of it is the pad before the words).
        sound.write(speech, 0, 80000);
        sound.write(new byte[64000]);
        sound.write(speech, 0, 80000);
        byte[] pcm = sound.toByteArray();
        Random random = new Random(1);
        for (int i = 0; i < 16000; i += 2) {
            int s = (short) ((pcm[i] & 0xff) | pcm[i + 1] << 8) + (int) (random.nextGaussian() * HISS);
            pcm[i] = (byte) s;
            pcm[i + 1] = (byte) (s >> 8);
        }
        File wav = File.createTempFile("mic", ".wav");
        Files.write(wav.toPath(), WavHeaderWriter.buildWavHeader(pcm.length, 16000, 1, 16));
        Files.write(wav.toPath(), pcm, StandardOpenOption.APPEND);
        HostMic.grantManifestPermissions(RuntimeEnvironment.getApplication());
        HostMic.feed(wav);

        AudioInfo[] stopped = new AudioInfo[1];
        long[] heard = new long[1];
        VoiceManager voice = VoiceManager.create(RuntimeEnvironment.getApplication(), 3, new AudioRecordListenerAdapter() {
            @Override
            public void onAudioFrameCaptured(byte[] data) {
                heard[0] += data.length;
            }

            @Override
            public void onStop(AudioInfo info) {
                stopped[0] = info;
            }
        });
        voice.start();
        for (int i = 0; i < 300 && heard[0] < pcm.length + 16000; i++) {
            settle(50);
        }
        voice.stopRecording();   // pauses the take
        settle(300);
        voice.resumeRecording(); // stops it
        settle(300);

        assertNotNull(stopped[0]);
        byte[] kept = Files.readAllBytes(new File(stopped[0].filePath).toPath());
        assertEquals(1, stopped[0].clipInfos.size());
        // More than a second of the take went; voiceDuration and voiceSize are those of the cut file.
        assertTrue(kept.length < heard[0] - 32000);
        assertEquals(kept.length / 32, stopped[0].voiceDuration);
        assertEquals(kept.length, stopped[0].voiceSize);
        // The leading half second is hiss alone; the recorder raises the volume by 8 dB after the
        // suppression (2.5 times), yet it is below the hiss the microphone heard.
        assertTrue(rms(kept, 3200, 16000) < HISS);
        voice.reset();
    }

    private static double rms(byte[] pcm, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i += 2) {
            int s = (short) ((pcm[i] & 0xff) | pcm[i + 1] << 8);
            sum += (double) s * s;
        }
        return Math.sqrt(sum / ((to - from) / 2));
    }

    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
