/*
 * Facade over a recorder engine built by the constructors: control calls are forwarded to the
 * engine, and each engine callback is re-posted through AppContext.post before reaching the single
 * listener field. The posted tasks read that field when they run, not when they are posted, so a
 * listener set or cleared in between decides who, if anyone, receives the event. release() stops,
 * detaches and drops the engine, after which the forwarding methods throw NullPointerException.
 * The static helper shows a recorder fragment under the tag "recorder" without needing any
 * instance.
 */
package com.weltezo.android.recorder.control;

import androidx.fragment.app.FragmentActivity;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.recorder.BaseAudioRecorder;
import com.weltezo.android.recorder.listener.AudioRecordListenerAdapter;
import com.weltezo.android.recorder.listener.OnAudioRecordListener;
import com.weltezo.android.recorder.listener.RecordStatListener;
import com.weltezo.android.recorder.pojo.AudioConfig;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.upload.listener.OnAudioUploadListener;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.widget.recorder.view.CommonRecorderFragment;

import java.io.File;

/**
 * 录音代理控制类
 */
public class AudioRecorder {

    private BaseAudioRecorder engine;
    private OnAudioRecordListener listener;

    public AudioRecorder(AudioConfig config, int maxRecordDuration) {
        this(null, config, maxRecordDuration);
    }

    public AudioRecorder(File tempFile, AudioConfig config, int maxRecordDuration) {
        engine = new com.weltezo.android.recorder.AudioRecorder();

        // Without a temp file only the config is applied; with one, prepare receives both the file
        // and the config.
        if (tempFile == null) {
            engine.setConfig(config);
        } else {
            engine.prepare(tempFile, config);
        }
        engine.setMaxDuration(maxRecordDuration);
        // 回调统一切换到AppContext.post执行
        engine.setListener(new AudioRecordListenerAdapter() {
            @Override
            public void onAudioFrameCaptured(final byte[] audioData) {
                // The captured buffer reference is handed to the posted task as is, so the
                // listener receives the same array the engine passed in.
                AppContext.post(() -> notifyFrameCaptured(audioData));
            }

            // The null checks live in the notify helpers, which run on the posted side, so events
            // that arrive before setListener or after release are dropped.
            private void notifyFrameCaptured(final byte[] audioData) {
                if (listener != null) {
                    listener.onAudioFrameCaptured(audioData);
                }
            }

            @Override
            public void onStart() {
                AppContext.post(() -> notifyStart());
            }

            private void notifyStart() {
                if (listener != null) {
                    listener.onStart();
                }
            }

            @Override
            public void onPause(final AudioInfo audioInfo) {
                AppContext.post(() -> notifyPause(audioInfo));
            }

            private void notifyPause(final AudioInfo audioInfo) {
                if (listener != null) {
                    listener.onPause(audioInfo);
                }
            }

            @Override
            public void onResume(final long resumeTimestamp) {
                AppContext.post(() -> notifyResume(resumeTimestamp));
            }

            private void notifyResume(final long resumeTimestamp) {
                if (listener != null) {
                    listener.onResume(resumeTimestamp);
                }
            }

            @Override
            public void onStop(final AudioInfo audioInfo) {
                AppContext.post(() -> notifyStop(audioInfo));
            }

            private void notifyStop(final AudioInfo audioInfo) {
                if (listener != null) {
                    listener.onStop(audioInfo);
                }
            }

            @Override
            public void onFailure(final int errorCode, final String errorMsg) {
                AppContext.post(() -> notifyFailure(errorCode, errorMsg));
            }

            private void notifyFailure(final int errorCode, final String errorMsg) {
                if (listener != null) {
                    listener.onFailure(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Replaces the one receiver for all callbacks; events already posted but not yet run go to the
     * new value.
     */
    public void setListener(OnAudioRecordListener listener) {
        this.listener = listener;
    }

    public void start() {
        engine.start();
    }

    public void pause() {
        engine.pause();
    }

    public void resume() {
        engine.resume();
    }

    public void stop() {
        engine.stop();
    }

    public void cancel() {
        engine.cancel();
    }

    /**
     * Returns true only when one of the two state checks holds and a file exists at the engine's
     * current path. Otherwise it returns false without touching the file system.
     */
    public boolean hasRecordedFile() {
        if (isRecording() || isPaused()) {
            return FileUtils.exists(engine.getFilePath());
        }
        return false;
    }

    public boolean isInitialized() {
        return engine.isRecording();
    }

    public boolean isRecording() {
        return engine.isStopped();
    }

    public boolean isPaused() {
        return engine.isPaused();
    }

    public void setBufferSize(int bufferSize) {
        engine.setMaxDuration(bufferSize);
    }

    public boolean isFinished() {
        return engine.save();
    }

    /**
     * 设置输出音频文件
     */
    public void setOutputFile(File audioFile) {
        engine.setAudioFile(audioFile);
    }

    /**
     * 释放录音对象
     */
    public void release() {
        // Stops the engine first unless isRecording() reports true, then clears the engine's
        // listener before releasing it.
        if (!isRecording()) {
            stop();
        }
        engine.setListener((OnAudioRecordListener) null);
        engine.release();
        // Nulling both fields turns any already-posted notify task into a no-op, and any later
        // forwarding call throws NullPointerException.
        engine = null;
        listener = null;
    }

    public static void showRecorderDialog(FragmentActivity activity,
                                          OnAudioUploadListener audioUploadListener,
                                          CommonRecorderFragment.OnRecordBtnLongClickListener longClickListener,
                                          RecordStatListener recordStatListener) {
        CommonRecorderFragment recorderFragment = CommonRecorderFragment.newInstance(audioUploadListener,
                longClickListener);
        recorderFragment.setRecordStatListener(recordStatListener);
        recorderFragment.show(activity.getSupportFragmentManager(), "recorder");
    }
}
