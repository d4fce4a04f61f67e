package com.au.vm.view.utils;

import android.view.View;

import androidx.annotation.NonNull;

import com.au.vm.PropertyListener;

/**
 * ViewHolder can be used to bind individual views and properties.
 */
interface IItemViewHolder {
    void bindChildView(@NonNull View child, String... propNames);
    <T> void bindProperty(@NonNull String propertyName, @NonNull PropertyListener<T> listener);
    Object getData();
    boolean hasListPropertyIn(String... props);
    /**
     * Position passed to click callbacks; each holder type decides where it comes from.
     */
    int getItemPosition();
}
