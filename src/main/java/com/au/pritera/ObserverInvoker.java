/*
 * Performs the actual callback of one observer with one event.
 */
package com.au.pritera;

public interface ObserverInvoker<O, E> {
    public void call(O observer, E event);
}
