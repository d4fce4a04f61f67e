/*
 * Plain observable that delivers each event of type T to Observer callbacks, passing itself as the
 * source. Its invoker creator builds one invoker on first use and hands that same one back on
 * later calls.
 */
package com.au.pritera;

public class Observable<T> extends BaseObservable<Observer<T>, T> {

    @Override
    protected ObserverHolder.ObserverInvokerCreator invokerCreator() {
        return new InvokerCreator(this);
    }

    private class InvokerCreator implements ObserverHolder.ObserverInvokerCreator {
        ObserverInvoker<Observer<T>, T> invoker;
        Observable<T> observable;

        public InvokerCreator(Observable<T> observable) {
            this.observable = observable;
        }

        @Override
        public ObserverInvoker<Observer<T>, T> create() {
            // Reuses the cached invoker, so at most one is built per Observable.
            if (invoker != null) {
                return invoker;
            }
            invoker = new ObserverInvoker<Observer<T>, T>() {

                @Override
                public void call(Observer<T> observer, T event) {
                    invokeObserver(observer, event);
                }

                private void invokeObserver(Observer<T> listener, T event) {
                    listener.onUpdate(observable, event);
                }

            };
            return invoker;
        }
    }
}
