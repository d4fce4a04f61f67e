/*
 * Callback receiving the source Observable and the event it sent.
 */
package com.au.pritera;

public interface Observer<T> {
    void onUpdate(Observable<T> observable, T data);
}
