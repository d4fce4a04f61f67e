// Stand-in for the Alibaba NLS speech SDK (com.alibaba.idst.util.SpeechTranscriber), which no registry
// serves. It recognises English offline through Debian's pocketsphinx (its pocketsphinx_continuous
// program with the pocketsphinx-en-us model): start() runs the program and reports the task started,
// sendAudio streams the 16 kHz 16-bit mono PCM to it, and each sentence it recognises comes back
// through onSentenceEnd from the program's reader thread (as the SDK's callbacks come from its own
// threads). stop() ends the audio; once the program has said its last sentence, the task ends with
// onTranscriptionCompleted and onChannelClosed, or with onTaskFailed when the program failed.
package com.alibaba.idst.util;

import android.util.Log;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SpeechTranscriber {
    private static final String TAG = "SpeechTranscriber";

    private final SpeechTranscriberCallback callback;
    private String token;
    private String appkey;
    private boolean intermediateResult;
    private boolean punctuationPrediction;
    private boolean inverseTextNormalization;
    private String taskId;
    private long audioBytes;
    private OutputStream audio;

    SpeechTranscriber(SpeechTranscriberCallback callback) {
        this.callback = callback;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void enableIntermediateResult(boolean enable) {
        intermediateResult = enable;
    }

    public void enablePunctuationPrediction(boolean enable) {
        punctuationPrediction = enable;
    }

    public void enableInverseTextNormalization(boolean enable) {
        inverseTextNormalization = enable;
    }

    /**
     * @return 0 when the task started, -1 without a token or appkey, while a task runs, or when the
     * recogniser could not be run
     */
    public int start() {
        if (taskId != null || token == null || appkey == null) {
            return -1;
        }
        Process recogniser;
        try {
            recogniser = new ProcessBuilder("pocketsphinx_continuous", "-infile", "/dev/stdin", "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            Log.e(TAG, "cannot run pocketsphinx_continuous", e);
            return -1;
        }
        audio = recogniser.getOutputStream();
        taskId = UUID.randomUUID().toString().replace("-", "");
        audioBytes = 0;
        Log.i(TAG, "start task " + taskId);
        if (callback != null) {
            callback.onTranscriptionStarted(message("TranscriptionStarted", taskId, null, 0), 0);
        }
        String task = taskId;
        Thread reader = new Thread(() -> read(recogniser, task), "transcriber-" + task);
        reader.setDaemon(true);
        reader.start();
        return 0;
    }

    /**
     * @return the number of bytes taken, or -1 when no task runs or the recogniser is gone
     */
    public int sendAudio(byte[] data, int length) {
        if (taskId == null || data == null) {
            return -1;
        }
        int taken = Math.max(0, Math.min(length, data.length));
        try {
            audio.write(data, 0, taken);
            audio.flush();
        } catch (IOException e) {
            return -1;
        }
        audioBytes += taken;
        return taken;
    }

    /**
     * @return 0 when a running task was ended, -1 otherwise
     */
    public int stop() {
        if (taskId == null) {
            return -1;
        }
        Log.i(TAG, "stop task " + taskId + " after " + audioBytes + " audio bytes");
        try {
            audio.close();
        } catch (IOException e) {
            Log.w(TAG, "stop task " + taskId, e);
        }
        taskId = null;
        return 0;
    }

    /** Reads the sentences the recogniser prints, one a line, until it ends, and ends the task. */
    private void read(Process process, String task) {
        int index = 0;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = out.readLine()) != null) {
                if (!line.trim().isEmpty() && callback != null) {
                    String text = line.trim() + (punctuationPrediction ? "." : "");
                    callback.onSentenceEnd(message("SentenceEnd", task, text, ++index), 0);
                }
            }
            int exit = process.waitFor();
            if (callback == null) {
                return;
            }
            if (exit != 0) {
                callback.onTaskFailed(message("TaskFailed", task, null, 0), exit);
                return;
            }
            callback.onTranscriptionCompleted(message("TranscriptionCompleted", task, null, 0), 0);
            callback.onChannelClosed(message("ChannelClosed", task, null, 0), 0);
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "task " + task, e);
        }
    }

    private static String message(String name, String task, String result, int index) {
        JsonObject header = new JsonObject();
        header.addProperty("namespace", "SpeechTranscriber");
        header.addProperty("name", name);
        header.addProperty("status", 0);
        header.addProperty("task_id", task);
        JsonObject message = new JsonObject();
        message.add("header", header);
        if (result != null) {
            JsonObject payload = new JsonObject();
            payload.addProperty("index", index);
            payload.addProperty("result", result);
            message.add("payload", payload);
        }
        return message.toString();
    }
}
