/*
 * Binds the shared view-state helpers to an activity: the multi-state container is looked up in
 * the activity's content during construction, and later id lookups search the whole activity.
 */
package com.melbelio.easylib.base.view.delegate;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.melbelio.easylib.ResourceIds;

public class ActivityViewDelegate extends ViewDelegate {
    private AppCompatActivity activity;

    public ActivityViewDelegate(AppCompatActivity activity) {
        super(activity.findViewById(ResourceIds.ViewIds.view_multi_state));
        this.activity = activity;
    }

    @Override
    public <T extends View> T findView(int id) {
        return activity.findViewById(id);
    }
}
