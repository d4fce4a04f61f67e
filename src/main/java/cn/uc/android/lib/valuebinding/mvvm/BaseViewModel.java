/*
 * Keeps the view-model side of a binding layer: named ValueBindings with a cache of their values,
 * plus three registries of event handlers keyed by event name. Values are written only on the main
 * thread, through the binding when a key is bound and into mBindingValueMap otherwise. bind
 * prefers a cached value over the given initial value, so values survive clearBindings and a later
 * rebind. View events arrive from ViewEventWrappers through onViewEvent and fan out to
 * ViewEventHandlers, and fireEvent fans VM events out to VmEventHandlers on the main thread.
 * onCleared marks the model detached, after which new handlers are ignored and postSafe work is
 * dropped.
 */
package cn.uc.android.lib.valuebinding.mvvm;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.ViewModel;

import cn.uc.android.lib.valuebinding.binding.BindingConfig;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.BatchViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.util.BackgroundThreadWarning;
import cn.uc.android.lib.valuebinding.util.MvvmExceptionHandler;
import cn.uc.android.library.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * MVVM中VM层中基类。VM层用于原子级别的提供UI绑定以及监听View层交互所需要的基础变量和方法。
 * 业务逻辑无需耦合此类。使用VM的Activity/Fragment中应该注入该类作为一个VM层数据中心与View层沟
 * 通数据，逻辑业务代码一般由UseCase或DataModule实现，切勿臃肿此类。
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class BaseViewModel extends ViewModel implements BatchViewEventHandler, ListItemViewEventHandler {

    // Live bindings by key; a key holds at most one binding, and binding a key again replaces the
    // earlier one.
    private Map<String, ValueBinding> mBindingMap = new androidx.collection.ArrayMap<>();

    // Handlers for events this model fires, kept in registration order; each list is created on
    // its first bind and run in that order by fireEvent.
    private Map<String, List<VmEventHandler>> mVmEventHandlerMap = new androidx.collection.ArrayMap<>();

    private Map<String, List<ViewEventHandler>> mViewEventHandlerMap = new androidx.collection.ArrayMap<>();

    private Map<String, List<ListItemViewEventHandler>> mListItemViewEventHandlerMap = new androidx.collection.ArrayMap<>();

    // Values for keys that have no live binding. setBindingValue fills it for unbound keys and
    // clearBindings fills it from the bindings; getBindingValue reads it, and so does doBind,
    // where a cached entry overrides the initial value.
    private Map<String, Object> mBindingValueMap = new androidx.collection.ArrayMap<>();

    // Tied to the main looper, so posts made from any thread run on the UI thread.
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    // Set only by onCleared and never reset; the three handler-binding methods and both safe posts
    // check it.
    private boolean mDetached;

    private boolean mShouldCacheBindingValues = true;

    // Thrown when isBoundValueValidForKey rejects the value a binding holds after doBind set it.
    // The package-private constructor limits throwing it to this package, and tryBinding turns it
    // into a TryBinding.
    public static class InvalidInitialValueException extends RuntimeException {
        InvalidInitialValueException(String message) {
            super(message);
        }
    }

    // Fluent registrar returned by chainVmEventHandler: and registers another handler, and
    // beforeAny ends the chain by attaching a runnable to every handler registered so far.
    public interface MultiVmEventHandlerBinder<T> {
        MultiVmEventHandlerBinder<T> and(String key, VmEventHandler<T> vmEventHandler);

        AfterAnyMultiVmEventBinder<T> beforeAny(Runnable runnable);
    }

    public interface AfterAnyMultiVmEventBinder<T> {
        void afterAny(Runnable afterAnyVmEvent);
    }

    // Wraps one handler so that each event runs beforeRunnable, then the handler, then
    // afterRunnable, skipping any runnable that is null; this wrapper, not the original handler,
    // is what gets stored in mVmEventHandlerMap.
    private static class ChainedHandler<T> implements VmEventHandler<T> {

        private VmEventHandler<T> handler;
        private Runnable beforeRunnable;
        private Runnable afterRunnable;

        private ChainedHandler(VmEventHandler<T> handler) {
            this.handler = handler;
        }

        private void setBeforeRunnable(Runnable beforeRunnable) {
            this.beforeRunnable = beforeRunnable;
        }

        private void setAfterRunnable(Runnable afterRunnable) {
            this.afterRunnable = afterRunnable;
        }

        @Override
        public void onEvent(T eventData) {
            if (beforeRunnable != null) {
                beforeRunnable.run();
            }
            handler.onEvent(eventData);
            if (afterRunnable != null) {
                afterRunnable.run();
            }
        }
    }

    // One node exists per and call: and sets this node's lastHandler, registers it and returns a
    // new child that points back here, so the newest node has no handler and its parents lead to
    // all earlier ones. For chain("a", h1).and("b", h2).beforeAny(r), node B0 holds h1, B1 holds
    // h2 and B2 is empty; B2.beforeAny walks up through B1 and B0 and sets r on both wrappers.
    private static class ChainBinder<T> implements MultiVmEventHandlerBinder<T> {

        private ChainedHandler<T> lastHandler;
        private BaseViewModel viewModel;
        private ChainBinder<T> parent;

        private ChainBinder(BaseViewModel viewModel, ChainBinder<T> parent) {
            this.viewModel = viewModel;
            this.parent = parent;
        }

        @Override
        public MultiVmEventHandlerBinder<T> and(String key, VmEventHandler<T> vmEventHandler) {
            lastHandler = new ChainedHandler<>(vmEventHandler);
            viewModel.bindVmEventHandler(key, lastHandler);
            return new ChainBinder<>(viewModel, this);
        }

        @Override
        public AfterAnyMultiVmEventBinder<T> beforeAny(Runnable beforeAnyVmEvent) {
            if (lastHandler != null) {
                lastHandler.setBeforeRunnable(beforeAnyVmEvent);
            }
            if (parent != null) {
                parent.beforeAny(beforeAnyVmEvent);
            }
            return new AfterAnyBinder<>(this);
        }

        /**
         * Uses the same parent walk as beforeAny, so afterAny reaches every wrapper in the chain,
         * not only the last one.
         */
        private void attachAfter(Runnable afterAnyVmEvent) {
            if (lastHandler != null) {
                lastHandler.setAfterRunnable(afterAnyVmEvent);
            }
            if (parent != null) {
                parent.attachAfter(afterAnyVmEvent);
            }
        }
    }

    // Holds the tail node so that afterAny walks the same chain beforeAny did.
    private static class AfterAnyBinder<T> implements AfterAnyMultiVmEventBinder<T> {

        private ChainBinder<T> chain;

        private AfterAnyBinder(ChainBinder<T> chain) {
            this.chain = chain;
        }

        @Override
        public void afterAny(Runnable afterAnyVmEvent) {
            chain.attachAfter(afterAnyVmEvent);
        }
    }

    public interface GroupBindingListener {
        /**
         * 通知数据绑定行为
         */
        void onStartBinding(BaseViewModel base);
    }

    /**
     * ViewModel中批量绑定（注入）数据到View中去的调用，避免过度对于返回值的强制判断而显得啰嗦（通常用于Activity中，辅助以{@link #bind(String, Object, ValueBinding)}使用）
     *
     * @param l 绑定回调，其中包含{@link #bind(String, Object, ValueBinding)}等方法的执行
     */
    public TryBinding tryBinding(GroupBindingListener l) {
        if (l == null) {
            throw new IllegalArgumentException("groupBindingListener cannot be null");
        }
        // Only InvalidInitialValueException is caught. IllegalArgumentException from a null key,
        // binding or initial value still propagates, and binds that succeeded before the failure
        // stay registered.
        try {
            l.onStartBinding(this);
            return new TryBinding(null);
        } catch (InvalidInitialValueException e) {
            return new TryBinding(e);
        }
    }

    // Needs a non-null initial value unless one is already cached for key; the unchecked cast to R
    // lets chained calls continue on the subclass type.
    public <T, R extends BaseViewModel> R bind(String key, T initialValue, ValueBinding<?, T> binding) {
        doBind(key, initialValue, binding, false);
        return (R) this;
    }

    // A null initial value is allowed here, and any object that is not already a ValueBinding is
    // wrapped in a new ValueBinding first.
    public <R extends BaseViewModel> R bind(String key, Object binding) {
        if (binding instanceof ValueBinding) {
            doBind(key, null, (ValueBinding) binding, true);
        } else {
            doBind(key, null, new ValueBinding(binding), true);
        }
        return (R) this;
    }

    /**
     * 绑定key与{@link ValueBinding}一一映射
     *
     * @param key          指定绑定的key
     * @param initialValue 初值，已缓存的值优先级更高
     * @param binding      必须先通过{@link #isBoundValueValidForKey(String, Object)}校验才会进行绑定
     * @param <T>          泛型类型
     */
    private <T> void doBind(String key, T initialValue, ValueBinding<?, T> binding, boolean isObjectBinding) {
        if (key == null || binding == null) {
            throw new IllegalArgumentException("key or binding object cannot be null");
        }

        //以缓存的value为准
        T initialValuePrior = (T) mBindingValueMap.get(key);
        // A cached value wins: bind("title", "Default", b) after setBindingValue("title", "Saved")
        // on the unbound key sets b to "Saved". Only when nothing is cached does a null initial
        // value throw for a non-object bind.
        if (initialValuePrior != null) {
            initialValue = initialValuePrior;
        } else if (initialValue == null && !isObjectBinding) {
            throw new IllegalArgumentException("initialValue cannot be null if provided");
        }

        //设置初值
        if (initialValue != null) {
            // When an MvvmExceptionHandler is configured, an exception thrown while setting the
            // value is handed to it here, and the check below still runs.
            setValueForBinding(initialValue, binding);
        }

        // Validation checks what the binding holds after the assignment, so an object bind with no
        // value checks the binding's own current value.
        T valueToCheck = (T) binding.getValue();
        if (isBoundValueValidForKey(key, valueToCheck)) {
            // The binding is stored and onKeyBound is called only after validation passes, so a
            // rejected binding is never kept.
            mBindingMap.put(key, binding);
            onKeyBound(key, valueToCheck);
        } else {
            throw new InvalidInitialValueException("initial value [" + initialValue + "] for key [" + key + "] is invalid");
        }
    }

    /**
     * 绑定View的事件流
     */
    public <T, R extends BaseViewModel> R bindViewEvent(String eventName, T sender, ViewEventWrapper viewEventWrapper) {
        if (eventName == null) {
            throw new IllegalArgumentException("event cannot be empty");
        }
        // Passing this as the handler routes the wrapped view's events into onViewEvent below.
        viewEventWrapper.bindEvent(eventName, sender, this);
        return (R) this;
    }

    /**
     * 以{@link MultiVmEventHandlerBinder}方式绑定VM层事件先发关系，主要用于一次事件需要处理多次回调操作
     * （类似于链表，被添加的下一个handler将比原先添加的handler更后回调）
     *
     * @param eventName 事件名称
     * @param handler   事件处理的回调
     */
    public <T> BaseViewModel.MultiVmEventHandlerBinder<T> chainVmEventHandler(String eventName, VmEventHandler<T> handler) {
        // Starts from a root node with no parent; the handler is registered at once, before
        // beforeAny or afterAny is called.
        return new BaseViewModel.ChainBinder<T>(this, null).and(eventName, handler);
    }

    /**
     * 单次绑定VM层事件的处理
     *
     * @param eventName 事件名称
     * @param handler   事件处理的回调
     * @param <R>       重定义返回类型，方便后续的链式调用
     */
    public final <R extends BaseViewModel> R bindVmEventHandler(String eventName, VmEventHandler handler) {
        // After onCleared the handler is ignored, yet this is still returned so chained calls keep
        // working.
        if (!mDetached) {
            List<VmEventHandler> eventHandlers = mVmEventHandlerMap.get(eventName);
            if (eventHandlers == null) {
                eventHandlers = new ArrayList<>();
                mVmEventHandlerMap.put(eventName, eventHandlers);
            }
            eventHandlers.add(handler);
            // The callback runs later on the main thread, after this method has returned, and is
            // dropped if the model is detached first.
            postSafe(() -> onVmEventHandlerBound(eventName, handler));
        }
        return (R) this;
    }

    /**
     * 提供给子类VM层自身触发固定事件，随后由VM层外体来消费处理
     *
     * @param eventName 事件名称
     * @see VmEventHandler
     */
    protected void fireEvent(String eventName) {
        fireEvent(eventName, null);
    }

    /**
     * 提供给子类VM层自身触发固定事件，随后由VM层外体来消费处理
     *
     * @param eventName 事件名称
     * @param eventData 携带数据至对应{@link VmEventHandler#onEvent(Object)}处理
     * @see VmEventHandler
     */
    protected void fireEvent(String eventName, Object eventData) {
        // The list fetched now is the one iterated, even when the dispatch is posted; if no
        // handler is registered for eventName, nothing happens.
        final List<VmEventHandler> eventHandlers = mVmEventHandlerMap.get(eventName);
        if (eventHandlers != null) {
            // Off the main thread the whole loop is posted, so handlers always run on the main
            // thread and the caller returns before they run.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                mMainHandler.post(() -> {
                    for (VmEventHandler eventHandler : eventHandlers) {
                        eventHandler.onEvent(eventData);
                    }
                });
            } else {
                for (VmEventHandler eventHandler : eventHandlers) {
                    eventHandler.onEvent(eventData);
                }
            }
        }
    }

    public final void clearVmEventHandlers(String eventName) {
        mVmEventHandlerMap.remove(eventName);
    }

    public final void clearVmEventHandler(String eventName, VmEventHandler handler) {
        // Removal uses equals. Handlers registered through chainVmEventHandler are stored as
        // ChainedHandler wrappers, which do not override equals, so passing the original handler
        // removes nothing unless its own equals matches the wrapper.
        final List<VmEventHandler> eventHandlers = mVmEventHandlerMap.get(eventName);
        if (eventHandlers != null) {
            eventHandlers.remove(handler);
        }
    }

    protected final void clearViewEventHandlers(String eventName) {
        mViewEventHandlerMap.remove(eventName);
    }

    /**
     * 移除VM层对View事件的回调处理
     */
    protected final void clearViewEventHandler(String eventName, ViewEventHandler handler) {
        final List<ViewEventHandler> eventHandlers = mViewEventHandlerMap.get(eventName);
        if (eventHandlers != null) {
            eventHandlers.remove(handler);
        }
    }

    /**
     * 绑定VM层对View事件的回调处理
     */
    protected final void bindViewEventHandler(String eventName, ViewEventHandler handler) {
        if (!mDetached) {
            List<ViewEventHandler> eventHandlers = mViewEventHandlerMap.get(eventName);
            if (eventHandlers == null) {
                eventHandlers = new ArrayList<>();
                mViewEventHandlerMap.put(eventName, eventHandlers);
            }
            eventHandlers.add(handler);
        }
    }

    /**
     * 绑定VM层对View子项事件的处理
     */
    protected final void bindListItemViewEventHandler(String eventName, ListItemViewEventHandler handler) {
        if (!mDetached) {
            List<ListItemViewEventHandler> eventHandlers = mListItemViewEventHandlerMap.get(eventName);
            if (eventHandlers == null) {
                eventHandlers = new ArrayList<>();
                mListItemViewEventHandlerMap.put(eventName, eventHandlers);
            }
            eventHandlers.add(handler);
        }
    }

    /**
     * 设置（更新）与VM层对应绑定的key值
     *
     * @param key       与VM层中的key对应，一一映射
     * @param converter 可自行根据当前值计算返回新值
     */
    protected final <T> void setBindingValue(String key, BaseViewModel.BindingValueConverter<T> converter) {
        // Reads the current value, bound or cached, and stores the converter's result, so the
        // converter c -> c + 1 turns 3 into 4; a null converter stores null.
        if (converter != null) {
            setBindingValue(key, converter.convert((T) getBindingValue(key)));
        } else {
            setBindingValue(key, (Object) null);
        }
    }


    /**
     * 设置（更新）与VM层对应绑定的key值
     *
     * @param key   与VM层中的key对应，一一映射
     * @param value 更新的值
     */
    protected final void setBindingValue(String key, Object value) {
        // Off the main thread the call posts itself back to the main thread and returns before the
        // value is applied. When it runs there, it first warns with this model's class name if a
        // BackgroundThreadWarning is configured.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mMainHandler.post(() -> {
                BackgroundThreadWarning backgroundThreadWarning = BindingConfig.getBackgroundThreadWarning();
                if (backgroundThreadWarning != null) {
                    backgroundThreadWarning.warn(BaseViewModel.this.getClass().getSimpleName());
                }
                setBindingValue(key, value);
            });
            return;
        }

        // An unbound key is cached instead, so its value is applied the next time the key is
        // bound; getValueBinding still logs a warning in that case.
        ValueBinding binding = getValueBinding(key);
        if (binding != null) {
            setValueForBinding(value, binding);
        } else {
            mBindingValueMap.put(key, value);
        }
    }

    // With an MvvmExceptionHandler configured, any Throwable from setValue goes to it and is not
    // rethrown; without one, it propagates to the caller.
    private void setValueForBinding(Object value, ValueBinding binding) {
        MvvmExceptionHandler exceptionHandler = BindingConfig.getExceptionHandler();
        if (exceptionHandler != null) {
            try {
                binding.setValue(value);
            } catch (Throwable e) {
                exceptionHandler.catchException(e);
            }
        } else {
            binding.setValue(value);
        }
    }

    // A live binding takes precedence, and the cache is read only when key has no binding.
    protected final <T> T getBindingValue(String key) {
        ValueBinding binding = getValueBinding(key);
        if (binding != null) {
            return (T) binding.getValue();
        }
        return (T) mBindingValueMap.get(key);
    }

    private ValueBinding getValueBinding(String key) {
        ValueBinding binding = mBindingMap.get(key);
        if (binding == null) {
            Logger.warn("ValueBinding not found for key [%s]", key);
        }
        return binding;
    }

    /**
     * ViewModel中提供的post保护，避免发生意外{@link #onCleared()}后继续更新记录与执行后续事件
     *
     * @param runnable 执行体
     * @see Handler#post(Runnable)
     */
    protected void postSafe(Runnable runnable) {
        // mDetached is checked when the runnable runs, not when it is posted, so work queued
        // before onCleared is skipped.
        mMainHandler.post(() -> {
            if (!mDetached) {
                runnable.run();
            }
        });
    }

    /**
     * ViewModel中提供的postDelay保护，避免发生意外{@link #onCleared()}后继续更新记录与执行后续事件
     *
     * @param runnable    执行体
     * @param delayMillis 延迟时间长度
     * @see Handler#postDelayed(Runnable, long)
     */
    protected void postDelaySafe(Runnable runnable, long delayMillis) {
        mMainHandler.postDelayed(() -> {
            if (!mDetached) {
                runnable.run();
            }
        }, delayMillis);
    }

    protected boolean isDetached() {
        return mDetached;
    }

    @Override
    public void onViewEvent(String eventName, Object sender, Object eventData) {
        // eventName selects the handlers but is not passed on; each handler gets sender and
        // eventData exactly as the wrapper supplied them.
        final List<ViewEventHandler> eventHandlers = mViewEventHandlerMap.get(eventName);
        if (eventHandlers != null) {
            for (ViewEventHandler eventHandler : eventHandlers) {
                eventHandler.onViewEvent(sender, eventData);
            }
        }
    }

    @Override
    public void onListItemViewEvent(String eventName, int position, Object sender, Object eventData) {
        final List<ListItemViewEventHandler> eventHandlers = mListItemViewEventHandlerMap.get(eventName);
        if (eventHandlers != null) {
            for (ListItemViewEventHandler eventHandler : eventHandlers) {
                eventHandler.onListItemViewEvent(eventName, position, sender, eventData);
            }
        }
    }

    @Override
    public void onCleared() {
        Logger.info("View model cleared!");
        // Only the value cache is emptied here, and bindings and handler lists stay until
        // clearBindings. Setting mDetached blocks new handler registration and pending safe posts.
        mBindingValueMap.clear();
        mDetached = true;
    }

    /**
     * 从隶属的View层（Activity、Fragment等）移除与VM的关联
     */
    public void clearBindings() {
        // 清除相关Binding（注意：相关处理中可能需要使用到绑定的ViewModel，故在解除关联前进行处理）
        onClearBindings();

        // 清除相关binding的引用、回调引用等，确保绑定不再生效（默认将当前绑定值缓存到mBindingValueMap中）
        if (mShouldCacheBindingValues) {
            // Each live binding's value is saved for the next bind of its key; a null value
            // removes any stale cache entry, so a later bind falls back to its initial value.
            for (Map.Entry<String, ValueBinding> entry : mBindingMap.entrySet()) {
                Object value = entry.getValue().getValue();
                if (value != null) {
                    mBindingValueMap.put(entry.getKey(), value);
                } else {
                    mBindingValueMap.remove(entry.getKey());
                }
            }
        }
        Logger.info("clearing bindings...");
        // mDetached stays false, so the model can be bound again once the view is recreated. With
        // caching off, older cache entries remain and still override initial values.
        mBindingMap.clear();
        mVmEventHandlerMap.clear();
        mViewEventHandlerMap.clear();
        mListItemViewEventHandlerMap.clear();
    }

    /**
     * 设置是否缓存绑定的变量结果，如多次进出页面不丢失当前输入、选项栏变化
     * 、滑动状态等。设置为true，一般无需设置初值；设置为false，
     * 一般都需要在对应的eventHandler时机中进行赋值，以防无值可显示。
     * 默认为启用
     */
    public void setShouldCacheBindingValues(boolean shouldCacheBindingValues) {
        mShouldCacheBindingValues = shouldCacheBindingValues;
    }

    /**
     * 是否允许绑定指定的值（做类型校验，若不校验可直接返回true）到key中
     *
     * @return 若为true，则允许绑定，否则将抛出{@link InvalidInitialValueException}
     */
    protected boolean isBoundValueValidForKey(String key, Object boundValue) {
        // Subclasses override this to type-check per key; returning false makes doBind throw
        // InvalidInitialValueException and leaves the key unbound.
        return true;
    }

    /**
     * 清除界面绑定时回调（默认无实际实现）
     *
     * @see #clearBindings()
     */
    protected void onClearBindings() {
    }

    /**
     * 当key-ValueBinding对建立映射关系时回调（可做一次绑定时的数据监听）
     *
     * @param key          关键字段
     * @param initialValue 指定映射的具体数据（字段值）
     */
    protected void onKeyBound(String key, Object initialValue) {
    }

    /**
     * 当VM层事件处理绑定后回调（与{@link #onKeyBound(String, Object)}不同，此处是VM层对外提供的事件处理）
     *
     * @param key          事件对应的key
     * @param eventHandler 事件对应的handler
     */
    protected void onVmEventHandlerBound(String key, VmEventHandler eventHandler) {
    }

    // setBindingValue uses this to derive a new value from the current one; current is null when
    // key has neither a binding nor a cache entry.
    public interface BindingValueConverter<T> {
        /**
         * 转换获取当前值并计算新的值
         *
         * @param current 当前值
         * @return 需要设置的新的值
         */
        T convert(T current);
    }
}
