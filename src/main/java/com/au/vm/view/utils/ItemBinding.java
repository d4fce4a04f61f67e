package com.au.vm.view.utils;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.au.vm.Binding;
import com.au.vm.PropertyListener;
import com.au.vm.VMList;

/**
 * Bind properties to item views during creating and binding.
 */
public class ItemBinding extends Binding {
    /**
     * When this is null, every bind method does nothing except return this.
     */
    private IItemViewHolder mViewHolder;

    ItemBinding(View view, IItemViewHolder holder) {
        super(view);
        mViewHolder = holder;
    }

    /**
     * Bind property to a view of the inflated item layout.
     *
     * @return this Binding
     * @see ItemBinding#bindViewProperties(View, String...)
     */
    public ItemBinding bindViewProperties(int id, String... propNames) {
        View v = findViewById(id);
        return bindViewProperties(v, propNames);
    }

    /**
     * Bind properties of the item data to a view. When list properties are used,
     * the view should be a ListView, RecyclerView or ViewPager.
     *
     * @return this Binding
     */
    public ItemBinding bindViewProperties(View v, String... propNames) {
        if (null != mViewHolder) {
            mViewHolder.bindChildView(v, propNames);
            // Pending work for the list view is flushed only when a bound name maps to a list
            // property, so plain view bindings never trigger it.
            if (v instanceof ListView) {
                if (mViewHolder.hasListPropertyIn(propNames)) {
                    flushPendingListViewRunnables((ListView) v);
                }
            } else if (v instanceof RecyclerView) {
                if (mViewHolder.hasListPropertyIn(propNames)) {
                    flushPendingRecyclerViewRunnables((RecyclerView) v);
                }
            } else if (v instanceof ViewPager) {
                if (mViewHolder.hasListPropertyIn(propNames)) {
                    flushPendingViewPagerRunnables((ViewPager) v);
                }
            }
        }
        return this;
    }

    /**
     * Bind the property directly to the listener.
     */
    public <T> ItemBinding bindProperty(@NonNull String propertyName, @NonNull PropertyListener<T> listener) {
        if (null != mViewHolder) {
            mViewHolder.bindProperty(propertyName, listener);
        }
        return this;
    }

    /**
     * Bind a list property to the view with the given id.
     */
    public ItemBinding bindList(int id, String propName) {
        return bindList(findViewById(id), propName);
    }

    /**
     * Bind a list property to a ListView, RecyclerView or ViewPager.
     */
    public ItemBinding bindList(View view, String propName) {
        // A single list name goes through the general path, wrapped in a one-element array.
        return bindViewProperties(view, new String[]{propName});
    }

    /**
     * Not supported for item bindings.
     *
     * @deprecated use {@link #bindViewProperties(View, String...)} instead.
     */
    @Override
    @Deprecated
    public Binding bindList(ViewGroup view, VMList list) {
        throw new IllegalArgumentException("Call bindViewProperties(view, String...) method instead");
    }

    /**
     * Bind click listener to any view in each list item, and use the specified position to indicate which
     * item is clicked.
     */
    public <T extends ObservableItem<T>> ItemBinding bindClick(int id, Action_void_v_i_T<T> action) {
        final View view = findViewById(id);
        return bindClick(view, action);
    }

    /**
     * Please refer to {@link #bindClick(int, Action_void_v_i_T)}.
     */
    public <T extends ObservableItem<T>> ItemBinding bindClick(final View view, final Action_void_v_i_T<T> action) {
        // A null action removes any click listener set earlier on this view.
        if (null == action) {
            view.setOnClickListener(null);
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long now = SystemClock.elapsedRealtime();
                    // Clicks within 300 ms of the previous accepted click or long click are
                    // dropped; both listener kinds share mLastClickTs. Example: an accepted click
                    // at 1000 is followed by ignored clicks at 1200 and 1300, and one at 1301 is
                    // accepted.
                    if (now - mLastClickTs > 300) {
                        mLastClickTs = now;
                        // Position and data are read at click time, so they reflect what the
                        // holder shows at that moment.
                        final int position = mViewHolder.getItemPosition();
                        //noinspection unchecked
                        action.action(view, position, (T)mViewHolder.getData());
                    }
                }
            });
        }
        return this;
    }

    /**
     * Bind long click listener to any view in each list item, and use the specified position to indicate which
     * item is long clicked.
     */
    public <T extends ObservableItem<T>> ItemBinding bindLongClick(int id, Action_boolean_v_i_T_l<T> action) {
        final View view = findViewById(id);
        return bindLongClick(view, action);
    }

    /**
     * Please refer to {@link #bindLongClick(int, Action_boolean_v_i_T_l)}.
     */
    public <T extends ObservableItem<T>> ItemBinding bindLongClick(final View view, final Action_boolean_v_i_T_l<T> action) {
        if (null == action) {
            view.setOnLongClickListener(null);
        } else {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    long now = SystemClock.elapsedRealtime();
                    if (now - mLastClickTs > 300) {
                        mLastClickTs = now;
                        final int position = mViewHolder.getItemPosition();
                        //noinspection unchecked
                        return action.action(view, position, (T)mViewHolder.getData());
                    }
                    // A suppressed long click reports the event as not consumed.
                    return false;
                }
            });
        }
        return this;
    }

    public interface Action_void_v_i_T<T> {
        void action(View view, int position, T data);
    }

    public interface Action_boolean_v_i_T_l<T> {
        boolean action(View view, int position, T data);
    }
}
