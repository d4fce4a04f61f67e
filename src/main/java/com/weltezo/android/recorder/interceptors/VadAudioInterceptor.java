/*
 * Runs voice activity detection over successive PCM buffers and records the silent stretches of a
 * recording as AudioClipInfo entries. intercept adds each buffer to a running byte total and
 * duration, and creates the VAD lazily from the first sample rate. It opens a clip when the stream
 * starts silent or turns silent, and closes it when speech returns. closeCurrentClip keeps a clip
 * only if it outlasts minSilenceDuration. onStop must run before getClips is read, since it closes
 * a silence still open at the end and pulls inner clip edges inward by whole frames.
 */
package com.weltezo.android.recorder.interceptors;

import android.util.Log;

import com.weltezo.android.recorder.audio.AudioClipper;
import com.weltezo.android.recorder.pojo.AudioClipInfo;
import com.weltezo.android.thirdpart.webrtc.VAD;

import java.util.ArrayList;
import java.util.List;

/**
 * 语音活动检测（VAD）
 */
public class VadAudioInterceptor implements AudioInterceptor {
    /**
     * Null until the first buffer is classified, then the last VAD result; the separate null state
     * lets the first buffer open a clip at position 0 instead of counting as a transition.
     */
    private Boolean speechState;
    private AudioClipInfo currentClip;
    private VAD vad;
    private int totalBytes;
    private long currentDuration;
    private List<AudioClipInfo> clipList = new ArrayList<>();
    private long minSilenceDuration = 1000;//最短静音时长,单位毫秒
    private long jitterTolerance = minSilenceDuration / 3;//抖动容忍
    private int frameCount;

    @Override
    public void intercept(byte[] data, int sampleRate, int channels, int sampleBit) {
        this.frameCount++;
        this.totalBytes += data.length;
        // Position and time are taken after this buffer is counted, so a clip opened or closed
        // here is anchored at the end of the current buffer.
        this.currentDuration = AudioClipper.bytesToDurationMs(totalBytes, sampleRate, channels, sampleBit);
        Log.d("Audio-VAD", "duration:" + currentDuration);
        initVad(sampleRate, channels, sampleBit);
        boolean vadResult = vad.detect(data);
        if (speechState == null) {//初始化状态
            speechState = vadResult;
            if (!speechState) {//静音状态，放置第一个片段的起始点
                currentClip = new AudioClipInfo(0, 0, 0,0);
            }
        } else if (speechState != vadResult) {//状态发生变化
            speechState = vadResult;
            if (currentClip != null) {
                closeCurrentClip();
            } else if (!vadResult) {//说话变静音状态,放置新增静音片段
                currentClip = new AudioClipInfo(currentDuration, 0, totalBytes,0);
            }
        }


    }

    private void initVad(int sampleRate, int channels, int sampleBit) {
        if (vad == null) {
            vad = new VAD(sampleRate);
        }
    }

    private void closeCurrentClip() {
        if (currentClip != null) {
            currentClip.endPosInBytes = totalBytes;
            currentClip.endTs = currentDuration;
            // The comparison is strict, so a silence exactly minSilenceDuration long is discarded
            // along with shorter ones.
            if (currentClip.duration() > minSilenceDuration) {
                Log.i("Audio-VAD", "Add silent segment," +
                        "startPos:" + currentClip.startPosInBytes + ", endPos:" + currentClip.endPosInBytes +
                        ", startTs:" + currentClip.startTs + ", endTs:" + currentClip.endTs +
                        ", lenTs:" + (currentClip.endTs - currentClip.startTs));
                clipList.add(currentClip);
            }
            currentClip = null;
        }

    }

    public List<AudioClipInfo> getClips() {
        return clipList;
    }


    @Override
    public void onStop(int sampleRate, int channels, int sampleBit) {
        if (currentClip != null) {//录音结束时还有静音片段未结束
            closeCurrentClip();
        }
        adjustClipTimestamps();


    }

    @Override
    public void release() {
        if (vad != null) {
            vad.release();
        }
        if (currentClip != null) {
            currentClip = null;
        }
        if (clipList != null) {
            clipList.clear();
            clipList = null;
        }
    }

    private void adjustClipTimestamps() {
        if (clipList.isEmpty()) {
            return;
        }
        // Example: 10000 ms over 500 buffers gives frameDuration 20, and jitterTolerance 333 then
        // gives skipFrameCount 16, so edges move by 320 ms and by 16/500 of totalBytes.
        int frameDuration = (int) currentDuration / frameCount;
        long skipFrameCount = jitterTolerance / frameDuration;
        if (skipFrameCount < 1) {//容忍抖动不到1帧
            return;
        }
        long skipDuration = skipFrameCount * frameDuration;
        long skipBytes = skipFrameCount * totalBytes / frameCount;
        for (AudioClipInfo clipInfo : clipList) {
            // Edges at the very start or end of the recording stay fixed; only edges next to
            // speech move inward.
            if (clipInfo.startTs > 0) {
                clipInfo.startTs += skipDuration;
            }
            if (clipInfo.endTs < currentDuration) {
                clipInfo.endTs -= skipDuration;
            }
            if (clipInfo.startPosInBytes > 0) {
                clipInfo.startPosInBytes += skipBytes;
            }
            if (clipInfo.endPosInBytes < totalBytes) {
                clipInfo.endPosInBytes -= skipBytes;
            }
        }
    }


}
