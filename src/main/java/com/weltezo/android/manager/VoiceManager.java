/*
 * Coordinates a voice recording session: it captures PCM audio to a file, optionally transcribes
 * it live, plays it back with pitch effects and hands it to AudioUploadManager. The scene-based
 * factory makes a recording instance. Its recorder callbacks start and stop the speech client and
 * forward every event to the caller's listener. The file-based factory wraps an existing file for
 * playback only, with no recorder or transcript buffer. start prepares the output file and loads
 * it into the player before the recorder starts. reset readies the instance for another take, and
 * release frees every component.
 */
package com.weltezo.android.manager;

import android.content.Context;
import android.os.SystemClock;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.player.AudioTrackPlayer;
import com.weltezo.android.player.FileAudioSource;
import com.weltezo.android.player.listener.OnPlayStateListener;
import com.weltezo.android.recorder.control.AudioRecorder;
import com.weltezo.android.recorder.listener.AudioRecordListenerAdapter;
import com.weltezo.android.recorder.listener.OnAudioRecordListener;
import com.weltezo.android.recorder.pojo.AudioConfig;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.thirdpart.ffmpeg.FFMpegDataProcessor;
import com.weltezo.android.thirdpart.soundtouch.SoundTouchProcessor;
import com.weltezo.android.thirdpart.speech.ISpeechClient;
import com.weltezo.android.thirdpart.speech.NlsSpeechClient;
import com.weltezo.android.upload.AudioUploadManager;
import com.weltezo.android.upload.listener.AudioListenerAdapter;
import com.weltezo.android.upload.listener.OnAudioProcessListener;
import com.weltezo.android.upload.listener.OnAudioUploadListener;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.PrefsStore;

import java.io.File;

public class VoiceManager {

    private Context context;
    private AudioUploadManager uploadManager;
    private OnAudioUploadListener uploadListener;
    private AudioListenerAdapter uploadCallback;
    private OnAudioProcessListener processListener;


    private AudioRecorder recorder;
    private AudioTrackPlayer player;
    private SoundTouchProcessor soundTouch;
    private FFMpegDataProcessor ffmpeg;
    /**
     * Current effect id. 1 means no processor is attached, and setEffect ignores a request for the
     * id already set.
     */
    private long effectId = 1L;
    private OnAudioRecordListener recordListener;
    /**
     * Set true when the recorder starts, cleared by isPlaying and reset; isPlayingAudio reports
     * it.
     */
    private boolean playing;

    private ISpeechClient speechClient;
    private boolean speechEnabled;

    /**
     * Holds only finished transcription segments; stays null in playback-only instances.
     */
    private StringBuilder transcriptBuffer;
    private File outputFile;

    /**
     * Chooses the output folder in prepareOutputFile and the recording limit in initRecorder.
     */
    private int recordScene;

    /**
     * recordScene and recordListener are assigned before initRecorder, which reads the scene for
     * its limit and builds callbacks that forward to the listener. outputFile stays null until
     * start.
     */
    private VoiceManager(Context context, int recordScene, OnAudioRecordListener recordListener) {
        this.context = context;
        this.recordScene = recordScene;

        this.recordListener = recordListener;

        initRecorder();
        initPlayer();
        initSoundTouch();

        this.uploadManager = AudioUploadManager.getInstance();
        this.transcriptBuffer = new StringBuilder();
    }

    /**
     * outputFile is assigned before initPlayer so the player loads it immediately. No recorder or
     * transcript buffer is made, so methods that touch them, reset included, fail on this kind of
     * instance.
     */
    private VoiceManager(Context context, File outputFile) {
        this.context = context;
        this.outputFile = outputFile;

        initPlayer();
        initSoundTouch();

        this.uploadManager = AudioUploadManager.getInstance();
    }

    /**
     * Scenes 1 to 4 map to the folders response, chat, shuoshuo and userVoice. Any other scene
     * leaves outputFile null, so start passes null to the recorder and loads nothing into the
     * player.
     */
    private void prepareOutputFile() {
        if (recordScene == 2)
            outputFile = new File(FileUtils.getDir(context, "chat"), generateFileName());
        else if (recordScene == 1)
            outputFile = new File(FileUtils.getDir(context, "response"), generateFileName());
        else if (recordScene == 3)
            outputFile = new File(FileUtils.getDir(context, "shuoshuo"), generateFileName());
        else if (recordScene == 4)
            outputFile = new File(FileUtils.getDir(context, "userVoice"), generateFileName());

    }

    public static VoiceManager create(Context context, int recordScene, OnAudioRecordListener recordListener) {
        return new VoiceManager(context, recordScene, recordListener);
    }

    public static VoiceManager create(Context context, File outputFile) {
        return new VoiceManager(context, outputFile);
    }


    /**
     * elapsedRealtime is milliseconds since boot, so a name looks like Audio_123456.pcm. Two calls
     * in the same millisecond give the same name.
     */
    private static String generateFileName() {
        long currTime = SystemClock.elapsedRealtime();
        return "Audio_" + currTime + ".pcm";
    }

    //region recorder

    private void initRecorder() {
        if (this.recorder == null) {
            // Scenes 1 and 2 get a limit of 60000; every other scene gets 120000.
            int maxRecordDuration = recordScene == 2 || recordScene == 1 ? 60000 : 120000;
            this.recorder = new AudioRecorder(createRecordConfig(), maxRecordDuration);
            this.recorder.setListener(new AudioRecordListenerAdapter() {
                @Override
                public void onAudioFrameCaptured(byte[] audiobuffer) {
                    // Each captured frame goes to the speech client first, then to the caller's
                    // listener.
                    if (speechClient != null) speechClient.write(audiobuffer, 0, audiobuffer.length);
                    if (recordListener != null) recordListener.onAudioFrameCaptured(audiobuffer);
                }

                @Override
                public void onStart() {
                    // Recognition starts together with capture, so transcription only runs while
                    // the recorder is active.
                    playing = true;
                    // start listen
                    startSpeech();

                    if (recordListener != null) recordListener.onStart();
                }

                @Override
                public void onPause(AudioInfo audioInfo) {
                    // stop listen
                    stopSpeech();

                    if (recordListener != null) recordListener.onPause(audioInfo);
                }

                @Override
                public void onResume(long duration) {
                    // start listen
                    startSpeech();

                    if (recordListener != null) recordListener.onResume(duration);
                }

                @Override
                public void onStop(AudioInfo audioInfo) {
                    // stop listen
                    stopSpeech();

                    if (recordListener != null) recordListener.onStop(audioInfo);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    if (recordListener != null) recordListener.onFailure(errorCode, errorMessage);
                }

            });
        }
    }


    /**
     * Does nothing while speech is disabled; a failed start is only logged and recording carries
     * on.
     */
    private void startSpeech() {
        if (speechClient != null) {
            if (speechClient.start(speechListener))     Logger2.debug("transcriber start done");
            else                                        Logger2.warn("Failed to start recognizer");
        }
    }

    private void stopSpeech() {
        if (speechClient != null)  speechClient.stop();
    }

    ISpeechClient.OnProcessListener speechListener = new ISpeechClient.OnProcessListener() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onResult(String result, boolean finished) {
            Logger2.debug("ISpeechClient result: " + result + "   ,isLast: " + finished);
            // Only finished segments are appended, and the listener always gets the whole text so
            // far. For example, "hello" followed by " world" delivers "hello" and then "hello
            // world".
            if (finished) {
                transcriptBuffer.append(result);
                if (recordListener != null) recordListener.onTranscriberResult(transcriptBuffer.toString());
            }

        }

        @Override
        public void onCompleted() {

        }

        @Override
        public void onError(int statusCode, String errorMessage) {
            //error
            Logger2.error("SpeechClient process error: " + statusCode + " ,msg: " + errorMessage);

            // On error the transcript is discarded and the listener receives an empty string; the
            // null check covers playback-only instances.
            if (transcriptBuffer != null) {
                transcriptBuffer.setLength(0);

                if (recordListener != null) recordListener.onTranscriberResult(transcriptBuffer.toString());
            }

        }
    };

    /**
     * Creates a client only when speech is enabled and none exists, so repeated calls keep a
     * single client.
     */
    private void initSpeechClient() {
        if (!speechEnabled)             return;
        if (speechClient != null)       return;

        speechClient = new NlsSpeechClient();


    }

    private void releaseSpeechClient() {
        if (speechClient != null) {
            speechClient.stop();
            speechClient.release();
            speechClient = null;
        }
    }

    /**
     * 16000 Hz, one channel, 16-bit samples. The player and SoundTouch use the same format, so the
     * raw file is read back in the format it was written in.
     */
    private AudioConfig createRecordConfig() {
        AudioConfig audioConfig = new AudioConfig();
        audioConfig.sampleRate = 16000;
        audioConfig.enableVad = true;
        // AudioFormat.ENCODING_PCM_16BIT
        audioConfig.audioFormat = 2;
        audioConfig.enableNs = true;
        // MediaRecorder.AudioSource.MIC
        audioConfig.audioSource = 1;
        audioConfig.bitsPerSample = 16;
        // AudioFormat.CHANNEL_IN_MONO
        audioConfig.channelConfig = 16;
        audioConfig.enableAec = false;
        audioConfig.enableAgc = false;
        audioConfig.channelCount = 1;

        return audioConfig;
    }

    public void setUploadListener(OnAudioUploadListener listener) {
        this.uploadListener = listener;
    }

    public void setProcessListener(OnAudioProcessListener listener) {
        this.processListener = listener;
    }

    public void setUploadCallback(AudioListenerAdapter callback) {
        this.uploadCallback = callback;
    }

    /**
     * Only binds the callback to the path in the upload manager; no upload starts here.
     */
    public void upload(String filePaht, AudioListenerAdapter callback) {
        // bind upload callback to manager
        if (this.uploadManager != null)
            this.uploadManager.bindListener(filePaht, callback);
    }

    public void clearUploadCallback() {
        this.uploadCallback = null;
    }

    public void setRecordParam(int volume) {
        if (recorder == null) return;

        recorder.setBufferSize(volume);
    }

    /**
     * The upload calls pass the listeners set earlier through the setters; any that was never set
     * goes in as null.
     */
    public void uploadAudio(AudioInfo audioInfo, boolean shouldSend) {
        uploadManager.uploadAudio(audioInfo, shouldSend, uploadListener);
    }

    public void uploadAudioSegment(AudioInfo audioInfo, int userId, long startTime, long endTime) {
        uploadManager.uploadAudioClip(audioInfo, userId, startTime, endTime, uploadCallback);
    }

    public void uploadRecord(AudioInfo audioInfo) {
        uploadManager.processAudio(audioInfo, processListener);
    }

    //endregion

    //region player & tune

    /**
     * 更改录音语音特效
     *
     * @param id      变声ID
     * @param playing 是否需要试听
     */
    public void setEffect(long id, boolean playing) {
        // Example: the initial id is 1, so setEffect(1, true) returns at once. setEffect(2, true)
        // stores 2, lowers the pitch, plays the file and persists 2.
        if (id == this.effectId) return;

        this.effectId = id;

        if (playing)    playEffect(this.effectId);
        else            applyEffect(this.effectId);


        // Reached only when the id changed, so the stored preference always matches effectId after
        // a change.
        PrefsStore.putLong(context, "key_audio_effect_id", effectId);
    }

    /**
     * 开始录音
     */
    public void start() {
        // Only the first start after creation or reset prepares a file; later starts reuse it and
        // the already loaded source.
        if (this.outputFile == null) {
            prepareOutputFile();
            if (recorder != null) recorder.setOutputFile(outputFile);

            if (player != null) loadPlayerSource();
        }
        // resumeRecorder runs after a delay of 200 through AppContext. It starts the recorder only
        // when the recorder is not yet initialized, so extra start calls do not restart it.
        AppContext.postDelayed(this::resumeRecorder, 200);
    }

    private void resumeRecorder() {
        if (!recorder.isInitialized())
            recorder.start();
    }

    public void resumeRecording() {
        if (!recorder.isRecording())
            recorder.stop();
    }

    /**
     * 取消正在录制的音频
     */
    public void pauseRecording() {
        if (!recorder.isRecording())
            recorder.cancel();
    }

    public void stopRecording() {

        if (recorder.isInitialized()) {
            recorder.pause();
        }
    }

    public boolean isRecordPaused() {
        return recorder.isPaused();
    }

    /**
     * 恢复录音
     */
    public void resumeRecordingIfPaused() {
        if (recorder.isPaused()) recorder.resume();
    }

    public boolean isRecording() {
        // True once the recorder is initialized, whether it is capturing or paused.
        return recorder != null && recorder.isInitialized();
    }

    /**
     * Deletes the recorded file. True when no file is left.
     */
    public boolean deleteRecord() {
        // Returns false only when a file exists and deleting it fails. The field keeps the path
        // either way.
        return outputFile == null || !outputFile.exists() || outputFile.delete();
    }

    public boolean isRecordFinished() {
        return recorder != null && recorder.isFinished();
    }

    /**
     * Besides answering, a recorder that has a recorded file clears the playing flag and makes the
     * player drop its data source.
     */
    public boolean isPlaying() {
        if (recorder != null) {
            boolean hasFile = recorder.hasRecordedFile();
            if (hasFile) {
                playing = false;
                if (player != null) player.releaseDataSource();
            }
            return hasFile;
        }
        return false;
    }

    /**
     * 录音试听(变声)
     *
     * @param effectId 变声ID
     */
    public void playEffect(long effectId) {
        // Any running playback is paused and the effect applied, then stopPlayback loads the file
        // if the player lacks a source and plays it.
        if (isPlayerBusy()) pausePlayer();

        applyEffect(effectId);
        stopPlayback();
    }

    /**
     * Tempo stays 1.0, so only pitch changes, by -3.5 or +4.0 semitones. One SoundTouch object
     * serves both effects and is reconfigured on each call.
     */
    public void applyEffect(long effectId) {
        if (isPlayerBusy()) pausePlayer();

        // 2: lower pitch, 3: higher pitch, others: no effect
        if (effectId == 2L)   {
            // 调速
            soundTouch.setTempo(1.0f);
            // 升/降调（半音为单位）
            soundTouch.setPitchSemiTones(-3.5f);

            player.addProcessor(soundTouch);
            player.removeProcessor(ffmpeg);
        }
        else if (effectId == 3L) {
            soundTouch.setTempo(1.0f);
            soundTouch.setPitchSemiTones(4.0f);
            player.addProcessor(soundTouch);
            player.removeProcessor(ffmpeg);
        }
        else {
            player.removeProcessor(soundTouch);
            player.removeProcessor(ffmpeg);
        }
    }

    /**
     * 是否正在播放音频
     */
    public boolean isPlayerBusy() {
        return player.isPlaying();
    }

    private void initPlayer() {
        AudioTrackPlayer.AudioConfig config = new AudioTrackPlayer.AudioConfig();
        config.channelConfig = 4;  // AudioFormat.CHANNEL_OUT_MONO
        config.audioFormat = 2;            // AudioFormat.ENCODING_PCM_16BIT
        config.sampleRate = 16000;

        player = new AudioTrackPlayer(config);

        // Only playback-only instances have outputFile set at this point, so only they load the
        // file here.
        if (outputFile != null) loadPlayerSource();
    }


    public void setPlayStateListener(OnPlayStateListener listener) {
        player.setPlayStateListener(listener);
    }

    /**
     * The format matches the recording config so the processor reads the PCM correctly.
     */
    private void initSoundTouch() {
        if (soundTouch != null) return;

        soundTouch = new SoundTouchProcessor();
        soundTouch.setAudioFormat(16000, 1,
                                                                    16);
    }

    private void releaseSoundTouch() {
        if (soundTouch != null ) {
            // Detached from the player before destroy so the player never holds a destroyed
            // processor.
            if (player != null) player.removeProcessor(soundTouch);

            soundTouch.destroy();
            soundTouch = null;
        }
    }
    /**
     * 播放录音
     */
    public void stopPlayback() {

        // Loads the file only when the player has no source yet, then plays it.
        loadPlayerSource();
        player.play();
    }

    /**
     * Load audio source into player before playback
     */
    private void loadPlayerSource() {
        // A no-op when a source is already attached or no file exists yet. prepare follows
        // setDataSource so the player is ready before play is called.
        if (player.hasDataSource() || outputFile == null) return;

        FileAudioSource source = new FileAudioSource(outputFile.getPath());
        player.setDataSource(source);
        player.prepare();
    }

    /**
     * 停止当前正在播放的音频
     */
    public void pausePlayer() {
        player.stop();
    }

    public boolean isPlayingAudio() {
        return playing;
    }

    //endregion

    //region settings

    public void setSpeechEnabled(boolean enable) {
        // Enabling creates the client if missing, and disabling stops and releases it. The change
        // reaches recognition at the next recorder start or resume, since startSpeech checks
        // speechClient.
        this.speechEnabled = enable;
        if (this.speechEnabled) initSpeechClient();
        else                    releaseSpeechClient();
    }
    //endregion

    //region release


    public void reset() {
        // Clears per-take state, so the next start prepares a new file. SoundTouch is recreated
        // detached from the player, matching effectId back at 1. The speech client is recreated
        // only if speech is still enabled. The recorder and the stored effect preference are left
        // as they are.
        playing = false;
        outputFile = null;

        if (player != null) player.releaseDataSource();
        transcriptBuffer.setLength(0);

        effectId = 1L;
        releaseSoundTouch();
        initSoundTouch();
        releaseSpeechClient();
        initSpeechClient();
    }

    /**
     * Frees the recorder, player, SoundTouch, FFmpeg processor and speech client, nulling each.
     * The null checks let this run on playback-only instances and more than once. Later calls that
     * use these fields fail.
     */
    public void release() {

        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }

        if (soundTouch != null) {
            soundTouch.destroy();
            soundTouch = null;
        }

        if (ffmpeg != null) {
            ffmpeg.destroy();
            ffmpeg = null;
        }

        if (speechClient != null) {
            speechClient.stop();
            speechClient.release();
            speechClient = null;
        }

        releaseSpeechClient();

        this.clearUploadCallback();
    }
    //endregion

}
