/*
 * Single-line text view that drops font padding and shifts its canvas so the glyphs sit closer to
 * the view's top or bottom edge. onDraw reads the vertical gravity and translates by half the gap
 * between text size and line height before the normal draw.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * 解决TextView上下Padding消损的问题
 */
public class NoPaddingTextView extends AppCompatTextView {
    public NoPaddingTextView(Context context) {
        this(context, null);
    }

    public NoPaddingTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoPaddingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setIncludeFontPadding(false);
        setSingleLine();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int direction = getLayoutDirection();

        // Resolving against the layout direction and masking leaves only the vertical part: TOP,
        // BOTTOM, or anything else treated as centered.
        int gravity = Gravity.getAbsoluteGravity(getGravity(), direction) & Gravity.VERTICAL_GRAVITY_MASK;
        // With text size 40 and line height 48 this is -4, so TOP text moves up 4px and BOTTOM
        // text moves down 4px.
        float offsetY = (getTextSize() - getLineHeight()) / 2f;

        if (gravity == Gravity.TOP) {
            canvas.translate(0, offsetY);
        } else if (gravity == Gravity.BOTTOM) {
            canvas.translate(0, -offsetY);
        } else {
            // Centered text moves only when the line is taller than the view. The division is on
            // ints, so height 44 with line height 48 shifts up 2px.
            if (this.getLineHeight() > getHeight()) {
                canvas.translate(0, (getHeight() - getLineHeight()) / 2);
            }
        }

        super.onDraw(canvas);
    }
}
