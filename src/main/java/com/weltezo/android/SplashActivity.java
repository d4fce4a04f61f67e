/*
 * Launch screen with two paths. A stored session id and no `key_need_login` argument send the user
 * to the main screen after one second. Otherwise an entrance animation plays and reveals a login
 * button that opens the login screen. Both paths finish this activity after navigating, so it is
 * not left in the back stack.
 */
package com.weltezo.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.stat.PageName;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.IntentNavigator;
import com.weltezo.android.util.MarketChannelUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.widget.ease.Easings;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

@PageName("first_welcome")
public class SplashActivity extends WeltezoBaseActivity implements View.OnClickListener {
    private ImageView sloganView;
    private ImageView waterDropView;
    private ImageView waveMaskView;
    private ImageView waveView;
    private TextView loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher start while this is not the task root means a task already exists; finishing
        // at once avoids stacking another splash on top of it.
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            if (intent != null) {
                final String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                        && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    // Returning here skips view setup for an activity that is already finishing.
                    return;
                }
            }
        }
        sloganView = (ImageView) findViewById(R.id.iv_slogan);
        waterDropView = (ImageView) findViewById(R.id.iv_water_drop);
        waveView = (ImageView) findViewById(R.id.iv_wave);
        loginButton = (TextView) findViewById(R.id.tv_login);
        waveMaskView = (ImageView) findViewById(R.id.iv_wave_mask);
        Drawable d = DrawableUtils.createGradientDrawable(ScreenUtils.dpToPx(20));
        loginButton.setBackground(d);
        loginButton.setOnClickListener(this);
        // `Bundle.getBoolean` yields false when the key is absent, so a plain launch does not
        // force login.
        final boolean needLogin = getArgumentsSafe().getBoolean("key_need_login");
        if (!TextUtils.isEmpty(UserManager.getInstance().getSessionId()) && !needLogin) {
            scheduleJump();
        } else {
            playEntranceAnimation();
        }

    }

    @SuppressLint("CheckResult")
    private void scheduleJump() {
        // Emits once after 1000 ms; the timer waits on an io thread and the result is observed on
        // the main thread, so navigation runs on the UI thread.
        Observable.timer(1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(aLong -> onJumpTimeout(aLong));
    }

    private void onJumpTimeout(Long aLong) throws Exception {
        goToMain();
    }

    private void goToMain() {
        IntentNavigator.openMain(this);
        finish();
    }


    private void playEntranceAnimation() {
        // All four views move up over the same 1000 ms with the same easing. The wave and its mask
        // move by the same 126 dp, so they stay aligned.
        sloganView.animate().translationYBy(-ScreenUtils.dpToPx(77)).scaleX(0.8f).scaleY(0.8f)
                .setDuration(1000).setInterpolator(Easings.CUBIC_OUT).start();
        waveView.animate().translationYBy(-ScreenUtils.dpToPx(126))
                .setDuration(1000).setInterpolator(Easings.CUBIC_OUT).start();
        waveMaskView.animate().translationYBy(-ScreenUtils.dpToPx(126))
                .setDuration(1000).setInterpolator(Easings.CUBIC_OUT).start();
        waterDropView.animate().translationYBy(-ScreenUtils.dpToPx(146))
                .setDuration(1000).setInterpolator(Easings.CUBIC_OUT).start();
        slideUpIn(loginButton, 100);
    }


    private void slideUpIn(View view, long delay) {
        // The view is placed 166 dp below its layout position and then animated up by the same
        // amount, ending exactly at its layout position after the given delay.
        int v = ScreenUtils.dpToPx(166);
        view.setVisibility(View.VISIBLE);
        view.setTranslationY(v);
        view.animate().setStartDelay(delay).translationYBy(-v).setInterpolator(Easings.CUBIC_OUT).setDuration(1000).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_login:
                reportLoginClick();
                IntentNavigator.openLogin(this);
                Log.d("ch", String.format("ch = %s,", MarketChannelUtils.getMarketChannel()));
                // Finishing after starting the login screen keeps the splash out of the back
                // stack.
                finish();
                break;
        }
    }

    private void reportLoginClick() {
        StatTracker.newControlEvent(getPageName(), "bottom_login").send2();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_splash;
    }

    @Override
    protected boolean needsStatusBarPadding() {
        return false;
    }
}
