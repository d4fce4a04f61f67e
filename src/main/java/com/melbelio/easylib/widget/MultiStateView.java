package com.melbelio.easylib.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import com.melbelio.easylib.ResourceIds;

/**
 * A FrameLayout that holds one view per state and shows only the view of the current state.
 * States: 0 content, 1 error, 2 empty, 3 loading. A child declared inside it in XML, or added
 * with a plain addView, becomes the content view.
 */
public class MultiStateView extends FrameLayout {

    public static final int VIEW_STATE_CONTENT = 0;
    public static final int VIEW_STATE_ERROR = 1;
    public static final int VIEW_STATE_EMPTY = 2;
    public static final int VIEW_STATE_LOADING = 3;

    public interface StateListener {
        void onStateChanged(int viewState);
    }

    private final SparseArray<View> stateViews = new SparseArray<>();
    private int viewState = VIEW_STATE_CONTENT;
    private boolean animateViewChanges;
    @Nullable
    private StateListener stateListener;

    public MultiStateView(Context context) {
        this(context, null);
    }

    public MultiStateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.MultiStateViewAttrs.MultiStateView, defStyleAttr, 0);
            try {
                animateViewChanges = a.getBoolean(ResourceIds.MultiStateViewAttrs.MultiStateView_msv_animateViewChanges, false);
                inflateFromAttr(a, ResourceIds.MultiStateViewAttrs.MultiStateView_msv_contentView, VIEW_STATE_CONTENT);
                inflateFromAttr(a, ResourceIds.MultiStateViewAttrs.MultiStateView_msv_errorView, VIEW_STATE_ERROR);
                inflateFromAttr(a, ResourceIds.MultiStateViewAttrs.MultiStateView_msv_emptyView, VIEW_STATE_EMPTY);
                inflateFromAttr(a, ResourceIds.MultiStateViewAttrs.MultiStateView_msv_loadingView, VIEW_STATE_LOADING);
                viewState = a.getInt(ResourceIds.MultiStateViewAttrs.MultiStateView_msv_viewState, VIEW_STATE_CONTENT);
            } finally {
                a.recycle();
            }
            updateVisibility(false);
        }
    }

    private void inflateFromAttr(TypedArray a, int index, int state) {
        int layoutRes = a.getResourceId(index, 0);
        if (layoutRes != 0) {
            setViewForState(layoutRes, state);
        }
    }

    /**
     * Inflates the layout into this view and uses it for the state, replacing the earlier view
     * of that state.
     */
    public void setViewForState(@LayoutRes int layoutRes, int state) {
        View view = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        setViewForState(view, state);
    }

    public void setViewForState(View view, int state) {
        View old = stateViews.get(state);
        if (old == view) {
            return;
        }
        if (old != null) {
            removeView(old);
        }
        // Registered before addView, so addView does not take it for the content view.
        stateViews.put(state, view);
        if (view.getParent() != this) {
            addView(view);
        }
        view.setVisibility(state == viewState ? View.VISIBLE : View.GONE);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (stateViews.indexOfValue(child) < 0) {
            // Not a registered state view: it is the content, and replaces the earlier content.
            View old = stateViews.get(VIEW_STATE_CONTENT);
            stateViews.put(VIEW_STATE_CONTENT, child);
            if (old != null && old != child) {
                removeView(old);
            }
            child.setVisibility(viewState == VIEW_STATE_CONTENT ? View.VISIBLE : View.GONE);
        }
        super.addView(child, index, params);
    }

    @Nullable
    public View getView(int state) {
        return stateViews.get(state);
    }

    public int getViewState() {
        return viewState;
    }

    /**
     * Shows the view of the state and hides the others. The listener hears only of real changes.
     */
    public void setViewState(int state) {
        if (state == viewState) {
            return;
        }
        viewState = state;
        updateVisibility(animateViewChanges);
        if (stateListener != null) {
            stateListener.onStateChanged(state);
        }
    }

    public void setStateListener(@Nullable StateListener listener) {
        this.stateListener = listener;
    }

    private void updateVisibility(boolean animate) {
        for (int i = 0; i < stateViews.size(); i++) {
            View view = stateViews.valueAt(i);
            if (view == null) {
                continue;
            }
            if (stateViews.keyAt(i) == viewState) {
                view.setVisibility(View.VISIBLE);
                if (animate) {
                    view.setAlpha(0f);
                    view.animate().alpha(1f).setDuration(250L).start();
                }
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }
}
