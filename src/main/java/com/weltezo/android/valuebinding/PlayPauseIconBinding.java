/*
 * Binds a playing flag to an ImageView's icon: each consumed value picks the pause drawable when
 * true and the play drawable when false. No provider is given.
 */
package com.weltezo.android.valuebinding;

import android.widget.ImageView;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.weltezo.android.R;

public class PlayPauseIconBinding extends ValueBinding<ImageView, Boolean> {

    public PlayPauseIconBinding(ImageView target) {
        super(target, null, null, new ValueConsumer<ImageView, Boolean>() {
            @Override
            public void consume(ImageView imageView, Boolean isPlaying) {
                applyPlayState(imageView, isPlaying);
            }

            void applyPlayState(ImageView imageView, Boolean isPlaying) {
                // A null flag throws NullPointerException on unboxing.
                imageView.setImageResource(isPlaying ? R.drawable.ic_pause_black : R.drawable.ic_play_black);
            }
        });
    }
}
