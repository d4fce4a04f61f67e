package com.melbelio.easylib.arch;

import android.util.Log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A lifecycle-aware observable that sends only new updates after subscription.
 * <p>
 * 在观察者订阅后只发送新的更新操作
 * <p>
 * Note that only one observer is going to be notified of changes.
 * 注意：只有一个观察者收到数据的通知
 */
public class SingleLiveEvent<T> extends MutableLiveData<T> {

    /**
     * Set on every setValue call and cleared by the first delivery, so each value reaches at most one
     * observer, once.
     */
    private AtomicBoolean pending = new AtomicBoolean(false); //原子更新boolen

    @Override
    @MainThread
    public void observe(@NonNull LifecycleOwner info, @NonNull Observer<? super T> observer) {
        if (hasActiveObservers()) {
            Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }

        // The wrapper forwards a value only when pending was set and is cleared in the same step.
        // Redelivery without a new setValue call is dropped.
        super.observe(info, new Observer<T>() {
            @Override
            public void onChanged(@Nullable T t) {
                if (pending.compareAndSet(true, false)) {
                    observer.onChanged(t);
                }
            }
        });
    }

    @Override
    @MainThread
    public void setValue(@Nullable T t) {
        // Set before super.setValue so the flag is already true when the wrapped observer runs.
        pending.set(true);
        super.setValue(t);
    }
}
