/*
 * Abstract base holding one empty ArrayList of items, created at construction.
 */
package com.weltezo.android.list;

import java.util.ArrayList;

public abstract class ListHolder<T> {
    protected final ArrayList<T> items;

    public ListHolder() {
        items = new ArrayList<>();
    }
}
