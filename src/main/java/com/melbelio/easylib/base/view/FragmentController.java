/*
 * Switches a single container between fragments by tag, hiding the current one and adding or
 * showing the next in one transaction. Fragments are looked up in the FragmentManager first and
 * created through IFragmentProvider only when absent. currentTag records which fragment is shown,
 * and an optional listener hears each hide and show.
 */
package com.melbelio.easylib.base.view;

import android.text.TextUtils;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentController {
    private FragmentManager fragmentManager;
    private IFragmentProvider fragmentProvider;
    @IdRes
    private int containerId;
    private String currentTag;

    private OnFragmentChangeListener listener;

    public FragmentController(@IdRes int containerId, @NonNull FragmentManager manager,
                              @NonNull IFragmentProvider fragmentProvider) {
        // These checks throw despite the @NonNull annotations, since annotations alone do not stop
        // a null at run time.
        if (manager == null) {
            throw new RuntimeException("FragmentManager Should Not Be Null!");
        }

        if (fragmentProvider == null) {
            throw new RuntimeException("FragmentProvider Should Not Be Null!");
        }
        this.containerId = containerId;
        this.fragmentManager = manager;
        this.fragmentProvider = fragmentProvider;
    }

    public void showFragmentByTag(String tag) {
        showFragmentWithTag(findFragment(tag), tag);
    }

    public void showFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        showFragmentWithTag(fragment, getFragmentTag(fragment));
    }

    public void showFragmentWithTag(Fragment fragment, String tag) {
        if (fragment == null || TextUtils.isEmpty(tag)) {
            return;
        }

        // Showing the fragment that is already current does nothing, so no listener calls fire for
        // a repeat.
        Fragment currentShow = fragmentManager.findFragmentByTag(currentTag);
        if (currentShow != fragment) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (currentShow != null && currentShow.isAdded()) {
                transaction.hide(currentShow);
                currentShow.setUserVisibleHint(false);
                notifyFragmentHide(currentShow);
            }
            // currentTag changes before the commit, which is scheduled rather than run at once, so
            // getCurrentFragment may not find a newly added fragment until the transaction
            // executes.
            currentTag = tag;

            // A new fragment is added under the tag and gets no visibility-hint call here; an
            // already added one is shown and its hint is set to true.
            if (!fragment.isAdded()) {
                transaction.add(containerId, fragment, tag)
                        .commit();
            } else {
                transaction.show(fragment)
                        .commit();
                fragment.setUserVisibleHint(true);
            }
            notifyFragmentShow(fragment);
        }

    }

    public Fragment getCurrentFragment() {
        if (!TextUtils.isEmpty(currentTag)) {
            return fragmentManager.findFragmentByTag(currentTag);
        }
        return null;
    }

    public String getCurrentTag() {
        return currentTag;
    }

    private String getFragmentTag(Fragment fragment) {
        String tag = fragment.getTag();
        // Example: a fragment added without a tag resolves to its fully qualified class name, so
        // two instances of one class share a tag.
        return TextUtils.isEmpty(tag) ? fragment.getClass().getName() : tag;
    }

    public Fragment findFragment(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return null;
        }

        Fragment result = fragmentManager.findFragmentByTag(tag);
        if (result == null) {
            // The provider is asked only when the manager has no match; it may return null, which
            // showFragmentWithTag then ignores.
            result = fragmentProvider.getItem(tag);
        }
        return result;
    }

    public void setOnFragmentChangeListener(OnFragmentChangeListener listener) {
        this.listener = listener;
    }

    private void notifyFragmentHide(Fragment fragment) {
        if (listener != null) {
            listener.onFragmentHide(fragment);
        }
    }

    private void notifyFragmentShow(Fragment fragment) {
        if (listener != null) {
            listener.onFragmentShow(fragment);
        }
    }

    public interface OnFragmentChangeListener {
        void onFragmentHide(Fragment fragment);

        void onFragmentShow(Fragment fragment);
    }

    public interface IFragmentProvider {
        Fragment getItem(String tag);
    }
}
