/*
 * Loads one user's profile for the id stored under KEY_USER_ID and publishes the nickname, the
 * whole User object (under the avatar key) and the description as bindings. It fires
 * VM_EVENT_SUCCESS and updates UserManager with the loaded user. An UpdateUserInfoEvent from
 * EventBus causes a forced reload, but only when the shown user is the signed-in one. The
 * constructor registers on EventBus and onDestroy unregisters.
 */
package com.weltezo.android.module.user.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.User;
import com.weltezo.android.polo.event.UpdateUserInfoEvent;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserViewModel extends BaseViewModel {
    public static final String KEY_NICKNAME = "KEY_NICK_NAME";
    public static final String KEY_AVATAR = "key_avatar";
    public static final String KEY_DESC = "key_desc";
    public static final String KEY_USER_ID = "key_user_id";
    public static final String VM_EVENT_SUCCESS = "vm_event_success";


    @SuppressLint("CheckResult")
    public void loadUserInfo(boolean forceUpdate) {
        // KEY_USER_ID must be set before this runs or before an update event arrives, because
        // unboxing a null Long throws a NullPointerException.
        long userId = (Long) getBindingValue(KEY_USER_ID);
        // The request runs on the io scheduler and its result is delivered on the main thread,
        // where the bindings are set.
        ApiClient.getInstance().getApiService().getUserInfo(userId, forceUpdate).compose(ResponseTransformers.unwrapData())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        onUserLoaded(user);
                    }

                    public void onUserLoaded(User user) throws Exception {
                        Logger2.info("loadUserInfo user = %s", user.toString());
                        UserViewModel.this.fireEvent(VM_EVENT_SUCCESS);
                        UserViewModel.this.setBindingValue(UserViewModel.KEY_NICKNAME, user.getNickName());
                        // The avatar binding receives the whole User object rather than a single
                        // field, so the view decides how to draw it.
                        UserViewModel.this.setBindingValue(UserViewModel.KEY_AVATAR, user);
                        UserViewModel.this.setBindingValue(UserViewModel.KEY_DESC, user.getDesc());
                        UserManager.getInstance().updateUser(user);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onLoadFailed(throwable);
                    }

                    public void onLoadFailed(Throwable throwable) throws Exception {
                        // A failure is only logged; the bindings keep their earlier values and no
                        // event reaches the view.
                        Logger2.error(Log.getStackTraceString(throwable));
                    }
                });
    }

    public UserViewModel(@NonNull Application application) {
        super(application);
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUpdateInfoEvent(UpdateUserInfoEvent event) {
        Logger2.info("handleUpdateInfoEvent");
        long userId = (Long) getBindingValue(KEY_USER_ID);
        // Only the signed-in user's own profile is reloaded, and forceUpdate is passed as true.
        if (UserManager.getInstance().isCurrentUserId(userId)) {
            loadUserInfo(true);
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        EventBus.getDefault().unregister(this);
    }

}
