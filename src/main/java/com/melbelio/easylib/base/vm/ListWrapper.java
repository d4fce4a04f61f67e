/*
 * List view over a stored binding value that reports edits to its BaseViewModel under one key.
 * Mutators build a ListChange and pass it through dispatch to doUpdateList, which turns it into an
 * update for the bound views. Reads go straight to the backing list. getValue makes a new wrapper
 * on each call, and the whole-list update sends the backing list itself.
 */
package com.melbelio.easylib.base.vm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ListWrapper<Item> implements List<Item> {

    private String key;
    private BaseViewModel viewModel;
    List<Item> list;

    /**
     * Rejects a null list and a list that is already a wrapper, so wrappers never nest.
     */
    public ListWrapper(BaseViewModel viewModel, String key, List list) {
        if (list == null) {
            throw new NullPointerException("BaseObservableList only accept not null list.");
        }
        if (list instanceof ListWrapper) {
            throw new IllegalArgumentException("BaseObservableList only accept Non-BaseObservableList list.");
        }
        this.viewModel = viewModel;
        this.key = key;
        this.list = list;
    }

    protected ListChange<Item> insertChange(int index, Item element) {
        List<Item> items = new ArrayList<>(1);
        items.add(element);
        return new ListChange<>(0, index, 1, items);
    }

    /**
     * Copies c, so the change keeps its items even if the caller alters c afterwards; the length
     * is c's size at this moment.
     */
    protected ListChange<Item> insertAllChange(int index, Collection<? extends Item> c) {
        ArrayList<Item> items = new ArrayList<>(c);
        return new ListChange<>(0, index, c.size(), items);
    }

    protected ListChange<Item> removeChange(int index, int length) {
        return new ListChange<>(1, index, length, null);
    }

    protected ListChange<Item> replaceChange(int index, Item item) {
        List<Item> items = new ArrayList<>();
        items.add(item);
        return new ListChange<>(2, index, 1, items);
    }

    private void dispatch(ListChange<Item> change) {
        // With no view model the change is dropped without error.
        if (viewModel != null) {
            viewModel.doUpdateList(key, this, change);
        }
    }

    @Override
    public void add(int index, Item element) {
        dispatch(insertChange(index, element));
    }

    @Override
    public boolean add(Item item) {
        // The append index is the current size, e.g. 3 for a list of 3 items.
        dispatch(insertChange(list.size(), item));
        return true;
    }

    @Override
    public boolean addAll(int index, Collection<? extends Item> c) {
        // A null or empty collection returns false without sending any change.
        if (c == null || c.isEmpty()) {
            return false;
        }
        dispatch(insertAllChange(index, c));
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends Item> c) {
        if (c == null || c.isEmpty()) {
            return false;
        }
        dispatch(insertAllChange(list.size(), c));
        return true;
    }

    @Override
    public void clear() {
        if (list.isEmpty()) {
            return;
        }
        // Size is taken before clearing; the view gets the whole, now empty, list, as a removal
        // change would look up an item of the emptied list: 4 items give a whole-list change of
        // length 4.
        final int oldLength = list.size();
        list.clear();
        dispatch(new ListChange<>(4, 0, oldLength, null));
    }

    @Override
    public Item remove(int index) {
        // An out-of-range index returns null instead of throwing IndexOutOfBoundsException.
        if (index < 0 || index >= list.size()) {
            return null;
        }
        final Item remove = list.get(index);
        dispatch(removeChange(index, 1));
        return remove;
    }

    @Override
    public boolean remove(Object o) {
        // Only the first match, found with equals through indexOf, is reported.
        final int index = list.indexOf(o);
        if (index == -1) {
            return false;
        }
        dispatch(removeChange(index, 1));
        return true;
    }

    @Override
    public Item set(int index, Item element) {
        // The backing list is written first, and a change goes out only when the old value was
        // non-null. Over [a, null], set(1, x) returns null and sends nothing.
        Item replaced = list.set(index, element);
        if (replaced != null) {
            dispatch(replaceChange(index, element));
        }
        return replaced;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return false;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return false;
    }

    /**
     * Reads like this pass straight to the backing list and report nothing.
     */
    @Override
    public boolean contains(Object o) {
        return list.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return list.containsAll(c);
    }

    @Override
    public Item get(int index) {
        return list.get(index);
    }

    @Override
    public int indexOf(Object o) {
        return list.indexOf(o);
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public Iterator<Item> iterator() {
        return list.iterator();
    }

    @Override
    public int lastIndexOf(Object o) {
        return list.lastIndexOf(o);
    }

    @Override
    public ListIterator<Item> listIterator() {
        return list.listIterator();
    }

    @Override
    public ListIterator<Item> listIterator(int index) {
        return list.listIterator(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public List<Item> subList(int fromIndex, int toIndex) {
        return list.subList(fromIndex, toIndex);
    }

    @Override
    public Object[] toArray() {
        return list.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return list.toArray(a);
    }

    private interface Condition {
        boolean test(Collection<?> c1, Object target);
    }
}
