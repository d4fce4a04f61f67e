/*
 * Gives activities and fragments one set of helpers over a MultiStateView and their view
 * hierarchy. Subclasses supply the container and findView. The state switches use fixed numbers:
 * content 0, error 1, empty 2 and loading 3. Those switches do nothing when no container was
 * found, while bindClick and setText look a view up by id and call it directly.
 */
package com.melbelio.easylib.base.view.delegate;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import com.melbelio.easylib.ResourceIds;
import com.melbelio.easylib.widget.MultiStateView;

public abstract class ViewDelegate implements View.OnClickListener {
    private MultiStateView multiStateView;

    public ViewDelegate(MultiStateView multiStateView) {
        this.multiStateView = multiStateView;
    }

    public interface StateListener {
        void onStateChanged(View view, int state);
    }

    public abstract <T extends View> T findView(@IdRes int id);

    /**
     * Registers the layout for state 0 unless the caller passes -1.
     */
    public void setStateLayout(@LayoutRes int stateViewId) {
        if (-1 != stateViewId) {
            multiStateView.setViewForState(stateViewId, 0);
        }
    }

    /**
     * A ViewStub removes itself from the hierarchy once inflated, so a second call, or a layout
     * without the stub, finds null and throws.
     */
    public View inflateHeader(@LayoutRes int headerId) {
        ViewStub viewStub = findView(ResourceIds.ViewIds.header_view_stub);
        if (viewStub == null) {
            throw new IllegalStateException("没有使用R.layout.layout_root布局文件或HeaderView已初始化");
        }
        viewStub.setLayoutResource(headerId);
        return viewStub.inflate();
    }

    @Override
    public void onClick(final View v) {

    }

    public void showLoading() {
        if (multiStateView != null) {
            multiStateView.setViewState(3);
        }
    }

    public void showEmpty() {
        if (multiStateView != null) {
            multiStateView.setViewState(2);
        }
    }

    public void showContent() {
        if (multiStateView != null) {
            multiStateView.setViewState(0);
        }
    }

    public void showError() {
        if (multiStateView != null) {
            multiStateView.setViewState(1);
        }
    }

    public void setStateView(@LayoutRes int stateRes, int stateView) {
        if (multiStateView != null) {
            multiStateView.setViewForState(stateRes, stateView);
        }
    }

    public final void bindClick(@IdRes int viewId, View.OnClickListener l) {
        View view = findView(viewId);
        view.setOnClickListener(l);
    }

    public final void setText(@IdRes int viewId, CharSequence text) {
        TextView view = findView(viewId);
        view.setText(text);
    }

    public int getViewState() {
        return multiStateView.getViewState();
    }

    /**
     * The container reports only the state number; the callback also receives the view registered
     * for that state, looked up when the change is reported.
     */
    public void setStateListener(StateListener callback) {
        if (multiStateView != null) {
            multiStateView.setStateListener(s -> notifyStateChanged(callback, s));
        }
    }

    private void notifyStateChanged(StateListener callback, int s) {
        if (callback != null) {
            callback.onStateChanged(multiStateView.getView(s), s);
        }
    }
}
