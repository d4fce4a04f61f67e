package com.weltezo.android.widget.parallaxbacklayout.widget;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.customview.widget.ViewDragHelper;

import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;

/**
 * Wraps an activity's window content so the user can drag it to the right. Past a third of the
 * width, or on a fast fling, the content slides out and the activity finishes without a window
 * animation. While dragging, the previous activity is drawn behind, moving in from a small
 * offset (the parallax) under a fading shade. The first activity, with none below it, cannot be
 * swiped.
 */
public class ParallaxBackLayout extends FrameLayout {

    /** Share of the width the content must be dragged past for the swipe to finish. */
    private static final float FINISH_RATIO = 0.3f;
    /** The previous activity starts this share of the width to the left. */
    private static final float PARALLAX_RATIO = 0.3f;
    private static final int SHADE_MAX_ALPHA = 0x99;

    private final Activity activity;
    private final ParallaxBack.EdgeMode edgeMode;
    private final ViewDragHelper dragHelper;
    private final float minFlingVelocity;
    private View contentView;
    private boolean enableGesture = true;
    private boolean attached;
    private boolean finishing;
    /** How far the content is dragged, 0 to 1 of the width. */
    private float dragFraction;
    /** Where the current gesture went down, in this layout's coordinates. */
    private float downX;
    private float downY;

    public ParallaxBackLayout(Activity activity, ParallaxBack.EdgeMode edgeMode) {
        super(activity);
        this.activity = activity;
        this.edgeMode = edgeMode;
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        dragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        minFlingVelocity = dragHelper.getMinVelocity() * 4;
    }

    /**
     * Moves the decor view's child into this layout and this layout into the decor view. Later
     * calls do nothing.
     */
    public void attachToActivity() {
        if (attached || activity.getWindow() == null) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (decor.getChildCount() == 0) {
            return;
        }
        attached = true;
        View decorChild = decor.getChildAt(0);
        if (decorChild.getBackground() == null) {
            // The window background is painted by the decor view, which stays put; the moving
            // content needs its own copy.
            TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
            int background = a.getResourceId(0, 0);
            a.recycle();
            if (background != 0) {
                decorChild.setBackgroundResource(background);
            }
        }
        decor.removeView(decorChild);
        addView(decorChild);
        contentView = decorChild;
        decor.addView(this);
    }

    public void setEnableGesture(boolean enableGesture) {
        this.enableGesture = enableGesture;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!enableGesture || contentView == null || finishing) {
            return super.onInterceptTouchEvent(ev);
        }
        try {
            return dragHelper.shouldInterceptTouchEvent(ev);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            // Multi-touch can hand ViewDragHelper pointer ids it has not seen.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!enableGesture || contentView == null || finishing) {
            return super.onTouchEvent(ev);
        }
        try {
            dragHelper.processTouchEvent(ev);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return false;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == contentView && dragFraction > 0) {
            drawPrevious(canvas, child.getLeft());
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * Draws the previous activity in the strip the content has uncovered, shifted left by the
     * parallax offset and shaded less the further the content has moved.
     */
    private void drawPrevious(Canvas canvas, int contentLeft) {
        Activity previous = ParallaxBackHelper.getInstance().getPreviousActivity(activity);
        int save = canvas.save();
        canvas.clipRect(0, 0, contentLeft, getHeight());
        if (previous != null && previous.getWindow() != null) {
            View previousDecor = previous.getWindow().getDecorView();
            canvas.translate(-PARALLAX_RATIO * getWidth() * (1 - dragFraction), 0);
            previousDecor.draw(canvas);
            canvas.translate(PARALLAX_RATIO * getWidth() * (1 - dragFraction), 0);
        }
        int alpha = (int) (SHADE_MAX_ALPHA * (1 - dragFraction));
        canvas.drawColor(Color.argb(alpha, 0, 0, 0));
        canvas.restoreToCount(save);
    }

    /**
     * True if a view under (x, y) inside v can scroll its content to the left, i.e. would take a
     * rightward drag itself.
     */
    private static boolean canChildScrollLeft(View v, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                int cx = x + scrollX - child.getLeft();
                int cy = y + scrollY - child.getTop();
                if (child.getVisibility() == VISIBLE && cx >= 0 && cx < child.getWidth()
                        && cy >= 0 && cy < child.getHeight() && canChildScrollLeft(child, cx, cy)) {
                    return true;
                }
            }
        }
        return v.canScrollHorizontally(-1);
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            // With nothing below to go back to (the first activity), there is no swipe.
            if (child != contentView
                    || ParallaxBackHelper.getInstance().getPreviousActivity(activity) == null) {
                return false;
            }
            if (edgeMode == ParallaxBack.EdgeMode.EDGE) {
                return dragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId);
            }
            // Anywhere on the screen, except where the touched view scrolls sideways itself.
            return !canChildScrollLeft(child, (int) downX - child.getLeft(), (int) downY - child.getTop());
        }

        @Override
        public int getViewHorizontalDragRange(@NonNull View child) {
            return child == contentView ? getWidth() : 0;
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            return Math.max(0, Math.min(left, getWidth()));
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            return 0;
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            dragFraction = getWidth() > 0 ? (float) left / getWidth() : 0;
            invalidate();
            if (finishing && left >= getWidth()) {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            finishing = xvel > minFlingVelocity
                    || (xvel >= 0 && releasedChild.getLeft() > getWidth() * FINISH_RATIO);
            dragHelper.settleCapturedViewAt(finishing ? getWidth() : 0, 0);
            invalidate();
        }
    }
}
