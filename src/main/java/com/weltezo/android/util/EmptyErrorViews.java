/*
 * Looks up the empty-state and error-state views inside a given root by fixed ids; each method
 * returns null when the root has no view with that id, and the root itself must not be null.
 */
package com.weltezo.android.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltezo.android.R;

public class EmptyErrorViews {

    public static TextView findEmptyInfoView(View root) {
        return root.findViewById(R.id.tv_empty_info);
    }

    public static TextView findEmptyView(View root) {
        return root.findViewById(R.id.tv_empty);
    }

    public static ImageView findEmptyImage(View root) {
        return root.findViewById(R.id.iv_empty);
    }

    public static TextView findErrorButton(View root) {
        return root.findViewById(R.id.btn_error);
    }

    public static ImageView findErrorImage(View root) {
        return root.findViewById(R.id.iv_error);
    }
}
