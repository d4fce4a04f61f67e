/*
 * Builds a ValueBinding for a view from the creators registered for its class. A consumer is
 * required and the provider is optional. A non-null initial value is written into the view at
 * once.
 */
package cn.uc.android.lib.valuebinding.binding;

import android.view.View;

/**
 * 根据View的类型自动创建对应的{@link ValueBinding}
 */
public class ViewBindings {
    /**
     * 绑定控件和变量
     *
     * @param view          绑定的控件
     */
    public static <V extends View, T> ValueBinding<V, T> bind(V view) {
        return bind(view, null);
    }

    public static <V extends View, T> ValueBinding<V, T> bind(V view, T initial) {
        final ValueBinding.ValueConsumer<V, T> consumer = ViewBindingContext.getInstance().getConsumer(view);
        if (consumer == null) {
            throw new IllegalArgumentException("Cannot auto-bindView for: " + view);
        }
        return new ValueBinding<>(view, initial, ViewBindingContext.getInstance().getProvider(view), consumer);
    }
}
