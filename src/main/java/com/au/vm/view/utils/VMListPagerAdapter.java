/*
 * Backs a ViewPager with an observable VMList. attach registers a watcher that refreshes when
 * bound and on every change, and that tells every tracked page holder to unbind when the watcher
 * is unbound. instantiateItem looks up the creator for the item's viewType, inflates the page,
 * binds a PagerViewHolder to the item, records the holder in a view-to-holder map and adds the
 * view to the container. The view itself serves as the page key, which isViewFromObject compares
 * by identity. Binders are registered per viewType through setItemViewBinder, and holders reach
 * them through getItemBinder.
 */
package com.au.vm.view.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.au.pritera.collection.ListChange;
import com.au.beldelix.app.Assert;
import com.au.vm.VMList;
import com.au.vm.utils.FromUI;

import java.util.HashMap;
import java.util.Map;

public class VMListPagerAdapter<T extends ObservableItem<T>> extends PagerAdapter implements BindableAdapter<T> {

    private VMList<T> mData;
    private Map<Integer, BaseItemViewHolder.ItemViewCreator> mItemViewCreators = new HashMap<Integer, BaseItemViewHolder.ItemViewCreator>();
    private Map<Integer, ItemBinder> mItemViewBinders = new HashMap<>();
    /**
     * Page views mapped to their holders; instantiateItem adds the entries, and they are dropped
     * only all at once, when the watcher is unbound.
     */
    private Map<View, PagerViewHolder<T>> mViewHolderMap = new HashMap<>();
    private ItemPropertyManager mPropertyManager = new ItemPropertyManager();

    private FromUI.WatchVMList<T> mListWatcher=createWatcher();

    protected FromUI.WatchVMList<T> createWatcher(){
        return new FromUI.WatchVMList<T>() {
            @Override
            public void onBind(VMList<T> list) {
                notifyDataSetChanged();
            }

            @Override
            public void onUnbind(VMList<T> list) {
                // Each tracked holder is told to unbind before the map is emptied.
                for (Map.Entry<View, PagerViewHolder<T>> entry : mViewHolderMap.entrySet()) {
                    entry.getValue().unbindAll();
                }

                mViewHolderMap.clear();
            }

            @Override
            public void onChanged(VMList<T> receiver, ListChange<T> change) {
                // every kind of change refreshes all pages
                change.getType();
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getCount() {
        return mData != null ? mData.size() : 0;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Position indexes straight into the attached list.
        int viewType = mData.get(position).getViewType();

        BaseItemViewHolder.ItemViewCreator itemViewCreator = mItemViewCreators.get(viewType);

        if (itemViewCreator == null) {
            Assert.assertTrueWithMessage(false, "Couldn't find creator of viewType:" + viewType + ", creators count:" + mItemViewCreators.size());
            return null;
        }

        View itemView = itemViewCreator.create(container.getContext(), container);
        PagerViewHolder<T> viewHolder = new PagerViewHolder<>(viewType,itemView, this);

        // The page is bound before its view joins the container, so it is already filled when
        // first added.
        viewHolder.bind(mData.get(position),position);

        mViewHolderMap.put(itemView,viewHolder);

        container.addView(itemView);

        // The returned view is the key that destroyItem and isViewFromObject later receive.
        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Only detaches the view; its holder entry stays in the map until the watcher is unbound.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public void attach(VMList<T> data) {
        mData = data;
        if (mData != null) {
            mData.bind(mListWatcher);
        }
    }

    @Override
    public void onDataSetReplace(VMList<T> list) {
        mData = list;
    }

    @Override
    public ItemPropertyManager getPropertyManager() {
        return mPropertyManager;
    }

    @Override
    public ItemBinder getItemBinder(int viewType) {
        return mItemViewBinders.get(viewType);
    }

    @Override
    public boolean setItemViewBinder(int viewType, int layoutRes, ItemBinder viewBinder) {
        // Unlike the list adapter, this method never refreshes for a new viewType; only pages
        // created after the call use the new creator.
        mItemViewCreators.put(viewType, new BaseItemViewHolder.ItemViewCreatorByOutside(layoutRes));
        mItemViewBinders.put(viewType, viewBinder);

        return true;
    }
}
