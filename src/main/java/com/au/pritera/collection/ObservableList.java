/*
 * Observable list whose listeners are ListObserver callbacks, each given this list and the
 * ListChange.
 */
package com.au.pritera.collection;

import com.au.pritera.ObserverHolder;
import com.au.pritera.ObserverInvoker;

public class ObservableList<T> extends BaseObservableList<ListObserver<T>, T> {

    @Override
    protected ObserverHolder.ObserverInvokerCreator invokerCreator() {
        return new InvokerCreator(this);
    }

    protected ObservableList() {
        super(null);
    }

    private class InvokerCreator implements ObserverHolder.ObserverInvokerCreator {

        /**
         * The list passed as the source of every callback.
         */
        ObservableList<T> observable;

        InvokerCreator(ObservableList<T> observable) {
            this.observable = observable;
        }

        @Override
        public ObserverInvoker<ListObserver<T>, ListChange<T>> create() {
            // A new invoker is built on every create() call, that is once per delivery, since
            // ObserverHolder asks for one each time; nothing is cached here.
            return new ObserverInvoker<ListObserver<T>, ListChange<T>>() {

                @Override
                public void call(ListObserver<T> observer, ListChange<T> event) {
                    invokeListener(observer, event);
                }

                private void invokeListener(ListObserver<T> observer, ListChange<T> event) {
                    observer.onUpdate(observable, event);
                }

            };
        }

    }

}
