/*
 * Base for recording fragments: subclasses open the edit screen for a recorded AudioInfo under one
 * shared request code and must say how they handle leaving.
 */
package com.weltezo.android.module.shuoshuo.view;

import com.weltezo.android.base.WeltezoBaseFragment;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.melbelio.easylib.base.vm.BaseViewModel;

public abstract class ShuoshuoRecordBaseFragment<T extends BaseViewModel> extends WeltezoBaseFragment<T> {
    protected static final int REQUEST_CODE_START_EDIT = 10001;

    protected void gotoEdit(AudioInfo audioInfo) {
        ShuoshuoEditActivity.start(this, audioInfo, REQUEST_CODE_START_EDIT);
    }

    protected abstract boolean onExit();
}
