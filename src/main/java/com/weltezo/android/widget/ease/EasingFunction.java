/*
 * Marks a TimeInterpolator for eased progress, so Easings can implement it with lambdas.
 */
package com.weltezo.android.widget.ease;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;

@SuppressLint("NewApi")
public interface EasingFunction extends TimeInterpolator{

	@Override
	float getInterpolation(float input);

}
