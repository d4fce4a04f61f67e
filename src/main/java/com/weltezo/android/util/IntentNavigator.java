/*
 * Starts each app screen with an explicit Intent, passing data as extras under string keys that
 * the receiving activity reads by the same names, so the two sides must change together. Three
 * registration launchers each check one validity method of the RegisterInfo they forward. When it
 * is null or fails, they return without starting anything. Most methods call context.startActivity
 * without FLAG_ACTIVITY_NEW_TASK, so they expect an Activity context. Only the main-clear and
 * splash methods set the new-task flags themselves.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import com.weltezo.android.MainActivity;
import com.weltezo.android.SplashActivity;
import com.weltezo.android.discover.detail.ShuoshuoDetailActivity;
import com.weltezo.android.discover.hashtag.HashTagActivity;
import com.weltezo.android.module.other.view.AboutActivity;
import com.weltezo.android.module.other.view.EditUserInfoActivity;
import com.weltezo.android.module.other.view.FeedbackActivity;
import com.weltezo.android.module.other.view.SettingActivity;
import com.weltezo.android.module.other.view.UpdateUserMultiTextActivity;
import com.weltezo.android.module.other.view.UpdateUserSingleTextActivity;
import com.weltezo.android.module.shuoshuo.view.ShuoshuoActivity;
import com.weltezo.android.module.user.view.BirthdaySexActivity;
import com.weltezo.android.module.user.view.LoginActivity;
import com.weltezo.android.module.user.view.RegisterActivity;
import com.weltezo.android.module.user.view.UserActivity;
import com.weltezo.android.module.user.view.UserMaskActivity;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.polo.User;

public class IntentNavigator {

    public static void openMain(Context context) {
        context.startActivity(new Intent(context, MainActivity.class));
    }

    /**
     * The tag travels under "target_tag"; a null tag is still put and reads back as null.
     */
    public static void openMainWithTag(Context context, String tag) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("target_tag", tag);
        context.startActivity(intent);
    }

    public static void openMainClearTop(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TASK takes effect only together with NEW_TASK; combined, they drop every activity
        // in the task so MainActivity becomes the new root and Back cannot return to earlier
        // screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openSplashRelogin(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        // Marks the launch with key_need_login set to true; the flags below then wipe the current
        // task, as in openMainClearTop.
        intent.putExtra("key_need_login", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openLogin(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    public static void openRegister(Context context, RegisterInfo registerInfo) {
        // Returns without starting anything when registerInfo is null or its social info is not
        // valid, so a rejected call gives the caller no feedback.
        if (registerInfo == null || !registerInfo.isSocialInfoValid()) return;

        Intent intent = new Intent(context, RegisterActivity.class);
        intent.putExtra("key_register_info", registerInfo);
        context.startActivity(intent);
    }

    public static void openSetting(Context context) {
        context.startActivity(new Intent(context, SettingActivity.class));
    }

    /**
     * Sends only the numeric id under "key_user_id", while openUser sends a whole User under
     * "key_user"; the two use different keys for the same screen.
     */
    public static void openUserById(Context context, long userId) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("key_user_id", userId);
        context.startActivity(intent);
    }

    public static void openUser(Context context, User user) {
        Intent intent = new Intent(context, UserActivity.class);
        intent.putExtra("key_user", user);
        context.startActivity(intent);
    }

    public static void openHashTag(Context context, ShuoshuoInfo.HashTagInfo hashTagInfo) {
        Intent intent = new Intent(context, HashTagActivity.class);
        intent.putExtra("key_hash_tag_info", hashTagInfo);
        context.startActivity(intent);
    }

    /**
     * Delegates with null options, which selects the plain startActivity branch.
     */
    public static void openShuoshuoDetail(Context context, ShuoshuoInfo shuoshuoInfo, String fromScene) {
        openShuoshuoDetailWithOptions(context, shuoshuoInfo, fromScene, null);
    }

    public static void openShuoshuoDetailWithOptions(Context context, ShuoshuoInfo shuoshuoInfo, String fromScene, ActivityOptionsCompat options) {
        Intent intent = new Intent(context, ShuoshuoDetailActivity.class);
        intent.putExtra("EXTRA_SHUOSHUO_DATA", shuoshuoInfo);
        intent.putExtra("EXTRA_SHUOSHUO_FROM_SCENE", fromScene);
        // With options, ActivityCompat.startActivity passes the options bundle so a transition
        // such as a shared-element animation can run; without them a plain start is used.
        if (options != null) {
            ActivityCompat.startActivity(context, intent, options.toBundle());
        } else {
            context.startActivity(intent);
        }
    }

    public static void openUpdateSingleText(Context context) {
        context.startActivity(new Intent(context, UpdateUserSingleTextActivity.class));
    }

    public static void openUpdateMultiText(Context context) {
        context.startActivity(new Intent(context, UpdateUserMultiTextActivity.class));
    }

    public static void openFeedback(Context context) {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    public static void openAbout(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    public static void openEditUserInfo(Context context) {
        context.startActivity(new Intent(context, EditUserInfoActivity.class));
    }

    /**
     * This step is gated on birthday and gender validity, and it always sends key_type 1, whereas
     * openUserMask lets the caller choose any type.
     */
    public static void openUserMaskForRegister(Context context, RegisterInfo registerInfo) {
        if (registerInfo == null || !registerInfo.isBirthdayAndGenderValid()) return;

        Intent intent = new Intent(context, UserMaskActivity.class);
        intent.putExtra("key_register_info", registerInfo);
        intent.putExtra("key_type", 1);
        context.startActivity(intent);
    }

    public static void openUserMask(Context context, int maskType) {
        Intent intent = new Intent(context, UserMaskActivity.class);
        intent.putExtra("key_type", maskType);
        context.startActivity(intent);
    }

    public static void openBirthdaySex(Context context, RegisterInfo registerInfo) {
        // Only a RegisterInfo whose phone and verify code pass its check reaches
        // BirthdaySexActivity; null or failing input returns silently.
        if (registerInfo == null || !registerInfo.isPhoneAndVerifyCodeValid()) {
            return;
        }

        Intent intent = new Intent(context, BirthdaySexActivity.class);
        intent.putExtra("key_register_info", registerInfo);
        context.startActivity(intent);
    }

    /**
     * Delegates to ShuoshuoActivity.start instead of building the Intent here.
     */
    public static void openShuoshuo(Context context) {
        ShuoshuoActivity.start(context);
    }

}
