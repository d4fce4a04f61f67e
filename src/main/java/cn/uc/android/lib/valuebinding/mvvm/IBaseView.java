package cn.uc.android.lib.valuebinding.mvvm;

import android.view.View;

import androidx.annotation.IdRes;

/**
 * The generic return type lets callers assign the found view without a cast.
 */
public interface IBaseView {

    /**
     * 获取View
     * @param viewId res id
     */
    <T extends View> T findViewById(@IdRes int viewId);
}
