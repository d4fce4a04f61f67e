/*
 * Submits user feedback with an optional QQ contact. The submit view event triggers a check that
 * the trimmed feedback is non-empty, then sends a request on the io scheduler and handles its
 * result on the main thread. Progress and outcome go out as vm_event_request values (start, then
 * success or failure) together with a vm_event_toast message. A thrown error also sets the error
 * text.
 */
package com.weltezo.android.module.other.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.weltezo.android.R;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.module.other.FeedbackApi;
import com.weltezo.android.polo.FeedbackResponse;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class FeedbackViewModel extends BaseViewModel {

  public static final String VIEW_EVENT_SUBMIT = "view_event_submit";

  public static final String KEY_FEEDBACK     = "key_feedback";
  public static final String KEY_QQ           = "key_qq";
  public static final String KEY_ERROR_MSG    = "key_error_msg";
  private             FeedbackApi mFeedbackModel;

  public FeedbackViewModel(@NonNull Application application) {
    super(application);
    // The handler reads mFeedbackModel only when the event fires, and by then the next line has
    // assigned it.
    registerViewEventHandler();
    mFeedbackModel = new FeedbackApi();
  }

  private void registerViewEventHandler() {
    bindViewEventHandler(VIEW_EVENT_SUBMIT, (arg0, arg1) -> submitFeedback());

  }

  @SuppressLint("CheckResult")
  private void submitFeedback() {
    // Trimming makes whitespace-only feedback count as empty. The QQ value may be empty and is
    // still sent.
    String feedback = ((String) this.getBindingValue(KEY_FEEDBACK)).trim();
    String qq = ((String) this.getBindingValue(KEY_QQ)).trim();
    if (TextUtils.isEmpty(feedback)) {
      setBindingValue(KEY_ERROR_MSG, getString(R.string.error_msg_not_null));
      return;
    }
    // Fired only after validation, so an empty submission shows the error text without any start
    // event.
    fireEvent("vm_event_request", "vm_request_start");
    mFeedbackModel
            .submitFeedback(feedback, qq)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<FeedbackResponse>() {
              @Override
              public void accept(FeedbackResponse feedbackResponse) throws Exception {
                // A response that arrives but reports failure fires failure and a toast, but
                // leaves the error text unchanged, unlike the thrown-error path below.
                if (feedbackResponse.isSuccessful()) {
                  Logger2.debug("反馈意见提交成功");
                  fireEvent("vm_event_request", "vm_request_success");
                  fireEvent("vm_event_toast", getString(R.string.feedback_success));
                } else {
                  fireEvent("vm_event_request", "vm_request_failure");
                  fireEvent("vm_event_toast", getString(R.string.feedback_failure));
                }
                Logger2.debug("FeedbackResponse = %s", feedbackResponse);
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                Logger2.error(Log.getStackTraceString(throwable));
                fireEvent("vm_event_request", "vm_request_failure");
                setBindingValue(
                        KEY_ERROR_MSG,
                        getString(R.string.error_sth_wrong)
                );
                fireEvent("vm_event_toast", getString(R.string.feedback_failure));
              }
            });
  }
}
