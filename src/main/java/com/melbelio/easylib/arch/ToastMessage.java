/*
 * A single-delivery event that carries string resource ids, with a matching callback interface.
 */
package com.melbelio.easylib.arch;

import androidx.annotation.StringRes;

/**
 * Toast弹框信息类
 */
public class ToastMessage extends SingleLiveEvent<Integer> {

    public interface ToastObserver {
        void onToast(@StringRes int resId);
    }

}
