/*
 * Forwards bind, unbind and unbindAll unchanged to the binding target given at construction;
 * getTarget returns that target. A null target is not checked and throws on the first forwarded
 * call.
 */
package com.au.vm;

public class PropertyProxy<T> implements IBindingSupport<PropertyWatcher<T>> {

    private IBindingSupport<PropertyWatcher<T>> mTarget;

    public PropertyProxy(IBindingSupport<PropertyWatcher<T>> target) {
        mTarget = target;
    }

    @Override
    public void bind(PropertyWatcher<T> listener) {
        mTarget.bind(listener);
    }

    @Override
    public void unbind(PropertyWatcher<T> listener) {
        mTarget.unbind(listener);
    }

    @Override
    public void unbindAll() {
        mTarget.unbindAll();
    }

    public IBindingSupport<PropertyWatcher<T>> getTarget() {
        return mTarget;
    }
}
