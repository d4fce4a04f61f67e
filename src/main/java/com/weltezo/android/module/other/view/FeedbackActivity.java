/*
 * Hosts the feedback form and wires it to FeedbackViewModel through value bindings and named
 * events. The header's end text acts as the submit button, and the header raises
 * view_event_submit. The feedback text, contact number and error message are bound under
 * key_feedback, key_qq and key_error_msg. The view model answers through vm_event_request, where
 * only a success message closes the screen, and through vm_event_toast, whose text is shown as a
 * toast.
 */
package com.weltezo.android.module.other.view;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.module.other.viewmodel.FeedbackViewModel;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.valuebinding.TextViewBinding;
import com.weltezo.android.valuebinding.event.HeaderViewEventWrapper;
import com.weltezo.android.view.LoadingDialogBinder;

public class FeedbackActivity extends WeltezoBaseActivity<FeedbackViewModel> {

    private EditText feedbackInput;
    private EditText qqInput;
    private TextView errorMsgView;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getHeaderView().setBackClickListener(this::onBackClicked);
        getHeaderView().setTitle(R.string.setting_feedback);
        getHeaderView().setEndTextVisibility(View.VISIBLE);
        getHeaderView().setEndText(R.string.header_end_text_submit);
        // The whole header view is bound as the source of the submit event through
        // HeaderViewEventWrapper.
        vm().bindViewEvent("view_event_submit", getHeaderView(), new HeaderViewEventWrapper());

        getViewDelegate().setText(R.id.tv_contact_qq, getString(R.string.setting_contact_qq, getString(R.string.setting_qq_group)));
        feedbackInput = findViewById(R.id.et_feedback);
        qqInput = findViewById(R.id.et_qq);
        errorMsgView = findViewById(R.id.tv_error_msg);
        // These keys are the contract with FeedbackViewModel, so renaming one side alone breaks
        // the form.
        vm().bind("key_feedback", ViewBindings.bind(feedbackInput));
        vm().bind("key_qq", ViewBindings.bind(qqInput));
        vm().bind("key_error_msg", new TextViewBinding(errorMsgView));


        int color = androidx.core.content.ContextCompat.getColor(AppContext.getContext(), R.color.colorGray);
        findViewById(R.id.et_feedback).setBackground(DrawableUtils.createSolidDrawable(color, ScreenUtils.dpToPx(20)));
        findViewById(R.id.et_qq).setBackground(DrawableUtils.createSolidDrawable(color, ScreenUtils.dpToPx(20)));

        // Lets the view model drive a loading dialog on this activity through its events.
        LoadingDialogBinder binder = new LoadingDialogBinder(vm(), this);
        binder.bindEvents();
        vm().bindVmEventHandler("vm_event_request", (VmEventHandler<String>) msg -> {
            onRequestResult(msg);
        });
        vm().bindVmEventHandler("vm_event_toast", (VmEventHandler<String>) msg -> {
            showToast(msg);
        });
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void onRequestResult(String msg) {
        // Only "vm_request_success" is acted on; any other result leaves the screen open.
        switch (msg) {
            case "vm_request_success":
                finish();
                break;
        }
    }

    private static void showToast(String msg) {
        ToastUtils.showToast(msg);
    }
}
