/*
 * Connects a VMList to an AbsListView, RecyclerView or ViewPager. It creates the BindableAdapter
 * that matches the view, attaches the list and installs the adapter on the view. Later it finds
 * that installed adapter again to set per-item view binders. The single instance is created lazily
 * through a holder class the first time instance() is called.
 */
package com.au.vm.utils;

import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.au.vm.VMList;
import com.au.vm.view.utils.BindableAdapter;
import com.au.vm.view.utils.ItemBinder;
import com.au.vm.view.utils.VMListAdapter;
import com.au.vm.view.utils.VMListPagerAdapter;
import com.au.vm.view.utils.VMListRecyclerAdapter;

/**
 * Usage
 *  XXXList xxxList = new XXXList();
 *  GroupViewBinder.instance().bind(xxxList, listView);
 */
public class GroupViewBinder {
    private GroupViewBinder() {
    }

    /**
     * Chooses the adapter by view kind, and only the RecyclerView adapter receives the view
     * itself; any other ViewGroup yields null.
     */
    protected BindableAdapter createAdapter(ViewGroup viewGroup) {
        if (viewGroup instanceof AbsListView) {
            return new VMListAdapter();
        } else if (viewGroup instanceof RecyclerView) {
            return new VMListRecyclerAdapter<>((RecyclerView)viewGroup);
        } else if (viewGroup instanceof ViewPager) {
            return new VMListPagerAdapter();
        } else {
            return null;
        }
    }

    /**
     * Returns null without touching the view when no adapter fits, and attach runs before
     * setAdapter, so the adapter holds the list when the view receives it.
     */
    public BindableAdapter bind(VMList list, ViewGroup viewGroup) {
        BindableAdapter adapter = createAdapter(viewGroup);
        if (adapter == null) {
            return null;
        }

        adapter.attach(list);

        // Each cast relies on createAdapter having produced the adapter type for the same view
        // kind tested here.
        if (viewGroup instanceof AbsListView) {
            ((AdapterView)viewGroup).setAdapter((BaseAdapter) adapter);
        } else if (viewGroup instanceof RecyclerView) {
            ((RecyclerView)viewGroup).setAdapter((RecyclerView.Adapter) adapter);
        } else if (viewGroup instanceof ViewPager) {
            ((ViewPager)viewGroup).setAdapter((PagerAdapter) adapter);
        } else {
            return null;
        }

        return adapter;
    }

    /**
     * Returns the view's current adapter only if it is a BindableAdapter; a view with a foreign
     * adapter or no adapter yields null.
     */
    private BindableAdapter getAdapter(ViewGroup viewGroup) {
        BindableAdapter findedAdapter = null;
        if (viewGroup instanceof AbsListView) {
            ListAdapter adapter = ((AbsListView) viewGroup).getAdapter();
            if (adapter instanceof BindableAdapter) {
                findedAdapter = (BindableAdapter) adapter;
            }
        } else if (viewGroup instanceof RecyclerView) {
            RecyclerView.Adapter adapter = ((RecyclerView) viewGroup).getAdapter();
            if (adapter instanceof BindableAdapter) {
                findedAdapter = (BindableAdapter) adapter;
            }

        } else if (viewGroup instanceof ViewPager) {
            PagerAdapter adapter = ((ViewPager) viewGroup).getAdapter();
            if (adapter instanceof BindableAdapter) {
                findedAdapter = (BindableAdapter) adapter;
            }
        }

        return findedAdapter;
    }

    /**
     * Returns false when no BindableAdapter is installed, for instance before bind; otherwise it
     * returns the adapter's own result.
     */
    public boolean setItemViewBinder(ViewGroup viewGroup, int pos, int type, ItemBinder viewBinder) {
        BindableAdapter bindableAdapter = getAdapter(viewGroup);
        if (bindableAdapter != null) {
            return bindableAdapter.setItemViewBinder(pos, type, viewBinder);
        } else {
            return false;
        }
    }

    /**
     * Holder idiom: the class loader creates INSTANCE on first access to InstanceHolder, with no
     * explicit locking.
     */
    private static class InstanceHolder {
        private static GroupViewBinder INSTANCE = new GroupViewBinder();
    }

    public static GroupViewBinder instance() {
        return InstanceHolder.INSTANCE;
    }
}
