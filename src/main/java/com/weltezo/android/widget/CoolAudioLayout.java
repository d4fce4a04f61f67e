/*
 * Rounded audio item whose visible bar grows with the clip's duration. Size limits come from
 * styled attributes and the children from an inflated merge layout. setAudioDurationInSec stores
 * the length and requests a new layout. onMeasure then turns the duration into right padding, so
 * shorter clips leave more empty space at the right end.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.weltezo.android.R;
import com.weltezo.android.ResourceIds.Styleable;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.widget.round.RoundFrameLayout;

public class CoolAudioLayout extends RoundFrameLayout {
    /**
     * Durations at or below the minimum get the shortest bar, and durations above the maximum are
     * treated as the maximum.
     */
    private static final int MIN_DURATION_IN_SEC = 6;
    private static final int MAX_DURATION_IN_SEC = 120;
    private static final int MAX_WIDTH_DIFF = ScreenUtils.dpToPx(32.0F);
    private long mAudioDurationInSecond;

    private int mMinWidth = ScreenUtils.dpToPx(100.0F);
    private int mMinAudioDurationInSec = MIN_DURATION_IN_SEC;
    private int mMaxAudioDurationInSec = MAX_DURATION_IN_SEC;

    public CoolAudioLayout(Context context) {
        this(context, null);
    }

    public CoolAudioLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoolAudioLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, Styleable.RoundLayout);
            // Attribute indexes 2, 1 and 0 give the minimum width and the minimum and maximum
            // durations. Negative durations are raised to 0.
            mMinWidth = (int) a.getDimension(2, ScreenUtils.dpToPx(100.0F));
            mMinAudioDurationInSec = Math.max(0, a.getInt(1, MIN_DURATION_IN_SEC));
            mMaxAudioDurationInSec = Math.max(0, a.getInt(0, MAX_DURATION_IN_SEC));
            a.recycle();
        }
        init(context);
    }


    public void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.audio_item_merge, this, true);
    }

    public void setAudioDurationInSec(long audioDuration) {
        mAudioDurationInSecond = audioDuration;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // if adjust size with wrap content, break
        if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) return;

        // At density 1, a 400px measured width gives (400 - 32) * 5 / 6 = 306px as the longest
        // bar.
        int maxWidth = (int) ((getMeasuredWidth() - MAX_WIDTH_DIFF) * 5f / 6);
        // if the max width is lower than min width, break
        if (maxWidth <= mMinWidth) return;

        try {
            long duration = Math.min(mMaxAudioDurationInSec, mAudioDurationInSecond);
            // Clips no longer than the minimum get right padding of maxWidth - mMinWidth, for
            // example 306 - 100 = 206px.
            if (duration <= mMinAudioDurationInSec) {
                setPadding(getPaddingLeft(), getPaddingTop(), maxWidth - mMinWidth, getPaddingBottom());
            } else {
                // Pixels per second above the minimum, rounded down: (306 - 100) / (120 - 6) = 1.
                // A 60 s clip then gets 100 + 1 * 54 = 154px and right padding 306 - 154 = 152px.
                int scaleWidth = (maxWidth - mMinWidth) / (mMaxAudioDurationInSec - mMinAudioDurationInSec);
                int barWidth = mMinWidth + scaleWidth * (int) (duration - mMinAudioDurationInSec);
                setPadding(getPaddingLeft(), getPaddingTop(), maxWidth - barWidth, getPaddingBottom());
            }
        } catch (Throwable throwable) {
        }
    }
}
