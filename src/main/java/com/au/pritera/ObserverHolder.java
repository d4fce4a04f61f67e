/*
 * Holds a thread-safe, duplicate-free list of observers and delivers events to them through an
 * invoker that the creator supplies. Each notification walks the observers, drops temporary ones
 * before calling them, and routes UI observers onto the main thread; the creator turns a raw
 * observer and event into the actual callback.
 */
package com.au.pritera;

import com.au.beldelix.thread.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObserverHolder<O> {

    /**
     * Must be set, through the constructor or setCreator, before any notification, since invoke
     * calls create() on it for every delivery.
     */
    protected ObserverInvokerCreator creator;

    protected CopyOnWriteArrayList<O> observers = new CopyOnWriteArrayList<O>();

    public ObserverHolder() {

    }

    public ObserverHolder(ObserverInvokerCreator creator) {
        setCreator(creator);
    }

    public void setCreator(ObserverInvokerCreator creator) {
        this.creator = creator;
    }

    /**
     * Returns a copy, so callers can change it without touching the holder.
     */
    public List<O> getObservers() {
        return new ArrayList<O>(observers);
    }

    public void add(O observer) {
        // Duplicates, judged by equals, are ignored, so an observer is held at most once.
        if (observers.indexOf(observer) == -1) {
            observers.add(observer);
        }
    }

    public void remove(O observer) {
        observers.remove(observer);
    }

    public void clear() {
        observers.clear();
    }

    public <D> void notifyObservers(D arg) {
        // The for-each walks a snapshot of the copy-on-write list, so removals made by dispatch or
        // by callbacks do not disturb this pass.
        for (O listener : observers) {
            dispatch(this, listener, arg);
        }
    }

    public <D> void notifyOthers(D arg, O except) {
        for (O listener : observers) {
            // Skips the excluded observer by identity, not by equals.
            if (listener == except) {
                continue;
            }
            dispatch(this, listener, arg);
        }
    }

    public boolean hasObservers() {
        return !observers.isEmpty();
    }

    @Override
    public String toString() {
        StringBuilder val = new StringBuilder();
        val.append("Observer:");
        for (O listener : observers) {
            val.append(listener.toString());
            val.append(",");
        }
        return val.toString();
    }

    public interface ObserverInvokerCreator {
        <O, E> ObserverInvoker<O, E> create();
    }

    public static <O, D> void dispatch(ObserverHolder<O> holder, final O observer, final D event) {
        // temporary observers receive only one event
        if (isTemporary(observer)) {
            // Removed before the call, so a notification its own callback triggers no longer
            // reaches it.
            holder.observers.remove(observer);
        }
        invoke(holder, observer, event);
    }

    public static <O, D> void invoke(final ObserverHolder<O> holder, final O observer, final D event) {
        // UI observers are always called on the main thread
        if (isFromUI(observer) && !ThreadUtil.isMainThread()) {
            ThreadUtil.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    ObserverInvoker invoker = holder.creator.create();
                    invoker.call(observer, event);
                }

            });
        } else {
            ObserverInvoker invoker = holder.creator.create();
            invoker.call(observer, event);
        }
    }

    public static <O> boolean isFromUI(O obj) {
        return obj instanceof IFromUI && ((IFromUI) obj).fromUI();
    }

    public static <O> boolean isTemporary(O observer) {
        return observer instanceof ITempory && ((ITempory) observer).isTempory();
    }

}
