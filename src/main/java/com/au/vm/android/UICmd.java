/*
 * Pairs a string command tag with a payload of any type; both fields are public and can be
 * reassigned.
 */
package com.au.vm.android;

import androidx.annotation.NonNull;

public class UICmd<T> {
    public String what;
    public T params;

    public UICmd(String what, T params) {
        this.what = what;
        this.params = params;
    }

    @NonNull
    @Override
    public String toString() {
        return "UICmd:"+what+", params:" + params;
    }
}
