/*
 * Drives one audio player session per key. Each model registers itself in a static registry and on
 * the EventBus, sends PlayCommand messages to play, pause and stop, and turns PlayEvent replies
 * into state changes on the current IPlayable plus calls to a Callback. Control goes out through
 * playItem, pauseCurrent, resumeCurrent and stop, and comes back in through onPlayResponse on the
 * main thread. Play time is kept across pauses in playStartTime and playedTime, and is sent as a
 * stat event when the item stops or completes. A model must be released to leave both the registry
 * and the bus.
 */
package com.weltezo.android.player.model;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.au.callevex.PlayCommand;
import com.au.callevex.PlayEvent;
import com.au.beldelix.app.Assert;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.player.IPlayable;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.stat.StatTracker.EventBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayModel<T extends IPlayable> {
    /**
     * Maps each model key to its live model; the constructor adds entries and release removes
     * them. A second model built with the same key replaces the first one here. ConcurrentHashMap
     * rejects null keys, so findModel(null) throws.
     */
    private static final Map<String, PlayModel> registry = new ConcurrentHashMap<>();

    public static PlayModel findModel(String playerId) {
        return registry.get(playerId);
    }

    /**
     * Appends "1" until no registered model uses the key. For example, if "feed" and "feed1" are
     * both taken, the result is "feed11".
     */
    public static String makeUniqueKey(String candidate) {
        while (findModel(candidate) != null) {
            candidate = candidate + "1";
        }
        return candidate;
    }

    public interface Callback<T extends IPlayable>  {

        void onPause(T pauseItem);

        void onPlay(T playItem);

        void onStop(T currentItem);

        void onProgress(T currentItem);

        void onLoadStart(T currentItem);

        void onLoadError(T currentItem);

        void onLoadEnd(T currentItem);

        void onPlayEnd(T currentItem);

        void onKicked(T playable);
    }

    public interface StatArgs<T> {
        EventBuilder appendTo(T playable, EventBuilder builder);
    }

    /**
     * Funnels every callback except onLoadError and onKicked into onPlayableChanged. Those two
     * stay abstract, so a concrete subclass must still implement them.
     */
    public static abstract class SimpleCallback<T extends IPlayable> implements Callback<T> {

        @Override
        public void onPause(T pauseItem) {
            onPlayableChanged(pauseItem);
        }

        @Override
        public void onPlay(T playItem) {
            onPlayableChanged(playItem);
        }

        @Override
        public void onStop(T currentItem) {
            onPlayableChanged(currentItem);
        }

        @Override
        public void onProgress(T currentItem) {
            onPlayableChanged(currentItem);
        }

        @Override
        public void onLoadStart(T currentItem) {
            onPlayableChanged(currentItem);
        }

        @Override
        public void onLoadEnd(T currentItem) {
            onPlayableChanged(currentItem);
        }

        @Override
        public void onPlayEnd(T currentItem) {
            onPlayableChanged(currentItem);
        }

        public abstract void onPlayableChanged(T item);
    }

    protected Callback<T> callback;
    private String pageName;
    private String modelKey;
    private StatArgs statArgs;
    protected T currentPlayable;

    /**
     * Elapsed-realtime mark for the current play run, or 0 while no run is open; reportPlayStats
     * skips reporting when it is 0.
     */
    private long playStartTime;
    /**
     * Milliseconds played in earlier runs; pause adds to it and reporting clears it.
     */
    private long playedTime;

    @Deprecated
    public PlayModel(@NonNull String keyModel, Callback<T> callback) {
        // Uses an empty page name and no stat arguments.
        this(keyModel, "", null, callback);
    }

    public PlayModel(@NonNull String keyModel, @NonNull String pageName, StatArgs statArgs, Callback<T> callback) {
        modelKey = keyModel;
        this.callback = callback;
        this.pageName = pageName;
        this.statArgs = statArgs;
        // Registration lets onPlayResponse receive PlayEvent posts until release() unregisters it.
        // A model that is never released keeps receiving events and stays in the registry.
        EventBus.getDefault().register(this);
        registry.put(modelKey, this);
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setCallback(Callback<T> callback) {
        this.callback = callback;
    }

    public T getCurrentPlayable() {
        return currentPlayable;
    }

    public boolean isPlaying() {
        return currentPlayable != null && currentPlayable.playing();
    }

    public void pauseCurrent() {
        if (currentPlayable != null && currentPlayable.playing()) {
            pause(currentPlayable);
        }
    }

    public void resumeCurrent() {
        if (currentPlayable != null && !currentPlayable.playing()) {
            // Resuming reuses startPlaying, which sends the play command with the item's playId
            // and url again and restarts the run timer.
            startPlaying(currentPlayable);
        }
    }

    protected void pause(T pauseItem) {

        // Folds the running time into playedTime before pausing: a run started at 1000 and paused
        // at 4000 adds 3000 ms. playStartTime then goes to 0, so a second pause adds nothing.
        long now = SystemClock.elapsedRealtime();
        if (playStartTime > 0) {
            playedTime += (now - playStartTime);
            playStartTime = 0;
        }

        pauseItem.playing(false);
        PlayCommand.create(modelKey).pause().send();
        if (callback != null) {
            callback.onPause(pauseItem);
        }
    }

    private void startPlaying(T playItem) {
        // Starts a new timed run; playedTime from earlier runs is kept.
        playStartTime = SystemClock.elapsedRealtime();
        playItem.playing(true);
        PlayCommand.create(modelKey).addParam(playItem.playId(), playItem.url()).send();
        if(callback != null) {
           callback.onPlay(playItem);
        }
    }

    public void playItem(T playItem) {

        if (playItem == null) {
            return;
        }
        // The same instance toggles between pause and play. A different instance stops the old
        // item and starts the new one.
        T previous = currentPlayable;
        if (playItem == previous) {
            if (playItem.playing()) {
                pause(playItem);
            } else{
                startPlaying(playItem);
            }
        } else {
            // Clear old status and stat
            boolean hasItemUrl = (playItem.url() != null && !playItem.url().isEmpty());
            // The old item is cleared and stopped, which reports its play time. When the new item
            // has no url, currentPlayable keeps pointing at the old item, now marked as not
            // playing.
            if (currentPlayable != null) {
                currentPlayable.playing(false);
                currentPlayable.progress(0);
                if (hasItemUrl) {
                    currentPlayable = null;
                }
                if (callback != null && previous != null) {
                    stopPlayable(previous);
                }
            } else if (!hasItemUrl) {
                if (callback != null && previous != null) {
                    stopPlayable(previous);
                }
                return;
            }

            // Start new status
            if (hasItemUrl) {
                // Play timing for the new item does not begin here; playStartTime is set when the
                // prepared event arrives.
                Assert.assertTrue(PlayCommand.create(modelKey).
                        addNonEmptyParam(playItem.playId(), playItem.url()).send());
                currentPlayable = playItem;
                currentPlayable.playing(true);
                currentPlayable.progress(0);
                if (callback != null) {
                    callback.onPlay(currentPlayable);
                }
            }
        }
    }

    private void releasePlayable(T nowReleasePlayable) {
        // The stop command is sent even when there is no item.
        PlayCommand.create(modelKey).stop().send();
        if (nowReleasePlayable != null) {
            nowReleasePlayable.reset();
            stopPlayable(nowReleasePlayable);
        }
    }

    public void stop() {
        T nowReleasePlayable = currentPlayable;
        // Cleared before release, so the callback's onStop already sees no current item.
        currentPlayable = null;
        releasePlayable(nowReleasePlayable);
    }

    protected void stopPlayable(T item) {
        // Report play stat and clear things
        reportPlayStats(item);

        // Stats are reported even without a callback, but the item is reset only when one is set.
        if (callback != null) {
            item.reset();
            callback.onStop(item);
        }
    }

    protected void reportPlayStats(T item) {
        // A zero playStartTime means no run is open, for example because the item is paused or was
        // already reported. Nothing is sent and playedTime is kept.
        if (item == null || playStartTime == 0) {
            return;
        }
        // Report play stat and clear things
        String audioComment = item.name();
        // Items whose name() is null or empty are never reported, and the timers stay as they are.
        if (TextUtils.isEmpty(audioComment)) {
            return;
        }

        // Example: 3000 ms from an earlier run plus a run from 10000 to 12000 gives 5000 ms.
        long playTs = playedTime + SystemClock.elapsedRealtime() - playStartTime;
        playStartTime = 0;
        playedTime = 0;
        Logger2.debug("Page:%s, %s, play ts:%d", pageName, audioComment, (int) playTs);
        EventBuilder eventBuilder = StatTracker.newCustomEvent(pageName, audioComment)
                .setIntProperty("qe_play_status", 2);
        if (statArgs != null) {
            statArgs.appendTo(item, eventBuilder);
        }
        eventBuilder.setLongProperty("qe_ts", playTs)
                .setIntProperty("qe_replay_num", 1).send2();
    }

    protected void setDuration(long duration) {
        if (currentPlayable != null) {
            currentPlayable.duration(duration);
        }
    }

    /**
     * A state of 0 means loading ended; any other value means loading started.
     */
    protected void notifyLoadState(int state) {
        if (currentPlayable != null && callback != null) {
            if (state == 0) {
                callback.onLoadEnd(currentPlayable);
            } else {
                callback.onLoadStart(currentPlayable);
            }
        }
    }

    protected void updateProgress(long position) {
        // Needs a positive duration, which the prepared event sets, to avoid dividing by zero.
        if (currentPlayable != null && currentPlayable.duration() > 0) {
            // The percent is rounded up and not clamped: position 1500 of 4000 gives 37.5, which
            // becomes 38.
            double delta = (double)position / currentPlayable.duration();
            currentPlayable.progress((int)Math.ceil(delta * 100));
            Log.d("PlayerTrace", "Progress:"+currentPlayable.progress());
            if (callback != null) {
                callback.onProgress(currentPlayable);
            }
        }
    }

    protected void finishPlay() {
        if (null != currentPlayable) {
            currentPlayable.reset();

            T currentPlayed = currentPlayable;
            // Cleared before onPlayEnd, so the callback gets the finished item while the model
            // already has none. No stop command is sent here.
            currentPlayable = null;
            if (callback == null) {
                return;
            }
            callback.onPlayEnd(currentPlayed);
        }
    }

    protected void handleLoadError() {
        if (null != currentPlayable) {
            currentPlayable.playing(false);

            T errorPlayable = currentPlayable;
            // stop() sends the stop command, reports stats and calls onStop, so the callback
            // receives onStop before onLoadError.
            stop();
            if(callback==null){
                return;
            }
            callback.onLoadError(errorPlayable);
        }
    }

    protected void handleKicked() {
        // stop() has already cleared currentPlayable, so onKicked is passed null.
        stop();
        if (callback != null) {
            callback.onKicked(currentPlayable);
        }
    }

    protected boolean matchesId(String id) {
        // Events are matched by comparing their url field to the model key, ignoring case; a null
        // id never matches.
        return modelKey.equalsIgnoreCase(id);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlayResponse(PlayEvent event) {

        if (event == null || !matchesId(event.url)) {
            return;
        }
        switch (event.type) {
            case 1: // paused
                if (currentPlayable != null) {
                    currentPlayable.playing(false);
                    if (callback != null) {
                        callback.onPause(currentPlayable);
                    }
                }
                break;
            case 2: // stopped
                // Unlike stop(), this leaves currentPlayable set.
                if (null != currentPlayable) {
                    currentPlayable.playing(false);
                    currentPlayable.progress(0);
                    stopPlayable(currentPlayable);
                }
                break;
            case 51: // prepared
                if (currentPlayable != null) {
                    // Opens the timed run and sends a stat event with status 1; the matching
                    // report with status 2 comes from reportPlayStats.
                    playStartTime = SystemClock.elapsedRealtime();
                    // Report play stat
                    EventBuilder eventBuilder = StatTracker.newCustomEvent(pageName, currentPlayable.name())
                            .setIntProperty("qe_play_status", 1);
                    if (statArgs != null) {
                        statArgs.appendTo(currentPlayable, eventBuilder);
                    }
                    eventBuilder.send2();
                }

                // event.value is taken as the duration; with no current item this does nothing.
                setDuration(event.value);
                break;
            case 53: // load buffer
                notifyLoadState((int) event.value);
                break;
            case 55: // progress
                updateProgress(event.value);
                break;
            case 52: // completed
                if (currentPlayable != null) {
                    // Reported before finishPlay because finishPlay clears currentPlayable.
                    reportPlayStats(currentPlayable);

                }
                finishPlay();
                break;
            case 57: // error
                handleLoadError();
                break;
            case 50: // kicked
                handleKicked();
                break;
        }
    }

    public void release() {
        // Removed from the registry first, then stopped, then taken off the bus so no later event
        // reaches it.
        registry.remove(modelKey);
        stop();
        EventBus.getDefault().unregister(this);
    }
}
