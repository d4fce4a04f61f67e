/*
 * Holds one page of list results: the items, plus a header with the total count and whether more
 * follow. It defines a default page size of 20 and a default start of 1.
 */
package com.weltezo.android.http;

import java.util.List;

/**
 * 列表数据
 */
public class ListData<Item> {
    public static final int DEFAULT_PAGE_SIZE = 20;
    public static final int DEFAULT_PAGE_START = 1;

    public List<Item> list;
    public PageHeader header;

    public static class PageHeader {
        public int total;
        public boolean hasMore;
    }

    @Override
    public String toString() {
        return "ListData{" +
                "list=" + list +
                ", header=" + header +
                '}';
    }
}
