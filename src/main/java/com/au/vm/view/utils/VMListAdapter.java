/*
 * Feeds an observable VMList into a ListView-style BaseAdapter. attach registers a watcher on the
 * list, and every notification from that watcher triggers a full notifyDataSetChanged. Each item's
 * getViewType selects a view creator and a binder registered through setItemViewBinder. getView
 * inflates a row with that creator only when no convertView is supplied, wraps it in a
 * ListItemViewHolder that it stores in a view-to-holder map, and reuses that holder when the row
 * is recycled. Holders receive this adapter, so they can reach the binder and the shared
 * ItemPropertyManager through getItemBinder and getPropertyManager.
 */
package com.au.vm.view.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.au.pritera.collection.ListChange;
import com.au.beldelix.app.Assert;
import com.au.vm.VMList;
import com.au.vm.utils.FromUI;

import java.util.HashMap;
import java.util.Map;

/**
 * 使用本类和ObservableItem，或者继承 FromUI.WatchVMList 实现 list 数据的自动刷新
 */
public class VMListAdapter<T extends ObservableItem<T>> extends BaseAdapter implements BindableAdapter<T>{

    /**
     * Current backing list, null until attach runs; getCount then reports zero.
     */
    private VMList<T> mData;

    /**
     * Keyed by viewType; the size of this map also drives getViewTypeCount, so each distinct
     * viewType registered counts as one row type.
     */
    private Map<Integer, BaseItemViewHolder.ItemViewCreator> mItemViewCreators = new HashMap<Integer, BaseItemViewHolder.ItemViewCreator>();
    private Map<Integer,ItemBinder> mItemViewBinders = new HashMap<>();
    /**
     * Maps each row view this adapter inflated to its holder, so a recycled convertView finds the
     * holder created with it instead of building a new one.
     */
    private Map<View,ListItemViewHolder> mViewHolderMap = new HashMap<>();

    private ItemPropertyManager mPropertyManager = new ItemPropertyManager();

    /**
     * Built during field initialisation, so an override of createWatcher runs before any subclass
     * constructor body.
     */
    private FromUI.WatchVMList<T> mListWatcher=createWatcher();

    protected FromUI.WatchVMList<T> createWatcher(){
        return new FromUI.WatchVMList<T>() {
            @Override
            public void onBind(VMList<T> list) {
                notifyDataSetChanged();
            }

            @Override
            public void onUnbind(VMList<T> list) {

            }

            @Override
            public void onChanged(VMList<T> receiver, ListChange<T> change) {
                // every kind of change refreshes the whole list
                change.getType();
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public void attach(VMList<T> data){
        this.mData=data;
        if(this.mData!=null){
            // Registering the watcher is what lets later list changes call back into
            // notifyDataSetChanged.
            this.mData.bind(mListWatcher);
        }
    }

    @Override
    public boolean setItemViewBinder(int viewType, int layoutRes, ItemBinder viewBinder) {

        int oldViewTypeCount= mItemViewCreators.size();

        mItemViewCreators.put(viewType,new BaseItemViewHolder.ItemViewCreatorByOutside(layoutRes));
        mItemViewBinders.put(viewType,viewBinder);

        // Replacing the binder for a viewType that is already registered leaves the size
        // unchanged, so only a new viewType forces a refresh, because only that changes
        // getViewTypeCount.
        if(oldViewTypeCount!= mItemViewCreators.size()){
            notifyDataSetChanged();
        }

        return true;
    }

    @Override
    public int getCount() {
        return mData!=null?mData.size():0;
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // With no binders registered this still reports one type, because ListView needs at least
        // one.
        return Math.max(1,mItemViewCreators.size());
    }

    @Override
    public int getItemViewType(int position) {
        // With a single type every row maps to type 0, whatever viewType the item reports; for
        // example, one binder registered for viewType 5 still yields 0 here.
        if(getViewTypeCount()==1){
            return 0;
        }

        T item= (T) getItem(position);

        return item.getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A supplied convertView is taken to be one this adapter created, so its holder comes from
        // the map.
        ListItemViewHolder viewHolder=convertView==null?null:mViewHolderMap.get(convertView);

        ObservableItem item= (ObservableItem) getItem(position);

        if(convertView==null){
            int viewType=item.getViewType();

            BaseItemViewHolder.ItemViewCreator itemViewCreator = mItemViewCreators.get(viewType);

            if(itemViewCreator ==null){
                // When no creator exists for the viewType, the assertion reports it and the row
                // gets no view.
                Assert.assertTrueWithMessage(false,"Couldn't find creator of viewType:"+viewType+", creators count:"+ mItemViewCreators.size());
                return null;
            }

            convertView= itemViewCreator.create(parent.getContext(),parent);

            viewHolder=new ListItemViewHolder(viewType,convertView,this);

            mViewHolderMap.put(convertView,viewHolder);
        }

        // Binding runs for new rows and recycled rows alike, so the holder shows the item at the
        // current position.
        viewHolder.bind(item,position);

        return convertView;
    }

    @Override
    public void onDataSetReplace(VMList<T> list) {
        this.mData=list;
    }

    @Override
    public ItemPropertyManager getPropertyManager() {
        return mPropertyManager;
    }

    @Override
    public ItemBinder getItemBinder(int viewType) {
        return mItemViewBinders.get(viewType);
    }
}
