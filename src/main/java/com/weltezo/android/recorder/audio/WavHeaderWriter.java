/*
 * Builds a 44-byte little-endian RIFF/WAVE header for PCM data and writes it over the start of an
 * existing file. updateWavHeader only unpacks an AudioInfo into updateWavHeaderAt, which sizes the
 * header from the file's current length.
 */
package com.weltezo.android.recorder.audio;

import com.weltezo.android.recorder.pojo.AudioInfo;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * WAV音频头更新工具类
 */
public class WavHeaderWriter {

    public static boolean updateWavHeader(AudioInfo audioInfo) {
        // audioInfo is dereferenced outside any try, so a null argument throws
        // NullPointerException instead of returning false.
        String audioFilePath = audioInfo.filePath;
        int sampleRateInHz = audioInfo.sampleRate;
        int channelCount = audioInfo.channels;
        int sampleBit = audioInfo.sampleBit;
        return updateWavHeaderAt(audioFilePath, sampleRateInHz, channelCount, sampleBit);
    }

    public static boolean updateWavHeaderAt(String audioFilePath, int sampleRateInHz, int channelCount, int sampleBits) {
        RandomAccessFile raf = null;
        try {
            File inputFile = new File(audioFilePath);
            raf = new RandomAccessFile(inputFile, "rw");
            // The full current file length is used as the data size. The header then overwrites
            // bytes 0 to 43 in place without changing the file length.
            long pcmSize = raf.getChannel().size();
            byte[] headByte = buildWavHeader(pcmSize, sampleRateInHz, channelCount, sampleBits);
            raf.seek(0);
            raf.write(headByte, 0, headByte.length);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (raf != null) {
                    raf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public static byte[] buildWavHeader(long pcmSize, int sampleRate, int channelNumber, int sampleBits) {
        byte[] header = new byte[44];
        header[0] = 'R'; // RIFF/WAVE header
        header[1] = 'I';
        header[2] = 'F';
        header[3] = 'F';
        // The RIFF size excludes the first 8 bytes, so a pcmSize of 88200 gives 88236, written low
        // byte first. Sizes above 32 bits keep only their low 4 bytes.
        long totalDataSize = pcmSize + 44 - 8;
        header[4] = (byte) (totalDataSize & 0xff);
        header[5] = (byte) ((totalDataSize >> 8) & 0xff);
        header[6] = (byte) ((totalDataSize >> 16) & 0xff);
        header[7] = (byte) ((totalDataSize >> 24) & 0xff);
        header[8] = 'W';
        header[9] = 'A';
        header[10] = 'V';
        header[11] = 'E';
        header[12] = 'f'; // 'fmt ' chunk
        header[13] = 'm';
        header[14] = 't';
        header[15] = ' ';
        header[16] = 16; // 4 bytes: size of 'fmt ' chunk
        header[17] = 0;
        header[18] = 0;
        header[19] = 0;
        header[20] = 1; // format = 1 means is PCM
        header[21] = 0;
        // Channel count, and bits per sample below, each use a single byte with the high byte
        // fixed at 0, so values above 255 wrap.
        header[22] = (byte) channelNumber;
        header[23] = 0;
        header[24] = (byte) (sampleRate & 0xff);
        header[25] = (byte) ((sampleRate >> 8) & 0xff);
        header[26] = (byte) ((sampleRate >> 16) & 0xff);
        header[27] = (byte) ((sampleRate >> 24) & 0xff);
        // Computed in int before widening to long. Example: 44100 Hz, 2 channels, 16 bits gives
        // 176400 bytes per second, and the block align below is 4.
        long byteRate = sampleRate * channelNumber * sampleBits / 8;
        header[28] = (byte) (byteRate & 0xff);
        header[29] = (byte) ((byteRate >> 8) & 0xff);
        header[30] = (byte) ((byteRate >> 16) & 0xff);
        header[31] = (byte) ((byteRate >> 24) & 0xff);
        header[32] = (byte) (channelNumber * sampleBits / 8); // block align
        header[33] = 0;
        header[34] = (byte) sampleBits; // bits per sample
        header[35] = 0;
        header[36] = 'd';
        header[37] = 'a';
        header[38] = 't';
        header[39] = 'a';
        header[40] = (byte) (pcmSize & 0xff);
        header[41] = (byte) ((pcmSize >> 8) & 0xff);
        header[42] = (byte) ((pcmSize >> 16) & 0xff);
        header[43] = (byte) ((pcmSize >> 24) & 0xff);
        return header;
    }
}
