/*
 * Declares the three status values SUCCESS, ERROR and LOADING as a nested enum.
 */
package com.melbelio.easylib.base.vm;

public class Resource<T> {

    public enum Status {
        SUCCESS, ERROR, LOADING;
    }
}
