package com.weltezo.android.widget.round;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.weltezo.android.ResourceIds.Styleable;

import java.util.Arrays;

/**
 * A FrameLayout whose children (and background) are clipped to rounded corners.
 */
public class RoundFrameLayout extends FrameLayout {

    /** Eight values: x and y radius of the top-left, top-right, bottom-right, bottom-left corner. */
    private final float[] radii = new float[8];
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundFrameLayout(Context context) {
        this(context, null);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // draw() is where the clip applies, so it must run even without a background.
        setWillNotDraw(false);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, Styleable.RoundLayout);
            // Index 3 of the RoundLayout styleable is the corner radius; 0 to 2 belong to
            // CoolAudioLayout.
            float radius = a.getDimension(3, 0f);
            a.recycle();
            setCornerRadii(new float[]{radius});
        }
    }

    /**
     * One value rounds all corners alike; four give top-left, top-right, bottom-right and
     * bottom-left; eight give an x and y radius for each of those corners.
     */
    public void setCornerRadii(float[] cornerRadii) {
        if (cornerRadii == null || cornerRadii.length == 0) {
            Arrays.fill(radii, 0f);
        } else if (cornerRadii.length >= 8) {
            System.arraycopy(cornerRadii, 0, radii, 0, 8);
        } else if (cornerRadii.length >= 4) {
            for (int i = 0; i < 4; i++) {
                radii[2 * i] = cornerRadii[i];
                radii[2 * i + 1] = cornerRadii[i];
            }
        } else {
            Arrays.fill(radii, cornerRadii[0]);
        }
        updateClipPath(getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateClipPath(w, h);
    }

    private void updateClipPath(int w, int h) {
        clipPath.reset();
        bounds.set(0, 0, w, h);
        clipPath.addRoundRect(bounds, radii, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
