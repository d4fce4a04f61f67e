/*
 * Shows the About screen: a titled header whose back button finishes the activity, and a version
 * line filled from the setting_version format with the name returned by AppVersionCache.
 */
package com.weltezo.android.module.other.view;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.weltezo.android.R;
import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.util.AppVersionCache;

public class AboutActivity extends WeltezoBaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_about;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getHeaderView().setBackClickListener(this::onBackClicked);
        getHeaderView().setTitle(R.string.title_about);
        // The cached version name fills the placeholder in setting_version.
        getViewDelegate().setText(R.id.tv_version, getString(R.string.setting_version, AppVersionCache.getVersionName(this)));

    }

    private void onBackClicked(View v) {
        finish();
    }
}
