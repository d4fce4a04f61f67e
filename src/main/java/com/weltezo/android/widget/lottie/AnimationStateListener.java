/*
 * Turns an observed integer property into play, pause or cancel commands on a Lottie view. Each
 * change notification goes through setState, which ignores null and passes the value to the static
 * applyState.
 */
package com.weltezo.android.widget.lottie;

import com.airbnb.lottie.LottieAnimationView;
import com.au.vm.PropertyListener;

public class AnimationStateListener implements PropertyListener {

    private LottieAnimationView animationView;

    @Override
    public void onChanged(Object value) {
        // The value must be an Integer or null, or the cast throws ClassCastException.
        setState((Integer) value);
    }

    public AnimationStateListener(LottieAnimationView lav) {
        animationView = lav;
    }

    public void setState(Integer state) {
        if (state == null) {
            return;
        }
        applyState(animationView, state);
    }

    // 0 pauses, 1 plays, 2 cancels and rewinds to the start
    public static void applyState(LottieAnimationView lav, int state) {
        if (lav != null) {
            // Any value other than 0, 1 or 2 does nothing. The isAnimating checks keep repeated
            // play or pause notifications from restarting or re-pausing the view.
            switch (state) {
                case 1:
                    if (!lav.isAnimating()) {
                        lav.playAnimation();
                    }
                    break;
                case 0:
                    if (lav.isAnimating()) {
                        lav.pauseAnimation();
                    }
                    break;
                case 2:
                    lav.cancelAnimation();
                    lav.setProgress(0);
                    break;
            }
        }
    }
}
