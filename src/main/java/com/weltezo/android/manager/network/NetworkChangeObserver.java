/*
 * Callback pair for network changes: connected with a type string, or disconnected.
 */
package com.weltezo.android.manager.network;

public interface NetworkChangeObserver {
    void onNetWorkStateConnected(String networkType);
    void onNetWorkStateDisConnected();
}
