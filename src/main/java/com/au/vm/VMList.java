/*
 * Observable list of ObservableItem elements on a backing List chosen by the factories; changes
 * reach VMListWatchers through the base list's events and an invoker that passes this list along.
 * bind follows the same rules as Property.bind: non-temporary watchers are registered and onBind
 * runs on the main thread for UI watchers. unbindAll tells each registered watcher through
 * onUnbind before removing it, and shareObserversFrom moves the watchers of another list onto this
 * one.
 */
package com.au.vm;

import com.au.pritera.ObserverHolder;
import com.au.pritera.ObserverInvoker;
import com.au.pritera.collection.BaseObservableList;
import com.au.pritera.collection.ListChange;
import com.au.beldelix.collection.CollectionUtil;
import com.au.beldelix.thread.ThreadUtil;
import com.au.vm.view.utils.ObservableItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class VMList<T extends ObservableItem> extends BaseObservableList<VMListWatcher<T>, T>
        implements IBindingSupport<VMListWatcher<T>> {

    public static <T extends ObservableItem> VMList<T> createArray() {
        return new VMList<T>(new ArrayList<T>());
    }

    public static <T extends ObservableItem> VMList<T> createLinked() {
        return new VMList<T>(new LinkedList<T>());
    }

    /**
     * Sync variants wrap the backing list with Collections.synchronizedList, which locks each
     * single list call.
     */
    public static <T extends ObservableItem> VMList<T> createSyncArray() {
        return new VMList<T>(Collections.synchronizedList(new ArrayList<T>()));
    }

    public static <T extends ObservableItem> VMList<T> createSyncLinked() {
        return new VMList<T>(Collections.synchronizedList(new LinkedList<T>()));
    }

    public VMList(List<T> list) {
        super(list);
    }

    /**
     * 改变某一项的位置
     *
     */
    public void move(int fromPosition, int toPosition) {
        // Equal or out-of-range positions return without change or event.
        if (fromPosition == toPosition)
            return;
        if (fromPosition < 0 || fromPosition > mList.size() - 1 ||
                toPosition < 0 || toPosition > mList.size() - 1)
            return;

        // toPosition indexes the list after removal: [A,B,C] with move(0,2) removes A giving
        // [B,C], then inserts at 2 giving [B,C,A].
        T removed = mList.remove(fromPosition);
        if (removed == null) return;
        mList.add(toPosition, removed);
        // One move event is raised after both steps, so watchers see the final order.
        onEvent(this, forMove(fromPosition, toPosition));
    }

    /**
     * There is no null check here, so a null watcher throws on isTempory; temporary watchers
     * receive onBind only.
     */
    @Override
    public void bind(final VMListWatcher<T> finalWatcher) {
        if (!finalWatcher.isTempory())
            super.register(finalWatcher);

        if (finalWatcher.fromUI() && !ThreadUtil.isMainThread())
            ThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    finalWatcher.onBind(VMList.this);
                }
            });
        else
            finalWatcher.onBind(this);
    }

    @Override
    public void unbind(VMListWatcher<T> watcher) {
        // Removes the watcher without calling its onUnbind; only unbindAll calls that.
        unregister(watcher);
    }

    /**
     * Each registered watcher gets onUnbind before all are unregistered; temporary watchers were
     * never registered, so they are not told.
     */
    @Override
    public void unbindAll() {
        List<VMListWatcher<T>> watchers = mObserverHolder.getObservers();
        if (!CollectionUtil.isEmpty(watchers))
            for (VMListWatcher<T> watcher : watchers)
                watcher.onUnbind(this);
        unregisterAll();
    }

    /**
     * Clears this list's watchers first, so a null source leaves none. Each source watcher is
     * bound here and gets onBind with this list, then the source loses all its watchers.
     */
    public void shareObserversFrom(VMList<T> source) {
        mObserverHolder.clear();
        if (source == null) return;
        List<VMListWatcher<T>> watchers = source.mObserverHolder.getObservers();
        if (!CollectionUtil.isEmpty(watchers)) {
            for (VMListWatcher<T> watcher : watchers)
                bind(watcher);
            source.mObserverHolder.clear();
        }
    }

    @Override
    protected ObserverHolder.ObserverInvokerCreator invokerCreator() {
        return new InvokerCreator(this);
    }

    private class InvokerCreator implements ObserverHolder.ObserverInvokerCreator {
        VMList<T> mVMList;

        InvokerCreator(VMList<T> vmList) {
            mVMList = vmList;
        }

        /**
         * A new invoker is built on each create call, passing this list and the change set to
         * onChanged.
         */
        @Override
        public ObserverInvoker<VMListWatcher<T>, ListChange<T>> create() {
            return new ObserverInvoker<VMListWatcher<T>, ListChange<T>>() {
                @Override
                public void call(VMListWatcher<T> observer, ListChange<T> changeSet) {
                    observer.onChanged(mVMList, changeSet);
                }
            };
        }
    }
}
