/*
 * Marks an observer whose callbacks ObserverHolder runs on the main thread.
 */
package com.au.pritera;

public interface IFromUI {
    boolean fromUI();
}
