/*
 * Lets a view-event binder handle a Material TabLayout: each tab selection is sent to the handler
 * under the binding tag, with the tab's position as the value.
 */
package com.weltezo.android.recorder;

import cn.uc.android.lib.valuebinding.event.BatchViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;

import com.google.android.material.tabs.TabLayout;

public class TabLayoutEventWrapper implements ViewEventWrapper {
    @Override
    public void bindEvent(String tag, Object view, BatchViewEventHandler handler) {
        // The view must be a TabLayout, or the cast throws ClassCastException.
        bindTabSelection(tag, (TabLayout) view, handler);
    }

    /**
     * Only a selection emits an event, with a null third argument; tapping the selected tab again
     * or unselecting a tab sends nothing.
     */
    public void bindTabSelection(final String tag, final TabLayout tabLayout, final BatchViewEventHandler handler) {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                handler.onViewEvent(tag, tab.getPosition(), null);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // 当用户再次点击已选中的 Tab 时触发
            }
        });
    }
}
