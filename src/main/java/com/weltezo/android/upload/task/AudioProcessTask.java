/*
 * Turns a recorded audio file into an MP3, applying the voice effect that voiceTuningId selects
 * along the way. execute picks tempo and pitch, then starts CreateEffectTask. Its onPostExecute
 * either retries or hands off to ConvertFileTask, whose onPostExecute retries again or reports
 * completion. Both stages read and write the same AudioInfo and share retryCount, which is reset
 * to 0 between stages. The listener hears each stage start, finish and fail, and AsyncTask
 * delivers these from onPreExecute and onPostExecute on the main thread.
 */
package com.weltezo.android.upload.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.weltezo.android.exception.CustomException;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.CrashReporter;
import com.weltezo.android.recorder.audio.WavHeaderWriter;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.thirdpart.ffmpeg.FFMpeg;
import com.weltezo.android.thirdpart.soundtouch.SoundTouch;
import com.weltezo.android.upload.listener.OnAudioProcessListener;
import com.weltezo.android.util.FileUtils;

public class AudioProcessTask implements IAudioTask {

    private SoundTouch soundTouch;
    private AudioInfo audioInfo;
    private OnAudioProcessListener listener;
    /**
     * Counts retries of the current stage only; with the limit check retryCount < 2, a stage runs
     * at most three times (0→1→2, then error).
     */
    private int retryCount; // 任务重试次数
    /**
     * Defaults 1.0 and 0.0 mean no SoundTouch change; execute only overrides them for ids 2 and 3,
     * so other ids keep whatever values the fields hold.
     */
    private float tempo = 1.0f;
    private float pitchSemitones = 0.0f;

    private CreateEffectTask createEffectTask;
    private ConvertFileTask convertFileTask;

    /**
     * Filter expression passed to FFmpeg's -filter_complex; a non-empty value triggers the FFmpeg
     * stage after any SoundTouch stage.
     */
    private String effectConfig;

    @Override
    public void execute() {
        // Id 2 lowers pitch by 3.5 semitones and id 3 raises it by 4, both at normal tempo; each
        // branch also resets effectConfig.
        if (audioInfo.voiceTuningId == 2) {
            effectConfig = "";
            tempo = 1.0f;
            pitchSemitones = -3.5f;

        } else if (audioInfo.voiceTuningId == 3) {
            effectConfig = "";
            tempo = 1.0f;
            pitchSemitones = 4.0f;

        } else {
            effectConfig = "";
        }

        // Retries start fresh for every execute call.
        retryCount = 0;
        createEffectTask = new CreateEffectTask();
        createEffectTask.execute();
    }

    /**
     * Compares with a 0.001 tolerance instead of exact float equality; for example, tempo 1.0 with
     * pitch -3.5 gives 3.5 > 0.001, so true.
     */
    private boolean hasEffectChange() {
        return Math.abs(tempo - 1.0f) > 0.001f || Math.abs(pitchSemitones - 0.0f) > 0.001f;
    }


    @Override
    public String getTaskId() {
        return null;
    }


    /**
     * cancel(true) may interrupt the running worker, and a cancelled AsyncTask calls onCancelled
     * instead of onPostExecute, so no retry or next stage is started.
     */
    @Override
    public void cancel() {
        if (createEffectTask != null) {
            createEffectTask.cancel(true);
        }
        if (convertFileTask != null) {
            convertFileTask.cancel(true);
        }
    }

    public AudioProcessTask(AudioInfo audioInfo, OnAudioProcessListener listener) {
        this.audioInfo = audioInfo;
        this.listener = listener;
    }

    /**
     * Produces the effect file in the background: it converts a .pcm recording to .wav, runs
     * SoundTouch for tempo or pitch, then FFmpeg for a filter, and records the output in
     * audioInfo.effectFilePath.
     */
    private class CreateEffectTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger2.info("Create effect file task start");
            if (listener != null) {
                listener.onProcessStart("");
                listener.onCreateEffectFileStart();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Logger2.info("Start create effect file task");
            // 1 将PCM文件转换为wav文件
            if (audioInfo.filePath.endsWith(".pcm")) {
                // pcm文件转换为wav文件
                WavHeaderWriter.updateWavHeader(audioInfo);
                // The header is written before the rename, and filePath is updated so every later
                // step sees the .wav path; String.replace changes every ".pcm" occurrence in the
                // path, not only the extension.
                String wavFilePath = audioInfo.filePath.replace(".pcm", ".wav");
                FileUtils.rename(audioInfo.filePath, wavFilePath);
                audioInfo.filePath = wavFilePath;
            }


            boolean hasEffectChange = hasEffectChange();
            boolean hasFilterConfig = !TextUtils.isEmpty(effectConfig);
            boolean result = true;
            String soundTouchFile = null; // SoundTouch 处理后文件

            // With neither change requested, the stage succeeds with effectFilePath untouched, and
            // ConvertFileTask then converts filePath itself.
            if (!hasEffectChange && !hasFilterConfig) {
                Logger2.info("Effect config no change");
                return true;
            }

            // --需要注意调效和原音的顺序
            // 1 处理调效
            if (hasEffectChange) {
                long s = System.currentTimeMillis();
                if (soundTouch == null) {
                    soundTouch = new SoundTouch();
                }
                // The SoundTouch instance is created once and reused across retries, with its
                // settings applied again on each run.
                soundTouch.setTempo2(tempo);
                soundTouch.setPitchSemiTones2(pitchSemitones);

                // 1 SoundTouch 支持对wav文件的处理
                if (audioInfo.filePath.endsWith(".mp3")) {
                    audioInfo.filePath.replace(".mp3", ".wav");
                }


                // When a filter will follow, SoundTouch writes an intermediate file, so "rec.wav"
                // gives "rec_temp_effect.wav". Otherwise its output "rec_effect.wav" is final and
                // is recorded as effectFilePath at once.
                if (hasFilterConfig) {
                    soundTouchFile = audioInfo.filePath.replace(".wav", "_temp_effect.wav");
                } else {
                    soundTouchFile = audioInfo.filePath.replace(".wav", "_effect.wav");
                    audioInfo.effectFilePath = soundTouchFile;
                }

                int resultTranscode = soundTouch.transcodeFile(audioInfo.filePath,
                        soundTouchFile);
                long e = System.currentTimeMillis();
                // A non-zero result is a failure: the partial output is deleted and effectFilePath
                // cleared, so a retry does not pick up a broken file.
                if (resultTranscode != 0) {
                    String errorMsg = SoundTouch.getErrorString();
                    CrashReporter.getInstance().reportException(new CustomException("SoundTouch process file error: " + errorMsg));
                    Logger2.error("SoundTouch process error: " + errorMsg);

                    // 删除文件
                    audioInfo.effectFilePath = "";
                    FileUtils.delete(soundTouchFile);
                    return false;
                } else {
                    Logger2.info("SoundTouch process duration: " + (e - s));
                }
            }

            // 2 FFmpeg 滤镜处理
            if (hasFilterConfig) {
                // FFmpeg reads the SoundTouch output when one exists and otherwise the original
                // wav, so the two effects are chained in that order.
                long s = System.currentTimeMillis();
                // 调效处理后文件， 如果没有调效，则是原文件
                String sourceFFmpegFile = TextUtils.isEmpty(soundTouchFile)
                        ? audioInfo.filePath
                        : soundTouchFile;
                String ffmpegFile = audioInfo.filePath.replace(".wav", "_effect.wav");

                // -y lets FFmpeg overwrite an "_effect.wav" left by an earlier attempt; the paths
                // and config are joined with spaces, without quoting.
                String cmd = String.format("-i %s -filter_complex %s %s -y",
                        sourceFFmpegFile, effectConfig, ffmpegFile);

                Logger2.debug("FFMpeg cmd: " + cmd);
                result = FFMpeg.execute(cmd);
                long e = System.currentTimeMillis();
                Logger2.info("FFMpeg process duration: " + (e - s));

                // On failure the FFmpeg output is deleted and effectFilePath keeps its previous
                // value.
                if (!result) {
                    CrashReporter.getInstance().reportException(new CustomException("FFMpeg process file error"));
                    Logger2.error("FFMpeg process error");
                    // 删除文件
                    FileUtils.delete(ffmpegFile);
                    return result;
                } else {
                    audioInfo.effectFilePath = ffmpegFile;
                }
            }

            Logger2.info("Effect file path: " + audioInfo.effectFilePath);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Retries build a new CreateEffectTask because an AsyncTask instance can be executed
            // only once.
            if (!result) {
                Logger2.error("Create effect file fail, retry times: " + retryCount);

                if (retryCount < 2) {
                    Logger2.info("Restart create effect file task");
                    retryCount++;
                    createEffectTask = new CreateEffectTask();
                    createEffectTask.execute();

                } else {
                    if (listener != null) {
                        listener.onCreateEffectFileError(new Throwable("Create effect file fail!"));
                    }
                }
            } else {
                if (listener != null) {
                    // The listener receives a copy, so changes the next stage makes to audioInfo
                    // are not seen through it.
                    listener.onCreateEffectFileCompleted(audioInfo.copy());
                }

                // The counter is reset so the conversion stage gets its own three attempts.
                retryCount = 0;
                convertFileTask = new ConvertFileTask();
                convertFileTask.execute();
            }
        }


        @Override
        protected void onCancelled() {
            super.onCancelled();
            Logger2.debug("Create effect file task cancel");
        }

        @Override
        protected void onCancelled(Boolean result) {
            super.onCancelled(result);
        }
    }


    /**
     * Encodes the effect file, or the original when there is none, to MP3 and makes that MP3 the
     * job's filePath.
     */
    class ConvertFileTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onConvertFileStart();
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            long s = System.currentTimeMillis();

            String oldFilePath;
            // TextUtils.isEmpty treats both null and "" as absent, matching the null set after a
            // conversion and the "" set on SoundTouch failure.
            if (TextUtils.isEmpty(audioInfo.effectFilePath)) {
                oldFilePath = audioInfo.filePath;
            } else {
                oldFilePath = audioInfo.effectFilePath;
            }

            String mp3FilePath = oldFilePath.replace(".wav", ".mp3");
            // "-q:a 2" selects variable-bitrate quality level 2, and -y overwrites an MP3 left by
            // a failed attempt.
            String convertCmd = String.format("-i %s -c:a mp3 -q:a 2 %s -y", oldFilePath, mp3FilePath);

            boolean result = FFMpeg.execute(convertCmd);

            long e = System.currentTimeMillis();
            Logger2.info("Convert file duration: " + (e - s));

            // The report includes whether the source still exists and the full command, which
            // separates a missing input from an encoder error.
            if (!result) {
                CrashReporter.getInstance().reportException(new CustomException("FFMpeg convert file error, " +
                        "sourceRecordFile is exist: " + FileUtils.exists(oldFilePath)
                        + "  , convertCmd: " + convertCmd));
                Logger2.error("FFMpeg convert error");
            } else {
                // Only after success does filePath switch to the MP3, the wav source get deleted
                // and effectFilePath get cleared, so a failed attempt leaves the inputs in place
                // for the retry.
                audioInfo.filePath = mp3FilePath;
                // 删除wav文件
                FileUtils.delete(oldFilePath);
                // 清除处理后文件的路径
                audioInfo.effectFilePath = null;

            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            onConvertResult(result);
        }

        protected void onConvertResult(Boolean result) {
            if (!result) {

                Logger2.error("Convert file fail, retry times: " + retryCount);

                // Same retry scheme as the effect stage: up to two more runs with new task
                // instances, and only then onConvertFileError.
                if (retryCount < 2) {
                    Logger2.info("Restart convert file task");
                    retryCount++;
                    convertFileTask = new ConvertFileTask();
                    convertFileTask.execute();
                } else {
                    if (listener != null) {
                        listener.onConvertFileError(new Throwable("Convert file fail!"));
                    }
                }
            } else {
                retryCount = 0;
                if (listener != null) {
                    listener.onConvertFileCompleted();
                    // onProcessCompleted receives a copy whose filePath is the MP3.
                    listener.onProcessCompleted(audioInfo.copy());
                }
            }
        }
    }
}
