/*
 * Streams PCM bytes from an IAudioDataSource into an Android AudioTrack in stream mode. The public
 * calls prepare, play, stop and release all go through the synchronized transition method, which
 * dispatches on the requested State. The read loop runs as a PlaybackTask on a static
 * single-thread executor. Each pass reads up to bufferSize bytes, passes them through the
 * registered processors, then writes them to the track. State, bytePosition and the prepared flag
 * are shared between the caller thread and that task. prepare must succeed before play has any
 * effect, and listener callbacks are delivered through AppContext.post.
 */
package com.weltezo.android.player;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.util.Log;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.exception.CustomException;
import com.weltezo.android.manager.CrashReporter;
import com.weltezo.android.player.listener.OnPlayStateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioTrackPlayer {

    /**
     * Static, so every player instance shares one worker: a newly queued PlaybackTask does not
     * start until any earlier task's run has returned.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private IAudioDataSource dataSource;

    private AudioTrack audioTrack;

    private AudioConfig audioConfig;

    private boolean prepared = false;

    private int bufferSize = 0;

    private byte[] buffer;

    /**
     * Byte offset passed to the data source on each read. It is kept across pause so the next play
     * continues from it, and reset to 0 by prepare, stop and release.
     */
    private int bytePosition = 0;

    private State state = State.UNINIT;

    /**
     * Null once a stop has been requested or the loop has ended on its own. While non-null,
     * startPlaybackThread will not queue a second task.
     */
    private PlaybackTask playbackTask;

    private OnPreparedListener preparedListener;

    private OnPlayStateListener playStateListener;

    /**
     * Created lazily by addProcessor and dropped on release; the order of addition is the order in
     * which processors see each chunk.
     */
    private List<IPCMDataProcessor> processors;

    public AudioTrackPlayer(AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
    }

    /**
     * Duplicates by equals are ignored, so a processor added twice still runs once per chunk.
     */
    public synchronized void addProcessor(IPCMDataProcessor processor) {
        if (processors == null) {
            processors = new ArrayList<>();
        }
        if (!processors.contains(processor)) {
            processors.add(processor);
        }
    }

    public synchronized boolean removeProcessor(IPCMDataProcessor processor) {
        if (processors != null && processors.contains(processor)) {
            return processors.remove(processor);
        }
        return false;
    }

    public void prepare() {
        transition(State.PREPARE);
    }

    /**
     * Does nothing if no data source or config is set, and the state stays unchanged. The
     * AudioTrack is built only on the first prepare after construction or release. Later calls,
     * including the one made when playback completes, just rewind bytePosition to 0 and reuse the
     * track.
     */
    private void handlePrepare() {
        // 资源检测
        if (dataSource == null || audioConfig == null) {
            return;
        }

        if (prepared) {
            bytePosition = 0;
            setState(State.PREPARE);
            if (preparedListener != null) {
                AppContext.post(this::notifyPreparedFromResume);
            }
        } else {
            // 准备播放
            bytePosition = 0;
            createAudioTrack();
            prepared = true;
            setState(State.PREPARE);
            if (preparedListener != null) {
                AppContext.post(this::notifyPreparedFromPrepare);
            }
        }
    }

    private void notifyPreparedFromResume() {
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }
    }

    private void notifyPreparedFromPrepare() {
        if (preparedListener != null) {
            preparedListener.onPrepared(this);
        }
    }

    public void play() {
        transition(State.PLAYING);
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    /**
     * From PREPARE, PAUSE or STOP this marks PLAYING and queues a read task. A play while already
     * PLAYING is ignored, and nothing happens before a successful prepare.
     */
    private void startPlayback() {
        if (!(prepared && dataSource != null)) {
            return;
        }

        switch (state) {
            case PREPARE:
            case PAUSE:
            case STOP: {
                setState(State.PLAYING);
                startPlaybackThread();
                break;
            }

            case PLAYING:
                break;
        }
    }

    /**
     * Flushes and pauses the track, then asks the task to exit at the top of its next loop pass.
     * bytePosition is left as is.
     */
    private void pausePlayback() {
        if (!(prepared && dataSource != null)) {
            return;
        }

        switch (state) {
            case PLAYING: {
                setState(State.PAUSE);
                audioTrack.flush();
                audioTrack.pause();
                stopPlaybackThread();
                break;
            }
            case PAUSE:
            case STOP:
                break;
        }
    }

    public void stop() {
        transition(State.STOP);
    }

    /**
     * Like pause, but stops the track and rewinds bytePosition. It then reports onPlayStop(false),
     * which marks a requested stop rather than a natural end.
     */
    private void stopPlayback() {
        if (!(prepared && dataSource != null)) {
            return;
        }

        switch (state) {
            case PAUSE:
            case PLAYING: {
                setState(State.STOP);
                audioTrack.flush();
                audioTrack.stop();
                stopPlaybackThread();
                bytePosition = 0;
                if (playStateListener != null) {
                    AppContext.post(this::notifyStopped);
                }
                break;
            }
            case STOP:
                break;
        }
    }

    private void notifyStopped() {
        if (playStateListener != null) {
            playStateListener.onPlayStop(false);
        }
    }

    public void setPlayStateListener(OnPlayStateListener playStateListener) {
        this.playStateListener = playStateListener;
    }

    public void release() {
        transition(State.UNINIT);
    }

    /**
     * The loop is told to stop before the track is released, and the data source is destroyed
     * afterwards. Processors are removed from the list without their destroy being called. After
     * this, prepare builds a new AudioTrack.
     */
    private void releaseResources() {
        stopPlayback();
        releaseAudioTrack();
        prepared = false;
        bytePosition = 0;
        setState(State.UNINIT);
        if (dataSource != null) {
            dataSource.destroy();
            dataSource = null;
        }
        clearProcessors();
    }

    /**
     * Synchronized so the null check and the assignment cannot interleave with stopPlaybackThread.
     */
    private synchronized void startPlaybackThread() {
        if (playbackTask == null) {
            playbackTask = new PlaybackTask();
            executor.execute(playbackTask);
        }
    }

    /**
     * Only sets the task's flag and does not wait for run to return. Clearing the field lets the
     * next play queue a fresh task.
     */
    private synchronized void stopPlaybackThread() {
        if (playbackTask != null) {
            playbackTask.requestStop();
            playbackTask = null;
        }
    }

    private void releaseAudioTrack() {
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }

    private synchronized void clearProcessors() {
        if (processors != null) {
            processors.clear();
            processors = null;
        }
    }

    /**
     * Single entry point for state changes. Because it is synchronized, calls from the caller
     * thread and from onPlaybackComplete on the executor thread are applied one at a time.
     */
    private synchronized void transition(State next) {
        switch (next) {
            case PREPARE:
                handlePrepare();
                break;

            case PLAYING:
                startPlayback();
                break;

            case PAUSE:
                pausePlayback();
                break;

            case STOP:
                stopPlayback();
                break;

            case UNINIT:
                releaseResources();
                break;
        }
    }

    private void setState(State state) {
        this.state = state;
        Log.d("AudioTrackPlayer", "State:" + state);
    }

    /**
     * Each non-null processor sees the same buffer in turn, with only the first size bytes valid.
     * Whatever it leaves in those bytes is what gets written to the track.
     */
    private void processPcm(byte[] buffer, int size) {
        if (processors == null || processors.isEmpty()) {
            return;
        }

        for (IPCMDataProcessor processor : processors) {
            if (processor != null) {
                processor.process(buffer, size);
            }
        }
    }

    /**
     * The platform minimum buffer size is used both for the track and as the read size. For
     * example, a minimum of 3840 bytes means each loop pass reads up to 3840 bytes.
     */
    private void createAudioTrack() {
        int minSize = AudioTrack.getMinBufferSize(
                audioConfig.sampleRate,
                audioConfig.channelConfig,
                audioConfig.audioFormat);
        bufferSize = minSize * 1;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                audioConfig.sampleRate,
                audioConfig.channelConfig,
                audioConfig.audioFormat,
                minSize,
                AudioTrack.MODE_STREAM);
    }

    /**
     * Decided only by a case-sensitive ".wav" suffix on the path; a source with an empty or null
     * path counts as non-WAV.
     */
    private boolean isWavFile() {
        if (dataSource == null) {
            return false;
        }
        String filePath = dataSource.getFilePath();
        return !TextUtils.isEmpty(filePath) && filePath.endsWith(".wav");
    }


    /**
     * Called from the executor thread when the loop ends on its own, either because data ran out
     * or because of an exception. Clearing playbackTask first lets a following play queue a new
     * task. transition(PREPARE) then rewinds to the start and fires onPrepared, and
     * onPlayStop(true) marks an automatic end.
     */
    public void onPlaybackComplete() {
        playbackTask = null;
        transition(State.PREPARE);
        if (playStateListener != null) {
            AppContext.post(this::notifyCompleted);
        }
    }

    private void notifyCompleted() {
        if (playStateListener != null) {
            playStateListener.onPlayStop(true);
        }
    }

    /**
     * Destroys the previous source first, so the player holds one source at a time.
     */
    public void setDataSource(IAudioDataSource dataSource) {
        releaseDataSource();
        this.dataSource = dataSource;
    }

    public void releaseDataSource() {
        if (dataSource != null) {
            dataSource.destroy();
            dataSource = null;
        }
    }

    public boolean hasDataSource() {
        return dataSource != null;
    }

    public static class AudioConfig {
        public int sampleRate;
        public int channelConfig;
        public int audioFormat;
    }


    public enum State {
        UNINIT, PREPARE, PLAYING, PAUSE, STOP
    }

    /**
     * Holds its own stop flag, so a stopped task that is still finishing is never revived; a later
     * play gets a new task.
     */
    class PlaybackTask implements Runnable {

        private boolean stopRequested = false;

        public void requestStop() {
            this.stopRequested = true;
        }

        @Override
        public void run() {
            audioTrack.play();
            if (playStateListener != null) {
                AppContext.post(this::notifyPlayStart);
            }
            // 跳过 WAV 文件头
            if (isWavFile()) {
                // 44 bytes is the standard WAV header length. The skip runs on every run, so it
                // happens on each resume and not only on the first play.
                dataSource.skip(44);
            }
            boolean stopped = false;
            for (; ; ) {
                // Checked once per chunk, so after a stop request at most the chunk in progress is
                // still written.
                if (stopRequested) {
                    break;
                }
                try {
                    if (buffer == null) {
                        buffer = new byte[bufferSize];
                    }
                    int count = dataSource.read(bytePosition, buffer, bufferSize);
                    // A count of 0 or less is taken as end of data. FileAudioSource returns 0 on a
                    // read error and -1 at end of file, and both end the loop as a completion.
                    if (count > 0) {
                        processPcm(buffer, count);
                        audioTrack.write(buffer, 0, count);
                        if (playStateListener != null) {
                            AppContext.post(() -> notifyFrameRead(count));
                        }
                        bytePosition += bufferSize;
                    } else {
                        stopped = true;
                        break;
                    }
                } catch (Exception e) {
                    CrashReporter.getInstance().reportException(new CustomException("Play file error", e));
                    stopped = true;
                    e.printStackTrace();
                    break;
                }
            }

            // Only a natural end triggers completion. After a requested stop, the state set by the
            // requester decides cleanup: UNINIT also clears prepared, STOP rewinds, and PAUSE
            // keeps the position.
            if (stopped) {
                onPlaybackComplete();
            } else {
                switch (state) {
                    case UNINIT:
                        bytePosition = 0;
                        prepared = false;
                        break;

                    case STOP:
                        bytePosition = 0;
                        break;
                }
            }
            // Runs on every exit path, including pause. A track already nulled by release is
            // skipped.
            if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                try {
                    audioTrack.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        private void notifyPlayStart() {
            if (playStateListener != null) {
                playStateListener.onPlayStart();
            }
        }

        private void notifyFrameRead(int count) {
            if (playStateListener != null) {
                playStateListener.onFrameRead(buffer, count);
            }
        }
    }

    public interface OnPreparedListener {
        void onPrepared(AudioTrackPlayer player);
    }
}
