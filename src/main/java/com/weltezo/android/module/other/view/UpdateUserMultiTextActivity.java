/*
 * Edits the profile description as multi-line text, reusing the input handling of
 * UpdateUserTextActivity with UpdateDescViewModel. initData seeds the input with the current
 * description and a maxLength of 30. initViews binds text changes and the remaining and maximum
 * counts to the view model.
 */
package com.weltezo.android.module.other.view;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.event.wrapper.ViewEventWrappers;

import com.weltezo.android.R;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.other.viewmodel.UpdateDescViewModel;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.StringUtils;

public class UpdateUserMultiTextActivity extends UpdateUserTextActivity<UpdateDescViewModel> {

    private TextView restCountView;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_update_user_multi_text;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupKeyboard();
    }

    @Override
    protected void initViews() {
        super.initViews();
        getHeaderView().setTitle(R.string.title_activity_update_desc);
        restCountView = findViewById(R.id.tv_rest_count);
        vm().bindViewEvent("view_event_input_changed", inputView, ViewEventWrappers.TEXT_CHANGED);
        // maxLength is set only in initData, so this relies on the base class running initData
        // before initViews; the remaining count then starts at "30".
        vm().bind("key_rest_count", String.valueOf(maxLength), ViewBindings.bind(restCountView));
        vm().bind("key_max_count", maxLength);
    }

    @Override
    protected void initData() {
        super.initData();
        User user = UserManager.getInstance().getUser();
        // A missing user and a missing description both start the field empty.
        inputText = StringUtils.orEmpty(user == null ? "" : user.getDesc());
        maxLength = 30;
    }
}
