/*
 * Tracks every activity of an application through lifecycle callbacks once register has been
 * called, keeping a list in creation order and a count of activities that are started but not yet
 * stopped. Listeners are told when that count rises from zero (foreground) and when it falls back
 * to zero (background). getInstance lazily creates one shared manager, and the listener list is
 * guarded by its own lock so listeners can be added from any thread.
 */
package com.melbelio.easylib.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 *  维护 Activity 的 Manager
 */
public class ActivityManager implements Application.ActivityLifecycleCallbacks {

    private static ActivityManager instance;
    private List<Activity> activities = new ArrayList<>();
    private final List<ForegroundListener> foregroundListeners = new ArrayList<>();
    /**
     * Number of activities between onStart and onStop; isForeground and both listener transitions
     * are driven only by this value.
     */
    private int startedCount = 0;

    private ActivityManager() {
    }

    public static ActivityManager getInstance(){
        if(instance == null){
            synchronized (ActivityManager.class){
                // The second null check inside the lock stops two threads that both saw null from
                // each building a manager.
                if(instance == null){
                    instance = new ActivityManager();
                }
            }
        }
        return instance;
    }

    public void register(Application application) {
        // Until this runs no callbacks arrive, so the list stays empty, getTopActivity returns
        // null and isForeground stays false.
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        addActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Checked before the increment, so listeners fire only on the start that moves the count
        // from 0 to 1; a second activity starting while one is already started fires nothing.
        if(startedCount <= 0) {
            synchronized (foregroundListeners) {
                // Listeners are called from the most recently added back to the first.
                for (int i = foregroundListeners.size() - 1; i >= 0; i--) {
                    foregroundListeners.get(i).onForeground(activity);
                }
            }
        }
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        // The count is decremented first so that stopping the last started activity (1 to 0) fires
        // onBackground; because the test is <=, any stop that leaves the count at or below zero
        // fires as well.
        if(startedCount <= 0) {
            synchronized (foregroundListeners) {
                for (int i = foregroundListeners.size() - 1; i >= 0; i--) {
                    foregroundListeners.get(i).onBackground(activity);
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        removeActivity(activity);
    }

    private void addActivity(Activity act){
        activities.add(act);
    }

    private void removeActivity(Activity act){
        activities.remove(act);
    }

    /**
     * get the top activity on stack
     * @return the top activity
     */
    public Activity getTopActivity(){
        if(this.activities.size() == 0){
            return null;
        }
        // The last element is the most recently created activity that has not yet been destroyed.
        return this.activities.get(this.activities.size() - 1);
    }

    /**
     * @return true only if <strong>at least one</strong> activity has been started
     * but not stopped in this application process
     */
    public boolean isForeground(){
        return startedCount > 0;
    }

    /**
     * 添加程序前后台状态监听器
     *
     * @param listener listener
     */
    public void addForegroundListener(ForegroundListener listener){
        if(listener == null){
            return;
        }
        synchronized (foregroundListeners){
            // Duplicate listeners are skipped, so each one is notified at most once per
            // transition.
            if(!foregroundListeners.contains(listener)){
                foregroundListeners.add(listener);
            }
        }
    }

    public interface ForegroundListener{
        /**
         * called when an activity is started while no other activity was started
         */
        void onForeground(Activity newActivity);

        /**
         * called when an activity's onStop() leaves no started activity
         * @param oldActivity the activity that has called onStop()
         */
        void onBackground(Activity oldActivity);
    }

}
