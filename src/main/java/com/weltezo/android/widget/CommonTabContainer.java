/*
 * Wires up a two-tab header already present in a view tree. Each tab's container, title and
 * red-dot badge are found by id and kept in parallel arrays at index 0 and 1. A click only reports
 * the tapped index to the listener. The caller decides the selection and shows it through
 * setSelectedTab, and sets badge counts through setRedDotCount.
 */
package com.weltezo.android.widget;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.weltezo.android.R;
import com.weltezo.android.util.RandomStringUtils;

public class CommonTabContainer {
    private View rootView;
    private View[] tabViews = new View[2];
    private TextView[] titleViews = new TextView[2];
    private TextView[] redDotViews = new TextView[2];

    public CommonTabContainer(View rootView,
                              @StringRes int title1StringId,
                              @StringRes int title2StringId,
                              OnPageChangeListener listener) {
        this.rootView = rootView;

        tabViews[0] = this.rootView.findViewById(R.id.ll_tab_1);
        titleViews[0] = this.rootView.findViewById(R.id.tv_title_1);
        titleViews[0].setText(title1StringId);
        redDotViews[0] = this.rootView.findViewById(R.id.tv_red_dot_1);
        // The lambda captures the listener, so null is allowed and clicks are then ignored.
        tabViews[0].setOnClickListener(view -> onFirstTabClicked(listener, view));

        tabViews[1] = this.rootView.findViewById(R.id.ll_tab_2);
        titleViews[1] = this.rootView.findViewById(R.id.tv_title_2);
        titleViews[1].setText(title2StringId);
        redDotViews[1] = this.rootView.findViewById(R.id.tv_red_dot_2);
        tabViews[1].setOnClickListener(view -> onSecondTabClicked(listener, view));
    }

    private static void onFirstTabClicked(OnPageChangeListener listener, View view) {
        if (listener != null) {
            listener.onChanged(0);
        }
    }

    private static void onSecondTabClicked(OnPageChangeListener listener, View view) {
        if (listener != null) {
            listener.onChanged(1);
        }
    }

    public void setSelectedTab(int selectIndex) {
        // Indexes past the last tab are ignored. A negative index passes this check and leaves
        // every title in the normal typeface.
        if (selectIndex >= titleViews.length) return;

        for (int i = 0; i < titleViews.length; i++) {
            if (i == selectIndex) {
                titleViews[i].setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                titleViews[i].setTypeface(Typeface.DEFAULT);
            }
        }
    }

    public void setRedDotCount(int index, int count) {
        if (index >= titleViews.length) return;

        // Zero or negative counts hide the badge with GONE. Positive counts show it, with text
        // from RandomStringUtils.formatBadgeCount.
        boolean visible = count > 0;
        redDotViews[index].setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            redDotViews[index].setText(RandomStringUtils.formatBadgeCount(count));
        }
    }


    /**
     * Receives 0 for the first tab and 1 for the second.
     */
    public interface OnPageChangeListener {
        void onChanged(int index);
    }
}
