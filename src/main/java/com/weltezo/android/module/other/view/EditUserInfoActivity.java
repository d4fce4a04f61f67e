/*
 * Shows the profile editing menu: a titled header whose back button finishes the activity, and
 * three rows that each open a separate editor through IntentNavigator. The activity registers
 * itself as the click listener for all three rows and routes taps by view id in onClick.
 */
package com.weltezo.android.module.other.view;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.weltezo.android.R;
import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.util.IntentNavigator;

public class EditUserInfoActivity extends WeltezoBaseActivity implements View.OnClickListener {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_user_info;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getHeaderView().setBackClickListener(this::onBackClicked);
        getHeaderView().setTitle(R.string.title_activity_edit_user);
        findViewById(R.id.layout_nickname).setOnClickListener(this);
        findViewById(R.id.layout_mask).setOnClickListener(this);
        findViewById(R.id.layout_desc).setOnClickListener(this);

    }

    private void onBackClicked(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Ids other than the three registered rows fall through with no action.
        switch (v.getId()) {
            case R.id.layout_nickname:
                IntentNavigator.openUpdateSingleText(this);
                break;
            case R.id.layout_mask:
                IntentNavigator.openUserMask(this, 2);
                break;
            case R.id.layout_desc:
                IntentNavigator.openUpdateMultiText(this);
                break;
        }
    }


}
