/*
 * Thin wrapper holding at most one open output stream to a file: open replaces any earlier stream,
 * and write reports failure as false instead of throwing.
 */
package com.weltezo.android.recorder.io;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 使用文件流，写入二进制内容到文件
 */
public class FileStreamWriter {

    private OutputStream stream;

    public boolean open(File file) throws IOException {
        if (stream != null) {
            close();
        }

        // FileOutputStream truncates an existing file, so reopening the same file discards its
        // earlier content.
        stream = new DataOutputStream(new FileOutputStream(file));
        return true;
    }

    public boolean close() throws IOException {
        if (stream != null) {
            stream.close();
            stream = null;
        }
        return true;
    }

    /**
     * Returns false when no stream is open or when the write throws; the stream stays open after a
     * failed write.
     */
    public boolean write(byte[] bytes, int offset, int length) {
        if (stream == null) {
            return false;
        }

        try {
            stream.write(bytes, offset, length);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
