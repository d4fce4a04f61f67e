/*
 * Pairs a target with a value and two optional callbacks: a consumer that pushes each set value
 * into the target and a provider that reads the current value back from it. Without a provider,
 * getValue returns the last stored value; without a consumer, setValue only stores it.
 */
package cn.uc.android.lib.valuebinding.binding;

/**
 * 绑定一个View或者Data
 *
 * @param <C> View或Data
 * @param <T> 绑定的值
 */
public class ValueBinding<C, T> {
    // view或data
    private C target;

    // 当前绑定的值
    private T value;

    // 当值发生变化时，更新View或Data
    private ValueConsumer<C, T> consumer;

    // 当通过binding获取值时，从View或data中获取最新的值
    private ValueProvider<C, T> provider;

    public ValueBinding() {
        this(null, null, null, null);
    }

    public ValueBinding(T value) {
        this(null, value, null, null);
    }

    public ValueBinding(C target, ValueConsumer<C, T> consumer) {
        this(target, null, null, consumer);
    }

    public ValueBinding(C target, T value, ValueProvider<C, T> provider, ValueConsumer<C, T> consumer) {
        this.target = target;
        this.value = value;
        this.consumer = consumer;
        this.provider = provider;

        // A null initial value is not pushed, so construction leaves the target untouched; a later
        // setValue pushes its value even when it is null.
        if (value != null && consumer != null) {
            consumer.consume(getTarget(), value);
        }
    }

    public final C getTarget() {
        return target;
    }

    public final void setValue(T value) {
        if (consumer != null) {
            consumer.consume(getTarget(), value);
        }
        this.value = value;
    }

    public final T getValue() {
        if (provider != null) {
            return provider.provide(getTarget());
        }
        return value;
    }

    /**
     * 当值发生变化时，更新View或Data
     */
    @FunctionalInterface
    public interface ValueConsumer<C, T> {
        void consume(C target, T value);
    }

    /**
     * 当通过binding获取值时，从View或data中获取最新的值
     */
    @FunctionalInterface
    public interface ValueProvider<C, T> {
        T provide(C target);
    }
}
