package com.weltezo.android.module.shuoshuo.layoutmanager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * LinearLayoutManager whose overrides f() and g() both return false, whatever orientation is
 * passed to the constructor.
 */
public class NoScrollLayoutManager extends LinearLayoutManager {
    public NoScrollLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public NoScrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }


    @Override
    public boolean f() {
        return false;
    }

    @Override
    public boolean g() {
        return false;
    }
}
