/*
 * Mutable record for one tip point: a lookup name, an enabled flag that TipManager sets to 1 or 0,
 * and a free-form tag.
 */
package com.weltezo.android.tip;

public class TipItem {
    public int enabled; //应该显示吗？

    public String tag; //其他状态
    public String name; //具体名字，便于查找

    public TipItem() {
    }

    /**
     * Starts with enabled 0 and no tag.
     */
    public TipItem(String name) {
        this(name, 0, null);
    }

    public TipItem(String name, int enabled, String tag) {
        this.enabled = enabled;
        this.tag = tag;
        this.name = name;
    }
}
