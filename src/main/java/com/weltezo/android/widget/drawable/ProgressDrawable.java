/*
 * Stacks a solid base layer under a front layer that a ClipDrawable reveals from the left in
 * proportion to a progress value. DrawableUtils builds both layers with the same corner radius.
 */
package com.weltezo.android.widget.drawable;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import androidx.annotation.ColorInt;
import androidx.annotation.FloatRange;

import com.weltezo.android.util.DrawableUtils;

public class ProgressDrawable extends LayerDrawable{

	private ClipDrawable clip;
	
	private ProgressDrawable(Drawable base, ClipDrawable clip) {
		super(new Drawable[] {base, clip});
		this.clip = clip;
	}
	
	public void setProgress(@FloatRange(from = 0, to = 1) float progress) {
		// ClipDrawable levels run from 0 to 10000, so progress 0.35 becomes level 3500 and shows
		// the left 35% of the front layer; the cast drops any fraction.
		clip.setLevel((int)(progress * 10000));
	}
	
	public static ProgressDrawable create(@ColorInt int base, @ColorInt int front, float radius) {
		Drawable baseDrawable = DrawableUtils.createSolidDrawable(base, radius);
		Drawable frontDrawable = DrawableUtils.createSolidDrawable(front, radius);
		ClipDrawable clip = new ClipDrawable(frontDrawable, Gravity.LEFT, 
				ClipDrawable.HORIZONTAL);
		return new ProgressDrawable(baseDrawable, clip);
	}
}
