/*
 * Edits the signed-in user's nickname on a single-line screen, using the base text-editing
 * activity with the nickname view model. initData sets a 10-character limit, one line, a hint and
 * the starting text, and initViews applies them. A clear button empties the input, and a failed
 * request shows a toast.
 */
package com.weltezo.android.module.other.view;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.R;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.other.viewmodel.UpdateNicknameViewModel;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.ToastUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UpdateUserSingleTextActivity extends UpdateUserTextActivity<UpdateNicknameViewModel> implements
        View.OnClickListener {
  private int         maxLines;
  @StringRes
  private int         hintRes;
  @Retention(RetentionPolicy.SOURCE)
  public  @interface Type {
    int UPDATE_NICKNAME = 1;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs after super.onCreate, so initViews has already found inputView.
    setupKeyboard();
  }

  @Override
  protected void initViews() {
    super.initViews();
    getHeaderView().setTitle(R.string.title_activity_update_nickname);
    inputView.setHint(hintRes);
    inputView.setMaxLines(maxLines);
    findViewById(R.id.iv_clear).setOnClickListener(this);

  }

  @Override
  protected void initData() {
    // With 10, the base LengthFilter stops typing at the 10th character, and errorMsg below
    // becomes the max-length message formatted with 10.
    maxLength = 10;
    maxLines = 1;
    hintRes = R.string.hint_update_nickname;
    User user = UserManager.getInstance().getUser();
    if (user != null) {
      inputText = user.nickName;
    }
    // With no signed-in user, or a user with no nickname, the starting text is empty rather than
    // null.
    if (inputText == null) {
      inputText = "";
    }
    errorMsg = getString(R.string.error_msg_max_length, maxLength);
  }


  @Override
  protected void registerVmEventHandlers() {
    super.registerVmEventHandlers();
    // Listens for the same request event the base class uses. Here only the failure value produces
    // a toast, and other values have no effect.
    vm().bindVmEventHandler(
            "vm_event_request", (VmEventHandler<String>) UpdateUserSingleTextActivity::showToast
    );
  }

  private static void showToast(String message) {
    switch (message) {
      case "vm_request_failure":
        ToastUtils.showToast("更新失败");
        break;
      default:
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.iv_clear:
        inputView.setText("");
        break;
    }

  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_update_user_single_text;
  }


}
