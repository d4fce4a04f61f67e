/*
 * Plays a recorded take back through VoiceManager's effect preview and checks timing, effect
 * switching, and that the output differs from the raw bytes. The take is a slice of 16 kHz mono
 * 16-bit PCM. A listener records start, stop and end events stamped with wall-clock time, plus a
 * copy of each frame. The test waits for a first play of effect 2 to end by itself, then restarts
 * effect 2 and switches to 3 mid-play, expecting a stop and then a new start.
 */
package com.weltezo.android.manager;

import android.os.Looper;

import com.weltezo.android.host.HostMic;
import com.weltezo.android.player.listener.OnPlayStateListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6.5: a recorded take previewed with the effects. The "uncle" preview plays for the clip's length on
 * the device's output; switching to "girl" stops it and plays again, with other sound than the original.
 */
@RunWith(RobolectricTestRunner.class)
public class VoicePreviewTest {

    @Test
    public void effectPreviewPlaysTheClipAndSwitchesEffect() throws Exception {
        // 2 s of the spoken sentence, as the recorder leaves it: raw 16 kHz mono PCM.
        byte[] speech = HostMic.pcmOf(HostMic.speech());
        File take = File.createTempFile("take", ".pcm");
        // Bytes 16000 to 80000 are 64000 bytes, which at 16000 two-byte samples a second is 2 s of
        // sound, starting half a second into the speech.
        Files.write(take.toPath(), Arrays.copyOfRange(speech, 16000, 80000));
        List<String> events = new ArrayList<>();
        List<byte[]> frames = new ArrayList<>();
        VoiceManager voice = VoiceManager.create(RuntimeEnvironment.getApplication(), take);
        voice.setPlayStateListener(new OnPlayStateListener() {
            @Override
            public void onPlayStart() {
                events.add("start " + System.currentTimeMillis());
            }

            @Override
            public void onPlayStop(boolean isAuto) {
                // isAuto separates a play that reached its end ("end") from one stopped by a call
                // ("stop"); the test checks for each.
                events.add((isAuto ? "end " : "stop ") + System.currentTimeMillis());
            }

            @Override
            public void onFrameRead(byte[] audioData, int size) {
                // Only the first size bytes are kept, so each entry holds exactly the frame's
                // valid data.
                frames.add(Arrays.copyOf(audioData, size));
            }
        });

        long start = System.currentTimeMillis();
        voice.playEffect(2);
        // Waits up to 100 settles of 50 ms for the start and end events of the first play.
        for (int i = 0; i < 100 && events.size() < 2; i++) {
            settle(50);
        }
        assertEquals(2, events.size());
        assertTrue(events.get(1).startsWith("end "));
        long played = time(events.get(1)) - start;
        // For the 2 s clip, an end between 1.8 s and 3.5 s after the call allows for start latency
        // but rules out an early stop or a far too long play.
        assertTrue("played " + played, played > 1800 && played < 3500);

        // Dropping the first play's frames means the last frame checked below comes from the
        // effect-3 play.
        frames.clear();
        voice.playEffect(2);
        settle(500);
        voice.playEffect(3);
        settle(500);
        assertTrue(voice.isPlayerBusy());
        // Events 0 and 1 are the first play's start and end, and 2 is the restart with effect 2.
        // Switching to effect 3 must first stop that play (event 3) and then start again (event
        // 4).
        assertTrue(events.get(3).startsWith("stop "));
        assertTrue(events.get(4).startsWith("start "));
        // What the track plays is the pitched sound, not the file's bytes.
        byte[] last = frames.get(frames.size() - 1);
        assertFalse(Arrays.equals(last, Arrays.copyOfRange(speech, 16000, 16000 + last.length)));
        voice.pausePlayer();
        settle(200);
    }

    private static long time(String event) {
        // Events read "<kind> <millis>", so the text after the first space is the timestamp; for
        // example, "end 5000" gives 5000.
        return Long.parseLong(event.substring(event.indexOf(' ') + 1));
    }

    /**
     * Runs for at least millis of wall time in steps that advance the main looper 50 ms and then
     * sleep 50 ms, so the looper's clock and real time move roughly together.
     */
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
