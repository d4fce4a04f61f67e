/*
 * Keeps a fixed set of tip points, each wrapped in an observable Property and keyed by name, in a
 * lazily created singleton. The constructor seeds both tips, then subscribes to ResponseTipManager
 * so that its tip state drives the enabled flag of "tip_response". A watcher bound here is
 * attached to every tip property, so one watcher hears changes to any tip and must tell them apart
 * by the TipItem name.
 */
package com.weltezo.android.tip;

import com.au.vm.Property;
import com.au.vm.utils.FromUI;
import com.weltezo.android.response.ResponseTipManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TipManager {

    private Map<String, Property<TipItem>> tips = new ConcurrentHashMap<>();

    private static class Holder{
        /**
         * The holder class defers construction until getInstance is first called, and class
         * initialisation ensures it happens once.
         */
        private static TipManager instance = new TipManager();
    }

    private TipManager() {
        // initTips must run before the state binding, because the callback reads the
        // "tip_response" entry and would fail on a missing property.
        initTips();

        ResponseTipManager.getInstance().bindState(new FromUI.SimplePropertyWatcher<ResponseTipManager.TipState>() {
            @Override
            public void onChanged(ResponseTipManager.TipState tipState) {
                if (tipState != null) {
                    Property<TipItem> property = tips.get("tip_response");
                    // The item is changed in place, so the same instance is handed back through
                    // setForce rather than a new value; for example, isTip true sets enabled to 1.
                    property.get().enabled = tipState.isTip() ? 1 : 0;;
                    property.setForce(property.get());
                }
            }
        });
    }

    public static TipManager getInstance() {
        return Holder.instance;
    }

    private void initTips() {
        tips.put("tip_response", new Property<>(new TipItem("tip_response")));
        tips.put("tip_discover", new Property<>(new TipItem("tip_discover")));
    }


    /**
     * 订阅提示点观察者
     */
    public void bindWatcher(FromUI.SimplePropertyWatcher<TipItem> watcher){
        // A null watcher is ignored, so nothing is bound.
        if (watcher == null) {
            return;
        }

        Set<Map.Entry<String, Property<TipItem>>> entries = tips.entrySet();
        for(Map.Entry<String, Property<TipItem>> entry: entries) {
            entry.getValue().bind(watcher);
        }
    }

    /**
     * 取消订阅提示点观察者
     */
    public void unbindWatcher(FromUI.SimplePropertyWatcher<TipItem> watcher) {
        if (watcher == null) {
            return;
        }

        Set<Map.Entry<String, Property<TipItem>>> entries = tips.entrySet();
        for (Map.Entry<String, Property<TipItem>> entry : entries) {
            entry.getValue().unbind(watcher);
        }
    }
}
