/*
 * Creates ViewModelProviders for an activity or a fragment, using a factory that picks the
 * constructor by model type. Subclasses of ApplicationViewModel receive the Application of the
 * owning activity, and every other model needs a no-argument constructor. The fragment path
 * resolves its activity first, so the fragment must be attached.
 */
package com.melbelio.easylib.util;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import cn.uc.android.lib.valuebinding.mvvm.ApplicationViewModel;

/**
 * viewModelProvider扩展
 */
public class ViewModelUtils {
    @MainThread
    @NonNull
    public static ViewModelProvider getViewModelProvider(@NonNull final FragmentActivity activity) {
        return ViewModelProviders.of(activity, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <U extends ViewModel> U create(@NonNull Class<U> modelClass) {
                // For example, a model that extends ApplicationViewModel is built as new
                // Model(app). Any reflection failure, or a missing Application, is rethrown as an
                // IllegalArgumentException with the constructor message.
                if (ApplicationViewModel.class.isAssignableFrom(modelClass)) {
                    try {
                        Application app = getActivityApplication(activity);
                        //noinspection WrongConstant
                        return modelClass.getConstructor(Application.class).newInstance(app);
                    } catch (Exception e) {
                        throw new IllegalArgumentException(modelClass.getSimpleName() + " must have a constructor that takes android.app.Application as parameter", e);
                    }
                } else {
                    try {
                        // Class.newInstance needs an accessible no-argument constructor, and any
                        // failure is wrapped in an IllegalArgumentException.
                        return modelClass.newInstance();
                    } catch (Exception e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        });
    }

    @MainThread
    @NonNull
    public static ViewModelProvider getViewModelProvider(@NonNull final Fragment fragment) {
        // Uses the same selection as the activity overload, scoped to the fragment's
        // ViewModelStore.
        return ViewModelProviders.of(fragment, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <U extends ViewModel> U create(@NonNull Class<U> modelClass) {
                if (ApplicationViewModel.class.isAssignableFrom(modelClass)) {
                    try {
                        // The activity is resolved inside the try, so a detached fragment surfaces
                        // as an IllegalArgumentException with the constructor message, with the
                        // IllegalStateException as its cause.
                        Application app = getActivityApplication(getFragmentActivity(fragment));
                        //noinspection WrongConstant
                        return modelClass.getConstructor(Application.class).newInstance(app);
                    } catch (Exception e) {
                        throw new IllegalArgumentException(modelClass.getSimpleName()
                                + " must have a constructor that takes android.app.Application as parameter", e);
                    }
                } else {
                    try {
                        return modelClass.newInstance();
                    } catch (Exception e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            }
        });
    }

    /**
     * Application is null before the activity is attached, which the message ties to requesting a
     * model before onCreate.
     */
    private static Application getActivityApplication(Activity activity) {
        Application application = activity.getApplication();
        if (application == null) {
            throw new IllegalStateException("Your activity/fragment is not yet attached to Application. "
                    + "You can't request ViewModel before onCreate call.");
        }
        return application;
    }

    /**
     * getActivity returns null when the fragment is not attached to an activity.
     */
    private static Activity getFragmentActivity(Fragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null) {
            throw new IllegalStateException("Can't create ViewModelProvider for detached fragment");
        }
        return activity;
    }
}
