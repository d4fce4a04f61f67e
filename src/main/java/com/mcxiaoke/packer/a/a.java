/*
 * Reads a key/value string stored in a signing block of an APK file and returns the "CHANNEL"
 * entry. The call path runs a → a(File,int) → b → c → d: `e.a` supplies the raw block for an id,
 * and `d` checks a magic prefix and a length written both before and after the payload. `b`
 * decodes the payload as UTF-8, and `a(String)` splits it into a map. A missing block, a wrong
 * prefix or a mismatched length surfaces as null rather than an exception.
 */
package com.mcxiaoke.packer.a;

import com.mcxiaoke.packer.support.walle.e;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class a {

    public static String a(File apkFile) throws IOException {
        // 2054712097 is the id of the block that carries the channel data
        return a(apkFile, "CHANNEL", 2054712097);
    }

    static String a(File apkFile, String key, int blockId) throws IOException {
        Map<String, String> maps = a(apkFile, blockId);
        // A missing block, bad framing or text with no well-formed pair all end up here as null or
        // empty.
        if (maps == null || maps.isEmpty()) {
            return null;
        }
        return maps.get(key);

    }

    public static Map<String, String> a(File apkFile, int blockId) throws IOException {
        String infoString = b(apkFile, blockId);
        return a(infoString);

    }

    public static String b(File apkFile, int blockId) throws IOException {
        byte[] value = c(apkFile, blockId);
        if (value == null || value.length == 0) {
            return null;
        }

        return new String(value, "UTF-8");

    }

    public static byte[] c(File apkFile, int blockId) throws IOException {
        return d(apkFile, blockId);
    }

    static byte[] d(File apkFile, int blockId) throws IOException {
        ByteBuffer data = e.a(apkFile, blockId);
        if (data == null) {
            return null;
        }

        // The block must begin with exactly these bytes; reading them also moves the buffer
        // position to the length field.
        byte[] sigBlockMagicLo = "Packer Ng Sig V2".getBytes("UTF-8");
        byte[] magic = new byte[sigBlockMagicLo.length];
        data.get(magic);
        if (!Arrays.equals(sigBlockMagicLo, magic)) {
            return null;
        }

        // Layout after the magic: a 4-byte length, that many payload bytes, then the same length
        // again, read in the buffer's byte order.
        int count = data.getInt();
        if (count > 0) {
            byte[] info = new byte[count];
            data.get(info);

            int check = data.getInt();
            // For example, a leading count of 12 must be followed by 12 bytes and then 12 again;
            // any other trailing value rejects the block.
            if (check == count) {
                return info;
            }
        }
        return null;
    }

    public static Map<String, String> a(String input) {
        if (input == null || input.length() == 0) {
            return null;
        }

        Map<String, String> map = new HashMap<String, String>();
        // For example, "CHANNEL∘alpha∙v∘2" gives {CHANNEL=alpha, v=2}. A segment without "∘", or
        // with more than one, is skipped, and a repeated key keeps its last value.
        String[] keyValues = input.split("∙");
        for (String keyValue : keyValues) {
            String[] pair = keyValue.split("∘");
            if (pair.length == 2) {
                map.put(pair[0], pair[1]);
            }
        }
        return map;
    }
}
