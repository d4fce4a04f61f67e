/*
 * Contract for attaching, detaching and clearing watchers of one generic Watcher type.
 */
package com.au.vm;

public interface IBindingSupport<Watcher> {
    public void bind(Watcher watcher);
    public void unbind(Watcher watcher);
    public void unbindAll();
}
