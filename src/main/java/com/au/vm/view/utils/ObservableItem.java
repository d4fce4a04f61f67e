package com.au.vm.view.utils;

import com.au.beldelix.thread.ThreadUtil;
import com.au.beldelix.app.Assert;

/**
 * Bindable object which can be diffusing its change to any viewModel that is subscribing the owner's change.
 */
public class ObservableItem<T> {
    /**
     * Non-null exactly while a holder is bound to this item.
     */
    ItemChangeNotifier<T> mNotifier;
    private Runnable mExposureRunnable;
    /**
     * Once set, the exposure is never posted again, so onExposure runs at most once per instance.
     */
    private boolean mHasExposured;
    private void ensureExposureRunnable() {
        if (null == mExposureRunnable) {
            final ObservableItem<T> o = this;
            mExposureRunnable = () -> {
                o.onExposure();
                mHasExposured = true;
            };
        }
    }

    /**
     * Return true to have onExposure run once the item has stayed bound for 500 ms.
     */
    protected boolean needExposure() {
        return false;
    }

    protected void onExposure() {
    }

    /**
     * Override this method if you want to differentiate this item from others;
     * otherwise the ItemBinder(which is created from the data set at the 1st time)
     * will still be used for other view types.
     *
     * @return a type to represent the item.
     */
    public int getViewType() {
        return 0;
    }

    /**
     * Trigger broadcasting when the property changed.
     *
     * <pre>
     *     public class ContactInfo extends ObservableItem<ContactInfo> {
     *          ...
     *          public void setName(String newName) {
     *              mName = newName;
     *              notifyPropertyChanged("name", newName);
     *          }
     *     }
     * </pre>
     *
     * @param property the property name.
     * @param newValue the new value used to replace with the old one.
     */
    public void notifyPropertyChanged(String property, Object newValue) {
        // Unbound items drop notifications silently, so setters may call this at any time.
        if (!isBound()) {
            return;
        }
        Assert.assertTrue(null != mNotifier);
        mNotifier.notifyPropertyChanged(this, property, newValue);
    }

    /**
     * Trigger broadcasting when the item changed.
     *
     * <pre>
     *     public class ContactInfo extends ObservableItem<ContactInfo> {
     *          ...
     *          public void setNameAndPhone(String name, String phone) {
     *              mName = name;
     *              mPhone = phone;
     *              notifyItemChanged();
     *          }
     *     }
     * </pre>
     */
    public void notifyItemChanged() {
        if (!isBound()) {
            return;
        }
        mNotifier.notifyItemChanged(this);
    }

    public boolean isBound() {
        return null != mNotifier;
    }

    void setItemChangeNotifier(ItemChangeNotifier<T> notifier) {
        // Re-registering the same notifier does nothing, so rebinding to the same holder does not
        // restart the exposure timer.
        if (mNotifier == notifier) {
            return;
        }
        mNotifier = notifier;
        if (needExposure()) {
            if (null == mNotifier) {
                // Unbinding before the 500 ms delay ends cancels the pending exposure; the
                // runnable is created again at the next bind.
                if (null != mExposureRunnable) {
                    ThreadUtil.cancelOnMainThread(mExposureRunnable);
                    mExposureRunnable = null;
                }
            } else {
                if (!mHasExposured) {
                    ensureExposureRunnable();
                    ThreadUtil.postDelayedOnMainThread(mExposureRunnable, 500, true);
                }
            }
        }
    }
}
