package com.weltezo.android.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * File helpers for recordings, downloads and caches. Paths may be null or empty wherever a String
 * path is taken; such a path counts as a missing file.
 */
public class FileUtils {

    private static final int BUFFER_SIZE = 8192;
    /**
     * Size of the canonical WAV header that WavHeaderWriter writes in front of the PCM data.
     */
    private static final int WAV_HEADER_SIZE = 44;

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean exists(File file) {
        return file != null && file.exists();
    }

    /**
     * Deletes the file at path, or the directory with everything in it. Returns true when nothing
     * is left there.
     */
    public static boolean delete(String path) {
        if (TextUtils.isEmpty(path)) {
            return true;
        }
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * Moves the file at src to dest, replacing dest. Returns false if src is missing or the move
     * fails.
     */
    public static boolean rename(String src, String dest) {
        if (!exists(src) || TextUtils.isEmpty(dest)) {
            return false;
        }
        File srcFile = new File(src);
        File destFile = new File(dest);
        if (srcFile.renameTo(destFile)) {
            return true;
        }
        // Some file systems refuse to rename onto an existing file.
        return destFile.delete() && srcFile.renameTo(destFile);
    }

    /**
     * Copies src to dest, creating dest's folder and replacing dest.
     */
    public static void copy(File src, File dest) throws IOException {
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Copies byteCount bytes from src's file pointer to dest's file pointer, advancing both. Stops
     * early at the end of src.
     */
    public static void copy(RandomAccessFile src, RandomAccessFile dest, int byteCount) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int remaining = byteCount;
        while (remaining > 0) {
            int read = src.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read == -1) {
                break;
            }
            dest.write(buffer, 0, read);
            remaining -= read;
        }
    }

    /**
     * The app's folder of the given name: under the external files dir when there is one, else
     * under the internal files dir. The folder is created if missing.
     */
    public static File getDir(Context context, String name) {
        File dir = context.getExternalFilesDir(name);
        if (dir == null) {
            dir = new File(context.getFilesDir(), name);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Length in bytes, or 0 for a null or missing file.
     */
    public static long getFileSize(File file) {
        return file != null && file.exists() ? file.length() : 0;
    }

    /**
     * 16-bit little-endian PCM samples of a recording: the data after the 44-byte header of a WAV
     * file (one that starts with "RIFF"), or the whole file for raw PCM. Null if it cannot be
     * read.
     */
    public static short[] readAudioSamples(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            long length = raf.length();
            int offset = 0;
            if (length >= WAV_HEADER_SIZE) {
                byte[] magic = new byte[4];
                raf.readFully(magic);
                if (magic[0] == 'R' && magic[1] == 'I' && magic[2] == 'F' && magic[3] == 'F') {
                    offset = WAV_HEADER_SIZE;
                }
            }
            byte[] data = new byte[(int) (length - offset)];
            raf.seek(offset);
            raf.readFully(data);
            return toShortArray(data);
        } catch (IOException | OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(raf);
        }
    }

    /**
     * Joins byte pairs into 16-bit little-endian samples; an odd last byte is dropped.
     */
    public static short[] toShortArray(byte[] bytes) {
        short[] shorts = new short[bytes.length / 2];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        }
        return shorts;
    }
}
