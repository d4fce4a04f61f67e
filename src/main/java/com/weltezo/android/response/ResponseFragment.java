/*
 * Hosts two swipeable pages, the response list at index 0 and the EryouFragment at index 1, under
 * a shared tab bar and a title background. Tab taps move the ViewPager, and page swipes update the
 * selected tab and the title through a page-change listener. On start, the first page shown comes
 * from a chat-notification flag in the activity intent, then from a pending tip in
 * ResponseTipManager, and otherwise defaults to the responses page. Opening from a notification
 * also records a click stat and clears the flag.
 */
package com.weltezo.android.response;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.weltezo.android.R;
import com.weltezo.android.base.WeltezoBaseFragment;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.view.EryouFragment;
import com.weltezo.android.polo.User;
import com.weltezo.android.response.list.ResponseListFragment;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.util.IntentNavigator;
import com.weltezo.android.util.MaskUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.CommonTabContainer;

import java.util.ArrayList;
import java.util.List;

public class ResponseFragment extends WeltezoBaseFragment {
    private CommonTabContainer mTabContainer;
    private ViewPager mViewPager;
    private ImageView mIvAvatar;
    private List<WeltezoBaseFragment> mFragments = new ArrayList<>();
    private TextSwitcher mTvTitleBg;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_response;
    }

    /**
     * Pages are created once with the fragment. The unread-count lambda only dereferences
     * mTabContainer when it fires, so it relies on onViewCreated having run first.
     */
    public ResponseFragment() {
        mFragments.add(new ResponseListFragment());
        EryouFragment eryouFragment = new EryouFragment();
        eryouFragment.setUnreadMessageCountListener(count -> {
            // Sets the red dot on tab 1, the EryouFragment tab.
            mTabContainer.setRedDotCount(1, count);
        });
        mFragments.add(eryouFragment);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIvAvatar = view.findViewById(R.id.iv_avatar);
        User user = UserManager.getInstance().getUser();
        mIvAvatar.setOnClickListener((v) -> IntentNavigator.openUser(getActivity(), user));
        MaskUtils.setMaskImage(mIvAvatar, user);
        mViewPager = view.findViewById(R.id.sl_vp);
        mTabContainer = new CommonTabContainer(view.findViewById(R.id.response_tab),
                R.string.response_tab_title, R.string.chat_tab_title,
                index -> mViewPager.setCurrentItem(index));
        mTvTitleBg = (TextSwitcher)view.findViewById(R.id.tv_title_bg);
        ViewUtils.setupTextSwitcher(mTvTitleBg, ViewUtils.defaultTextCreator);
        PagerAdapter adapter = newFragmentStatePagerAdapter(PagerAdapter.class);
        adapter.setFragments(mFragments);
        // The offscreen limit equals the page count (2), so neither page is destroyed while the
        // user swipes between them.
        mViewPager.setOffscreenPageLimit(mFragments.size());
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mTabContainer.setSelectedTab(position);
                updateTabTitleBg(position);
            }
        });
        // 聊天推送
        if (getActivity().getIntent().getBooleanExtra("extra_from_chat_notif", false)) {
            // Clears the flag and records the stat before the eryou page is selected.
            addNotifClickStat();

            Logger2.debug("Show eryou by notification");
            setCurrentSelect(1);
        } else if(!showPageFromTipSource()){
            // Reached only when there is no notification flag and no tip selected a page.
            Logger2.debug("Show response by default");
            setCurrentSelect(0);
        }
    }

    private void updateTabTitleBg(int index) {
        if (index == 1) {
            mTvTitleBg.setText("FRIENDS");
        } else {
            mTvTitleBg.setText("RESPONSES");
        }
    }

    /**
     * Returns false when called before the view exists or when there is no tip with a non-empty
     * source. Otherwise it selects a page and clears the tip. For example, source "Eryou" matches
     * case-insensitively and selects page 1, while any other source selects page 0.
     */
    public boolean showPageFromTipSource() {
        if (mViewPager == null) {
            return false;
        }

        String source = ResponseTipManager.getInstance().getTipSource();
        if (!ResponseTipManager.getInstance().hasTip() || TextUtils.isEmpty(source)) {
            return false;
        }

        Logger2.debug("Show %s by tip ", source);

        setCurrentSelect(source.equalsIgnoreCase("eryou") ? 1 : 0);
        ResponseTipManager.getInstance().clearTip();

        return true;
    }

    /**
     * Sets pager, tab and title together, because setCurrentItem alone may not trigger
     * onPageSelected when the page is already current.
     */
    private void setCurrentSelect(int index) {
        mViewPager.setCurrentItem(index);
        mTabContainer.setSelectedTab(index);
        updateTabTitleBg(index);
    }

    private void addNotifClickStat() {
        try {
            // Resetting the extra means a later onViewCreated with the same intent will not count
            // the click again or force page 1.
            getActivity().getIntent().putExtra("extra_from_chat_notif", false);
            String msgId = getActivity().getIntent().getStringExtra("extra_from_chat_notif_msgid");
            // 推送点击
            StatTracker.newCustomEvent("outside_page", "msg_click")
                    .setProperty("qe_msg_type", "2")
                    .setProperty("qe_msg_id", msgId == null ? "" : msgId)
                    .send2();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serves pages from a list supplied through setFragments, which must be called before the
     * adapter is set on a ViewPager, because getCount reads the list.
     */
    public static class PagerAdapter extends FragmentStatePagerAdapter {

        private List<WeltezoBaseFragment> listFragment;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setFragments(List<WeltezoBaseFragment> fragments){
            this.listFragment=fragments;
        }

        @Override
        public int getCount() {
            return listFragment.size();
        }

        @Override
        public Fragment getItem(int position) {
            return listFragment.get(position);
        }
    }
}
