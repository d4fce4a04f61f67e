/*
 * Hosts a user profile page and adds a settings entry only when the profile belongs to the
 * signed-in user. The profile is identified by a full user object when one is passed, otherwise by
 * a bare user id. The same choice decides which fragment factory is used, so the fragment receives
 * whichever form the activity got. Settings taps are tracked before the settings screen opens.
 */
package com.weltezo.android.module.user.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.weltezo.android.R;
import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.User;
import com.weltezo.android.stat.PageName;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.util.IntentNavigator;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBack;

@PageName(value = "user_page")
@ParallaxBack(edgeMode = ParallaxBack.EdgeMode.EDGE)
public class UserActivity extends WeltezoBaseActivity {

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_user;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        getHeaderView().setBackClickListener(this::onBackClick);


        User user = getArgumentsSafe().getParcelable("key_user");

        // Stays 0 when neither argument is present, since 0 is what a Bundle returns for a missing
        // long.
        long userId = 0;

        if (user != null) {
            userId = user.userId;
        } else {
            userId = getArgumentsSafe().getLong("key_user_id");
        }


        // The settings icon and its click handler are installed only on the signed-in user's own
        // profile.
        if (UserManager
            .getInstance().isCurrentUserId(userId)) {
            getHeaderView().setEndImageVisibility(View.VISIBLE);
            getHeaderView().setEndImageResource(R.drawable.icon_settings);
            getHeaderView().setOnEndClickListener(this::onSettingsClick);
        }


        UserFragment userFragment = (user != null) ? UserFragment.newInstance(
            user) :
            UserFragment.newInstance(userId);

        // The profile fragment goes into the layout's fragment container under a fixed tag.
        getSupportFragmentManager().beginTransaction()
            .add(R.id.fragment_container, userFragment,
                "tag_user_fragment")
            .commit();

    }


    private void onBackClick(final View view) {
        finish();
    }

    private void onSettingsClick(final View view) {

        trackSettingsClick();
        //跳转设置
        IntentNavigator.openSetting(this);
    }

    @Override
    public void parseIntent(Intent intent) {
        // Adds only a debug log on top of the base parsing.
        super.parseIntent(intent);
        Logger2.debug("onHandleNewIntent");
    }

    private void trackSettingsClick() {

        // Records the settings tap as a control event on this page.
        StatTracker.newControlEvent(getPageName(), "top_set").send2();
    }


}
