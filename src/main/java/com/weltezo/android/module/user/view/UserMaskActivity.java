/*
 * Shows a gender-filtered set of masks in a ViewPager, with previous and next arrow images whose
 * opacity tracks whether the current mask is the first or the last. onCreate runs three steps in
 * order: it finds the views, then registers the pager-position binding, the click events and the
 * event handlers with the UserMaskViewModel, and then loads the arguments and shows the default
 * mask. Events coming back decide what happens next. Login finishes this screen and opens the main
 * page, a mask selection refreshes the arrows, a successful audio update finishes the screen, and
 * a toast event shows its text.
 */
package com.weltezo.android.module.user.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.event.wrapper.ViewEventWrappers;

import com.weltezo.android.R;
import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.user.adapter.MaskAdapter;
import com.weltezo.android.module.user.viewmodel.UserMaskViewModel;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.stat.PageName;
import com.weltezo.android.util.IntentNavigator;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.valuebinding.ViewPagerIndexBinding;
import com.weltezo.android.valuebinding.event.HeaderViewEventWrapper;
import com.weltezo.android.view.LoadingDialogBinder;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;

/**
 * The class registers itself with ParallaxBackHelper once, in the static block, when the class is
 * loaded rather than for each instance.
 */
@PageName(value = "mask_choice")
public class UserMaskActivity extends WeltezoBaseActivity<UserMaskViewModel> {
    private ViewPager viewPager;
    private ImageView nextButton;
    private ImageView prevButton;
    private MaskAdapter maskAdapter;

    static {
        ParallaxBackHelper.getInstance().register(UserMaskActivity.class);
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_user_voice;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews must run first because bindViewEvents passes viewPager, prevButton and
        // nextButton. bindData runs last, so the pager binding and the select-mask handler are
        // already registered when showDefaultMask runs.
        initViews();
        bindViewEvents();
        bindData();
    }

    private void initViews() {
        getViewDelegate().showContent();
        new LoadingDialogBinder(vm(), this).bindEvents();
        nextButton = findViewById(R.id.iv_next);
        prevButton = findViewById(R.id.iv_prev);
        viewPager = findViewById(R.id.view_pager);

        getHeaderView().setBackClickListener(this::onBackClick);
        getHeaderView().setTitle(R.string.title_activity_register_step3);
        getHeaderView().setEndTextVisibility(View.VISIBLE);
        getHeaderView().setEndText(R.string.header_end_text_next_step);

        // The starting state matches the first mask: at 0.03 the previous arrow is nearly
        // invisible and the next arrow is fully opaque. refreshNavButtons recomputes both after
        // each selection.
        prevButton.setAlpha(0.03f);
        nextButton.setAlpha(1f);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void bindData() {
        // The parcelable may be null when the key is absent, and getInt returns 0 for a missing
        // "key_type". Either case sends the gender choice to the logged-in user's gender.
        RegisterInfo registerInfo = (RegisterInfo) getArgumentsSafe().getParcelable("key_register_info");
        vm().bind("key_register_info", registerInfo);
        int type = getArgumentsSafe().getInt("key_type");
        vm().bind("key_type", type);
        // Only type 1 with a registration record uses the gender being registered. For example,
        // type 0, or type 1 with a null record, both use UserManager's current user.
        if (type == 1 && registerInfo != null) {
            vm().setGenderMask(registerInfo.gender);
        } else {
            vm().setGenderMask(UserManager.getInstance().getUser().gender);
        }

        // The adapter is created after the gender mask is set, and showDefaultMask is called only
        // after the adapter is attached to the pager.
        maskAdapter = new MaskAdapter(this, vm().getMaskList());
        viewPager.setAdapter(maskAdapter);
        vm().showDefaultMask();
    }

    private void bindViewEvents() {
        // The header's events, including the "next step" end text set in initViews, are routed
        // under the register event key.
        vm().bindViewEvent("vm_view_event_register", getHeaderView(), new HeaderViewEventWrapper());
        // Binds the pager's current index under "key_view_pager_pos", so the value bound there and
        // the displayed page stay linked.
        vm().bind("key_view_pager_pos", new ViewPagerIndexBinding(viewPager));
        vm().bindViewEvent("view_event_prev_mask", prevButton, ViewEventWrappers.CLICK);
        vm().bindViewEvent("view_event_next_mask", nextButton, ViewEventWrappers.CLICK);
        vm().bindVmEventHandler("vm_event_login", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                // Closes this screen first, then opens the main page with this activity as the
                // starting context.
                finish();
                IntentNavigator.openMain(UserMaskActivity.this);
            }
        });
        vm().bindVmEventHandler("vm_event_select_mask", this::onSelectMask);
        vm().bindVmEventHandler("vm_event_update_audio_success", this::onUpdateAudioSuccess);
        vm().bindVmEventHandler("vm_event_stop_record", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                // Only logs; the stop-record event changes nothing on screen.
                Logger2.log("UserMaskViewModel VM_EVENT_STOP_RECORD");
            }
        });
        vm().bindVmEventHandler("vm_event_toast", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                // The payload is cast to String, so any other payload type throws
                // ClassCastException here.
                showToast((String) data);
            }

            public void showToast(String errorMsg) {
                ToastUtils.showToast(errorMsg);
            }
        });
    }

    private void onSelectMask(Object data) {
        refreshNavButtons();
    }

    private void onUpdateAudioSuccess(Object data) {
        finish();
    }

    private void refreshNavButtons() {
        // Each arrow is dimmed to 0.03 at its end of the list and is otherwise fully opaque. With
        // a single mask, both arrows end up at 0.03.
        if (vm().isFirstMask()) {
            prevButton.setAlpha(0.03f);
        } else {
            prevButton.setAlpha(1f);
        }
        if (vm().isLastMask()) {
            nextButton.setAlpha(0.03f);
        } else {
            nextButton.setAlpha(1f);
        }
    }
}
