/*
 * Reads the market channel from APK files built in a temporary folder. Each file places a signing
 * block holding the packer's value just before a 22-byte end record, whose central-directory
 * offset points at the block's end. The test swaps the application's sourceDir to each file in
 * turn. It covers a present channel, a block without a channel (the literal "null") and a missing
 * file ("unknown").
 */
package com.weltezo.android.util;

import android.content.pm.ApplicationInfo;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MarketChannelUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void withoutAChannelInTheApkTheCodesDefaultStands() {
        shadowOf(Looper.getMainLooper()).idle(); // the app's start settles
        // Without a channel in the app's own source file, the literal string "null" is expected,
        // not a null reference.
        assertEquals("null", MarketChannelUtils.getMarketChannel());
    }

    @Test
    public void theChannelIsReadFromTheApkSigningBlock() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the app's start settles
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        String sourceDir = info.sourceDir;
        // sourceDir belongs to the shared application info, so the finally block restores it for
        // later tests.
        try {
            info.sourceDir = apk("CHANNEL∘huawei∙other∘x").getPath();
            assertEquals("huawei", MarketChannelUtils.getMarketChannel());
            // A payload with no CHANNEL key falls back to "null" as well.
            info.sourceDir = apk("other∘x").getPath();
            assertEquals("null", MarketChannelUtils.getMarketChannel());
            info.sourceDir = new File(tmp.getRoot(), "missing.apk").getPath();
            // An unreadable file gives "unknown", which is distinct from the no-channel result.
            assertEquals("unknown", MarketChannelUtils.getMarketChannel());
        } finally {
            info.sourceDir = sourceDir;
        }
    }

    /**
     * An APK as the channel packer leaves it: an APK signing block, with the packer's value among other
     * pairs, just before the (here empty) central directory and its end record.
     */
    private File apk(String channelInfo) throws Exception {
        // Sizes are summed field by field. For "other∘x" (nine UTF-8 bytes) the value is 16+4+9+4
        // = 33, the pairs 15+12+33 = 60, blockSize 60+24 = 84, and the file 4+8+60+24+22 = 118
        // bytes.
        byte[] payload = channelInfo.getBytes(StandardCharsets.UTF_8);
        ByteBuffer value = le(16 + 4 + payload.length + 4);
        value.put("Packer Ng Sig V2".getBytes(StandardCharsets.UTF_8)).putInt(payload.length).put(payload)
                .putInt(payload.length);
        ByteBuffer pairs = le(8 + 4 + 3 + 8 + 4 + value.capacity());
        pairs.putLong(4 + 3).putInt(0x7109871a).put(new byte[3]); // another block value first
        pairs.putLong(4 + value.capacity()).putInt(2054712097).put(value.array());
        // The size excludes the leading size field itself but covers the pairs, the trailing size
        // (8) and the magic (16), hence the +24.
        long blockSize = pairs.capacity() + 24;
        ByteBuffer file = le(4 + 8 + pairs.capacity() + 24 + 22);
        file.put("PK\3\4".getBytes(StandardCharsets.ISO_8859_1)); // stands for the zip entries
        file.putLong(blockSize).put(pairs.array()).putLong(blockSize)
                .put("APK Sig Block 42".getBytes(StandardCharsets.ISO_8859_1));
        // The end record's offset points here, right after the magic, which is where a reader
        // looks back from to find the block.
        int centralDirectory = file.position();
        file.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt(centralDirectory).putShort((short) 0);
        File apk = tmp.newFile();
        Files.write(apk.toPath(), file.array());
        return apk;
    }

    private static ByteBuffer le(int size) {
        // Little-endian order matches the byte order of the zip and signing-block fields written
        // here.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
