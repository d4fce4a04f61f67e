/*
 * Observable map whose listeners are MapObserver callbacks, each given this map and the MapChange.
 * Its invoker creator builds one invoker on first use and returns that same one afterwards.
 */
package com.au.pritera.collection;

import com.au.pritera.ObserverHolder;
import com.au.pritera.ObserverInvoker;

public class ObservableMap<K, V> extends BaseObservableMap<MapObserver<K, V>, K, V> {

    @Override
    protected ObserverHolder.ObserverInvokerCreator invokerCreator() {
        return new InvokerCreator(this);
    }

    private class InvokerCreator implements ObserverHolder.ObserverInvokerCreator {
        ObserverInvoker<MapObserver<K, V>, MapChange<K, V>> invoker;
        /**
         * Passed as the source to every callback.
         */
        ObservableMap<K, V> observable;

        InvokerCreator(ObservableMap<K, V> observable) {
            this.observable = observable;
        }

        @Override
        public ObserverInvoker<MapObserver<K, V>, MapChange<K, V>> create() {
            // Cached after the first call, so every delivery for this map shares one invoker.
            if (invoker != null) {
                return invoker;
            }
            invoker = new ObserverInvoker<MapObserver<K, V>, MapChange<K, V>>() {

                @Override
                public void call(MapObserver<K, V> observer, MapChange<K, V> event) {
                    invokeMapListener(observer, event);
                }

                private void invokeMapListener(MapObserver<K, V> observer, MapChange<K, V> event) {
                    observer.onUpdate(observable, event);
                }
            };

            return invoker;
        }
    }
}
