/*
 * Drives playback of a list of DiscoverItem entries on top of PlayModel and moves on to the next
 * list entry when one finishes. An inner listener receives the base model's events and forwards
 * them to the optional callback2, while finishPlay and onItemEnd decide whether to advance. An
 * advance from finishPlay waits 3000 ms in a single replayTask posted through AppContext.
 * playItem, pause, stop, release and switching autoPlay off each cancel that pending task, so at
 * most one is ever queued.
 */
package com.weltezo.android.discover;

import androidx.annotation.NonNull;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.player.IPlayable;
import com.weltezo.android.player.model.PlayModel;

import java.util.List;

public class DiscoverPlayModel extends PlayModel<DiscoverItem> {
    /**
     * Optional external listener; every forward checks it for null first.
     */
    private DiscoverPlayCallback callback2;
    /**
     * The list is fetched on each lookup, so next/last decisions follow list changes made after
     * construction.
     */
    private ShuoshuoListHolder listHolder;
    private boolean autoPlay = true;
    /**
     * Non-null only while a delayed advance is posted and has neither run nor been cancelled.
     */
    private Runnable replayTask;

    public DiscoverPlayModel(@NonNull String playerId,
                             @NonNull String playerName,
                             @NonNull ShuoshuoListHolder listHolder,
                             StatArgs args, DiscoverPlayCallback callback2) {
        // The base model gets no callback here; the internal listener set next receives its events
        // and relays them to callback2.
        super(playerId, playerName, args, null);
        setCallback(new DiscoverPlayListener());
        this.listHolder = listHolder;
        this.callback2 = callback2;
    }

    public boolean hasPendingReplay() {
        return replayTask != null;
    }

    @Override
    public void playItem(DiscoverItem item) {
        // A manual play drops any scheduled advance, so the delayed task can't switch away from
        // the item just chosen.
        if (hasPendingReplay())
            cancelReplay();
        super.playItem(item);
    }

    public boolean playNext() {
        DiscoverItem current = (DiscoverItem) getCurrentPlayable();
        if (current == null)
            return false;
        // Returns false when nothing is current, when the current item is last, or when it is
        // missing from the list.
        return playAfter(current);
    }

    public void setAutoPlay(boolean b) {
        autoPlay = b;
        if (!autoPlay)
            cancelReplay();
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    private DiscoverItem getNextItem(DiscoverItem current) {
        List<DiscoverItem> array = listHolder.getList();
        // With three items, index 1 yields the item at index 2; index 2 (the last) or -1 (not
        // found) yields null.
        int i = array.indexOf(current);
        if (i >= 0 && i < array.size() - 1)
            return array.get(i + 1);
        return null;
    }

    private boolean playAfter(DiscoverItem current) {
        DiscoverItem next = getNextItem(current);
        if (next == null)
            return false;
        playItem(next);
        return true;
    }

    private boolean isLastItem(DiscoverItem current) {
        List<DiscoverItem> array = listHolder.getList();
        if (array != null)
            return array.indexOf(current) == array.size() - 1;
        return true;
    }

    @Override
    protected void finishPlay() {
        if (currentPlayable != null) {
            DiscoverItem item = (DiscoverItem) currentPlayable;
            // Only a finished, non-last item with autoPlay on schedules an advance; any other case
            // just ends playback of this item.
            if (item.isAtEnd() && !isLastItem(item) && autoPlay) {
                item.reset();
                if (callback2 != null) {
                    callback2.onStop(item);
                    callback2.onNextItem(item);
                }
                // Cancelling first keeps a single pending task even if finishPlay runs twice
                // before the delay expires.
                cancelReplay();
                replayTask = () -> autoAdvance();
                AppContext.postDelayed(replayTask, 3000);
            } else {
                item.playing(false);
                if (callback != null) {
                    callback.onPlayEnd(item);
                }
            }
        }
    }

    private void autoAdvance() {
        // Cleared before playing, so playItem sees no pending replay and does not try to remove
        // the task that is already running.
        replayTask = null;
        playAfter((DiscoverItem) currentPlayable);
    }

    private void cancelReplay() {
        if (replayTask != null) {
            AppContext.removeCallbacks(replayTask);
            replayTask = null;
        }
    }

    @Override
    protected void pause(DiscoverItem item) {
        super.pause(item);
        // A paused, stopped or released model must not be restarted later by a queued advance.
        cancelReplay();
    }

    @Override
    public void stop() {
        super.stop();
        cancelReplay();
    }

    @Override
    public void release() {
        super.release();
        cancelReplay();
    }

    public interface ShuoshuoListHolder {
        List<DiscoverItem> getList();
    }

    public static abstract class DiscoverPlayCallback extends SimpleCallback<IPlayable> {
        abstract public void onNextItem(DiscoverItem next);
    }

    /**
     * Play, pause and stop run the SimpleCallback handling through super and then forward to
     * callback2; kicked, load-error and playable-changed events go only to callback2.
     */
    private class DiscoverPlayListener extends SimpleCallback {

        @Override
        public void onKicked(IPlayable i) {
            notifyKicked((DiscoverItem) i);
        }

        @Override
        public void onLoadError(IPlayable i) {
            notifyLoadError((DiscoverItem) i);
        }

        @Override
        public void onPause(IPlayable i) {
            notifyPause((DiscoverItem) i);
        }

        @Override
        public void onPlay(IPlayable i) {
            notifyPlay((DiscoverItem) i);
        }

        @Override
        public void onPlayEnd(IPlayable i) {
            onItemEnd((DiscoverItem) i);
        }

        @Override
        public void onPlayableChanged(IPlayable i) {
            if (callback2 != null)
                callback2.onPlayableChanged(i);
        }

        @Override
        public void onStop(IPlayable i) {
            notifyStop((DiscoverItem) i);
        }

        public void onItemEnd(DiscoverItem item) {
            if (item != null) {
                // If the item is not at its end and item.playNext() reports more, the same item is
                // played again; otherwise its end is reported.
                if (!item.isAtEnd()) {
                    if (item.playNext()) {
                        playItem(item);
                    } else {
                        super.onPlayEnd(item);
                        if (callback2 != null)
                            callback2.onPlayEnd(item);
                    }
                } else {
                    item.reset();
                    super.onPlayEnd(item);
                    if (callback2 != null)
                        callback2.onPlayEnd(item);
                    // Because && short-circuits, playAfter runs only when autoPlay is on.
                    // onNextItem fires when that advance finds no next entry or when the item is
                    // last in the list.
                    if ((autoPlay && !playAfter(item)) || isLastItem(item)) {
                        if (callback2 != null)
                            callback2.onNextItem(item);
                    }
                }
            } else {
                super.onPlayEnd(item);
                if (callback2 != null)
                    callback2.onPlayEnd(item);
            }
        }

        public void notifyLoadError(DiscoverItem item) {
            if (callback2 != null)
                callback2.onLoadError((DiscoverItem) item);
        }

        public void notifyKicked(DiscoverItem item) {
            if (callback2 != null)
                callback2.onKicked((DiscoverItem) item);
        }

        public void notifyNextItem(DiscoverItem item) {
            if (callback2 != null)
                callback2.onNextItem((DiscoverItem) item);
        }

        public void notifyPlay(DiscoverItem item) {
            super.onPlay(item);
            if (callback2 != null)
                callback2.onPlay((DiscoverItem) item);
        }

        public void notifyPause(DiscoverItem item) {
            super.onPause(item);
            if (callback2 != null)
                callback2.onPause((DiscoverItem) item);
        }

        public void notifyStop(DiscoverItem item) {
            super.onStop(item);
            if (callback2 != null)
                callback2.onStop((DiscoverItem) item);
        }
    }
}
