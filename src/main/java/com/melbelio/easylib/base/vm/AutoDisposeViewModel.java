/*
 * Lets RxJava streams started by a view model be disposed through AutoDispose when the view model
 * is cleared. A BehaviorSubject holds the current event, starting at CREATED, and onCleared pushes
 * CLEARED. The corresponding-events function tells AutoDispose that a stream bound while CREATED
 * ends on CLEARED.
 */
package com.melbelio.easylib.base.vm;

import android.app.Application;

import androidx.annotation.NonNull;

import com.uber.autodispose.lifecycle.CorrespondingEventsFunction;
import com.uber.autodispose.lifecycle.LifecycleEndedException;
import com.uber.autodispose.lifecycle.LifecycleScopeProvider;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

public class AutoDisposeViewModel extends BaseViewModel
        implements LifecycleScopeProvider<AutoDisposeViewModel.ViewModelEvent> {


    protected BehaviorSubject<ViewModelEvent> lifecycleEvents = BehaviorSubject
            .createDefault(ViewModelEvent.CREATED);

    public AutoDisposeViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    public Observable<ViewModelEvent>
    lifecycle() {
        // hide stops callers from casting back to the subject and emitting events themselves.
        return lifecycleEvents.hide();
    }

    @Override
    public CorrespondingEventsFunction<ViewModelEvent> correspondingEvents() {
        return DEFAULT_CORRESPONDING_EVENTS;
    }

    @NonNull
    @Override
    public ViewModelEvent peekLifecycle() {
        return lifecycleEvents.getValue();
    }

    @Override
    public void onCleared() {
        // Emitted before the parent's cleanup, so bound streams end before it runs.
        lifecycleEvents.onNext(ViewModelEvent.CLEARED);
        super.onCleared();
    }

    private static final CorrespondingEventsFunction<ViewModelEvent> DEFAULT_CORRESPONDING_EVENTS =
            event -> {
                switch (event) {
                    case CREATED:
                        return ViewModelEvent.CLEARED;

                    default:
                        // Binding once CLEARED is current fails at once with
                        // LifecycleEndedException instead of waiting for an event that will not
                        // come again.
                        throw new LifecycleEndedException("Cannot bind to ViewModel lifecycle after onCleared.");
                }
            };

    enum ViewModelEvent {
        CREATED,
        CLEARED
    }
}
