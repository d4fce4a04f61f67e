package com.weltezo.android.widget.parallaxbacklayout;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.weltezo.android.widget.parallaxbacklayout.widget.ParallaxBackLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * Registered for all activities. Each activity marked with {@link ParallaxBack}, or registered by
 * class, gets a {@link ParallaxBackLayout} when created; the layout wraps the window content when
 * the activity starts, after its content view is set. Activities are kept in creation order so a
 * swiping activity can draw the one below it.
 */
public class ParallaxBackHelper implements Application.ActivityLifecycleCallbacks {

    private static final ParallaxBackHelper INSTANCE = new ParallaxBackHelper();
    /** The annotation's default, for activities that get swipe-back without the annotation. */
    private static final ParallaxBack.EdgeMode DEFAULT_EDGE_MODE = ParallaxBack.EdgeMode.FULLSCREEN;

    /** Every live activity in creation order, with its layout or null. */
    private final OrderedMap<Activity, ParallaxBackLayout> activities = new OrderedMap<>();
    /** Classes that get swipe-back without the annotation. */
    private final Set<Class<? extends Activity>> registered = new HashSet<>();

    private ParallaxBackHelper() {
    }

    public static ParallaxBackHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Gives activities of this class swipe-back with the default edge mode, as the annotation
     * would. Has to run before such an activity is created.
     */
    public void register(Class<? extends Activity> activityClass) {
        registered.add(activityClass);
    }

    /**
     * The layout of this activity. When it has none, create makes one (with the default edge mode);
     * otherwise null is returned.
     */
    public static ParallaxBackLayout attach(Activity activity, boolean create) {
        ParallaxBackHelper helper = getInstance();
        ParallaxBackLayout layout = helper.activities.get(activity);
        if (layout == null && create) {
            layout = new ParallaxBackLayout(activity, DEFAULT_EDGE_MODE);
            // Replaces the entry the activity got on creation; a just-created activity is the last
            // one, so the order stays.
            helper.activities.remove(activity);
            helper.activities.put(activity, layout);
            if (activity.getWindow() != null && activity.getWindow().peekDecorView() != null) {
                layout.attachToActivity();
            }
        }
        return layout;
    }

    /**
     * The activity created just before this one and still alive, or null.
     */
    public Activity getPreviousActivity(Activity activity) {
        return activities.getPrevious(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ParallaxBackLayout layout = null;
        ParallaxBack config = activity.getClass().getAnnotation(ParallaxBack.class);
        if (config != null) {
            layout = new ParallaxBackLayout(activity, config.edgeMode());
        } else if (registered.contains(activity.getClass())) {
            layout = new ParallaxBackLayout(activity, DEFAULT_EDGE_MODE);
        }
        activities.put(activity, layout);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ParallaxBackLayout layout = activities.get(activity);
        if (layout != null) {
            layout.attachToActivity();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }
}
