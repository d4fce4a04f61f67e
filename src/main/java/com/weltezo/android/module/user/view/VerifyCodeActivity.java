/*
 * Base screen for entering a phone number and an SMS verification code. Subclasses choose a
 * VerifyCodeViewModel subtype and may override initViews or bindViewModel. onCreate finds and
 * styles the views first, then binds them, because each binding needs the view references. Text
 * fields, enabled flags, clicks and keyboard done actions are routed by string keys. The
 * "vm_request_start" status reveals the code row and hides the send button. Two inner ValueBinding
 * classes restyle the send button and the next-step button from a boolean.
 */
package com.weltezo.android.module.user.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.event.wrapper.ViewEventWrappers;

import com.au.vm.Binding;
import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.module.user.viewmodel.VerifyCodeViewModel;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.SoftInputUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.valuebinding.TextViewBinding;

/**
 * The type parameter lets subclasses bind a more specific view model while reusing all of the view
 * setup here.
 */
public class VerifyCodeActivity<T extends VerifyCodeViewModel> extends WeltezoBaseActivity<T> {
    protected TextView errorMsgView;
    protected TextView sendCodeView;
    protected RelativeLayout codeLayout;
    protected EditText phoneEdit;
    protected EditText codeEdit;
    protected Button nextStepButton;
    protected TextView resendView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        bindViewModel();
    }

    protected void initViews() {
        errorMsgView = findViewById(R.id.tv_error_msg);
        sendCodeView = findViewById(R.id.tv_send_code);
        codeLayout = findViewById(R.id.layout_code);
        resendView = findViewById(R.id.tv_resend);
        nextStepButton = findViewById(R.id.btn_next_step);
        phoneEdit = findViewById(R.id.et_phone);
        codeEdit = findViewById(R.id.et_code);
        // The same drawable object becomes the background of both phoneEdit and codeLayout. It is
        // a gray fill with a 20dp corner value.
        int bgColor = ContextCompat.getColor(AppContext.getContext(), R.color.colorGray);
        int rx = ScreenUtils.dpToPx(20.0F);
        Drawable bg = DrawableUtils.createSolidDrawable(bgColor, rx);
        phoneEdit.setBackground(bg);
        codeLayout.setBackground(bg);

        sendCodeView.setBackground(DrawableUtils.createGradientDrawable(rx));
    }

    /**
     * Posts the focus call to the decor view's queue with a 100 ms delay. focusPhoneEdit skips the
     * call when phoneEdit is still null.
     */
    protected void scheduleFocusPhone() {
        getWindow().getDecorView().postDelayed(this::focusPhoneEdit, 100);
    }

    private void focusPhoneEdit() {
        if (phoneEdit != null) {
            SoftInputUtils.showSoftInputDefault(phoneEdit, this);
        }
    }

    protected void bindViewModel() {
        vm().bind("key_error_msg", new TextViewBinding(errorMsgView));
        vm().bind("key_phone", ViewBindings.bind(phoneEdit));
        vm().bind("code", ViewBindings.bind(codeEdit));
        vm().bind("key_resend_code", ViewBindings.bind(resendView));
        // Both flags start false, so the send and next-step buttons begin styled as disabled until
        // the bound values change.
        vm().bind("key_send_code_enabled", new SendCodeBinding(sendCodeView, false));
        vm().bind("key_check_code_valid_enabled", new ButtonAlphaBinding(nextStepButton, false));

        vm().bindViewEvent("view_event_phone_changed", phoneEdit, ViewEventWrappers.TEXT_CHANGED);
        vm().bindViewEvent("view_event_code_changed", codeEdit, ViewEventWrappers.TEXT_CHANGED);
        // The send and resend views share one event key, so a click on either one raises the same
        // event.
        vm().bindViewEvent("view_event_send_code", sendCodeView, ViewEventWrappers.CLICK);
        vm().bindViewEvent("view_event_send_code", resendView, ViewEventWrappers.CLICK);
        vm().bindViewEvent("view_event_check_code_valid", nextStepButton, ViewEventWrappers.CLICK);

        // The cast types the method reference as a String handler. onRequestStatus acts only on
        // "vm_request_start" and ignores every other status.
        vm().bindVmEventHandler("vm_event_request", (VmEventHandler<String>) this::onRequestStatus);
        vm().bindVmEventHandler("vm_event_toast", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                showToast((String) data);
            }

            public void showToast(String errorMsg) {
                ToastUtils.showToast(errorMsg);
            }
        });

        Binding binding = new Binding(this);
        // The keyboard done action on each field calls its own done handler. The chained call
        // works because bindEditorDoneAction returns the Binding.
        binding.bindEditorDoneAction(phoneEdit, vm()::onPhoneEditDonePressed)
                .bindEditorDoneAction(codeEdit, vm()::onVerifyCodeEditDonePressed);
    }

    private void onRequestStatus(String status) {
        switch (status) {
            case "vm_request_start": {
                codeLayout.setVisibility(View.VISIBLE);
                sendCodeView.setVisibility(View.GONE);
                // Moves focus into the code field that was just made visible.
                codeEdit.requestFocus();
                break;
            }
        }
    }

    /**
     * When true, the view gets a gradient background with white text. When false, it gets a solid
     * gray background with the hint text color. New drawables are created on every call.
     */
    private class SendCodeBinding extends ValueBinding<TextView, Boolean> {
        public SendCodeBinding(TextView view, Boolean enabled) {
            super(view, enabled, null, new ValueConsumer<TextView, Boolean>() {
                @Override
                public void consume(TextView view, Boolean enabled) {
                    styleSendButton(view, enabled);
                }

                public void styleSendButton(TextView view, Boolean enabled) {
                    int bgColor = ContextCompat.getColor(AppContext.getContext(), R.color.colorGray);
                    Drawable bgNotEnable = DrawableUtils.createGradientDrawable(ScreenUtils.dpToPx(20.0F));
                    Drawable bgEnable = DrawableUtils.createSolidDrawable(bgColor, ScreenUtils.dpToPx(20.0F));
                    view.setBackground(enabled ? bgNotEnable : bgEnable);
                    view.setTextColor(enabled ? Color.WHITE
                            : ContextCompat.getColor(AppContext.getContext(), R.color.textColorHint));
                }
            });
        }
    }

    /**
     * Only the alpha changes: 1 when true, 0.3 when false. The view itself is not disabled, so
     * clicks still arrive.
     */
    private class ButtonAlphaBinding extends ValueBinding<View, Boolean> {
        public ButtonAlphaBinding(View view, Boolean enabled) {
            super(view, enabled, null, new ValueConsumer<View, Boolean>() {
                @Override
                public void consume(View view, Boolean enabled) {
                    setAlpha(view, enabled);
                }

                public void setAlpha(View view, Boolean enabled) {
                    view.setAlpha(enabled ? 1f : 0.3f);
                }
            });
        }
    }
}
