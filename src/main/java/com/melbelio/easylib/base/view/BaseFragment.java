/*
 * Fragment base built on LifecycleFragment's page tracking that adds a view model and a state
 * layout. The model comes from createViewModel or, failing that, from ViewModelUtils for the class
 * ReflectUtils reports. It is registered as a lifecycle observer whichever source supplied it, and
 * it is torn down by hand when the host activity finishes.
 */
package com.melbelio.easylib.base.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melbelio.easylib.ResourceIds;
import com.melbelio.easylib.base.view.delegate.FragmentViewDelegate;
import com.melbelio.easylib.base.view.delegate.ViewDelegate;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.melbelio.easylib.util.ReflectUtils;
import com.melbelio.easylib.util.ViewModelUtils;

public class BaseFragment<T extends BaseViewModel> extends LifecycleFragment {

    private View mRootView;
    private ViewDelegate mViewDelegate;
    private T mViewModel;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mViewModel = createViewModel();
        if (mViewModel == null) {
            Class vmArg = ReflectUtils.getSuperTypeArgument(getClass());
            if (vmArg != null) {
                mViewModel = (T) ViewModelUtils.getViewModelProvider(this).get(vmArg);
            }
        }

        // This check covers both sources, so a model from an overriding createViewModel also gets
        // lifecycle callbacks.
        if (mViewModel != null) {
            getLifecycle().addObserver(mViewModel);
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
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        // Teardown runs only when the host activity itself is finishing; a fragment removed from a
        // live activity skips this branch. The observer is removed first, so later lifecycle
        // events no longer reach the model as an observer after the direct calls.
        if (activity != null && activity.isFinishing() && mViewModel != null) {
            getLifecycle().removeObserver(mViewModel);
            mViewModel.onStop(this);
            mViewModel.onDestroy(this);
        }
    }

    @LayoutRes
    protected int getLayoutResId() {
        return ResourceIds.LayoutIds.layout_root;
    }

    protected T vm() {
        return mViewModel;
    }

    protected T createViewModel() {
        return null;
    }

    public ViewDelegate getViewDelegate() {
        return mViewDelegate;
    }

    public Bundle getArgumentsSafe() {
        Bundle arg = getArguments();
        if (arg == null) {
            return Bundle.EMPTY;
        }
        return arg;
    }

    @LayoutRes
    protected int getContentLayoutResId() {
        return -1;
    }
}
