/*
 * Wraps a SimpleExoPlayer to play a list of URIs as one concatenated, optionally looping playlist
 * read through CacheSourceFactory, and reports progress to a single PlayListener keyed by URI
 * strings. setPlaylist must run before anything else has effect: it lazily builds the player,
 * stops any previous playlist and prepares the new source, and setLooping only applies on the next
 * setPlaylist. Player state changes drive the listener callbacks and a once-per-second position
 * poller on a main-thread handler that runs only while the player is READY. The playing flag
 * mirrors the last requested play state and is cleared on stop and on playback end.
 */
package com.au.callevex.exo;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.au.callevex.log.Logger2;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class ExoPlayerWrapper {
    /**
     * Requested play state, not the player's own; the READY branch reads it to decide whether to
     * start or cancel the position poller.
     */
    private boolean playing = false;
    private Context context;
    @Nullable
    private SimpleExoPlayer player;
    private CacheSourceFactory cacheFactory;
    /**
     * Private copy of the playlist, indexed by the player's current window index to find the URI
     * passed to callbacks.
     */
    private List<Uri> uris;
    /**
     * Kept so setPlaying can re-prepare from IDLE; it is prepared there directly, without the
     * LoopingMediaSource wrapper used by setPlaylist.
     */
    private ConcatenatingMediaSource playlistSource;
    /**
     * Bound to the main looper, so the position poller and media source events both run on the
     * main thread.
     */
    private Handler handler;
    private PlayListener playListener;
    private boolean looping;

    private Player.EventListener playerListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case Player.STATE_IDLE:
                    Logger2.info("Exo-PlayerWrapper", "ExoPlayer idle!");

                    if (playListener != null) {
                        playListener.onIdle(getCurrentUri());
                    }
                    break;
                case Player.STATE_BUFFERING:
                    Logger2.info("Exo-PlayerWrapper", "Playback buffering!");
                    if (playListener != null) {
                        playListener.onBuffering(getCurrentUri(), player.getBufferedPosition());
                    }
                    break;
                case Player.STATE_READY:
                    long position = player.getCurrentPosition();
                    Logger2.info("Exo-PlayerWrapper", "ExoPlayer ready! pos: " + position + " max: " + formatTime((int) player.getDuration()));

                    // Fires only when playback is requested and the position is exactly 0, so
                    // resuming at, say, 5000 ms after buffering does not call onReady again.
                    if (playWhenReady && player.getCurrentPosition() == 0) {
                        if (playListener != null) {
                            playListener.onReady(getCurrentUri(), player.getDuration());
                        }
                    }
                    // Each READY while playing schedules the poller one second later; otherwise
                    // any pending poll is cancelled.
                    if (playing) {
                        handler.postDelayed(positionUpdater, 1000);
                    } else {
                        handler.removeCallbacks(positionUpdater);
                    }
                    break;
                case Player.STATE_ENDED:
                    Logger2.info("Exo-PlayerWrapper", "Playback ended!");
                    playing = false;
                    if (playListener != null) {
                        playListener.onEnded(getCurrentUri());
                    }
                    break;
                default:
                    Logger2.info("Exo-PlayerWrapper", "ExoPlayer state:" + playbackState);
                    break;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }
    };

    /**
     * Receives load events for the whole concatenated source; windowIndex is only logged, so
     * callbacks report the currently playing URI even when a different item is loading.
     */
    private MediaSourceEventListener mediaSourceListener = new MediaSourceEventListener() {
        @Override
        public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Logger2.debug("Exo-PlayerWrapper", "onLoadStarted, windowIndex:" + windowIndex);
            if (playListener != null) {
                playListener.onLoadingChanged(getCurrentUri(), true);
            }
        }

        @Override
        public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Logger2.debug("Exo-PlayerWrapper", "onLoadCompleted, windowIndex:" + windowIndex);
            if (playListener != null) {
                playListener.onLoadingChanged(getCurrentUri(), false);
            }
        }

        @Override
        public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            Logger2.warn("Exo-PlayerWrapper", "onLoadCanceled, windowIndex:" + windowIndex);
            if (playListener != null) {
                playListener.onLoadingChanged(getCurrentUri(), false);
            }
        }

        @Override
        public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            Logger2.error("Exo-PlayerWrapper", "onLoadError, windowIndex:" + windowIndex + ", eventInfo:" + loadEventInfo + ", error:" + error + ", wasCanceled:" + wasCanceled);
            if (playListener != null) {
                playListener.onLoadError(getCurrentUri());
            }
        }

        @Override
        public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
            Logger2.debug("Exo-PlayerWrapper", "onUpstreamDiscarded, windowIndex:" + windowIndex);
        }

        @Override
        public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
            Logger2.debug("Exo-PlayerWrapper", "onDownstreamFormatChanged, windowIndex:" + windowIndex);
        }
    };

    public void setPlayListener(PlayListener playListener) {
        this.playListener = playListener;
    }


    /**
     * Every callback receives the current item's URI as a string, or an empty string when it
     * cannot be resolved.
     */
    public interface PlayListener {
        /**
         * 回调触发时机：
         * 1.第一次Start，调用player.prepare
         * */
        void onReady(String uri, long duration);

        void onPosition(String uri, long position);

        void onBuffering(String uri, long bufferedPosition);

        void onLoadingChanged(String uri, boolean isLoading);

        void onIdle(String uri);

        void onEnded(String uri);

        void onLoadError(String uri);

    }

    /**
     * Reports the position every 1000 ms and reschedules itself; it ends on its own once the
     * player is gone or leaves READY.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (player == null || player.getPlaybackState() != Player.STATE_READY) {
                return;
            }
            if (playListener != null) {
                long position = player.getCurrentPosition();
                playListener.onPosition(getCurrentUri(), position);
            }
            handler.postDelayed(this, 1000);
        }
    };

    @NonNull
    public String getCurrentUri() {
        // Resolves the URI from the current window index, e.g. three URIs and index 1 gives the
        // second URI; a missing player, missing playlist or out-of-range index yields an empty
        // string.
        if (player != null && uris != null && !uris.isEmpty()) {
            Uri uri = null;
            int index = player.getCurrentWindowIndex();
            if (index < uris.size() && index >= 0) {
                uri = uris.get(index);
            }
            if (uri != null) {
                return uri.toString();
            }
        }
        return "";
    }

    public ExoPlayerWrapper(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Builds the player only once with adaptive track selection and default load control, so
     * playerListener is added a single time however often this runs.
     */
    private boolean initPlayer() {
        if (player == null) {
            BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            ExoTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
            DefaultLoadControl loadControl = new DefaultLoadControl();
            player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(loadControl)
                    .setBandwidthMeter(bandwidthMeter).build();

            player.addListener(playerListener);
        }
        return player != null;
    }

    /**
     * 准备播放列表资源
     */
    public void setPlaylist(@Nullable List<Uri> uris) {
        // A null or empty list returns early and leaves any current playlist untouched.
        if (uris == null || uris.isEmpty()) {
            return;
        }
        if (player != null) {
            // Stops and resets the previous playlist first, which also clears the playing flag.
            stop();
        }
        initPlayer();
        if (cacheFactory == null) {
            // Limits are a 1 GiB cache (1024*1024*1024 = 1,073,741,824 bytes, still within int
            // range before widening to long) and 20 MiB fragments.
            cacheFactory = new CacheSourceFactory(context, 1024 * 1024 * 1024, 20 * 1024 * 1024);
        }
        // Copied so later changes to the caller's list cannot break the window-index-to-URI
        // mapping.
        this.uris = new ArrayList<>(uris);
        MediaSource[] sources = new MediaSource[uris.size()];
        for (int i = 0; i < this.uris.size(); i++) {
            Logger2.debug("Exo-PlayerWrapper", "uri:" + this.uris.get(i));
            // One progressive source per URI, each reading through the cache factory and detecting
            // the container format with the default extractors.
            sources[i] = new ProgressiveMediaSource.Factory(cacheFactory, new DefaultExtractorsFactory()).createMediaSource(this.uris.get(i));
        }
        playlistSource = new ConcatenatingMediaSource(sources);
        playlistSource.addEventListener(handler, mediaSourceListener);

        // The looping flag is read only here, so setLooping must be called before setPlaylist to
        // take effect.
        if (this.looping) {
            Logger2.debug("Exo-PlayerWrapper", "准备循环播放,源:" + this.uris.size());
            player.prepare(new LoopingMediaSource(playlistSource));
        } else {
            Logger2.debug("Exo-PlayerWrapper", "准备单次播放,源:" + this.uris.size());
            player.prepare(playlistSource);
        }

    }

    /**
     * Has no effect until setPlaylist has created the player; whenever a player exists,
     * playlistSource is set too.
     */
    public void setPlaying(boolean playing) {
        if (player == null) {
            return;
        }
        switch (player.getPlaybackState()) {
            // From IDLE (for example after stop), a play request prepares the playlist again
            // before starting; a pause request in IDLE does nothing.
            case Player.STATE_IDLE:
                Logger2.debug("Exo-PlayerWrapper", playing ? "play from idle" : "pause from idle");
                if (playing) {
                    player.prepare(playlistSource);
                    this.playing = playing;
                    player.setPlayWhenReady(playing);
                }
                break;
            case Player.STATE_BUFFERING:

            case Player.STATE_READY:
            case Player.STATE_ENDED:
                Logger2.debug("Exo-PlayerWrapper", playing ? "play" : "pause");
                this.playing = playing;
                player.setPlayWhenReady(playing);
                break;
        }
    }

    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }


    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void stop() {
        if (player != null) {
            playing = false;
            // Resetting stop moves the player to IDLE and drops its position, which triggers
            // onIdle through playerListener.
            player.stop(true);
            Logger2.debug("Exo-PlayerWrapper", "stop");
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seekTo(long position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    public long getCurrentPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        } else {
            return 0;
        }
    }

    /**
     * Returns 0 when no player exists; otherwise whatever the player reports, which may be unknown
     * before the media is prepared.
     */
    public long getDuration() {
        if (player != null) {
            return player.getDuration();
        } else {
            return 0;
        }
    }

    public int getPlaybackState() {
        if (player != null) {
            return player.getPlaybackState();
        } else {
            return Player.STATE_IDLE;
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, e.g. 3,725,000 ms gives "1:02:05" and
     * 65,000 ms gives "01:05" since hours are dropped when zero.
     */
    private String formatTime(int time) {
        final StringBuilder formatBuilder = new StringBuilder();
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
        int sec = time / 1000, min = (sec / 60) % 60, hour = sec / 3600;
        sec = sec % 60;
        formatBuilder.setLength(0);
        return hour > 0 ? formatter.format("%d:%02d:%02d", hour, min, sec).toString()
                : formatter.format("%02d:%02d", min, sec).toString();
    }
}
