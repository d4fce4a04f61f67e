package com.au.callevex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the player library.
 */
final class FileUtils {

    private FileUtils() {
    }

    /**
     * Copies src to dest. An existing dest is replaced only when overwrite is true; otherwise it is
     * kept and false is returned. The parent directory of dest must exist.
     */
    static boolean copyFile(File src, File dest, boolean overwrite) throws IOException {
        if (dest.exists()) {
            if (!overwrite) {
                return false;
            }
            if (!dest.delete()) {
                throw new IOException("cannot replace " + dest);
            }
        }
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return true;
    }
}
