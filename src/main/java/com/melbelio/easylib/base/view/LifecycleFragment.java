/*
 * Fragment base that turns the visibility hint, the hidden state and pause/resume into onPageInit,
 * onPageShow and onPageHide callbacks, using four flags that onDetach resets. It can also build
 * pager adapters on the child fragment manager and keep weak references to them. When its own
 * visibility hint changes, it pushes the same hint to each adapter's primary fragment, so nested
 * pages follow their parent. Visibility checks wait until onActivityCreated has set isCreated.
 */
package com.melbelio.easylib.base.view;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LifecycleFragment extends Fragment {
    public static final String TAG = "LifecycleFragment";
    private boolean isCreated = false;
    private boolean isInited = false;
    private boolean isPageShow = false;
    private boolean isPagePause = false;
    /**
     * Weak references keep this list from holding adapters alive; entries are only ever added.
     */
    private List<WeakReference<? extends PagerAdapter>> mFragmentPagerAdapterList;

    public <T extends FragmentPagerAdapter> T newFragmentPagerAdapter(Class<T> cls) {
        return newPagerAdapter(cls);
    }

    public <T extends FragmentStatePagerAdapter> T newFragmentStatePagerAdapter(Class<T> cls) {
        return newPagerAdapter(cls);
    }

    /**
     * Only adapters made through this method are tracked, so hint propagation skips any adapter
     * constructed directly.
     */
    private <T extends PagerAdapter> T newPagerAdapter(Class<T> cls) {
        T pagerAdapter = createAdapter(cls);
        if (pagerAdapter == null) {
            return null;
        }
        if (mFragmentPagerAdapterList == null) {
            mFragmentPagerAdapterList = new ArrayList<>();
        }
        mFragmentPagerAdapterList.add(new WeakReference(pagerAdapter));
        return pagerAdapter;
    }

    private <T extends PagerAdapter> T createAdapter(Class<T> cls) {
        if (!FragmentPagerAdapter.class.isAssignableFrom(cls)
                && !FragmentStatePagerAdapter.class.isAssignableFrom(cls)) {
            return null;
        }

        try {
            // The class needs a public constructor taking a single FragmentManager, and it
            // receives the child manager; any lookup or construction failure becomes a
            // RuntimeException naming the class.
            Constructor<T> c = cls.getConstructor(FragmentManager.class);
            return c.newInstance(getChildFragmentManager());
        } catch (Throwable throwable) {
            throw new RuntimeException("Cannot create an instance of " + cls, throwable);
        }

    }

    /**
     * Reads the adapter's current primary fragment via reflection; null if it cannot be read.
     */
    private Fragment getPrimaryFragmentOfPager(PagerAdapter pager) {
        try {
            Field f = null;
            if (pager instanceof FragmentPagerAdapter) {
                // Each adapter class declares the field itself, and getDeclaredField sees only
                // fields of the named class, so the exact adapter class is chosen.
                f = FragmentPagerAdapter.class.getDeclaredField("mCurrentPrimaryItem");
            } else if (pager instanceof FragmentStatePagerAdapter) {
                f = FragmentStatePagerAdapter.class.getDeclaredField("mCurrentPrimaryItem");
            }
            f.setAccessible(true);
            Object result = f.get(pager);
            return (Fragment) result;
        } catch (Throwable t) {
        }
        return null;
    }

    protected List<Fragment> getFragmentsPassVisibleHint() {
        List<Fragment> fragments = new ArrayList<>();
        if (mFragmentPagerAdapterList == null) {
            return fragments;
        }
        for (WeakReference<? extends PagerAdapter> pagerAdapterRef : mFragmentPagerAdapterList) {
            PagerAdapter pagerAdapter = pagerAdapterRef.get();
            // A cleared reference passes null here, which ends in the catch and gives a null
            // result, so dead adapters are skipped.
            Fragment fragment = getPrimaryFragmentOfPager(pagerAdapter);
            if (fragment != null) {
                fragments.add(fragment);
            }
        }
        return fragments;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isCreated = true;
        final LifecycleFragment self = this;
        // Posted so the check reads the visibility hint when it runs on the view's queue, after
        // isCreated is set.
        getView().post(() -> checkPageState(self.getUserVisibleHint()));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isCreated = false;
        isInited = false;
        isPageShow = false;
        isPagePause = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        checkPageState(!hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Own state is updated first. Propagation needs this fragment to be added, and only
        // children whose hint differs are touched, so a child that is itself a LifecycleFragment
        // repeats this one level down.
        checkPageState(isVisibleToUser);
        if (!isAdded()) {
            return;
        }

        List<Fragment> fragments = getFragmentsPassVisibleHint();
        if (fragments == null) {
            return;
        }

        for (Fragment fragment : fragments) {
            if (!fragment.isAdded()) {
                continue;
            }
            if (fragment.getUserVisibleHint() != isVisibleToUser) {
                fragment.setUserVisibleHint(isVisibleToUser);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isCreated || !isInited) {
            return;
        }

        // Only a page hidden by onPause is re-shown here; one hidden through checkPageState leaves
        // isPagePause false. Example: shown, then paused, then resumed with the hint true gives
        // isPageShow true, then false, then true.
        if (!isPageShow && isPagePause) {
            if (getUserVisibleHint()) {
                isPagePause = false;
                onPageShow();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (!isCreated || !isInited) {
            return;
        }

        if (isPageShow) {
            isPagePause = true;
            onPageHide();
        }
    }

    /**
     * Visible: the first call sets isInited and runs onPageInit, then onPageShow runs if not yet
     * shown. Not visible: onPageHide runs only for an inited, shown page, so repeated calls are
     * no-ops.
     */
    public void checkPageState(boolean isVisibleToUser) {
        //生命周期没有准备好
        if (!isCreated) {
            return;
        }

        if (isVisibleToUser) {
            if (!isInited) {
                isInited = true;
                onPageInit();
            }

            if (!isPageShow) {
                onPageShow();
            }
        } else {
            if (isInited && isPageShow) {
                onPageHide();
            }
        }
    }

    /**
     * Overrides of this or onPageHide must call super, or isPageShow never changes and the guards
     * misfire.
     */
    public void onPageShow() {
        isPageShow = true;
    }

    protected void onPageInit() {

    }

    public void onPageHide() {
        isPageShow = false;
    }

    public boolean isPageShow() {
        // True only when the page flag is set and the framework reports the fragment visible, so a
        // page whose view is detached or hidden reads false.
        return isPageShow && isVisible();
    }

    public boolean isPageInit() {
        return isInited;
    }

    protected void hideSystemUI() {
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        // API 19 and up get immersive sticky mode, older levels the low-profile flag; with no host
        // activity nothing is applied.
        if (Build.VERSION.SDK_INT >= 19) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }

        if (getActivity() != null) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * -1 is returned unless a subclass overrides this.
     */
    public int getTitleById() {
        return -1;
    }

}
