/*
 * Builds RxLifecycle transformers from a LifecycleOwner. A stream ends either at the matching
 * opposite lifecycle event or at an event the caller chooses.
 */
package com.melbelio.easylib.util;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle;
import com.trello.rxlifecycle3.LifecycleTransformer;

public class RxLifecycleUtils {

    public static <T> LifecycleTransformer<T> bindLifecycle(LifecycleOwner owner){
        return AndroidLifecycle.createLifecycleProvider(owner).bindToLifecycle();
    }

    public static <T> LifecycleTransformer<T> bindLifecycleUntilEvent(LifecycleOwner owner, @NonNull Lifecycle.Event event){
        // Each call creates a new provider that wraps the given owner.
        return AndroidLifecycle.createLifecycleProvider(owner).bindUntilEvent(event);
    }

}
