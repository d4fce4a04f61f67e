/*
 * Recording screen that holds a public page and a private page in a ScrollControlViewPager, with
 * matching tabs and a title that animates when it changes. Both fragments report recording state
 * through one shared OnRecordActionListener. That listener locks paging, shows or hides the close
 * button, collapses the tab bar, and finishes the screen on exit or publish. Close and back
 * presses first go to the visible fragment, which can consume them. The screen slides up when
 * opened, and finish slides it back down.
 */
package com.weltezo.android.module.shuoshuo.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.au.callevex.PlayCommand;
import com.weltezo.android.R;
import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.base.WeltezoBaseFragment;
import com.weltezo.android.module.shuoshuo.listener.OnRecordActionListener;
import com.weltezo.android.util.IntentNavigator;
import com.weltezo.android.util.ViewHeightAnimator;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.CommonTabContainer;
import com.weltezo.android.widget.ScrollControlViewPager;
import com.weltezo.android.widget.parallaxbacklayout.ParallaxBackHelper;
import com.weltezo.android.widget.parallaxbacklayout.widget.ParallaxBackLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 提交说说 Activity
 */
public class ShuoshuoActivity extends WeltezoBaseActivity {
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_shuoshuo;
    }

    /**
     * Index 0 is the public page and index 1 the private one. This order must match the tab
     * strings and the position checks in the title methods. The adapter holds this same list.
     */
    private List<WeltezoBaseFragment> fragments = new ArrayList<>();


    private ScrollControlViewPager viewPager;


    private CommonTabContainer tabContainer;

    private View tabLayoutContainer;

    private TextSwitcher titleSwitcher;

    private ImageView closeButton;

    public static void start(Context context) {
        Intent intent = new Intent(context, ShuoshuoActivity.class);
        context.startActivity(intent);
        // The transition is overridden only when the caller is an Activity, because
        // overridePendingTransition is an Activity method.
        if (context instanceof Activity) {

            Activity parent = (Activity) context;
            parent.overridePendingTransition(R.anim.slide_in_up, R.anim.anim_shuoshuo_behide_page);
        }
    }

    @Override
    protected boolean needsStatusBarPadding() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();

        // Builds and sends a stop PlayCommand as soon as the screen is created.
        PlayCommand.create("").stop().send();
    }

    @Override
    public void finish() {
        // Every finish path uses this, including the listener's onExit and onPublish, so each exit
        // slides down to pair with the slide-up in start.
        super.finish();
        overridePendingTransition(R.anim.anim_shuoshuo_behide_page, R.anim.slide_out_down);
    }

    private void initViews() {

        tabLayoutContainer = findViewById(R.id.tab_layout_container);
        viewPager = (ScrollControlViewPager) findViewById(R.id.viewpager);
        titleSwitcher = (TextSwitcher) findViewById(R.id.title_desc);
        ViewUtils.setupTextSwitcher(titleSwitcher, ViewUtils.defaultTextCreator);
        // Tab order is public, then private. A tab click only moves the pager, and the page-change
        // listener below then updates the tab and the title.
        tabContainer = new CommonTabContainer(
                findViewById(R.id.tab_layout),
                R.string.shuoshuo_public,
                R.string.shuoshuo_private,
                position -> ShuoshuoActivity.this.switchPage(position));

        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        fragments.add(PublicRecordFragment.newInstance(recordActionListener));
        fragments.add(PrivateRecordFragment.newInstance(recordActionListener));
        adapter.setFragments(fragments);
        // The limit equals the page count (2), so both fragments stay alive while the user
        // switches pages.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(adapter);
        // Swipes and tab clicks both arrive here, so the tab selection and the title always follow
        // the pager.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabContainer.setSelectedTab(position);
                updateTitleForPage(position);
            }
        });
        // ViewPager does not call onPageSelected for its first page, so the tab and title for page
        // 0 are set by hand.
        tabContainer.setSelectedTab(0);
        setInitialTitle(0);

        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(this::onCloseClicked);


        // Turns off the swipe-back edge gesture on this screen; a null result is simply skipped.
        ParallaxBackLayout parallaxBackLayout = ParallaxBackHelper.attach(this, false);
        if (parallaxBackLayout != null) {
            parallaxBackLayout.setEnableGesture(false);
        }
    }

    private void switchPage(int position) {
        viewPager.setCurrentItem(position);
    }

    private void onCloseClicked(View view) {
        // If the visible page is a ShuoshuoRecordBaseFragment and its onExit returns true, the
        // close is consumed. Otherwise the activity finishes.
        WeltezoBaseFragment fragment = fragments.get(viewPager.getCurrentItem());
        if (fragment instanceof ShuoshuoRecordBaseFragment
                && ((ShuoshuoRecordBaseFragment) fragment).onExit()) {
            return;
        }
        finish();
    }

    /**
     * As on the close button, the visible recording fragment gets first say: it asks before a take
     * is dropped.
     */
    @Override
    public void onBackPressed() {
        // No type check is needed here, because every page is a WeltezoBaseFragment.
        if (fragments.get(viewPager.getCurrentItem()).onBackPressed()) return;
        super.onBackPressed();
    }

    private void updateTitleForPage(int position) {
        // Position 1 gets the private text; any other position gets the public text.
        if (position == 1) {
            titleSwitcher.setText(getString(R.string.shuoshuo_record_title_private_desc));
        } else {
            titleSwitcher.setText(getString(R.string.shuoshuo_record_title_public_desc));
        }
    }

    /**
     * The tab-hide animator currently running, kept so that a new hide can cancel it first.
     */
    private Animator slideAnimator;
    /**
     * A field initializer, so it already exists when onCreate passes it to both fragments. Nothing
     * in this class sets canScroll back to true, so once recording is prepared the pager stays
     * locked.
     */
    OnRecordActionListener recordActionListener = new OnRecordActionListener() {
        @Override
        public void onPrepareRecording() {
            viewPager.setCanScroll(false);
            closeButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onStartRecording() {
            // The tab bar collapses and the close button hides only while recording is in
            // progress; stopping shows the button again.
            hideTabLayoutAnimated();
            viewPager.setCanScroll(false);
            closeButton.setVisibility(View.GONE);
        }

        @Override
        public void onStopRecording() {
            viewPager.setCanScroll(false);
            closeButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onExit() {
            finish();
        }

        @Override
        public void onPublish() {
            // Opens the main screen on its discover tab, then closes this one.
            IntentNavigator.openMainWithTag(ShuoshuoActivity.this, "fragment_tag_discover");
            finish();
        }
    };
    private int tabHeight;

    private void hideTabLayoutAnimated() {
        if (tabHeight == 0) {
            tabHeight = tabLayoutContainer.getHeight();
        }
        cancelSlideAnimation();
        // Starts from the container's current height, not the height it had before, so a hide that
        // interrupts another continues from wherever the bar is. The duration argument is 200.
        slideAnimator = ViewHeightAnimator.createHeightAnimator(tabLayoutContainer, tabLayoutContainer.getHeight(), 0, 200);
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Both the end path and the cancel path leave the container GONE, so the bar ends
                // up hidden whether the animation finishes or is cut short.
                tabLayoutContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                tabLayoutContainer.setVisibility(View.GONE);
            }
        });
        slideAnimator.start();
    }


    private void cancelSlideAnimation() {
        // Only an animator that has started is cancelled. Its listeners are removed after cancel,
        // so they still run for that cancel.
        if (slideAnimator != null && slideAnimator.isStarted()) {
            slideAnimator.cancel();
            slideAnimator.removeAllListeners();
        }
    }

    private void setInitialTitle(int selectedTab) {
        if (selectedTab == 0) {
            titleSwitcher.setText(getString(R.string.shuoshuo_record_title_public_desc));
        } else {
            titleSwitcher.setText(getString(R.string.shuoshuo_record_title_private_desc));
        }
    }

    /**
     * Serves the fragment instances it is given instead of creating new ones. setFragments must be
     * called before setAdapter, because getCount reads the list.
     */
    public static class PagerAdapter extends FragmentStatePagerAdapter {

        private List<WeltezoBaseFragment> listFragment;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setFragments(List<WeltezoBaseFragment> listFragment) {
            this.listFragment = listFragment;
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
