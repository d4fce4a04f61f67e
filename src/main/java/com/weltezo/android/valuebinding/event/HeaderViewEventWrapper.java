/*
 * Connects a WeltezoHeaderView to the value-binding event system. bindEvent casts the view, then
 * bindHeaderEvent installs a click listener on the header's end element that forwards the bound
 * event name to the batch handler.
 */
package com.weltezo.android.valuebinding.event;

import android.view.View;

import cn.uc.android.lib.valuebinding.event.BatchViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;

import com.weltezo.android.widget.WeltezoHeaderView;

public class HeaderViewEventWrapper implements ViewEventWrapper {

    @Override
    public void bindEvent(final String eventName, Object view, final BatchViewEventHandler handler) {
        // The view must be a WeltezoHeaderView; any other type throws ClassCastException here.
        bindHeaderEvent(eventName, (WeltezoHeaderView) view, handler);
    }

    public void bindHeaderEvent(final String eventName, final WeltezoHeaderView headerView, final BatchViewEventHandler handler) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null middle argument means handlers get only the event name and the header
                // view.
                handler.onViewEvent(eventName, null, headerView);
            }
        };
        headerView.setOnEndClickListener(listener);
    }
}
