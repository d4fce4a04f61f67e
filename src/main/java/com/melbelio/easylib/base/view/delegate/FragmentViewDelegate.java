/*
 * Binds the shared view-state helpers to a fragment's root view, which must already be inflated;
 * both the multi-state container and later id lookups are searched only under that view.
 */
package com.melbelio.easylib.base.view.delegate;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.melbelio.easylib.ResourceIds;

public class FragmentViewDelegate extends ViewDelegate {
    private Fragment fragment;
    private View view;

    public FragmentViewDelegate(Fragment fragment, View view) {
        super(view.findViewById(ResourceIds.ViewIds.view_multi_state));

        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public <T extends View> T findView(int id) {
        return view.findViewById(id);
    }
}
