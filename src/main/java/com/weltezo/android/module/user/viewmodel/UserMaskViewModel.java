/*
 * Lets the user pick a voice mask from a gender-specific list, then either completes registration
 * or updates the current user's mask, depending on the type bound under KEY_TYPE. The caller first
 * calls setGenderMask to fill the list and load voice samples from cached init config, then calls
 * showDefaultMask to choose the starting position. Prev and next view events move the selection
 * one step at a time. Each selection binds the position, plays that mask's voice sample through a
 * PlayModel and fires VM_EVENT_SELECT_MASK. The register view event sends the register or update
 * request and reports progress, toasts and login or update events back to the view. The player is
 * released on destroy.
 */
package com.weltezo.android.module.user.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.event.ViewEventHandler;

import com.google.gson.Gson;
import com.weltezo.android.R;
import com.weltezo.android.http.HttpException;
import com.weltezo.android.http.Response;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.SecurityManager;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.user.model.MaskFactory;
import com.weltezo.android.module.user.util.ErrorCodeMessages;
import com.weltezo.android.module.user.pojo.Mask;
import com.weltezo.android.player.IPlayable;
import com.weltezo.android.player.model.PlayModel;
import com.weltezo.android.polo.InitConfigData;
import com.weltezo.android.polo.MaskVoiceInfo;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.polo.SocialInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.polo.event.UpdateUserInfoEvent;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.util.FP;
import com.weltezo.android.util.PrefsStore;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UserMaskViewModel extends BaseViewModel {

    /**
     * Values for KEY_TYPE, kept only at source level; the register handler matches them as plain
     * int constants in its switch.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int REGISTER = 1;
        int UPDATE_AUDIO_STYLE = 2;
    }

    /**
     * Binding key for the selected index into mMaskList; getSelectPos unboxes it, so selectMask
     * must have set it before it is read.
     */
    public static final String KEY_VIEW_PAGER_POS = "key_view_pager_pos";
    public static final String KEY_TYPE = "key_type";
    public static final String KEY_REGISTER_INFO = "key_register_info";

    public static final String VIEW_EVENT_PREV_MASK = "view_event_prev_mask";
    public static final String VIEW_EVENT_NEXT_MASK = "view_event_next_mask";
    public static final String VM_EVENT_SELECT_MASK = "vm_event_select_mask";
    public static final String VIEW_EVENT_REGISTER = "vm_view_event_register";
    public static final String VM_EVENT_UPDATE_MASK_SUCCESS = "vm_event_update_audio_success";
    public static final String VM_EVENT_STOP_RECORD = "vm_event_stop_record";

    public static final String VM_EVENT_LOGIN = "vm_event_login";

    /**
     * Voice sample per mask id, built from init config; it stays null until initMaskVoice finds a
     * non-empty voice list.
     */
    private SparseArray<MaskVoiceInfo> mMaskVoiceInfoMap;

    /**
     * Masks for the chosen gender in display order; the position bound under KEY_VIEW_PAGER_POS
     * indexes into this list.
     */
    private List<Mask> mMaskList = new ArrayList<>();

    public UserMaskViewModel(@NonNull Application application) {
        super(application);
        registerViewEventHandlers();
    }

    private void registerViewEventHandlers() {
        bindViewEventHandler(VIEW_EVENT_PREV_MASK, new ViewEventHandler() {
            @Override
            public void onViewEvent(Object o, Object o1) {
                handlePrevMask((Integer) o, o1);
            }

            public void handlePrevMask(Integer offset, Object obj) {
                // At position 0 nothing happens, so the selection never wraps; from position 3
                // this selects 2.
                if (!isFirstMask()) {
                    int pos = getSelectPos() - 1;
                    selectMask(pos);
                }
            }
        });

        bindViewEventHandler(VIEW_EVENT_NEXT_MASK, new ViewEventHandler() {
            @Override
            public void onViewEvent(Object o, Object o1) {
                handleNextMask((Integer) o, o1);
            }

            public void handleNextMask(Integer offset, Object obj) {
                // With five masks, position 4 is the last and is left alone; from position 2 this
                // selects 3.
                if (!isLastMask()) {
                    int pos = getSelectPos() + 1;
                    selectMask(pos);
                }
            }
        });

        bindViewEventHandler(VIEW_EVENT_REGISTER, new ViewEventHandler() {
            @Override
            public void onViewEvent(Object o, Object o1) {
                // The stat reads the selected mask, so it runs before the request and needs a
                // valid bound position.
                clickNextStat();
                Mask mask = getSelectMask();
                // REGISTER stores the mask id on the bound RegisterInfo and sends registration,
                // UPDATE_AUDIO_STYLE updates the current user's mask, and any other value does
                // nothing; a missing KEY_TYPE fails on unboxing.
                switch ((Integer) getBindingValue(KEY_TYPE)) {
                    case Type.REGISTER:
                        getRegisterInfo().maskId = mask.id;
                        register();
                        break;
                    case Type.UPDATE_AUDIO_STYLE:
                        updatePersonalMask(mask.id);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void setGenderMask(int gender) {
        mMaskList.clear();
        // Gender value 2 gives the female list and every other value the male list; clearing first
        // means repeated calls replace the list instead of appending to it.
        if (gender == 2) {
            mMaskList.addAll(MaskFactory.getFemaleMasks());
        } else {
            mMaskList.addAll(MaskFactory.getMaleMasks());
        }
        // The voice map is reloaded on every gender change.
        initMaskVoice();
    }

    private void initMaskVoice() {
        String json = PrefsStore.getString2(getApplication(), "key_init_config_data");
        // With no cached config the map keeps its previous value, which may still be null.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        InitConfigData initConfigData = new Gson().fromJson(json, InitConfigData.class);
        if (initConfigData == null || FP.isEmpty(initConfigData.maskVoiceList)) {
            return;
        }

        mMaskVoiceInfoMap = new SparseArray<>();
        for (MaskVoiceInfo voiceInfo : initConfigData.maskVoiceList) {
            // SparseArray.put replaces an existing entry, so when two entries share a maskId the
            // later one wins.
            mMaskVoiceInfoMap.put(voiceInfo.maskId, voiceInfo);
        }
    }

    public void showDefaultMask() {
        int type = (Integer) getBindingValue(KEY_TYPE);
        if (type == Type.UPDATE_AUDIO_STYLE) {
            // Selects the index whose mask id equals the current user's maskId; if none matches,
            // no selection is made and the bound position stays as it was.
            int selectMaskId = UserManager.getInstance().getUser().maskId;
            for (int i = 0, size = mMaskList.size(); i < size; i++) {
                Mask mask = mMaskList.get(i);
                if (mask.id == selectMaskId) {
                    selectMask(i);
                    break;
                }
            }
        } else {
            // The register flow starts at the first mask.
            selectMask(0);
        }
    }

    /**
     * The position is bound before playback and before the event, so a view reacting to
     * VM_EVENT_SELECT_MASK reads the new position.
     */
    private void selectMask(int pos) {
        setBindingValue(KEY_VIEW_PAGER_POS, pos);
        switchPlaying(pos);
        fireEvent(VM_EVENT_SELECT_MASK);
    }

    public void switchPlaying(int pos) {
        if (FP.isEmpty(mMaskVoiceInfoMap)) {
            return;
        }
        MaskVoiceInfo maskVoiceInfo = getSelectMasVoiceInfo(pos);
        Logger2.debug("switchPlaying = %s", maskVoiceInfo);
        // A mask without a voice entry gets null from the SparseArray, and then playItem is not
        // called.
        if (maskVoiceInfo != null) {
            mPlayModel.playItem(maskVoiceInfo);
        }

    }

    private MaskVoiceInfo getSelectMasVoiceInfo(int pos) {
        if (FP.isEmpty(mMaskVoiceInfoMap)) {
            return null;
        }
        // pos must lie within mMaskList, otherwise List.get throws.
        Mask mask = mMaskList.get(pos);
        return mMaskVoiceInfoMap.get(mask.id);
    }

    public List<Mask> getMaskList() {
        // Returns the live list rather than a copy, so callers see later setGenderMask changes.
        return mMaskList;
    }

    public int getMaskCount() {
        return mMaskList.size();
    }

    /**
     * 注册
     */
    @SuppressLint("CheckResult")
    public void register() {
        Logger2.debug(getRegisterInfo().toString());
        final UserMaskViewModel that = this;
        // bindUntilDestroy ties the request to the view model's lifecycle; on success the user is
        // stored before VM_EVENT_LOGIN fires, so it is already set when the view hears of the
        // login.
        createRegisterObservable().compose(bindUntilDestroy())
                .compose(ResponseTransformers.unwrapData())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        that.fireEvent("vm_event_request", "vm_request_success");
                        UserManager.getInstance().setUser(user);
                        registerSuccessStat();
                        that.fireEvent(VM_EVENT_LOGIN);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger2.error(Log.getStackTraceString(throwable));
                        fireEvent("vm_event_request", "vm_request_failure");
                        // An API error code that has a known message toasts that message;
                        // otherwise, including when the message is empty, the generic error string
                        // is toasted.
                        String errorMessage = ErrorCodeMessages.getErrorMessage(HttpException
                                .getAPIErrorCode(throwable));
                        if (!TextUtils.isEmpty(errorMessage)) {
                            fireEvent("vm_event_toast", errorMessage);
                        } else {
                            fireEvent("vm_event_toast", getString(R.string.error_sth_wrong));
                        }
                    }
                });
    }

    private Observable<Response<User>> createRegisterObservable() {
        Observable<Response<User>> registerObservable;
        // Only the phone is encrypted through SecurityManager; the code, gender, age label and
        // mask id are sent as stored on RegisterInfo.
        String encryptPhone = SecurityManager.getInstance()
                .encrypt(getRegisterInfo().phone);
        RegisterInfo registerInfo = getRegisterInfo();
        // RegisterInfo type 1 (a separate field from KEY_TYPE) selects the social endpoint, which
        // adds open type, open id and access token; any other type registers by phone, and both
        // calls pass the same empty strings and zeros.
        if (registerInfo.type == 1) {
            SocialInfo socialInfo = registerInfo.socialInfo;
            registerObservable = ApiClient.getInstance().getApiService()
                    .registerBySocial(encryptPhone, getRegisterInfo().code,
                            getRegisterInfo().gender, getRegisterInfo().ageLabel,
                            getRegisterInfo().maskId, "", "", 0, 0, "",
                            socialInfo.openType, socialInfo.openId, socialInfo.accessToken);
        } else {
            registerObservable = ApiClient.getInstance().getApiService()
                    .registerByPhone(encryptPhone, getRegisterInfo().code,
                            getRegisterInfo().gender, getRegisterInfo().ageLabel,
                            getRegisterInfo().maskId, "", "", 0, 0, "");
        }

        return registerObservable;
    }

    public boolean isFirstMask() {
        return getSelectPos() == 0;
    }

    public boolean isLastMask() {
        // True when the position equals count minus one; with 5 masks that is position 4.
        return getSelectPos() == getMaskCount() - 1;
    }

    public int getSelectPos() {
        return (Integer) getBindingValue(KEY_VIEW_PAGER_POS);
    }

    @SuppressLint("CheckResult")
    private void updatePersonalMask(int id) {
        // Only the mask id is sent; the other arguments are null or zero.
        ApiClient.getInstance().getApiService().updatePersonalAudioStyle(id, null,
                0, 0, null)
                .compose(ResponseTransformers.checkResponse())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) throws Exception {
                        fireEvent("vm_event_request", "vm_request_success");
                        fireEvent(VM_EVENT_UPDATE_MASK_SUCCESS);
                        // Posted on the default EventBus so other subscribers can refresh the
                        // user's info after the mask change.
                        EventBus.getDefault().post(new UpdateUserInfoEvent());
                        fireEvent("vm_event_toast", getString(R.string.update_mask_success));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger2.error(Log.getStackTraceString(throwable));
                        fireEvent("vm_event_request", "vm_request_failure");
                        fireEvent("vm_event_toast", getString(R.string.update_mask_failure));
                    }
                });
    }

    private RegisterInfo getRegisterInfo() {
        return (RegisterInfo) getBindingValue(KEY_REGISTER_INFO);
    }

    private Mask getSelectMask() {
        // The index comes from the bound position, and List.get throws if it is outside the list.
        return mMaskList.get(getSelectPos());
    }

    /**
     * 跳过
     */
    private void clickSkipStat() {
        StatTracker.newControlEvent("mask_choice", "bottom_skip")
                .send2();
    }

    /**
     * 点击下一步
     */
    private void clickNextStat() {
        // Attaches the selected mask id as the qe_mask property.
        StatTracker.newControlEvent("mask_choice", "top_next")
                .setIntProperty("qe_mask",
                        getSelectMask().id)
                .send2();
    }

    /**
     * 注册成功
     */
    private void registerSuccessStat() {
        StatTracker.newCustomEvent("mask_choice", "register_suc")
                .send2();
    }

    /**
     * Initialized as a field, before the constructor body runs, so it exists before any selection
     * can play. The model is typed PlayModel<MaskVoiceInfo>, and this class hands it only
     * MaskVoiceInfo items, which the callbacks' casts depend on.
     */
    private PlayModel<MaskVoiceInfo> mPlayModel = new PlayModel<>("scene_mask_voice", new PlayModel.SimpleCallback() {

        @Override
        public void onPlayableChanged(IPlayable item) {
            onVoicePlay((MaskVoiceInfo) item);
        }

        @Override
        public void onKicked(IPlayable item) {
            onVoiceKicked((MaskVoiceInfo) item);
        }

        @Override
        public void onLoadError(IPlayable item) {
            onVoiceLoadFailed((MaskVoiceInfo) item);
        }

        public void onVoicePlay(MaskVoiceInfo item) {

        }

        public void onVoiceLoadFailed(MaskVoiceInfo item) {

        }

        public void onVoiceKicked(MaskVoiceInfo item) {

        }
    });

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        // Frees the voice player when the owner is destroyed; the base teardown runs first.
        mPlayModel.release();
    }
}
