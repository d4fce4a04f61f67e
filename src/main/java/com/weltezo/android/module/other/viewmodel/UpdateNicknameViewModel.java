/*
 * Builds the nickname update request for the base save flow. The nickname is encrypted before it
 * is sent. An accepted response broadcasts UpdateUserInfoEvent and queues a success toast, and any
 * error queues a failure toast.
 */
package com.weltezo.android.module.other.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;

import com.weltezo.android.R;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.Response;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.SecurityManager;
import com.weltezo.android.polo.event.UpdateUserInfoEvent;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

public class UpdateNicknameViewModel extends UpdateUserTextViewModel {
  public UpdateNicknameViewModel(
          @NonNull Application application) {
    super(application);
  }

  @Override
  protected void registerViewEventHandlers() {
    // Adds nothing. The base constructor calls this to bind the save event.
    super.registerViewEventHandlers();
  }

  @Override
  public Observable<Response> createUpdateUserInfoObservable(String nickName) {
    // The server receives the encrypted value, not the typed nickname.
    String crypt = SecurityManager.getInstance().encrypt(nickName);
    Logger2.debug("original nickname = %s", nickName);
    Logger2.debug("encrypt nickname = %s", crypt);
    return ApiClient
            .getInstance()
            .getApiService()
            .updateNickName(crypt)
            // An error code fails here, so it gets the failure toast and not the success one.
            .compose(ResponseTransformers.checkResponse())
            .doOnNext(new Consumer<Response>() {
              @Override
              public void accept(Response response) throws Exception {
                // Runs before the base subscriber fires vm_request_success, so the event and toast
                // go out before the screen finishes.
                onUpdateSuccess(response);
              }

              private void onUpdateSuccess(Response response) throws Exception {
                EventBus.getDefault().post(new UpdateUserInfoEvent());
                fireEvent(
                        "vm_event_toast",
                        getString(R.string.update_nickname_success)
                );
              }
            })
            .doOnError(new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                // Covers both transport errors and error codes rejected by checkResponse above.
                fireEvent("vm_event_toast", getString(R.string.update_nickname_failure));

              }
            });

  }

}
