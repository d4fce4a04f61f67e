/*
 * Records PCM audio from an Android AudioRecord into a file, with start, pause, resume, stop,
 * cancel and release steps driven by the inherited state field. setConfig or prepare must come
 * first: they size the read buffer, build the AudioRecord and create the file writer. A capture
 * thread reads blocks in a loop and copies each block into a frame. One executor thread runs each
 * frame through the interceptors and the FFmpeg filter, then passes it to the listener and the
 * file. A countdown timer tracks the remaining take time and stops the recording when it reaches
 * zero.
 */
package com.weltezo.android.recorder;

import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.exception.CustomException;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.CrashReporter;
import com.weltezo.android.recorder.audio.AudioClipper;
import com.weltezo.android.recorder.interceptors.AudioInterceptor;
import com.weltezo.android.recorder.interceptors.NsAudioInterceptor;
import com.weltezo.android.recorder.interceptors.VadAudioInterceptor;
import com.weltezo.android.recorder.io.FileStreamWriter;
import com.weltezo.android.recorder.pojo.AudioConfig;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.thirdpart.ffmpeg.FFMpeg;
import com.weltezo.android.thirdpart.ffmpeg.FFMpegVolumeFilter;
import com.weltezo.android.util.AudioFocusUtils;
import com.weltezo.android.util.CustomCountDownTimer;
import com.weltezo.android.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioRecorder extends BaseAudioRecorder {

    private AudioRecord audioRecord;
    private FileStreamWriter audioWriter;
    /**
     * Runs on every captured frame in the order entries were added; entries are only ever added,
     * by setupInterceptors.
     */
    private List<AudioInterceptor> interceptors = new ArrayList<>();
    private NsAudioInterceptor frameInterceptor;
    private VadAudioInterceptor clipInterceptor;
    private AutomaticGainControl gainControl;
    private AcousticEchoCanceler echoCanceler;
    private Thread captureThread;
    /**
     * The capture thread waits on this lock while state is 3, and resumeCapture notifies it.
     */
    private final Object pauseLock = new Object();
    private CustomCountDownTimer countDownTimer;
    /**
     * Static, so one worker thread serves every instance and runs frame tasks strictly in
     * submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private int bufferSize;
    /**
     * Set by setConfig and prepare and cleared by release, so one of them must run again before
     * the recorder is reused.
     */
    private AudioConfig recordParams;
    private FFMpegVolumeFilter ffmpegProcessor;

    @Override
    public void setConfig(AudioConfig config) {
        super.setConfig(config);
        recordParams = config;
        configureBufferSize();
    }

    @Override
    public void prepare(File file, AudioConfig config) {
        super.prepare(file, config);
        recordParams = config;
        configureBufferSize();
    }

    /**
     * Takes the platform minimum for the configured rate, channel mask and format, multiplies it
     * by DEFAULT_CHANNEL_COUNT and rounds up, then makes sure the AudioRecord and the writer
     * exist.
     */
    private void configureBufferSize() {
        int minBufferSize = AudioRecord.getMinBufferSize(recordParams.sampleRate, recordParams.channelConfig, recordParams.audioFormat) * DEFAULT_CHANNEL_COUNT;
        // Example: 3584 % 1600 = 384 > 0, so (3584 / 1600 + 1) * 1600 = (2 + 1) * 1600 = 4800;
        // 3200 has no remainder and is kept.
        if (minBufferSize % 1600 > 0) {
            bufferSize = (minBufferSize / 1600 + 1) * 1600; // 缓冲区大小向上取整为1600的整数倍
        } else {
            bufferSize = minBufferSize;
        }
        initAudioRecord();
        // The writer is made once and reused for every take; start reopens it on the current file.
        if (audioWriter == null) {
            audioWriter = new FileStreamWriter();
        }
    }

    /**
     * Whether the object actually came up is read later from getState in startCapture, which
     * retries once.
     */
    private void initAudioRecord(){
        if (audioRecord == null) {
            audioRecord = new AudioRecord(recordParams.audioSource, recordParams.sampleRate, recordParams.channelConfig, recordParams.audioFormat, bufferSize);
        }
    }

    /**
     * Stop and release errors are only printed; the field is cleared anyway so the next
     * initAudioRecord builds a fresh instance.
     */
    private void releaseAudioRecord() {
        if (audioRecord == null) {
            return;
        }
        try {
            audioRecord.stop();
            audioRecord.release();
        } catch (Exception e) {
          e.printStackTrace();
        }
        audioRecord = null;
    }

    private boolean isAudioRecordInitialized() {
        if (audioRecord != null) {
            return audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
        }
        return false;
    }

    // state: 1 录制中, 2 恢复录制中, 3 已暂停, 4 已停止, 5 已释放
    private boolean startCapture() {
        // Checks run in order: already running, then AudioRecord readiness (with one
        // release-and-rebuild retry), then audio focus; each failure reports failure code 2 to the
        // listener and changes no state.
        if(state == 1 || state == 2) {
            Logger2.error("AudioRecord is already started!");
            CrashReporter.getInstance().reportException(new CustomException("Start recording fail: AudioRecord is already started, current state: " + state));
            if(this.listener != null){
                this.listener.onFailure(2, AppContext.getContext().getString(R.string.record_already_start_tips));
            }
            return false;
        }
        if (!isAudioRecordInitialized()) {
            Logger2.error("AudioRecord initialize fail !");
            Logger2.info("AudioRecord retry init");
            releaseAudioRecord();
            initAudioRecord();
            if (!isAudioRecordInitialized()) {
                Logger2.error("AudioRecord retry initialize fail !");
                CrashReporter.getInstance().reportException(new CustomException("Start recording fail: AudioRecord is not initialized, current audioRecord state: " + (audioRecord != null ? audioRecord.getState() : "unknown")));
                if(this.listener != null){
                    this.listener.onFailure(2, AppContext.getContext().getString(R.string.record_init_fail_tips));
                }
                return false;
            }
        }
        if (!AudioFocusUtils.requestAudioFocus3(audioFocusListener)) {
            Logger2.error("AudioRecord request audio focus fail !");
            CrashReporter.getInstance().reportException(new CustomException("Start recording fail: AudioRecord request audio focus fail"));
            if(this.listener != null){
                this.listener.onFailure(2, AppContext.getContext().getString(R.string.record_fail_tips));
            }
            return false;
        }
        // State is set before the capture thread starts because its loop exits at once on state 4
        // or 5.
        state = 1;
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.startRecording();
        }
        // A new take gets the full time allowance; resumeCapture keeps whatever the countdown
        // left.
        durationMs = maxDurationMs;
        startCountDown();
        // stopCapture clears captureThread, so each start after a stop creates a new thread.
        if (captureThread == null || captureThread.isInterrupted()) {
            captureThread = new Thread(new CaptureRunnable());
            captureThread.start();
        }
        if (this.listener != null) {
            this.listener.onStart();
        }
        Logger2.info("AudioRecord start success !");
        return true;
    }

    private boolean resumeCapture() {
        // Resuming while already running reports code 4; focus failure or an exhausted time
        // allowance report code 2.
        if (state == 1 || state == 2) {
            Logger2.error("AudioRecord is already resume!");
            CrashReporter.getInstance().reportException(new CustomException("Resume recording fail: AudioRecord is already resume, current state: " + state));
            if(this.listener != null){
                this.listener.onFailure(4, AppContext.getContext().getString(R.string.record_already_start_tips));
            }
            return false;
        }
        if (!AudioFocusUtils.requestAudioFocus3(audioFocusListener)) {
            Logger2.error("AudioRecord request audio focus fail !");
            CrashReporter.getInstance().reportException(new CustomException("Resume recording fail: AudioRecord request audio focus fail"));
            if(this.listener != null){
                this.listener.onFailure(2, AppContext.getContext().getString(R.string.record_fail_tips));
            }
            return false;
        }
        if (durationMs <= 0) {
            Logger2.error("Recording has reached the maximum length!");
            if(this.listener != null){
                this.listener.onFailure(2, AppContext.getContext().getString(R.string.record_reach_max_duration_tips));
            }
            return false;
        }
        // State leaves 3 before the notify, so the woken capture thread goes straight on to
        // reading.
        state = 2;
        if(audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING){
            audioRecord.startRecording();
        }
        startCountDown();
        // The monitor must be held to call notify; only the capture thread ever waits here, so
        // waking one thread is enough.
        synchronized (pauseLock) {
            pauseLock.notify();
        }
        if (this.listener != null) {
            this.listener.onResume(durationMs);
        }
        Logger2.info("AudioRecord resume success !");
        return true;
    }

    private boolean pauseCapture() {
        // Setting state 3 first makes the capture loop park on pauseLock; the timer is cancelled
        // but durationMs keeps the last tick for resume.
        if(state == 3 || state == 4) {
            Logger2.error("AudioRecord is already pause!");
            CrashReporter.getInstance().reportException(new CustomException("Pause recording fail: AudioRecord is already pause, current state: " + state));
            if(this.listener != null){
                this.listener.onFailure(3, AppContext.getContext().getString(R.string.record_already_stop_tips));
            }
            return false;
        }
        state = 3;
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
            audioRecord.stop();
        }
        AudioFocusUtils.abandonAudioFocus(audioFocusListener);
        stopCountDown();
        if (this.listener != null) {
            // The capture is still in progress here, so this info is built from the file as
            // written so far.
            this.listener.onPause(buildAudioInfo());
        }
        Logger2.info("AudioRecord pause success !");
        return true;
    }

    private boolean stopCapture() {
        Logger2.info("AudioRecord stopRecording");
        // Stop is accepted only from states 1, 2 and 3; anything else reports code 5.
        if(state != 1 && state != 2 && state != 3) {
            Logger2.error("AudioRecord is not started!");
            CrashReporter.getInstance().reportException(new CustomException("Stop recording fail: AudioRecord is not started, current state: " + state));
            if(this.listener != null){
                this.listener.onFailure(5, AppContext.getContext().getString(R.string.record_not_start_tips));
            }
            return false;
        }
        // State 4 ends the capture loop; the interrupt also wakes a thread parked in
        // pauseLock.wait so it reaches the loop check, and join waits at most 100 ms.
        state = 4;
        try {
            if(captureThread != null){
                captureThread.interrupt();
                captureThread.join(100);
            }
        } catch (Exception ignored) {
        } finally {
            // Cleared even if join throws, so startCapture always sees a null thread afterwards.
            captureThread = null;
        }
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
            audioRecord.stop();
        }
        AudioFocusUtils.abandonAudioFocus(audioFocusListener);
        stopCountDown();
        if (this.listener != null) {
            AudioInfo audioInfo = buildAudioInfo();
            this.listener.onStop(audioInfo);
        }
        Logger2.info("AudioRecord stop success !");
        return true;
    }

    /**
     * The null checks keep repeated starts from adding the same interceptor twice; VAD is added
     * before NS, so it sees each frame first.
     */
    private void setupInterceptors() {
        if (recordParams.enableVad && clipInterceptor == null) {
            clipInterceptor = new VadAudioInterceptor();
            interceptors.add(clipInterceptor);
        }

        if (recordParams.enableNs && frameInterceptor == null) {
            frameInterceptor = new NsAudioInterceptor();
            interceptors.add(frameInterceptor);
        }

        // AEC and AGC attach to the current AudioRecord session; stop and cancel release them and
        // clear the fields, so the next start creates them again.
        if (recordParams.enableAec && echoCanceler == null) {
            enableEchoCanceler();
        }

        if (recordParams.enableAgc && gainControl == null) {
            enableGainControl();
        }
    }

    @Override
    public boolean start() {
        try {
            // The file is opened before anything else; if that fails, nothing has started and
            // false is returned.
            audioWriter.open(this.audioFile);
        } catch (IOException e) {
            CrashReporter.getInstance().reportException(new CustomException("Start recording fail", e));
            return false;
        }
        initFFmpeg();
        // On a failed capture start, the opened file is closed and deleted.
        if(!startCapture()){
            try {
                audioWriter.close();
                this.audioFile.delete();
            } catch (IOException e) {
                e.printStackTrace();
                CrashReporter.getInstance().reportException(new CustomException("Start recording fail", e));
            }
            return false;
        }
        // Interceptors are added only after capture has started successfully.
        setupInterceptors();
        return true;
    }

    @Override
    public boolean pause() {
        return pauseCapture();
    }

    @Override
    public boolean resume() {
        return resumeCapture();
    }

    @Override
    public boolean stop() {
        // Effects are released first, then capture stops, then each interceptor gets onStop with
        // the format before the file is closed; the result reflects only closing the file.
        releaseGainControl();
        releaseEchoCanceler();
        stopCapture();
        for (AudioInterceptor interceptor : interceptors) {
            interceptor.onStop(recordParams.sampleRate, this.bitDepth, this.channelCount);
        }
        try {
            audioWriter.close();
        } catch (IOException e) {
            CrashReporter.getInstance().reportException(new CustomException("Stop recording fail", e));
            return false;
        }
        return true;
    }

    @Override
    public boolean cancel() {
        Logger2.info("AudioRecord interrupt");
        releaseGainControl();
        releaseEchoCanceler();
        stopCapture();
        for (AudioInterceptor interceptor : interceptors) {
            interceptor.onStop(recordParams.sampleRate, this.bitDepth, this.channelCount);
        }
        try {
            audioWriter.close();
        } catch (IOException e) {
            CrashReporter.getInstance().reportException(new CustomException("Interrupt recording fail", e));
            return false;
        }
        return true;
    }

    @Override
    public boolean save() {
        // True once the countdown has used up the whole allowance, since onFinish sets durationMs
        // to 0.
        return durationMs <= 0;
    }

    @Override
    public void release() {
        // State 5 also ends the capture loop, like state 4.
        state = 5;
        this.releaseAudioRecord();
        this.audioFocusListener = null;
        this.recordParams = null;
        if(this.frameInterceptor != null){
            this.frameInterceptor.release();
            this.frameInterceptor = null;
        }
        if(this.clipInterceptor != null){
            this.clipInterceptor.release();
            this.clipInterceptor = null;
        }
        releaseGainControl();
        releaseEchoCanceler();
        releaseFFmpeg();
    }

    /**
     * Size and duration come from the file on disk; the duration is computed by AudioClipper from
     * the file with the given rate, bit depth and channel count.
     */
    private AudioInfo buildAudioInfo() {
        String filePath = audioFile.getAbsolutePath();
        AudioInfo info = new AudioInfo();
        info.filePath = filePath;
        info.sampleRate = recordParams.sampleRate;
        info.channels = channelCount;
        info.sampleBit = bitDepth;
        info.voiceSize = (int) FileUtils.getFileSize(audioFile);
        info.voiceDuration = AudioClipper.fileDurationMs(audioFile, recordParams.sampleRate, bitDepth, channelCount);
        if (clipInterceptor != null && isStopped()) {
            info.clipInfos = clipInterceptor.getClips();
            // With VAD enabled, the clips it collected are used to trim the file once the take has
            // stopped (a paused take is still being written).
            AudioClipper.trimAudio(info);
            // The trim shortened the file: its size and duration are read again.
            info.voiceSize = (int) FileUtils.getFileSize(audioFile);
            info.voiceDuration = AudioClipper.fileDurationMs(audioFile, recordParams.sampleRate, bitDepth, channelCount);
        }
        return info;
    }

    private void enableGainControl() {
        // The effect is only created when the platform offers it and the device has a microphone,
        // and it needs the AudioRecord to exist for its session id.
        if (AutomaticGainControl.isAvailable() && hasMicrophone()) {
            gainControl = AutomaticGainControl.create(audioRecord.getAudioSessionId());
            try {
                gainControl.setEnabled(true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void releaseGainControl() {
        if (gainControl != null) {
            gainControl.release();
            gainControl = null;
        }
    }

    private void enableEchoCanceler() {
        // Same conditions and session binding as enableGainControl; an IllegalStateException from
        // setEnabled is only printed.
        if (AcousticEchoCanceler.isAvailable() && hasMicrophone()) {
            echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
            try {
                echoCanceler.setEnabled(true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    private void releaseEchoCanceler() {
        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }
    }

    private boolean hasMicrophone() {
        return AppContext.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Only logs focus changes; the same instance is passed to both request and abandon calls.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Logger2.info("onAudioFocusChange: " + focusChange);
        }
    };
    /**
     * Counts consecutive invalid-operation reads; it is reset when the thread starts and after
     * each successful read.
     */
    private int errorCount;

    private class CaptureRunnable implements Runnable{

        @Override
        public void run() {
            errorCount = 0;
            // Runs until stop (4) or release (5); while paused (3) it blocks on pauseLock until
            // resumeCapture notifies it.
            while (state != 4 && state != 5) {
                if (state == 3) {
                    synchronized(pauseLock) {
                        try {
                            Logger2.info("AudioRecord paused..");
                            pauseLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A fresh buffer of bufferSize bytes is used on every pass, and read blocks until
                // data arrives or an error code is returned.
                byte[] buffer = new byte[bufferSize];
                Logger2.info("AudioRecord running..");
                int bytesRead = audioRecord.read(buffer, 0, buffer.length);
                if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
                    errorCount++;
                    Logger2.error("AudioRecord ERROR_INVALID_OPERATION, Error Count: " + errorCount);
                    //操作异常时重试读取，超过5次则放弃录制
                    if (errorCount > 5) {
                        CrashReporter.getInstance().reportException(new CustomException("AudioRecord error invalid operation, prompt no permission"));
                        cancel();
                        if(listener != null){
                            listener.onFailure(1, AppContext.getContext().getString(R.string.record_permissions_denied_tips));
                            errorCount = 0;
                            break;
                        }
                    }
                } else if (bytesRead == AudioRecord.ERROR_BAD_VALUE) {
                    Logger2.error("AudioRecord ERROR_BAD_VALUE");
                } else if (bytesRead == AudioRecord.ERROR_DEAD_OBJECT) {
                    Logger2.error("AudioRecord ERROR_DEAD_OBJECT");
                } else if (bytesRead > 0){
                    errorCount = 0;
                    // Blocks that arrive after a pause or stop has been requested are dropped.
                    if(state == 4 || state == 3) continue;
                    // The frame is trimmed to the bytes actually read, so a short read of 1200
                    // into a 4800 buffer yields a 1200-byte frame.
                    byte[] frame = new byte[bytesRead];
                    System.arraycopy(buffer, 0, frame, 0, bytesRead);
                    // Each frame is handled on the single executor thread, in order: interceptors,
                    // then the FFmpeg filter with volume set before every frame, then the
                    // listener, then the file write.
                    executor.execute(() -> {
                        //交给各拦截器处理
                        for (AudioInterceptor interceptor : interceptors) {
                            interceptor.intercept(frame, recordParams.sampleRate, recordParams.bitsPerSample, recordParams.channelCount);
                        }
                        //交给ffmpeg处理
                        if(ffmpegProcessor != null){
                            ffmpegProcessor.setVolume(8.0);
                            ffmpegProcessor.process(frame, bytesRead);
                        }
                        //回调音频buffer
                        if(listener != null){
                            listener.onAudioFrameCaptured(frame);
                        }
                        //写入文件
                        audioWriter.write(frame, 0, bytesRead);
                    });
                }
            }
            Logger2.info("AudioRecord stop running");
        }
    }

    private void startCountDown() {
        // Each start or resume builds a new timer from the current durationMs, using 60 as the
        // second argument; onTick stores the remaining time so a pause can resume from it.
        countDownTimer = new CustomCountDownTimer(durationMs, 60, new CustomCountDownTimer.TimerTickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                Logger2.info("onTick: " + millisUntilFinished);
                durationMs = (int) millisUntilFinished;
            }

            @Override
            public void onFinish() {
                Logger2.info("Count down finished");
                // Zero remaining time makes save return true and makes resumeCapture refuse to
                // continue.
                durationMs = 0;
                if(!isStopped()) {
                    stop();
                }
            }

            @Override
            public void onCancel() {

            }
        });
        countDownTimer.start();
    }

    private void stopCountDown() {
        // Cancelling and clearing the timer keeps a paused or stopped take from reaching onFinish.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void initFFmpeg() {
        // The filter is created once and kept across takes until release destroys it.
        if(ffmpegProcessor == null) {
            ffmpegProcessor = FFMpeg.createAudioFilter(16000, 1, 16);
        }
    }

    private void releaseFFmpeg() {
        if (ffmpegProcessor != null) {
            ffmpegProcessor.destroy();
            ffmpegProcessor = null;
        }
    }
}
