/*
 * Builds the settings screen: rows for profile editing, about and help, a copyable contact group,
 * user agreement and privacy links, the app version, and logout. Every row routes through onClick
 * by view id. A debug row that opens TestActivity is shown and clickable only when
 * AppContext.isRelease() is false. Logout asks for confirmation and calls the server; only on
 * success does it open the relogin splash and clear the local user.
 */
package com.weltezo.android.module.other.view;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.Response;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.other.constant.LegalUrls;
import com.weltezo.android.module.test.TestActivity;
import com.weltezo.android.util.AppVersionCache;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.IntentNavigator;
import com.weltezo.android.util.RandomStringUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ToastUtils;
import com.melbelio.easylib.util.RxLifecycleUtils;

import io.reactivex.functions.Consumer;

public class SettingActivity extends WeltezoBaseActivity implements View.OnClickListener {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getHeaderView().setTitle(R.string.tile_activity_setting);
        getHeaderView().setBackClickListener(this::onBackClicked);
        int color = androidx.core.content.ContextCompat.getColor(AppContext.getContext(), R.color.colorGray);
        findViewById(R.id.tv_login_out).setBackground(DrawableUtils.createSolidDrawable(color, ScreenUtils.dpToPx(20)));
        // In release builds the debug row is hidden and never gets a click listener.
        if (!AppContext.isRelease()) {
            findViewById(R.id.layout_debug).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_debug).setOnClickListener(this);
        } else {
            findViewById(R.id.layout_debug).setVisibility(View.GONE);
        }
        // Each legal label becomes one link that opens its LegalUrls address in WebViewActivity,
        // with the label as title.
        setLinkText((TextView) findViewById(R.id.tv_user_agreement), getString(R.string.setting_user_agreement), LegalUrls.USER_SLA_URL);
        setLinkText((TextView) findViewById(R.id.tv_privacy_policy), getString(R.string.setting_privacy_policy), LegalUrls.PRIVACY_URL);
        getViewDelegate().setText(R.id.tv_version, getString(R.string.setting_version, AppVersionCache.getVersionName(this)));
        // The same setting_qq_group string is shown here and copied to the clipboard when the row
        // is tapped.
        getViewDelegate().setText(R.id.tv_contact_qq, getString(R.string.setting_contact_qq, getQqGroupName()));
        findViewById(R.id.layout_edit_user_info).setOnClickListener(this);
        findViewById(R.id.layout_about).setOnClickListener(this);
        findViewById(R.id.layout_help).setOnClickListener(this);
        findViewById(R.id.tv_login_out).setOnClickListener(this);
        findViewById(R.id.tv_contact_qq).setOnClickListener(this);
    }

    /**
     * Supplies the group text shown in the contact line.
     */
    private String getQqGroupName() {
        return getString(R.string.setting_qq_group);
    }

    private void onBackClicked(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_edit_user_info:
                IntentNavigator.openEditUserInfo(this);
                break;
            case R.id.layout_about:
                IntentNavigator.openAbout(this);
                break;
            case R.id.layout_help:
                // The help row opens the feedback screen.
                IntentNavigator.openFeedback(this);
                break;
            case R.id.tv_contact_qq:
                RandomStringUtils.copyToClipboard(this, getString(R.string.setting_qq_group));
                ToastUtils.showToast("QQ群号已复制至粘贴板");
                break;
            case R.id.layout_debug:
                TestActivity.start(this);
                break;
            case R.id.tv_login_out:
                showLogoutDialog();
                break;
        }
    }

    private void setLinkText(TextView textView, String text, String url) {
        SpannableString spannableString = new SpannableString(text);
        // The span runs from 0 to the text length, so a tap anywhere on the label opens the page.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebViewActivity.start(SettingActivity.this, text, url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // super applies the standard link paint, underline included, and the color set
                // next replaces only the link color.
                super.updateDrawState(ds);
                ds.setColor(androidx.core.content.ContextCompat.getColor(AppContext.getContext(), R.color.textColorSecondary_30));
            }
        }, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 使TextView能显示超链接，并能响应链接点击事件
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight hides the tint LinkMovementMethod would otherwise paint on the
        // pressed span.
        textView.setHighlightColor(Color.TRANSPARENT);
        textView.setText(spannableString);

    }


    @SuppressLint("CheckResult")
    private void logout2() {
        // The loading dialog is shown before the request and dismissed on both success and
        // failure.
        androidx.appcompat.app.AlertDialog dialog = DialogUtils.showLoadingDialog(this);
        ApiClient.getInstance().getApiService().logout()
                .compose(ResponseTransformers.checkResponse())
                .compose(RxLifecycleUtils.bindLifecycleUntilEvent(this, Lifecycle.Event.ON_DESTROY))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response>() {
                    @Override
                    public void accept(Response response) throws Exception {
                        onLogoutSuccess(response);
                    }

                    private void onLogoutSuccess(Response response) throws Exception {
                        DialogUtils.dismissDialog(dialog);
                        // The relogin screen is opened before UserManager clears the local user,
                        // and local state is cleared only after the server accepted the logout.
                        IntentNavigator.openSplashRelogin(SettingActivity.this);
                        UserManager.getInstance().logout();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        onLogoutError(e);
                    }

                    private void onLogoutError(Throwable e) throws Exception {
                        // A failed logout only closes the dialog: the user stays logged in and no
                        // message is shown.
                        DialogUtils.dismissDialog(dialog);
                    }
                });
    }

    private void showLogoutDialog() {
        DialogUtils.createCommonDialog(this)
                .setMessage(R.string.logout_dialog_title)
                .setTips(R.string.common_confirm)
                .setPositiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button is wired, and it starts the logout request.
                        logout2();
                    }
                }).build().show();
    }
}
