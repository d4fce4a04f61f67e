/*
 * View model for `MainActivity` that declares event, data and property key strings and otherwise
 * leaves lifecycle handling to `BaseViewModel`. `MainActivity` binds a handler to
 * `VM_EVENT_SHOW_SHARE_DIALOG` and treats its payload as a String.
 */
package com.weltezo.android;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.melbelio.easylib.base.vm.BaseViewModel;

public class MainViewModel extends BaseViewModel {
    public static final String VM_EVENT_SHOW_SHARE_DIALOG = "vm_ev_show_share_dialog";
    public static final String VIEW_EVENT_UPLOAD_ITEM_CLICK = "view_ev_upload_item_click";
    public static final String DATA_UPLOADING_LIST = "data_uploading_list";
    public static final String PROP_UPLOAD_INFO = "prop_upload_info";

    public MainViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * These overrides only delegate to the base class.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        super.onCreate(owner);
    }

    @Override
    public void onCleared() {
        super.onCleared();
    }
}
