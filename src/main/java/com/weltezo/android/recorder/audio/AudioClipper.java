/*
 * Static helpers for raw PCM audio: they convert between byte counts and milliseconds using sample
 * rate, channel count and bit depth, measure the peak-to-peak amplitude of a byte buffer, and cut
 * time ranges out of a file. A cut runs from trimAudio into trimAudioFile. That method turns the
 * given clips into the gaps around them with computeGapClips and maps each gap to frame-aligned
 * byte offsets with durationToBytes. It then copies those ranges in order into a sibling ".tmp"
 * file and renames that file over the source.
 */
package com.weltezo.android.recorder.audio;

import com.weltezo.android.recorder.pojo.AudioClipInfo;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * 音频文件裁剪工具类
 */
public class AudioClipper {

    /**
     * 通过文件大小，计算pcm的时间长度
     *
     */
    public static int fileDurationMs(File file, int sampleRateInHz,
                                     int channelCount, int bitsPerSample) {
        // A null or missing file yields 0 instead of throwing; otherwise the whole file length is
        // counted, so any header bytes add to the result.
        if (file == null || !file.exists()) {
            return 0;
        }

        return bytesToDurationMs(file.length(), sampleRateInHz, channelCount, bitsPerSample);
    }

    public static boolean trimAudio(AudioInfo audioInfo) {
        // Null info or an empty clip list is rejected before any file is opened; the remaining
        // fields are passed through unchecked.
        if (audioInfo == null || audioInfo.clipInfos == null || audioInfo.clipInfos.isEmpty()) {
            return false;
        }

        return trimAudioFile(audioInfo.filePath, audioInfo.voiceDuration,
                audioInfo.sampleRate, audioInfo.channels, audioInfo.sampleBit, audioInfo.clipInfos);
    }

    /**
     * 根据裁剪点，裁剪本地音频文件
     *
     */
    public static boolean trimAudioFile(String filePath, long originalDurationMs, int sampleRate,
                                        int chanNum, int sampleBit,
                                        List<AudioClipInfo> clipInfos) {
        String tmpPath;
        RandomAccessFile srcRaf = null;
        RandomAccessFile tmpRaf = null;
        boolean isSuccess = false;

        if (clipInfos == null || clipInfos.isEmpty()) {
            return false;
        }

        try {
            tmpPath = filePath + ".tmp";
            srcRaf = new RandomAccessFile(filePath, "rw");
            tmpRaf = new RandomAccessFile(tmpPath, "rw");

            //计算文件的时间坐标点
            List<AudioClipInfo> totalClipList = computeGapClips(clipInfos, originalDurationMs);

            //计算出保留的音频片段文件坐标
            for (AudioClipInfo clip : totalClipList) {
                // Offsets are set on the new gap objects built by computeGapClips, so the caller's
                // clip objects are left unchanged. Example: at 22050 Hz, 16-bit stereo, a 0..7 ms
                // gap gives start 0, end 616 and byteSize 616.
                clip.startPosInBytes = durationToBytes(clip.startTs, sampleRate, chanNum, sampleBit);
                clip.endPosInBytes = durationToBytes(clip.endTs, sampleRate, chanNum, sampleBit);
                clip.byteSize = clip.endPosInBytes - clip.startPosInBytes;
            }

            //遍历需要获取的音频，分别复制需要录制的音频内容
            for (AudioClipInfo clip : totalClipList) {
                // Ranges are copied in list order and appended back to back in the temp file, so
                // the head, middle gaps and tail end up contiguous.
                srcRaf.seek(clip.startPosInBytes);
                FileUtils.copy(srcRaf, tmpRaf, clip.byteSize);
            }

            // 源文件存在时才替换
            if (FileUtils.exists(filePath)) {
                // isSuccess stays false when the source path no longer exists or the rename
                // reports failure; an IOException also leaves it false.
                boolean isRenameOk = FileUtils.rename(tmpPath, filePath);
                isSuccess = isRenameOk;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(srcRaf);
            FileUtils.closeQuietly(tmpRaf);
        }

        return isSuccess;
    }

    /**
     * 根据裁剪掉的片段，计算片段之间以及首尾需要保留的音频片段
     *
     */
    private static List<AudioClipInfo> computeGapClips(List<AudioClipInfo> keepClipList, long originDuration) {
        List<AudioClipInfo> totalClipList = new ArrayList<>();

        // Gaps come from consecutive entries in list order, so the clips must be sorted by startTs
        // and must not overlap, or a gap ends before it starts. Example: a duration of 10000 ms
        // with clips 2000-3000 and 5000-6000 yields 0-2000, 3000-5000 and 6000-10000.
        int clipLength = keepClipList.size();

        //计算中间点
        for (int i = 0; i < clipLength - 1; i ++) {
            AudioClipInfo clipInfo1 = keepClipList.get(i);
            AudioClipInfo clipInfo2 = keepClipList.get(i + 1);
            AudioClipInfo tmpClip = new AudioClipInfo();
            tmpClip.startTs = clipInfo1.endTs;
            tmpClip.endTs = clipInfo2.startTs;
            totalClipList.add(tmpClip);
        }

        //计算第一个片段
        AudioClipInfo first = keepClipList.get(0);
        // No head gap is added when the first clip starts at 0. When one is added, it goes in at
        // index 0 so the result stays in time order.
        if (first.startTs > 0) {
            AudioClipInfo tmpClip = new AudioClipInfo();
            tmpClip.startTs = 0;
            tmpClip.endTs = first.startTs;
            totalClipList.add(0, tmpClip);
        }

        //计算最后一个片段
        AudioClipInfo end = keepClipList.get(clipLength - 1);
        // Likewise, no tail gap is added when the last clip reaches the original duration; a
        // single clip serves as both first and last.
        if (end.endTs < originDuration) {
            AudioClipInfo tmpClip = new AudioClipInfo();
            tmpClip.startTs = end.endTs;
            tmpClip.endTs = originDuration;
            totalClipList.add(tmpClip);
        }

        return totalClipList;
    }

    /**
     * 音频时间转换为字节坐标点，按帧大小对齐
     */
    public static int durationToBytes(long durationMs, int sampleRate, int chanNum, int sampleBit) {
        // Because of integer division, a sampleBit below 8 gives a frame size of 0, and the final
        // division then throws ArithmeticException.
        int frameSizeInBytes = sampleBit / 8 * chanNum;
        // The int product is widened by the long duration, divided as a double and truncated, then
        // rounded down to a whole frame. Example: 22050 Hz, 16-bit stereo, 7 ms gives 617.4, then
        // 617, then 616.
        int bytesPerSec = (int) (sampleRate * (sampleBit / 8) * chanNum * durationMs / 1000.0);
        return bytesPerSec / frameSizeInBytes * frameSizeInBytes;
    }

    /**
     * 计算音频文件的声音幅度，归一化到0~1范围内
     */
    public static float calculateAmplitude(byte[] audioData) {
        if (audioData == null || audioData.length == 0) {
            return 0;
        }
        short[] shorts = FileUtils.toShortArray(audioData);

        // Find the highest and lowest values in short array
        short highest = Short.MIN_VALUE;
        short lowest = Short.MAX_VALUE;
        for (short d : shorts) {
            lowest = (short) Math.min(lowest, d);
            highest = (short) Math.max(highest, d);
        }

        // Get the whole range (divided by 2 because we want
        // signed values)
        int range = (highest - lowest) / 2;

        // At this point, 32767 (Short.MAX_VALUE) equals a sample value of 1.0
        float max = Short.MAX_VALUE;
        // The difference is computed as an int, so it cannot overflow. Full swing from -32768 to
        // 32767 gives 65535 / 2 = 32767, which is 1.0; a buffer of identical samples gives 0.
        return (float) range / max;
    }

    /**
     * 字节转时间
     */
    public static int bytesToDurationMs(long validBytes, int sampleRateInHz, int channelCount,
                                        int bitsPerSample) {
        // Inverse of the byte rate. Example: 88200 bytes at 44100 Hz, mono, 16-bit is 88200 * 8000
        // / 705600 = 1000 ms. No frame alignment is done here, and the fraction is truncated.
        return (int) (validBytes * 1000d * 8 / (sampleRateInHz * channelCount * bitsPerSample));
    }


}
