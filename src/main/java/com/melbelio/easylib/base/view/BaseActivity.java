/*
 * Base activity that sets a light status bar, inflates a root layout and hands the content state
 * layout to an ActivityViewDelegate. It then gets a view model from ViewModelUtils for the class
 * ReflectUtils reports for the subclass, and registers that model as a lifecycle observer. The
 * model is torn down by hand in onPause once the activity is finishing.
 */
package com.melbelio.easylib.base.view;

import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.melbelio.easylib.ResourceIds;
import com.melbelio.easylib.base.view.delegate.ActivityViewDelegate;
import com.melbelio.easylib.base.view.delegate.ViewDelegate;
import com.melbelio.easylib.base.vm.BaseViewModel;
import com.melbelio.easylib.util.ActivityUtils;
import com.melbelio.easylib.util.ReflectUtils;
import com.melbelio.easylib.util.ViewModelUtils;

public class BaseActivity<T extends BaseViewModel> extends AppCompatActivity {

    private ViewDelegate viewDelegate;
    private T viewModel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.setLightStatusBar(this);
        setContentView(getLayoutResId());
        viewDelegate = new ActivityViewDelegate(this);
        viewDelegate.setStateLayout(getContentLayoutResId());

        // With no class reported, viewModel stays null and vm() returns null; onPause checks for
        // that case.
        Class vmArg = ReflectUtils.getSuperTypeArgument(getClass());
        if (vmArg != null) {
            viewModel = (T) ViewModelUtils.getViewModelProvider(this).get(vmArg);
            getLifecycle().addObserver(viewModel);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityUtils.fitContentToSystemWindows(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When finishing, the observer is removed before the direct onStop and onDestroy calls, so
        // later lifecycle events no longer reach the model as an observer.
        if (isFinishing() && viewModel != null) {
            getLifecycle().removeObserver(viewModel);
            viewModel.onStop(this);
            viewModel.onDestroy(this);
        }
    }

    @LayoutRes
    protected int getLayoutResId() {
        return ResourceIds.LayoutIds.layout_root;
    }

    public ViewDelegate getViewDelegate() {
        return viewDelegate;
    }

    public Bundle getArgumentsSafe() {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return Bundle.EMPTY;
        }
        return extras;
    }

    protected T vm() {
        return viewModel;
    }

    /**
     * -1 is what setStateLayout receives unless a subclass overrides this.
     */
    @LayoutRes
    protected int getContentLayoutResId() {
        return -1;
    }

}
