/*
 * Binds a Float to a View's background: each consumed value is handed to setProgress when the
 * background is a ProgressDrawable.
 */
package com.weltezo.android.valuebinding;

import android.graphics.drawable.Drawable;
import android.view.View;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.weltezo.android.widget.drawable.ProgressDrawable;

public class BackgroundAlphaBinding extends ValueBinding<View, Float> {

    public BackgroundAlphaBinding(View target) {
        super(target, null, null, new ValueConsumer<View, Float>() {
            @Override
            public void consume(View view, Float alpha) {
                applyBackgroundAlpha(view, alpha);
            }

            void applyBackgroundAlpha(View view, Float alpha) {
                Drawable drawable = view.getBackground();
                // Any other background, including none, leaves the value unused; the provider
                // argument is null, so no ValueProvider reads the view.
                if (drawable instanceof ProgressDrawable) {
                    ((ProgressDrawable) drawable).setProgress(alpha);
                }
            }
        });
    }
}
