package com.weltezo.android.widget.text;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A number label. setCount shows a number at once; calculateChangeNum steps it by a small change
 * and rolls the new number in: up when it grows, down when it shrinks.
 */
public class CountView extends AppCompatTextView {

    private static final long ROLL_DURATION_MS = 300;

    private int count;
    /** The number rolling out while an animation runs, else null. */
    private String oldText;
    private boolean rollUp;
    /** 0 at the start of a roll, 1 when the new number is in place. */
    private float rollProgress = 1f;
    private ValueAnimator rollAnimator;

    public CountView(Context context) {
        this(context, null);
    }

    public CountView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CountView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setText(String.valueOf(count));
    }

    public int getCount() {
        return count;
    }

    /**
     * Shows count at once, ending any roll.
     */
    public void setCount(int count) {
        cancelRoll();
        this.count = count;
        setText(String.valueOf(count));
    }

    /**
     * Adds change to the count and animates the step. A zero change does nothing.
     */
    public void calculateChangeNum(int change) {
        if (change == 0) {
            return;
        }
        cancelRoll();
        oldText = String.valueOf(count);
        rollUp = change > 0;
        count += change;
        setText(String.valueOf(count));

        rollProgress = 0f;
        rollAnimator = ValueAnimator.ofFloat(0f, 1f);
        rollAnimator.setDuration(ROLL_DURATION_MS);
        rollAnimator.addUpdateListener(animation -> {
            rollProgress = (float) animation.getAnimatedValue();
            if (rollProgress >= 1f) {
                oldText = null;
            }
            invalidate();
        });
        rollAnimator.start();
    }

    private void cancelRoll() {
        if (rollAnimator != null) {
            rollAnimator.cancel();
            rollAnimator = null;
        }
        oldText = null;
        rollProgress = 1f;
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelRoll();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (oldText == null) {
            super.onDraw(canvas);
            return;
        }
        // Both numbers share one baseline; the old one leaves by the view's height while the new
        // one arrives from the other side.
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        float x = getCompoundPaddingLeft() + (getLayout() != null ? getLayout().getLineLeft(0) : 0);
        float baseline = getBaseline();
        float distance = getHeight();
        float direction = rollUp ? -1f : 1f;
        String newText = String.valueOf(count);

        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        canvas.drawText(oldText, x, baseline + direction * distance * rollProgress, paint);
        canvas.drawText(newText, x, baseline - direction * distance * (1f - rollProgress), paint);
        canvas.restore();
    }
}
