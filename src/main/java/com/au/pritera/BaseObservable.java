/*
 * Base for observable objects: keeps listeners of type O in an ObserverHolder and forwards
 * registration and notification calls to it. Events of type T go through notifyListeners, while
 * the static onEvent overloads let subclasses send any other event type through the same holder.
 */
package com.au.pritera;

public abstract class BaseObservable<O, T> {

    protected ObserverHolder<O> mObserverHolder;

    public BaseObservable() {
        // invokerCreator() runs here, before any subclass constructor body, so its implementations
        // must not rely on subclass fields.
        mObserverHolder = new ObserverHolder<O>(invokerCreator());
    }

    public void register(O listener) {
        mObserverHolder.add(listener);
    }

    public void unregister(O listener) {
        mObserverHolder.remove(listener);
    }

    public void unregisterAll() {
        mObserverHolder.clear();
    }

    public void unregisterAll(O except) {
        mObserverHolder.remove(except);
    }

    public void notifyListeners(T event) {
        mObserverHolder.notifyObservers(event);
    }

    public void notifyListeners(T event, O except) {
        mObserverHolder.notifyOthers(event, except);
    }

    public boolean hasObservers() {
        return mObserverHolder.hasObservers();
    }

    @Override
    public String toString() {
        return mObserverHolder.toString();
    }

    protected abstract ObserverHolder.ObserverInvokerCreator invokerCreator();

    public static <O, T, E> void onEvent(BaseObservable<O, T> observable, E event) {
        observable.mObserverHolder.notifyObservers(event);
    }

    public static <O, T, E> void onEvent(BaseObservable<O, T> observable, E event, O except) {
        observable.mObserverHolder.notifyOthers(event, except);
    }
}
