/*
 * Singleton list of network observers. Callers fire notifyConnected or notifyDisconnected, and
 * every registered NetworkChangeObserver is called in turn while the inherited items list is
 * locked. The manager also keeps a network type, which is read once at creation and replaced only
 * through setNetworkType.
 */
package com.weltezo.android.manager.network;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.list.ListHolder;
import com.weltezo.android.util.NetworkUtil;

public class NetworkStateManager extends ListHolder<NetworkChangeObserver> {
    private static NetworkStateManager instance;
    protected String networkType = NetworkUtil.getNetworkType(AppContext.getContext());
    public void setNetworkType(String networkType){
        this.networkType = networkType;
    }

    private NetworkStateManager(){

    }
    public static NetworkStateManager getInstance(){
        if (instance == null) {
            synchronized (NetworkStateManager.class) {
                if (instance == null) {
                    instance = new NetworkStateManager();
                }
            }
        }
        return instance;
    }

    /**
     * The type passed here goes to the observers but is not stored; call setNetworkType separately
     * to update the field.
     */
    public void notifyConnected(String networkType){
        synchronized (items){
            for (NetworkChangeObserver item : items) {
                item.onNetWorkStateConnected(networkType);
            }
        }
    }

    public  void notifyDisconnected(){
        synchronized (items){
            for (NetworkChangeObserver item : items) {
                item.onNetWorkStateDisConnected();
            }
        }
    }
}
