/*
 * Value object describing one list edit: a type code, start index, item count and the items
 * involved. It also holds two extra ints that only the range type reads.
 */
package com.melbelio.easylib.base.vm;

import java.util.List;

public class ListChange<Item> {
    // 0 insert, 1 remove, 2 replace, 4 whole list, 8 range
    private int type;
    private int index;
    private int length;
    private List<Item> items;
    private int extraFirst;
    private int extraSecond;

    public ListChange(int type, int index, int length, List<Item> items) {
        this.type = type;
        this.index = index;
        this.length = length;
        this.items = items;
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

    public List<Item> getItems() {
        return items;
    }

    public int getExtraFirst() {
        return extraFirst;
    }

    public int getExtraSecond() {
        return extraSecond;
    }

    @Override
    public String toString() {
        // Leaves out the items and the extra fields, so printing never walks the item list.
        String repr = "{Type:" + type + ",";
        repr += "Index:" + index + ",";
        repr += "Length:" + length;
        repr += "}";
        return repr;
    }
}
