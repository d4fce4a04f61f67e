/*
 * RecyclerView checks these two overrides before it handles drags and flings, so a list using this
 * class stays where it was laid out while items are still placed in a line.
 */
package com.weltezo.android.module.shuoshuo.layoutmanager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager whose overrides canScrollHorizontally() and canScrollVertically() both
 * return false, whatever orientation is passed to the constructor.
 */
public class NoScrollLayoutManager extends LinearLayoutManager {
    /**
     * This constructor is used when the manager is named in layout XML; the orientation then comes
     * from the XML attributes.
     */
    public NoScrollLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NoScrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }


    @Override
    public boolean canScrollHorizontally() {
        return false;
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
