/*
 * Single-method callback that receives only a new value, without its source.
 */
package com.au.vm;

public interface PropertyListener<T> {
    void onChanged(T data);
}
