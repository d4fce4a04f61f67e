/*
 * Dialog fragment base that builds a view model and inflates a root layout wrapped by a
 * FragmentViewDelegate. It tracks page init, show and hide through four flags. The visibility
 * hint, the hidden state and pause/resume all feed checkPageState or the resume and pause guards,
 * which fire onPageInit once and onPageShow or onPageHide on each change. onDetach clears every
 * flag, so a reattached dialog starts over.
 */
package com.melbelio.easylib.base.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melbelio.easylib.ResourceIds;
import com.melbelio.easylib.base.view.delegate.FragmentViewDelegate;
import com.melbelio.easylib.base.view.delegate.ViewDelegate;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.melbelio.easylib.util.ReflectUtils;
import com.melbelio.easylib.util.ViewModelUtils;

public class BaseDialogFragment<T extends BaseViewModel> extends DialogFragment {

    private View mRootView;
    private ViewDelegate mViewDelegate;
    private boolean isCreated = false;
    private boolean isInited = false;
    private boolean isPageShow = false;
    private boolean isPagePause = false;
    private T mViewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A model returned by createViewModel is used as is and is not registered as a lifecycle
        // observer here; only the reflected model is registered.
        mViewModel = createViewModel();
        if (mViewModel == null) {
            Class vmArg = ReflectUtils.getSuperTypeArgument(getClass());
            if (vmArg != null) {
                mViewModel = (T) ViewModelUtils.getViewModelProvider(this).get(vmArg);
                getLifecycle().addObserver(mViewModel);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutResId(), container, false);

        mViewDelegate = new FragmentViewDelegate(this, mRootView);
        mViewDelegate.setStateLayout(getContentLayoutResId());
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isCreated = true;
        final BaseDialogFragment self = this;
        // The check is posted to the view's queue and reads the visibility hint when it runs, not
        // when it is posted; isCreated is already true by then.
        getView().post(() -> checkPageState(self.getUserVisibleHint()));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isCreated = false;
        isInited = false;
        isPageShow = false;
        isPagePause = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        checkPageState(!hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        checkPageState(isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isCreated || !isInited) {
            return;
        }

        // Only a page hidden by onPause, which sets isPagePause, is re-shown here; a page hidden
        // through checkPageState leaves isPagePause false and stays hidden. Example: shown, then
        // paused, then resumed with the hint true gives isPageShow true, then false, then true.
        if (!isPageShow && isPagePause) {
            if (getUserVisibleHint()) {
                isPagePause = false;
                onPageShow();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (!isCreated || !isInited) {
            return;
        }

        if (isPageShow) {
            isPagePause = true;
            onPageHide();
        }
    }

    /**
     * Visible: the first call sets isInited and runs onPageInit, then onPageShow runs if the page
     * is not already shown. Not visible: onPageHide runs only for an inited, shown page, so
     * repeated calls with the same value do nothing.
     */
    public void checkPageState(boolean isVisibleToUser) {
        //生命周期没有准备好
        if (!isCreated) {
            return;
        }

        if (isVisibleToUser) {
            if (!isInited) {
                isInited = true;
                onPageInit();
            }

            if (!isPageShow) {
                onPageShow();
            }
        } else {
            if (isInited && isPageShow) {
                onPageHide();
            }
        }
    }

    /**
     * Subclasses overriding this or onPageHide must call super, or isPageShow never changes and
     * the show and hide guards misfire.
     */
    public void onPageShow() {
        isPageShow = true;
    }

    protected void onPageInit() {

    }

    public void onPageHide() {
        isPageShow = false;
    }


    @LayoutRes
    protected int getLayoutResId() {
        return ResourceIds.LayoutIds.layout_root;
    }

    /**
     * These four need onCreateView to have run, since mViewDelegate is assigned there.
     */
    protected void showLoadingView() {
        mViewDelegate.showLoading();
    }

    protected void showEmptyView() {
        mViewDelegate.showEmpty();
    }

    protected void showContentView() {
        mViewDelegate.showContent();
    }

    protected void showErrorView() {
        mViewDelegate.showError();
    }

    public ViewDelegate getViewDelegate() {
        return mViewDelegate;
    }

    /**
     * Returns Bundle.EMPTY instead of null when no arguments were set, so callers can read values
     * without a null check.
     */
    public Bundle getArgumentsSafe() {
        Bundle arg = getArguments();
        if (arg == null) {
            return Bundle.EMPTY;
        }
        return arg;
    }

    protected T vm() {
        return mViewModel;
    }

    protected T createViewModel() {
        return null;
    }

    @LayoutRes
    protected int getContentLayoutResId() {
        return -1;
    }
}
