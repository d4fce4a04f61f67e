/*
 * BaseViewModel subclass that also holds the Application passed at construction and returns it
 * through getApplication, cast to whatever Application subclass the caller asks for.
 */
package cn.uc.android.lib.valuebinding.mvvm;

import android.annotation.SuppressLint;
import android.app.Application;

import androidx.annotation.NonNull;

public class ApplicationViewModel extends BaseViewModel {


    @SuppressLint("StaticFieldLeak")
    private Application mApplication;


    public ApplicationViewModel(@NonNull Application application) {
        super();
        mApplication = application;
    }

    /**
     * Return the application.
     */
    @NonNull
    @SuppressWarnings({"TypeParameterUnusedInFormals", "unchecked"})
    public <T extends Application> T getApplication() {
        // Choosing a wrong T fails with ClassCastException where the result is assigned.
        return (T) mApplication;
    }
}
