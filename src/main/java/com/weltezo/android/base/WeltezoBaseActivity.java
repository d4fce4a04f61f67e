/*
 * Locks the screen to portrait, optionally inflates a WeltezoHeaderView header, and registers the
 * shared error and empty state views. It reports the page to UT analytics under the name
 * StatTracker gives it. Intents reach the parseIntent hook at onPostCreate and on each new intent.
 * Every dispatched touch is kept as a copy for getLastTouchEvent.
 */
package com.weltezo.android.base;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

import com.weltezo.android.R;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.widget.WeltezoHeaderView;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.melbelio.easylib.base.view.BaseActivity;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.ut.mini.UTAnalytics;

@ParallaxBack
public class WeltezoBaseActivity<T extends BaseViewModel> extends BaseActivity<T> {

    private String pageName;
    private WeltezoHeaderView headerView;
    private MotionEvent lastTouchEvent;

    public String getPageName() {
        return pageName;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (needsStatusBarPadding()) {
            headerView = (WeltezoHeaderView) getViewDelegate().inflateHeader(getHeaderLayoutRes());
        }
        initViews();
        pageName = StatTracker.getPageName(this);
        // With no page name the activity is skipped by page tracking; otherwise common properties
        // are attached and the name is set.
        if (TextUtils.isEmpty(pageName)) {
            UTAnalytics.getInstance().getDefaultTracker().skipPage(this);
        } else {
            UTAnalytics.getInstance().getDefaultTracker().updatePageProperties(this, StatTracker.getCommonParams());
            UTAnalytics.getInstance().getDefaultTracker().updatePageName(this, pageName);
        }
    }

    protected boolean needsStatusBarPadding() {
        return true;
    }

    /**
     * Layout put into the header stub when needsStatusBarPadding() is true. Its root must be a
     * WeltezoHeaderView.
     */
    protected int getHeaderLayoutRes() {
        return R.layout.layout_weltezo_header_view;
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        parseIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that getIntent inside parseIntent returns the new intent, not
        // the one that started the activity.
        setIntent(intent);
        parseIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the page name on each resume, so returning here is tracked under the name set
        // in onCreate.
        if (!TextUtils.isEmpty(pageName)) {
            UTAnalytics.getInstance().getDefaultTracker().updatePageName(this, pageName);
        }
    }

    /**
     * Null when needsStatusBarPadding() returned false during onCreate.
     */
    protected WeltezoHeaderView getHeaderView() {
        return headerView;
    }

    private void initViews() {
        if (getViewDelegate() == null) {
            return;
        }
        // 1: error layout, 2: empty layout
        getViewDelegate().setStateView(R.layout.layout_common_error, 1);
        getViewDelegate().setStateView(R.layout.layout_common_empty, 2);
        getViewDelegate().setStateListener((v, type) -> showStateView(v, type));
    }

    private void showStateView(View v, int type) {
        // Type 1 is the error view and type 2 the empty view registered in initViews; type 3 is
        // not registered here but still goes to adjustLayoutParams. The error button and empty
        // text forward clicks to onErrorClick and onEmptyClick.
        switch (type) {
            case 1:
                clearTopPadding(v);
                v.findViewById(R.id.btn_error).setOnClickListener(
                        v1 -> onShareClicked(v1));

                break;
            case 3:
                adjustLayoutParams(v);
                break;
            case 2:
                showEmptyState(v);
                v.findViewById(R.id.tv_empty).setOnClickListener(
                        v1 -> onAvatarClicked(v1));
                break;
        }
    }

    private void onShareClicked(View view) {
        onErrorClick(view);
    }

    private void onAvatarClicked(View view) {
        onEmptyClick(view);
    }

    protected void clearTopPadding(View topContainer) {
    }

    public void onErrorClick(View v) {

    }

    public void onEmptyClick(View v) {

    }

    protected void adjustLayoutParams(View topContainer) {

    }

    protected void showEmptyState(View v) {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The framework may reuse the event after dispatch, so a private copy is made with obtain,
        // and the previous copy is recycled first. Callers of getLastTouchEvent must not recycle
        // it, and it is replaced on the next touch.
        if (lastTouchEvent != null) {
            lastTouchEvent.recycle();
        }
        lastTouchEvent = MotionEvent.obtain(ev);
        return super.dispatchTouchEvent(ev);
    }

    public MotionEvent getLastTouchEvent() {
        return lastTouchEvent;
    }

    public void parseIntent(Intent intent) {

    }

}
