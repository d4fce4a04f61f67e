/*
 * Records a StatTracker page name at creation, wires the shared error, empty and loading state
 * views once the view exists, and reports the page to UT analytics each time it is shown.
 * Subclasses fill the empty hooks for state views, clicks, back handling and new intents. They can
 * also keep the host window's screen on.
 */
package com.weltezo.android.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.weltezo.android.R;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.util.EmptyErrorViews;
import com.melbelio.easylib.base.view.BaseFragment;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.ut.mini.UTAnalytics;

public class WeltezoBaseFragment<T extends BaseViewModel> extends BaseFragment<T>
        implements WeltezoBaseFragmentBackHandler {

    private String mPageName;

    public String pageName() {
        return mPageName;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageName = StatTracker.getPageName(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Returns the view from BaseFragment unchanged.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initCommonStateView();
    }

    // state types: 1 error, 2 empty, 3 loading
    private void initCommonStateView() {
        // Without a view delegate no state views or click handlers are installed.
        if (getViewDelegate() == null) {
            return;
        }
        getViewDelegate().setStateView(R.layout.layout_common_error, 1);
        getViewDelegate().setStateView(R.layout.layout_common_empty, 2);
        getViewDelegate().setStateListener((v, type) -> {
            // Each shown state view first goes to its hook; for error and empty views, the button,
            // image or empty area is then routed to onErrorClick or onEmptyClick, while the
            // loading view gets no click handler.
            switch (type) {
                case 1:
                    onErrorViewShown(v);
                    EmptyErrorViews.findErrorButton(v).setOnClickListener(v1 -> onErrorClick(v1));
                    EmptyErrorViews.findErrorImage(v).setOnClickListener(v1 -> onErrorClick(v1));
                    break;
                case 3:
                    onLoadingViewShown(v);
                    break;
                case 2:
                    onEmptyViewShown(v);
                    EmptyErrorViews.findEmptyView(v).setOnClickListener(v1 -> onEmptyClick(v1));
                    break;
            }
        });
    }

    protected void onErrorViewShown(View errorView) {

    }

    protected void onEmptyViewShown(View emptyView) {

    }

    protected void onLoadingViewShown(View emptyView) {

    }

    public WeltezoBaseFragment getWeltezoParentFragment() {
        Fragment parentFragment = getParentFragment();
        // Null when there is no parent fragment or it is not a WeltezoBaseFragment.
        if (parentFragment instanceof WeltezoBaseFragment) {
            return (WeltezoBaseFragment) parentFragment;
        }
        return null;
    }

    public WeltezoBaseActivity getParentActivity() {
        // Null when detached. Throws ClassCastException if the host activity is not a
        // WeltezoBaseActivity.
        return getActivity() != null ? (WeltezoBaseActivity) getActivity() : null;
    }

    public void onErrorClick(View v) {

    }

    public void onEmptyClick(View v) {

    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press unhandled so the host can act on it; subclasses
        // return true to consume it.
        return false;
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        Logger2.printf("Page %s shown", this);
        // Only fragments with a page name are tracked. The activity's current page is ended first,
        // then common properties and this fragment's name are applied, so fragments sharing one
        // activity are each reported as their own page appearance.
        if (!TextUtils.isEmpty(mPageName)) {
            UTAnalytics.getInstance().getDefaultTracker().pageDisAppear(getActivity());
            UTAnalytics.getInstance().getDefaultTracker().updatePageProperties(getActivity(),
                    StatTracker.getCommonParams());
            UTAnalytics.getInstance().getDefaultTracker().pageAppearDonotSkip(getActivity(), mPageName);
        }
    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        Logger2.printf("Page %s hide", this);
    }

    protected void keepScreenOn(boolean keep) {
        // Does nothing when detached; otherwise the keep-screen-on flag is set or cleared on the
        // host activity's whole window, so it stays in effect until cleared, even after this
        // fragment leaves.
        if (getActivity() == null) {
            return;
        }
        if (keep) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void onHandleNewIntent(Intent intent) {

    }
}
