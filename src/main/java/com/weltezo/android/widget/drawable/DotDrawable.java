/*
 * Draws one filled circle of fixed radius and color, centred inset pixels in from the bottom-right
 * corner of its bounds. onBoundsChange caches the bounds' size for draw to read, so before any
 * bounds are set the centre sits at (-inset, -inset).
 */
package com.weltezo.android.widget.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;

public class DotDrawable extends Drawable{

	private Paint paint;
	private int width, height;
	private int radius;
	private int inset;
	
	public DotDrawable (@ColorInt int color, int radius, int inset) {
		this.radius = radius;
		this.inset = inset;
		paint = new Paint();
		paint.setColor(color);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		width = bounds.width();
		height = bounds.height();
	}
	
	@Override
	public void draw(Canvas canvas) {
		// The centre uses only width and height, not bounds.left or top: for 100x40 bounds and
		// inset 8 the dot sits at (92, 32) in canvas coordinates.
		canvas.drawCircle(width - inset, height - inset, radius, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSPARENT;
	}

}
