/*
 * Base view model for saving one text field of the user profile. A save view event trims the bound
 * input, validates it, fires vm_event_request start, and subscribes to the request a subclass
 * builds. Results come back on the main thread as success or failure values of that same event,
 * and subclasses add their own toasts inside the request they build.
 */
package com.weltezo.android.module.other.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.weltezo.android.R;
import com.weltezo.android.http.Response;
import com.weltezo.android.http.ResponseTransformers;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public abstract class UpdateUserTextViewModel extends BaseViewModel {
  public static final String VIEW_EVENT_SAVE          = "view_event_save";
  public static final String KEY_ERROR_MSG            = "key_error_msg";
  public static final String KEY_MAX_COUNT            = "key_max_count";
  public static final String KEY_INPUT                = "key_input";


  public UpdateUserTextViewModel(@NonNull Application application) {
    super(application);
    // Subclass overrides run here, before the subclass's own field initialisers, so they must not
    // depend on those fields.
    registerViewEventHandlers();

  }

  protected void registerViewEventHandlers() {
    bindViewEventHandler(VIEW_EVENT_SAVE, (arg0, arg1) -> updateUserInfo());
  }

  @SuppressLint("CheckResult")
  public void updateUserInfo() {
    String info = ((String) getBindingValue(KEY_INPUT)).trim();
    // Invalid input sets the error text and returns before any request event, so the screen never
    // sees a start.
    if (!checkInputValid(info)) {
      return;
    }
    fireEvent("vm_event_request", "vm_request_start");
    createUpdateUserInfoObservable(info)
            .compose(ResponseTransformers.checkResponse())
            .compose(bindUntilDestroy())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<Response>() {
              @Override
              public void accept(Response response) throws Exception {
                onRequestSuccess(response);
              }

              private void onRequestSuccess(Response response) throws Exception {
                fireEvent("vm_event_request", "vm_request_success");
              }
            }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                // Any error reports failure, including one raised by checkResponse. The error text
                // binding is left unchanged.
                fireEvent("vm_event_request", "vm_request_failure");

              }
            });
  }

  public abstract Observable<Response> createUpdateUserInfoObservable(String newInfo);


  protected boolean checkInputValid(String input) {
    if (TextUtils.isEmpty(input)) {
      setBindingValue(KEY_ERROR_MSG, getString(R.string.error_msg_not_null));
      return false;
    }
    return true;
  }


  public int getMaxCount() {
    // Falls back to 0 when no max count has been bound.
    Integer maxCount = (Integer) getBindingValue(KEY_MAX_COUNT);
    return maxCount == null ? 0 : maxCount;
  }
}
