/*
 * Shows the posts for one hashtag. The activity reads a hash tag from its intent extras and
 * finishes at once if there is none. Otherwise it sets the header title and back button, then adds
 * an embedded fragment that gets the same extras. The fragment takes the hash tag out again and
 * gives it to its view model before the base discover fragment's view setup runs, so the view
 * model knows which tag to page through.
 */
package com.weltezo.android.discover.hashtag;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltezo.android.R;
import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.discover.DiscoverFragment;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.stat.PageName;
import com.weltezo.android.widget.WeltezoHeaderView;
import com.melbelio.easylib.util.ViewModelUtils;

@PageName("topic_detail")
public class HashTagActivity extends WeltezoBaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getIntent().getExtras();
        ShuoshuoInfo.HashTagInfo hashTag = args.getParcelable("key_hash_tag_info");
        // With no hash tag there is nothing to show, so the screen closes; return skips adding the
        // fragment after finish.
        if (hashTag == null) {
            finish();
            return;
        }

        // An empty or null name leaves the layout's own title in place; a name of "travel" gives
        // the title "# travel".
        if (!TextUtils.isEmpty(hashTag.name)) {
            getHeaderView().setTitle("# " + hashTag.name);
        }

        getHeaderView().setBackClickListener(this::onBackClicked);

        HashTagFragment fragment = new HashTagFragment();
        // The fragment gets the activity's own extras bundle, so it finds the hash tag under the
        // same key.
        fragment.setArguments(args);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
    }


    private void onBackClicked(View v) {
        finish();
    }

    @Override
    protected WeltezoHeaderView getHeaderView() {
        // Looked up by id on every call rather than cached.
        return findViewById(R.id.header_view);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_hashtag;
    }

    @Override
    protected boolean needsStatusBarPadding() {
        return false;
    }


    public static class HashTagFragment extends DiscoverFragment<HashTagViewModel> {

        @Override
        protected HashTagViewModel createViewModel() {
            return ViewModelUtils.getViewModelProvider(this).get(HashTagViewModel.class);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            Bundle args = getArgumentsSafe();
            ShuoshuoInfo.HashTagInfo hashTag = args.getParcelable("key_hash_tag_info");
            // Set before super.onViewCreated so the view model holds the tag before the base
            // class's setup runs; without a tag the view model keeps whatever it held before.
            if (hashTag != null) {
                vm().setHashTagInfo(hashTag);
            }
            super.onViewCreated(view, savedInstanceState);
        }

        @Override
        protected boolean enableTitle() {
            return false;
        }
    }
}
