/*
 * Adapts the untyped ValueBinding consumer to a typed onValue callback: consume casts the value to
 * T and hands it on, dropping the view.
 */
package com.melbelio.easylib.base.vm;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;

public abstract class TypedValueConsumer<T> implements ValueBinding.ValueConsumer {
    @Override
    public void consume(Object view, Object value) {
        this.accept((Void) view, (T) value);
    }

    public final void accept(Void view, T value) {
        onValue(value);

    }

    protected abstract void onValue(T value);
}
