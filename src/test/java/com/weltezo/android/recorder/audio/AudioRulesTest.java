/*
 * Tests two audio helpers: the 44-byte header the WAV writer builds, read back field by field, and
 * AudioClipper cutting a silence out of a raw PCM file in place.
 */
package com.weltezo.android.recorder.audio;

import com.weltezo.android.recorder.pojo.AudioClipInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the recording rests on: the WAV header of the recorded PCM, and cutting the silences VAD found. */
@RunWith(RobolectricTestRunner.class)
public class AudioRulesTest {

    @Test
    public void wavHeaderStatesSizesAndFormatLittleEndian() {
        // The arguments are 32000 data bytes, 16000 Hz, 1 channel and 16 bits, giving a RIFF size
        // of 32000 + 36 = 32036, a byte rate of 16000 × 1 × 2 = 32000 and a block align of 1 × 2 =
        // 2.
        byte[] h = WavHeaderWriter.buildWavHeader(32000, 16000, 1, 16);
        assertEquals(44, h.length);
        assertEquals("RIFF", new String(h, 0, 4));
        assertEquals(32036, le(h, 4));
        assertEquals("WAVEfmt ", new String(h, 8, 8));
        // Only the low byte of each two-byte field is checked; a 1 in the format field means PCM.
        assertEquals(1, h[20]);
        assertEquals(1, h[22]);
        assertEquals(16000, le(h, 24));
        assertEquals(32000, le(h, 28));
        assertEquals(2, h[32]);
        assertEquals(16, h[34]);
        assertEquals("data", new String(h, 36, 4));
        assertEquals(32000, le(h, 40));
    }

    @Test
    public void silenceFoundByVadIsCutOutOfTheFile() throws Exception {
        // 3 s of 16 kHz 16-bit mono, each second filled with its own byte value; second 2 is the silence.
        byte[] pcm = new byte[96000];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (1 + i / 32000);
        }
        File file = File.createTempFile("take", ".pcm");
        Files.write(file.toPath(), pcm);
        // Its numbers match the middle second: 1000 to 2000 in milliseconds and 32000 to 64000 in
        // bytes.
        AudioClipInfo silence = new AudioClipInfo(1000, 2000, 32000, 64000);

        // 3000 is the file's length in milliseconds. The file is rewritten in place, and the 64000
        // bytes left are the first and third seconds joined together.
        assertTrue(AudioClipper.trimAudioFile(file.getPath(), 3000, 16000, 1, 16, Collections.singletonList(silence)));

        byte[] kept = Files.readAllBytes(file.toPath());
        assertEquals(64000, kept.length);
        assertArrayEquals(Arrays.copyOfRange(pcm, 0, 32000), Arrays.copyOfRange(kept, 0, 32000));
        assertArrayEquals(Arrays.copyOfRange(pcm, 64000, 96000), Arrays.copyOfRange(kept, 32000, 64000));
    }

    /**
     * Reads four bytes starting at at as a little-endian int; masking each with 0xff stops bytes
     * above 127 from being sign-extended.
     */
    private static int le(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }
}
