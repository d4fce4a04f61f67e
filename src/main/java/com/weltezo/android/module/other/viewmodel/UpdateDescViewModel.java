/*
 * Updates the user's description and tracks how many characters remain. It adds an input-changed
 * handler to the base save flow. It also builds the update request, which broadcasts
 * UpdateUserInfoEvent and toasts success once the server accepts it, or toasts failure otherwise.
 */
package com.weltezo.android.module.other.viewmodel;

import android.app.Application;
import android.text.Editable;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.event.ViewEventHandler;

import com.weltezo.android.R;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.Response;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.polo.event.UpdateUserInfoEvent;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

public class UpdateDescViewModel extends UpdateUserTextViewModel {

  public static final String VIEW_EVENT_INPUT_CHANGED = "view_event_input_changed";
  public static final String KEY_REST_COUNT           = "key_rest_count";

  public UpdateDescViewModel(
          @NonNull Application application) {
    super(application);
  }

  @Override
  protected void registerViewEventHandlers() {
    super.registerViewEventHandlers();
    bindViewEventHandler(VIEW_EVENT_INPUT_CHANGED, new ViewEventHandler() {
      @Override
      public void onViewEvent(Object arg0, Object arg1) {
        // Casts arg0 to the edited text, so the bound view must send an Editable.
        updateRestCount((Editable) arg0, arg1);
      }

      private void updateRestCount(Editable s, Object arg1) {
        // Remaining count is the max minus the current length. For example, max 30 with 12
        // characters gives "18". With no max bound, getMaxCount gives 0, so the value goes
        // negative.
        setBindingValue(KEY_REST_COUNT, String.valueOf(getMaxCount() - s.length()));
      }
    });
  }

  @Override
  protected boolean checkInputValid(String input) {
    return super.checkInputValid(input);
  }

  @Override
  public Observable<Response> createUpdateUserInfoObservable(String signature) {
    return ApiClient
            .getInstance()
            .getApiService()
            .updateUserDesc(signature)
            // An error code fails here, so it gets the failure toast and not the success one.
            .compose(ResponseTransformers.checkResponse())
            .doOnNext(new Consumer<Response>() {
              @Override
              public void accept(Response response) throws Exception {
                // Posted before the base subscriber fires vm_request_success, so listeners hear of
                // the change before the screen closes.
                EventBus.getDefault().post(new UpdateUserInfoEvent());
                fireEvent(
                        "vm_event_toast",
                        getString(R.string.update_desc_success)
                );
              }
            })
            .doOnError(new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                fireEvent("vm_event_toast", getString(R.string.update_desc_failure));

              }
            });
  }
}
