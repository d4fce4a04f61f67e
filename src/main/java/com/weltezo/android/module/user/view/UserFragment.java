/*
 * Shows a user's profile header and a pager of their posts, keeping a tab strip, the pager and a
 * title line in step. The user arrives as either a full object or an id. The id is always bound
 * into the view model, and the nickname, description and avatar bindings start from the object's
 * values only when it exists. The owner's own profile gets a second, private list, visible tabs
 * and title, and a padded pager. Tab taps move the pager, and swipes select the tab and switch the
 * title text.
 */
package com.weltezo.android.module.user.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.uc.android.lib.valuebinding.binding.ViewBindings;

import com.weltezo.android.R;
import com.weltezo.android.base.WeltezoBaseFragment;
import com.weltezo.android.valuebinding.UserAvatarBinding;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.user.viewmodel.UserViewModel;
import com.weltezo.android.polo.User;
import com.weltezo.android.stat.PageName;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.StringUtils;
import com.weltezo.android.widget.CommonTabContainer;

import java.util.ArrayList;
import java.util.List;

@PageName(value = "personal_space")
public class UserFragment extends WeltezoBaseFragment<UserViewModel> {

    private TextView mTvNickname;
    private TextView mTvDesc;
    private View mTabLayout;
    private TextSwitcher mTitleBg;


    private ViewPager mViewPager;
    private ImageView mIvAvatar;


    /**
     * Pages for the pager. The adapter holds this same list, not a copy.
     */
    private List<WeltezoBaseFragment> mFragments = new ArrayList<>();

    private CommonTabContainer mTabContainer;

    /**
     * Id-only variant. No profile fields are available to bind up front.
     */
    public static UserFragment newInstance(long userId) {
        UserFragment fragment = new UserFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("key_user_id", userId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Passes the whole user so its nickname, description and avatar can be bound straight away.
     */
    public static UserFragment newInstance(User user) {
        UserFragment fragment = new UserFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_user", user);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        mTvNickname = view.findViewById(R.id.tv_nickname);
        mTvDesc = view.findViewById(R.id.tv_desc);
        mTabLayout = view.findViewById(R.id.tab_layout);

        // The listener reads mViewPager only when a tab changes, which is why it can be created
        // before that field is assigned below. No tab change may happen before then.
        mTabContainer = new CommonTabContainer(mTabLayout, R.string.user_shuoshuo_tab_public,
            R.string.user_shuoshuo_tab_private, new CommonTabContainer.OnPageChangeListener() {
            @Override
            public void onChanged(int newPos) {
                mViewPager.setCurrentItem(newPos);
            }
        });


        mViewPager = view.findViewById(R.id.view_pager);

        mIvAvatar = view.findViewById(R.id.iv_avatar);

        mTitleBg = view.findViewById(R.id.tv_title_bg);

        // Prepares the switcher with the shared default text creator so updateTabTitleBg can set
        // its text.
        ViewUtils.setupTextSwitcher(mTitleBg, ViewUtils.defaultTextCreator);


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        User user = getArgumentsSafe().getParcelable("key_user");

        // Stays 0 only when neither argument is set, since Bundle.getLong defaults to 0.
        long userId = 0;

        if (user != null) {
            userId = user.userId;
        } else {
            userId = getArgumentsSafe().getLong("key_user_id");
        }

        // Bound in both branches and before loadUserInfo runs.
        vm().bind("key_user_id", userId);


        if (user != null) {

            // With a user object, the bindings start from its values. The nickname falls back to
            // an empty string when null.
            vm()
                .bind(
                    "KEY_NICK_NAME",
                    StringUtils.orEmpty(user.nickName),
                    ViewBindings.bind
                        (mTvNickname));

            vm()
                .bind(
                    "key_desc",
                    user.getDesc(),
                    ViewBindings.bind
                        (mTvDesc));


            vm().bind("key_avatar",
                user,
                new UserAvatarBinding(mIvAvatar));

        } else {
            // Without a user object, the same keys are bound to the views with no starting value
            // from here.
            vm().bind("KEY_NICK_NAME",
                ViewBindings.bind
                    (mTvNickname));

            vm().bind("key_desc",
                ViewBindings.bind
                    (mTvDesc));

            vm().bind("key_avatar",
                new UserAvatarBinding(mIvAvatar));
        }


        setUIStateByUserId(userId);

        // Type 1 is always added and type 2 only for the signed-in user, so the pager has one page
        // for other users and two for the owner.
        mFragments.add(
            UserShuoshuoListFragment.newInstance(userId, 1, "user_page"));

        if (UserManager.getInstance().isCurrentUserId(userId)) {
            mFragments.add(
                UserShuoshuoListFragment.newInstance(userId, 2, "user_page"));

        }

        // Keeps every page attached, one or two here, so switching tabs does not rebuild a list.
        mViewPager.setOffscreenPageLimit(mFragments.size());

        UserFragmentPageAdapter mAdapter = newFragmentPagerAdapter(UserFragmentPageAdapter.class);
        mAdapter.setFragments(mFragments);

        mViewPager.setAdapter(mAdapter);


        // Swipes update the tab selection and title text, mirroring the tab listener that moves
        // the pager.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                mTabContainer.setSelectedTab(position);

                updateTabTitleBg(position);

            }
        });

        vm().loadUserInfo(false);

        // The first tab and title are set explicitly, because ViewPager does not call
        // onPageSelected for the initial page.
        mTabContainer.setSelectedTab(0);

        updateTabTitleBg(0);
    }


    /**
     * Position 1 is the private list, which exists only for the owner. Any other position shows
     * the public title, so swiping to page 1 shows the private description.
     */
    private void updateTabTitleBg(int position) {
        if (position == 1) {
            mTitleBg.setText(getString(R.string.shuoshuo_record_title_private_desc));
        } else {
            mTitleBg.setText(getString(R.string.shuoshuo_record_title_public_desc));
        }
    }


    /**
     * Own profile: tabs and title visible, plus a 20dp top padding on the pager. Anyone else: both
     * hidden and no padding.
     */
    private void setUIStateByUserId(long userId) {

        if (UserManager
            .getInstance().isCurrentUserId(userId)) {
            mTabLayout.setVisibility(View.VISIBLE);
            mTitleBg.setVisibility(View.VISIBLE);
            mViewPager.setPadding(0, ScreenUtils.dpToPx(20.0F), 0, 0);
        } else {
            mTabLayout.setVisibility(View.GONE);
            mTitleBg.setVisibility(View.GONE);
            mViewPager.setPadding(0, 0, 0, 0);
        }
    }

    @Override
    public void onErrorClick(View v) {
        super.onErrorClick(v);
        // Retries the profile load after the error view is tapped.
        vm().loadUserInfo(false);
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.fragment_me;
    }


    /**
     * Serves pages from the list given to setFragments. That call must come before the adapter is
     * attached, since getCount reads the list.
     */
    public static class UserFragmentPageAdapter extends FragmentPagerAdapter {

        private List<WeltezoBaseFragment> mFragmentList;

        public UserFragmentPageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void setFragments(List<WeltezoBaseFragment> fragmentList) {
            mFragmentList = fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same pre-built instances instead of creating new ones.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }
    }
}
