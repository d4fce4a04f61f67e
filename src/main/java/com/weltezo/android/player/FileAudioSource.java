/*
 * Serves audio bytes from a local file through RandomAccessFile. skip records a start offset, and
 * a read at position 0 returns to it; any other position is seeked to directly. Errors are printed
 * and swallowed, so if the file fails to open, every call does nothing and every read returns 0.
 */
package com.weltezo.android.player;

import java.io.IOException;
import java.io.RandomAccessFile;

public class FileAudioSource implements IAudioDataSource {

    private String filePath;

    private RandomAccessFile file;

    private long position;

    public FileAudioSource(String filePath) {
        this.filePath = filePath;
        try {
            // Mode "rw" creates the file if it does not exist.
            file = new RandomAccessFile(filePath, "rw");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public void skip(long offset) {
        if (file != null) {
            try {
                file.seek(offset);
                position = offset;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Invalid arguments return 0. Example: after skip(44), read(0, buf, n) reads from byte 44,
     * while read(100, buf, n) reads from byte 100.
     */
    @Override
    public int read(int position, byte[] buffer, int count) {
        int sizeRead = 0;
        if (file != null && position >= 0 && buffer != null && count >= 0 && buffer.length >= count) {
            try {
                if (position == 0) {
                    if (file.getFilePointer() != this.position) {
                        file.seek(this.position);
                    }
                } else {
                    if (file.getFilePointer() != position) {
                        file.seek(position);
                    }
                }
                sizeRead = file.read(buffer, 0, count);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return sizeRead;
    }

    @Override
    public void destroy() {
        if (file != null) {
            try {
                file.close();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            file = null;
        }
    }
}
