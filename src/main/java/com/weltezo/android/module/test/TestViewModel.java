package com.weltezo.android.module.test;

import android.app.Application;

import androidx.annotation.NonNull;

import com.melbelio.easylib.base.vm.BaseViewModel;

/**
 * The debug screen keeps no state of its own; this only gives TestActivity the view model its base
 * class creates.
 */
public class TestViewModel extends BaseViewModel {

    public TestViewModel(@NonNull Application application) {
        super(application);
    }
}
