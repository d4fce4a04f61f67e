/*
 * Image view that rescales any bitmap drawable to a fixed pixel width and height read from its XML
 * attributes before displaying it. Non-bitmap drawables pass through untouched, and so does any
 * drawable when either size is zero.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.weltezo.android.ResourceIds;

/**
 * 重新设置原始图片大小
 */
public class ResizeSrcImageView extends ImageView {
    private int mSrcWidth;
    private int mSrcHeight;

    public ResizeSrcImageView(Context context) {
        this(context, null);
    }

    public ResizeSrcImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResizeSrcImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = null;
        try {
            a = getContext().obtainStyledAttributes(attrs, ResourceIds.Styleable.ResizeSrcImageView,
                    defStyleAttr, 0);
            // 属性索引：2 为宽度，1 为高度
            mSrcWidth = a.getDimensionPixelOffset(2, 0);
            mSrcHeight = a.getDimensionPixelOffset(1, 0);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }

        // While the superclass constructor runs, both size fields are still zero, so a drawable
        // set from XML at that point passes through unscaled. Re-applying the current drawable
        // here scales it now that the sizes are known.
        setImageDrawable(getDrawable());
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        // Scaling needs both sizes to be non-zero. Each call creates a new unfiltered bitmap at
        // exactly mSrcWidth by mSrcHeight, whatever the source's aspect ratio.
        if (drawable instanceof BitmapDrawable && mSrcHeight != 0 && mSrcWidth != 0) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            Bitmap nb = Bitmap.createScaledBitmap(bitmap, mSrcWidth, mSrcHeight, false);
            super.setImageDrawable(new BitmapDrawable(getResources(), nb));
        } else {
            super.setImageDrawable(drawable);
        }
    }
}
