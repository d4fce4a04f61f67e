package com.weltezo.android.widget.parallaxbacklayout;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an activity (and, being inherited, its subclasses) that ParallaxBackHelper lets the user
 * swipe away to the right, with the previous activity showing behind it.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ParallaxBack {

    /**
     * Where a swipe may start.
     */
    EdgeMode edgeMode() default EdgeMode.FULLSCREEN;

    enum EdgeMode {
        /** Only from the left edge of the screen. */
        EDGE,
        /** Anywhere, unless the touched view can itself scroll that way. */
        FULLSCREEN
    }
}
