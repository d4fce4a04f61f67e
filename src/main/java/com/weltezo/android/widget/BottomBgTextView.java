/*
 * Text view that can paint a gradient bar under the right end of its text. The constructor reads
 * the show flag from styled attributes and fixes the bar thickness and inset in dp. onDraw
 * measures the current text on each pass, builds the paint once, draws the bar, then lets the text
 * draw over it. isShowBottomBg switches the bar and forces a redraw.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.weltezo.android.R;
import com.weltezo.android.ResourceIds.Styleable;
import com.weltezo.android.util.ScreenUtils;

public class BottomBgTextView extends AppCompatTextView {
    private boolean mShowBottomBg;
    private Paint mBgPaint;
    private int mBgHeight;
    private float mBgOffset;
    private float mTextWidth;

    public BottomBgTextView(Context context) {
        this(context, null);
    }

    public BottomBgTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomBgTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = null;
        try {
            a = getContext().obtainStyledAttributes(attrs, Styleable.ResizeSrcImageView, defStyleAttr, 0);
            // Only attribute index 0 is read, as a boolean defaulting to true, so the bar shows
            // unless the XML turns it off.
            mShowBottomBg = a.getBoolean(0, true);

        } finally {
            if (a != null) {
                a.recycle();
            }
        }

        mBgHeight = ScreenUtils.dpToPx(12.0F);
        mBgOffset = ScreenUtils.dpToPx(3.0F);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mShowBottomBg) {
            // Measured on every draw so the bar length follows text changes. At density 2 (bar
            // 24px, inset 6px), a 200 by 40px view with 100px of text gets its line at y = 40 - 12
            // + 6 = 34, from x 106 to 194, before the caps.
            mTextWidth = getPaint().measureText(getText().toString());
            if (mBgPaint == null) {
                mBgPaint = new Paint();
                mBgPaint.setAntiAlias(true);
                // The stroke is as thick as the bar height, and the round caps extend each end by
                // half that height.
                mBgPaint.setStrokeWidth(mBgHeight);
                mBgPaint.setStrokeCap(Paint.Cap.ROUND);

                // The gradient runs diagonally over the view size seen at the first draw, because
                // this paint is only built once.
                LinearGradient mHighlightGradient = new LinearGradient(
                        0, 0, getWidth(), getHeight(),
                        ContextCompat.getColor(getContext(), R.color.colorPrimaryStart),
                        ContextCompat.getColor(getContext(),R.color.colorPrimaryEnd),
                        Shader.TileMode.MIRROR);
                mBgPaint.setShader(mHighlightGradient);
            }

            //在文字底部绘制渐变背景条
            canvas.drawLine(
                    getWidth() - mTextWidth + mBgOffset,
                    getHeight() - mBgHeight / 2 + mBgOffset,
                    getWidth() - mBgOffset,
                    getHeight() - mBgHeight / 2 + mBgOffset, mBgPaint);
        }

        // Called after the bar is drawn so the text is painted on top of it.
        super.onDraw(canvas);
    }

    public void isShowBottomBg(boolean showBottomBg) {
        mShowBottomBg = showBottomBg;
        // invalidate schedules onDraw, so the new flag shows at once.
        invalidate();
    }
}
