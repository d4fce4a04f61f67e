/*
 * Describes one list mutation: its type, the affected range, the items involved, or for a move the
 * source and target positions.
 */
package com.au.pritera.collection;

import java.util.List;

public class ListChange<Item> {

    /**
     * Values for type; TYPE_MOVE uses fromPosition and toPosition instead of index and length.
     */
    public static final int TYPE_ADD = 0;
    public static final int TYPE_REMOVE = 1;
    public static final int TYPE_UPDATE = 2;
    public static final int TYPE_MOVE = 3;
    public static final int TYPE_REPLACE = 4;

    private int type;
    private int index;
    private int length;
    private List<Item> items;
    private int fromPosition;
    private int toPosition;

    /**
     * Used for add, remove, update and replace; items may be null, as for index-based removal.
     */
    public ListChange(int type, int index, int length, List<Item> items) {
        this.type = type;
        this.index = index;
        this.length = length;
        this.items = items;
    }

    public ListChange(int fromPosition, int toPosition) {
        type = TYPE_MOVE;
        this.fromPosition = fromPosition;
        this.toPosition = toPosition;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public int getLength() {
        return length;
    }

    public int getFromPosition() {
        return fromPosition;
    }

    public int getToPosition() {
        return toPosition;
    }

    @Override
    public String toString() {
        // The items are left out of this text.
        return "{Type:" + type + ",Index:" + index + ",Length:" + length + ",FromPosition:" + fromPosition + ",ToPosition:" + toPosition + "}";
    }

}
