/*
 * Shows a loading dialog on the given activity while a view model request is running. bindEvents
 * subscribes to "vm_event_request" events: a start event opens the dialog, and a success or
 * failure event dismisses the stored one.
 */
package com.weltezo.android.view;

import android.app.Activity;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.log.Logger2;
import com.weltezo.android.util.DialogUtils;
import com.melbelio.easylib.base.vm.BaseViewModel;

public class LoadingDialogBinder{
    private BaseViewModel viewModel;
    private Activity activity;
    private androidx.appcompat.app.AlertDialog dialog;

    public LoadingDialogBinder(BaseViewModel viewModel, Activity activity){
        this.viewModel = viewModel;
        this.activity = activity;
    }

    public void bindEvents(){
        // Must be called after construction; until then no request event reaches this binder.
        viewModel.bindVmEventHandler("vm_event_request", (VmEventHandler<String>) this::onRequestState);
    }

    private void onRequestState(String state){
        Logger2.log("state = %s", state);
        // Any other event string matches no case and is ignored; a null state would throw, since a
        // String switch calls hashCode.
        switch (state){
            case "vm_request_start"://请求开始
                dialog = DialogUtils.showLoadingDialog(activity);
                break;
            case "vm_request_success"://请求成功
            case "vm_request_failure"://请求失败
                DialogUtils.dismissDialog(dialog);
                break;
        }
    }
}
