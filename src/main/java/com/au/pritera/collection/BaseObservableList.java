/*
 * A List that wraps a caller-given backing list and reports every structural change to its
 * listeners. Each mutator first changes the backing list and then sends one ListChange, built by
 * the for* helpers, through onEvent; a call that changes nothing sends no event. Reads simply
 * delegate to the backing list. Iterators and subList views are the backing list's own, so changes
 * made through them send no events.
 */
package com.au.pritera.collection;

import com.au.pritera.BaseObservable;
import com.au.beldelix.app.Assert;
import com.au.beldelix.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class BaseObservableList<O, Item> extends BaseObservable<O, Item> implements List<Item> {

    protected List<Item> mList;

    public BaseObservableList(List<Item> list) {
        if (list == null) {
            throw new NullPointerException("BaseObservableList only accept not null list.");
        }
        if (list instanceof BaseObservableList) {
            throw new IllegalArgumentException("BaseObservableList only accept Non-BaseObservableList list.");
        }
        mList = list;
    }

    /**
     * Single-item add: length 1, with the item placed in a one-element list.
     */
    protected ListChange<Item> forAdd(int index, Item item) {
        List<Item> data = new ArrayList<Item>(1);
        data.add(item);
        return new ListChange<Item>(ListChange.TYPE_ADD, index, 1, data);
    }

    /**
     * The items are copied into the change, so later edits to the argument do not alter it; length
     * is the argument's size.
     */
    protected ListChange<Item> forAdd(int index, Collection<? extends Item> items) {
        List<Item> data = new ArrayList<Item>(items);
        return new ListChange<Item>(ListChange.TYPE_ADD, index, items.size(), data);
    }

    /**
     * Carries only position and count, no items; used for index-based removal and for clear.
     */
    protected ListChange<Item> forRemove(int index, int count) {
        return new ListChange<Item>(ListChange.TYPE_REMOVE, index, count, null);
    }

    /**
     * Example: removeAll([b,d]) on [a,b,c,d] gives index 1, length 2, items [b,d]; the removed
     * items need not be contiguous from index.
     */
    protected ListChange<Item> forRemove(int index, Collection<? extends Item> items) {
        List<Item> data = new ArrayList<Item>(items);
        return new ListChange<Item>(ListChange.TYPE_REMOVE, index, data.size(), data);
    }

    protected ListChange<Item> forUpdate(int index, Item item) {
        List<Item> data = new ArrayList<Item>();
        data.add(item);
        return new ListChange<Item>(ListChange.TYPE_UPDATE, index, 1, data);
    }

    /**
     * Covers the whole list: index 0, length the new size, items a copy of the new contents.
     */
    protected ListChange<Item> forReplace(Collection<? extends Item> items) {
        List<Item> data = new ArrayList<Item>(items);
        return new ListChange<Item>(ListChange.TYPE_REPLACE, 0, items.size(), data);
    }

    /**
     * Move changes carry only the two positions; index, length and items stay at their defaults.
     */
    protected ListChange<Item> forMove(int fromPosition, int toPosition) {
        return new ListChange<Item>(fromPosition, toPosition);
    }

    /**
     * Sends a list change to every listener except the one given, compared by identity.
     */
    public void notifyListeners(ListChange<Item> event, O except) {
        Assert.assertTrue(event != null);
        onEvent(this, event, except);
    }

    @Override
    public void add(int index, Item object) {
        mList.add(index, object);
        onEvent(this, forAdd(index, object));
    }

    @Override
    public boolean add(Item object) {
        // The size before adding is the new item's position, e.g. 3 for a list of three.
        int index = mList.size();
        mList.add(object);
        onEvent(this, forAdd(index, object));
        return true;

    }

    @Override
    public boolean addAll(int index, Collection<? extends Item> collection) {
        // An empty argument changes nothing and sends no event.
        if (CollectionUtil.isEmpty(collection)) {
            return false;
        }
        // Adding the list to itself, through this wrapper or its backing list, returns false
        // without changing anything.
        if (this == collection || mList == collection) {
            return false;
        }
        boolean changed = mList.addAll(index, collection);
        if (changed) {
            onEvent(this, forAdd(index, collection));
        }
        return changed;
    }

    @Override
    public boolean addAll(Collection<? extends Item> collection) {
        if (CollectionUtil.isEmpty(collection)) {
            return false;
        }
        if (this == collection || mList == collection) {
            return false;
        }
        // The old size is where the appended block starts, e.g. appending two items to three gives
        // index 3, length 2.
        int index = mList.size();
        boolean changed = mList.addAll(collection);
        if (changed) {
            onEvent(this, forAdd(index, collection));
        }
        return changed;
    }

    @Override
    public void clear() {
        // An empty list sends no event; otherwise one removal covering index 0 to size - 1.
        if (mList.isEmpty()) {
            return;
        }
        int size = mList.size();
        mList.clear();
        onEvent(this, forRemove(0, size));
    }

    /**
     * Swaps the whole contents for the given collection and sends one TYPE_REPLACE change.
     * Example: [a,b] replaced by [c] gives index 0, length 1, items [c]; an empty argument clears
     * the list and reports length 0. Nothing is sent when the argument is this list or both are
     * empty.
     */
    public void replace(Collection<? extends Item> collection) {
        if (collection == this) {
            return;
        }
        if (CollectionUtil.isEmpty(mList) && CollectionUtil.isEmpty(collection)) {
            return;
        }
        if (!CollectionUtil.isEmpty(mList)) {
            mList.clear();
        }
        if (!CollectionUtil.isEmpty(collection)) {
            mList.addAll(collection);
        }
        onEvent(this, forReplace(mList));
    }

    @Override
    public Item remove(int index) {
        // An invalid index throws here, before any event is sent.
        Item obj = mList.remove(index);
        onEvent(this, forRemove(index, 1));
        return obj;
    }

    /**
     * Removes the first element identical (==) to the argument, not merely equal, and reports its
     * position; e.g. removing b from [a,b,c] reports index 1.
     */
    @Override
    public boolean remove(Object object) {
        boolean change = false;
        int removeIndex = 0;
        Iterator<Item> it = mList.iterator();
        while (it.hasNext()) {
            Item next = it.next();
            if (next == object) {
                it.remove();
                change = true;
                break;
            }
            removeIndex++;
        }
        if (change) {
            onEvent(this, forRemove(removeIndex, 1));
        }
        return change;
    }

    /**
     * Removes in one pass every element the condition accepts and sends a single change. index
     * counts positions in the original list, as it advances for removed elements too, so
     * removeIndex is the first removed element's original position.
     */
    private boolean removeBy(Collection<?> collection, Condition condition) {
        boolean change = false;
        Integer removeIndex = null;
        int index = 0;
        Iterator<Item> it = mList.iterator();
        List<Item> removeList = null;
        while (it.hasNext()) {
            Item next = it.next();
            if (condition.test(collection, next)) {
                it.remove();
                if (removeIndex == null) {
                    removeIndex = index;
                }
                if (removeList == null) {
                    removeList = new ArrayList<Item>();
                }
                removeList.add(next);
                change = true;
            }
            index++;
        }
        if (change) {
            onEvent(this, forRemove(removeIndex, removeList));
        }
        return change;
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        // An empty argument removes nothing and sends no event.
        if (CollectionUtil.isEmpty(collection)) {
            return false;
        }
        return removeBy(collection, new Condition() {

            @Override
            public boolean test(Collection<?> collection, Object object) {
                return collection.contains(object);
            }

        });
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        // An empty argument retains nothing: the list is cleared, and true returned if it had items.
        if (CollectionUtil.isEmpty(collection)) {
            boolean change = !mList.isEmpty();
            clear();
            return change;
        }
        return removeBy(collection, new Condition() {

            @Override
            public boolean test(Collection<?> collection, Object object) {
                return !collection.contains(object);
            }

        });
    }

    @Override
    public Item set(int index, Item object) {
        Item oldItem = mList.set(index, object);
        // An event is sent only when a different object, by identity, is stored; the old item is
        // returned either way.
        if (oldItem != object) {
            onEvent(this, forUpdate(index, object));
        }
        return oldItem;
    }

    @Override
    public boolean contains(Object object) {
        return mList.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return mList.containsAll(collection);
    }

    @Override
    public Item get(int index) {
        return mList.get(index);
    }

    @Override
    public int indexOf(Object object) {
        return mList.indexOf(object);
    }

    @Override
    public boolean isEmpty() {
        return mList.isEmpty();
    }

    @Override
    public Iterator<Item> iterator() {
        return mList.iterator();
    }

    @Override
    public int lastIndexOf(Object object) {
        return mList.lastIndexOf(object);
    }

    @Override
    public ListIterator<Item> listIterator() {
        return mList.listIterator();
    }

    @Override
    public ListIterator<Item> listIterator(int i) {
        return mList.listIterator(i);
    }

    @Override
    public int size() {
        return mList.size();
    }

    @Override
    public List<Item> subList(int from, int to) {
        return mList.subList(from, to);
    }

    @Override
    public Object[] toArray() {
        return mList.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return mList.toArray(array);
    }

    /**
     * Decides per element whether removeBy takes it out; the collection is the caller's argument.
     */
    private interface Condition {
        public boolean test(Collection<?> collection, Object object);
    }

}
