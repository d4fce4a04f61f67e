/*
 * Adapts an observable VMList to a RecyclerView, turning each ListChange from the bound watcher
 * into the narrowest matching notify call and falling back to a full refresh for unrecognised
 * change types. Each item supplies its own viewType, which selects a creator and a binder
 * registered through setItemViewBinder. onCreateViewHolder wraps the inflated view in a
 * RecyclerViewHolder that receives this adapter. Through the adapter, holders can reach the
 * binders, the shared ItemPropertyManager, the click and long-click listeners and the RecyclerView
 * passed to the constructor. Recycled holders are notified through onRecycled.
 */
package com.au.vm.view.utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.au.pritera.collection.ListChange;
import com.au.beldelix.app.Assert;
import com.au.vm.VMList;
import com.au.vm.utils.FromUI;

import java.util.HashMap;
import java.util.Map;

public class VMListRecyclerAdapter<T extends ObservableItem<T>> extends RecyclerView.Adapter<RecyclerViewHolder> implements BindableAdapter<T>{

    private VMList<T> mData;

    private Map<Integer, BaseItemViewHolder.ItemViewCreator> mItemViewCreators = new HashMap<Integer, BaseItemViewHolder.ItemViewCreator>();
    private Map<Integer,ItemBinder> mItemViewBinders = new HashMap<>();

    private ItemPropertyManager mPropertyManager = new ItemPropertyManager();

    /**
     * Optional listeners, null until set, exposed through the getters below.
     */
    private ItemClickListener mItemClickListener;
    private ItemLongClickListener mItemLongClickListener;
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
                // The type code picks the notify call, and the length chooses between the single
                // and range forms; for example, an insert of length 1 at index 3 calls
                // notifyItemInserted(3), while length 4 calls notifyItemRangeInserted(3, 4).
                switch (change.getType()) {
                    case 0:{
                        // inserted
                        if(change.getLength()==1) {
                            notifyItemInserted(change.getIndex());
                        }else if(change.getLength()>1){
                            notifyItemRangeInserted(change.getIndex(),change.getLength());
                        }
                    }
                    break;
                    case 1:{
                        // removed
                        if(change.getLength()==1) {
                            notifyItemRemoved(change.getIndex());
                        }else if(change.getLength()>1){
                            notifyItemRangeRemoved(change.getIndex(),change.getLength());
                        }
                    }
                    break;
                    // Type 2 always notifies exactly one position and ignores the length.
                    case 2:{
                        // single item changed
                        notifyItemChanged(change.getIndex());
                    }
                    break;
                    // Moves use the from and to positions rather than index and length.
                    case 3:{
                        // moved
                        notifyItemMoved(change.getFromPosition(),change.getToPosition());
                    }
                    break;
                    case 4:{
                        // range changed
                        if(change.getLength()==1) {
                            notifyItemChanged(change.getIndex());
                        }else if(change.getLength()>1){
                            notifyItemRangeChanged(change.getIndex(),change.getLength());
                        }
                    }
                    break;
                    // Any other type code falls back to refreshing every item.
                    default:{
                        notifyDataSetChanged();
                    }
                    break;
                }
            }
        };
    }

    // RecyclerView 是 getItemViewType(int position) 获取 viewType , ListView 是用 item.getViewType() 判断
    @Override
    public int getItemViewType(int position) {
        // Unlike VMListAdapter there is no single-type shortcut: the item's own viewType is always
        // returned, so every viewType an item reports needs a registered creator.
        return getItem(position).getViewType();
    }

    public T getItem(int position){
        // Position indexes straight into the attached list.
        return mData.get(position);
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        BaseItemViewHolder.ItemViewCreator itemViewCreator = mItemViewCreators.get(viewType);

        if(itemViewCreator ==null){
            Assert.assertTrueWithMessage(false,"Couldn't find creator of viewType:"+viewType+", creators count:"+ mItemViewCreators.size());
            // When no creator exists, the assertion reports it and null is returned to
            // RecyclerView.
            return null;
        }

        View itemView= itemViewCreator.create(parent.getContext(),parent);

        // An inflated view may have no layout params; it then defaults to MATCH_PARENT width and
        // WRAP_CONTENT height, otherwise its own width and height are kept.
        ViewGroup.LayoutParams lp= itemView.getLayoutParams()==null?new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT):itemView.getLayoutParams();

        // Rewrapping in RecyclerView.LayoutParams gives the child the params type RecyclerView
        // requires of its children, copying the width and height chosen above.
        itemView.setLayoutParams(new RecyclerView.LayoutParams(lp));

        RecyclerViewHolder<T> holder=new RecyclerViewHolder<T>(viewType,itemView,this);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        // Unlike the list and pager holders, this bind receives only the item and not the
        // position.
        holder.bind(getItem(position));
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerViewHolder holder) {
        // The superclass hook runs first, then the holder is told it has been recycled.
        super.onViewRecycled(holder);

        holder.onRecycled();
    }

    @Override
    public int getItemCount() {
        return mData!=null?mData.size():0;
    }

    @Override
    public ItemPropertyManager getPropertyManager() {
        return mPropertyManager;
    }

    public ItemClickListener getItemClickListener() {
        return mItemClickListener;
    }

    public ItemLongClickListener getItemLongClickListener() {
        return mItemLongClickListener;
    }

    private RecyclerView mRecyclerView;

    /**
     * The RecyclerView is only stored for getRecyclerView; the constructor does not set this
     * adapter on it.
     */
    public VMListRecyclerAdapter(RecyclerView mRecyclerView) {
        this.mRecyclerView = mRecyclerView;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    @Override
    public void attach(VMList<T> data){
        this.mData=data;
        if(this.mData!=null){
            // Binding the watcher lets later ListChange events drive the fine-grained
            // notifications above.
            this.mData.bind(mListWatcher);
        }
    }

    @Override
    public void onDataSetReplace(VMList<T> list) {
        this.mData=list;
    }

    @Override
    public boolean setItemViewBinder(int viewType, int layoutRes, ItemBinder viewBinder) {

        // Registering a viewType again replaces its creator and binder, and nothing is refreshed
        // here.
        mItemViewCreators.put(viewType,new BaseItemViewHolder.ItemViewCreatorByOutside(layoutRes));
        mItemViewBinders.put(viewType,viewBinder);

        return true;
    }

    @Override
    public ItemBinder getItemBinder(int viewType) {
        return mItemViewBinders.get(viewType);
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        mItemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(ItemLongClickListener itemLongClickListener) {
        mItemLongClickListener = itemLongClickListener;
    }

    public interface ItemClickListener{
        void onClick(ViewGroup parent,View itemView,int position,long id);
    }

    public interface ItemLongClickListener{
        boolean onLongClick(ViewGroup parent,View itemView,int position,long id);
    }
}
