/*
 * Shared screen for editing one text field of the user's profile through an
 * UpdateUserTextViewModel subclass. onCreate fixes the order: subclasses fill fields in initData,
 * initViews finds the views and applies those fields, the fields are then bound to view model
 * keys, and the request handlers are registered last. The header's end text fires the save event,
 * and a success event closes the screen.
 */
package com.weltezo.android.module.other.view;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.module.other.viewmodel.UpdateUserTextViewModel;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.SoftInputUtils;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.valuebinding.TextViewBinding;
import com.weltezo.android.valuebinding.event.HeaderViewEventWrapper;
import com.weltezo.android.view.LoadingDialogBinder;

public class UpdateUserTextActivity<T extends UpdateUserTextViewModel> extends WeltezoBaseActivity<T> {
  protected EditText inputView;
  protected int      maxLength;
  protected String   errorMsg;
  protected TextView errorMsgView;
  protected String   inputText;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initData();
    initViews();
    vm().bind(UpdateUserTextViewModel.KEY_ERROR_MSG, errorMsg, new TextViewBinding(errorMsgView));
    vm().bind(UpdateUserTextViewModel.KEY_INPUT, inputText, ViewBindings.bind(inputView));
    // Puts the cursor after the existing text; for example, a 5-character nickname gets selection
    // 5. Empty text is skipped.
    if (inputText != null && inputText.length() > 0) {
      inputView.setSelection(inputText.length());
    }
    registerVmEventHandlers();
  }

  /**
   * These are the defaults when a subclass doesn't override this method. Subclasses that override
   * it also set maxLength here, which initViews needs for its length filter.
   */
  protected void initData() {
    inputText = "";
    errorMsg = "";
  }


  protected void initViews() {
    inputView = findViewById(R.id.et_input);
    errorMsgView = findViewById(R.id.tv_error_msg);
    getHeaderView().setBackClickListener(this::onBackClick);
    getHeaderView().setTitle(R.string.title_activity_update_nickname);
    getHeaderView().setEndTextVisibility(View.VISIBLE);
    getHeaderView().setEndText(R.string.header_end_text_save);
    // Tapping the header's end text sends VIEW_EVENT_SAVE, and the view model handles it by
    // starting an update.
    vm().bindViewEvent(
            UpdateUserTextViewModel.VIEW_EVENT_SAVE,
            getHeaderView(),
            new HeaderViewEventWrapper()
    );
    // maxLength comes from initData. If it is left at 0, as the base defaults do, the filter
    // accepts no characters.
    inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    inputView.setEllipsize(TextUtils.TruncateAt.END);
    int bgColor = ContextCompat.getColor(AppContext.getContext(), R.color.colorGray);
    findViewById(R.id.layout_input).setBackground(
            DrawableUtils.createSolidDrawable(bgColor, (float) ScreenUtils.dpToPx(20.0F))
    );
    new LoadingDialogBinder(vm(), this).bindEvents();
  }


  private void onBackClick(View view) {
    finish();
  }

  protected void registerVmEventHandlers() {
    vm().bindVmEventHandler("vm_event_request", (VmEventHandler<String>) this::onRequestSuccess);
    vm().bindVmEventHandler("vm_event_toast", (VmEventHandler<String>) UpdateUserTextActivity::showToast);
  }

  private void onRequestSuccess(String message) {
    // Only vm_request_success closes the screen. Other values, such as start or failure, leave it
    // open.
    switch (message) {
      case "vm_request_success":
        finish();
      default:
    }
  }


  private static void showToast(String message) {
    ToastUtils.showToast(message);
  }

  /**
   * Subclasses call this after onCreate, once inputView exists.
   */
  protected void setupKeyboard() {
    SoftInputUtils.showSoftInputDelayed(inputView, this);
  }
}
