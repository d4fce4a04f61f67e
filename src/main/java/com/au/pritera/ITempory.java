/*
 * Marks an observer that is dropped after one event when isTempory() is true.
 */
package com.au.pritera;

public interface ITempory {
    boolean isTempory();
}
