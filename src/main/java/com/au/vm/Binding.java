/*
 * Connects Android view events, list adapters and Property objects to callbacks, finding views by
 * id through a root View or an Activity chosen when the object is built. Each bind method returns
 * this, so calls can be chained. Click, long-click and list-item-click handlers all share one
 * static timestamp, so click throttling applies across every instance. RecyclerView item-click
 * steps and item-view binders that cannot be applied yet are queued per view, and bindList runs
 * them once it binds a VMList to that view, so they may be called before or after bindList.
 * Passing a null action usually clears the matching listener, but the text-watcher binds ignore
 * null.
 */
package com.au.vm;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.au.beldelix.collection.CollectionUtil;
import com.au.vm.android.UICmd;
import com.au.vm.utils.FromUI;
import com.au.vm.utils.GroupViewBinder;
import com.au.vm.view.BaseViewProperty;
import com.au.vm.view.utils.ItemBinder;
import com.au.vm.view.utils.ObservableItem;
import com.au.vm.view.utils.VMListRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于被绑定的对象上
 * <pre>
 * 1. Binding的对象一般是持有视图的对象
 * </pre>
 *
 */
public class Binding {
    /**
     * Minimum gap in milliseconds, measured with SystemClock.elapsedRealtime(), between two
     * accepted clicks. A gap of exactly 300 is still dropped.
     */
    protected static final long MIN_CLICK_INTERVAL = 300;
    /**
     * Static, so every Binding instance and every kind of click handler share this one timestamp.
     * A click on one view 200 ms after an accepted click on any other view is dropped. Only
     * accepted clicks update it, so with taps every 100 ms starting at 0, the taps at 0 and 400
     * fire and those at 100, 200 and 300 do not.
     */
    protected static long mLastClickTs;

    /**
     * Hides where ids are looked up, so every id-based overload works the same for a view tree and
     * for an activity.
     */
    private interface ViewFinder {
        public <T extends View> T findViewById(int id);
    }

    private static class ViewFinderInView implements ViewFinder {
        private View mRootView;

        public ViewFinderInView(View view) {
            mRootView = view;
        }

        @Override
        public <T extends View> T findViewById(int id) {
            // The cast to T is unchecked. A wrong type fails with ClassCastException where the
            // caller stores the result, and an id that is not found gives null.
            return (T)mRootView.findViewById(id);
        }
    }

    private static class ViewFinderInActivity implements ViewFinder {
        private Activity mActivity;

        public ViewFinderInActivity(Activity activity) {
            mActivity = activity;
        }

        @Override
        public <T extends View> T findViewById(int id) {
            // Delegates on every call, so each lookup sees the activity's content as it is at that
            // moment, not as it was at construction.
            return (T)mActivity.findViewById(id);
        }
    }

    /**
     * Set once by the constructor and never replaced.
     */
    private ViewFinder mViewFinder;

    /**
     * Per-view queues of binding steps that wait for a list to be bound. Each map is created on
     * first use and stays null until then, which flushPendingRunnables allows for. Entries keep
     * strong references to their views until they are flushed.
     */
    private Map<RecyclerView, List<Runnable>> mPendingRecyclerViewRunnables;
    private Map<ViewPager, List<Runnable>> mPendingViewPagerRunnables;
    private Map<AbsListView, List<Runnable>> mPendingListViewRunnables;

    public Binding(@NonNull View rootView) {
        // Lookups search this view and its subtree.
        mViewFinder = new ViewFinderInView(rootView);
    }

    public Binding(@NonNull Fragment fragment) {
        // getView() is read only once, here, so the fragment must already have its view. With a
        // null root, every later lookup would throw NullPointerException.
        mViewFinder = new ViewFinderInView(fragment.getView());
    }

    public Binding(@NonNull Activity activity) {
        mViewFinder = new ViewFinderInActivity(activity);
    }

    /**
     * Binds common view properties to the target view, in the given order.
     */
    public Binding bindViewProperties(int targetId, @NonNull BaseViewProperty... propertys) {
        // If the id is not found, null is passed on to each property.
        View targetView = findViewById(targetId);
        return bindViewProperties(targetView, propertys);
    }

    public Binding bindViewProperties(@NonNull View targetView, @NonNull BaseViewProperty... propertys) {
        // Properties are bound in array order. An empty array binds nothing and still returns
        // this.
        for (BaseViewProperty property : propertys) {
            property.bind(targetView);
        }
        return this;
    }

    public <T> Binding bindProperty(@NonNull Property<T> property, final PropertyListener<T> listener) {
        property.bind(new FromUI.WatchProperty<T>() {
            @Override
            public void onBind(Property<T> property) {
                // At bind time the listener receives the value the property holds then, read
                // through get().
                listener.onChanged(property.get());
            }

            @Override
            public void onChanged(Property<T> property, T oldValue) {
                listener.onChanged(oldValue);
            }
        });
        return (Binding) this;
    }

    @SuppressWarnings("unchecked")
    public <T> Binding bindUICmd(@NonNull Property<UICmd> property, @NonNull final String what, @NonNull final UICmdExecutor<T> cmdHandler) {
        property.bind(new FromUI.WatchProperty<UICmd>() {
            @Override
            public void onBind(Property<UICmd> property) {
                // A command that is already set when the watcher is attached is run at once if it
                // matches. Matching ignores case, so a UICmd with what "Refresh" runs a handler
                // bound to "refresh". A null command or one with a different what is ignored.
                if (property.get() != null && what.equalsIgnoreCase(property.get().what))
                    cmdHandler.exec((T) property.get().params);
            }

            @Override
            public void onChanged(Property<UICmd> property, UICmd value) {
                // Applies the same null and case-insensitive what test to the UICmd passed with
                // each change.
                if (value != null && what.equalsIgnoreCase(value.what))
                    cmdHandler.exec((T) value.params);
            }
        });
        return this;
    }

    public <T extends View> T findViewById(int id) {
        // If the id is missing, this returns null, and the id-based bind overloads then pass that
        // null into @NonNull parameters. The id must exist in the searched tree.
        return mViewFinder.findViewById(id);
    }

    public static interface Action_void_v {
        public void action(View v);
    }

    /**
     * The returned boolean goes back to the framework as whether the event was consumed.
     */
    public static interface Action_boolean_v {
        public boolean action(View v);
    }

    /**
     * Same contract as View.OnTouchListener: returning true consumes the event.
     */
    public static interface Action_boolean_v_MotionEvent{
        public boolean onTouch(View v, MotionEvent event);
    }

    //region bind click
    public Binding bindClick(int id, final Action_void_v action_void_v) {
        return bindClick(findViewById(id), action_void_v);
    }

    public Binding bindClick(@NonNull View view, final Action_void_v action_void_v) {
        if (action_void_v == null) {
            view.setOnClickListener(null);
        } else {
            // Replaces any earlier click listener on the view.
            view.setOnClickListener((v) -> {
                final long now = SystemClock.elapsedRealtime();
                // Uses a strict comparison: after a click accepted at 1000 ms, a click at 1300 is
                // dropped and one at 1301 runs.
                if (now - mLastClickTs > MIN_CLICK_INTERVAL) {
                    mLastClickTs = now;
                    action_void_v.action(v);
                }
            });
        }
        return this;
    }

    public Binding bindLongClick(int id, final Action_boolean_v action_boolean_v) {
        return bindLongClick(findViewById(id), action_boolean_v);
    }

    public Binding bindLongClick(@NonNull View view, final Action_boolean_v action_boolean_v) {
        if (action_boolean_v == null) {
            view.setOnLongClickListener(null);
        } else {
            view.setOnLongClickListener((v) -> {
                final long now = SystemClock.elapsedRealtime();
                // An accepted long press also updates the shared timestamp, so a click on any view
                // within the next 300 ms is dropped.
                if (now - mLastClickTs > MIN_CLICK_INTERVAL) {
                    mLastClickTs = now;
                    return action_boolean_v.action(v);
                } else {
                    // A throttled long press reports itself as not consumed.
                    return false;
                }
            });
        }
        return this;
    }

    //endregion
    // region bind touch event
    public Binding bindTouch(int id, final Action_boolean_v_MotionEvent action_boolean_v_motionEvent) {
        return bindTouch(findViewById(id), action_boolean_v_motionEvent);
    }

    public Binding bindTouch(@NonNull View view, final Action_boolean_v_MotionEvent action_boolean_v_motionEvent) {
        if (action_boolean_v_motionEvent == null) {
            view.setOnTouchListener(null);
        } else {
            // Touch events are not throttled. Every event of a gesture reaches the action, and its
            // return value decides whether the event is consumed.
            view.setOnTouchListener(((v, event) -> action_boolean_v_motionEvent.onTouch(v, event)));
        }
        return this;
    }
    //endregion

    //region bind text watcher
    public static interface Action_void_CharSequence_i_i_i {
        /**
         * The parameter names follow onTextChanged. bindBeforeTextChanged passes
         * beforeTextChanged's start, count and after in the same slots, so there the third value
         * is count and the fourth is after.
         */
        public void action(CharSequence s, int start, int before, int count);
    }

    /**
     * Each of these abstract adapters leaves the other two TextWatcher callbacks empty, so a bind
     * method overrides only the one it forwards.
     */
    private static abstract class BeforeTextChanged implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private static abstract class OnTextChanged implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {}
    }

    private static abstract class AfterTextChanged implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    }

    public Binding bindBeforeTextChanged(int id, final Action_void_CharSequence_i_i_i action_void_CharSequence_i_i_i) {
        return bindBeforeTextChanged((TextView) findViewById(id), action_void_CharSequence_i_i_i);
    }

    public Binding bindBeforeTextChanged(@NonNull TextView view, final Action_void_CharSequence_i_i_i action_void_CharSequence_i_i_i) {
        // A null action changes nothing instead of clearing anything. addTextChangedListener adds
        // watchers, so each call stacks another one and earlier watchers keep firing.
        if (action_void_CharSequence_i_i_i == null) return this;
        view.addTextChangedListener(new BeforeTextChanged() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                action_void_CharSequence_i_i_i.action(s, start, count, after);
            }
        });
        return this;
    }

    public Binding bindTextChanged(int id, final Action_void_CharSequence_i_i_i action_void_CharSequence_i_i_i) {
        return bindTextChanged((TextView) findViewById(id), action_void_CharSequence_i_i_i);
    }

    public Binding bindTextChanged(@NonNull TextView view, final Action_void_CharSequence_i_i_i action_void_CharSequence_i_i_i) {
        if (action_void_CharSequence_i_i_i == null) return this;
        view.addTextChangedListener(new OnTextChanged() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                action_void_CharSequence_i_i_i.action(s, start, before, count);
            }
        });
        return this;
    }

    public static interface Action_void_Editable {
        public void action(Editable editable);
    }

    public Binding bindAfterTextChanged(int id, final Action_void_Editable action_void_Editable) {
        return bindAfterTextChanged((TextView) findViewById(id), action_void_Editable);
    }

    public Binding bindAfterTextChanged(@NonNull TextView view, final Action_void_Editable action_void_Editable) {
        if (action_void_Editable == null) return this;
        view.addTextChangedListener(new AfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                // The Editable is the view's live text. Editing it here runs the watchers on that
                // view again, this one included.
                action_void_Editable.action(s);
            }
        });
        return this;
    }
    //endregion

    //region bind common key event
    private Binding bindKeys(@NonNull View view, final Action_boolean_v action_boolean_v, final int keyeventAction, final int... keyCodes) {
        if (action_boolean_v == null) {
            // A view holds only one key listener, so a second key bind on the same view replaces
            // the first. For example, bindBackDownKey followed by bindDownKeys with KEYCODE_ENTER
            // leaves only Enter handled.
            view.setOnKeyListener(null);
        } else {
            // Key events go to the focused view, so the view is made focusable in touch mode so it
            // can take focus. A view that never gains focus never sees keys.
            view.setFocusableInTouchMode(true);
            view.setOnKeyListener((v, keyCode, event) -> {
                // Keys that containsInt does not report, and events with the other action, return
                // false and are left to normal dispatch.
                if (!CollectionUtil.containsInt(keyCodes, keyCode) || event.getAction() != keyeventAction) return false;
                return action_boolean_v.action(v);
            });
        }
        return this;
    }
    public Binding bindDownKeys(int id, final Action_boolean_v action_boolean_v, final int... keyCodes) {
        return bindDownKeys(findViewById(id), action_boolean_v, keyCodes);
    }

    public Binding bindDownKeys(@NonNull View view, final Action_boolean_v action_boolean_v, final int... keyCodes) {
        return bindKeys(view, action_boolean_v, KeyEvent.ACTION_DOWN, keyCodes);
    }

    public Binding bindBackDownKey(int id, final Action_boolean_v action_boolean_v) {
        return bindBackDownKey(findViewById(id), action_boolean_v);
    }

    public Binding bindBackDownKey(@NonNull View view, final Action_boolean_v action_boolean_v) {
        // Back is matched on ACTION_DOWN here. bindBackUpKey matches it on ACTION_UP instead.
        return bindDownKeys(view, action_boolean_v, KeyEvent.KEYCODE_BACK);
    }

    public Binding bindUpKeys(int id, final Action_boolean_v action_boolean_v, final int... keyCodes) {
        return bindUpKeys(findViewById(id), action_boolean_v, keyCodes);
    }

    public Binding bindUpKeys(@NonNull View view, final Action_boolean_v action_boolean_v, final int... keyCodes) {
        return bindKeys(view, action_boolean_v, KeyEvent.ACTION_UP, keyCodes);
    }

    public Binding bindBackUpKey(int id, final Action_boolean_v action_boolean_v) {
        return bindBackUpKey(findViewById(id), action_boolean_v);
    }

    public Binding bindBackUpKey(@NonNull View view, final Action_boolean_v action_boolean_v) {
        return bindUpKeys(view, action_boolean_v, KeyEvent.KEYCODE_BACK);
    }
    //endregion

    //region bind keyboard action. EX: editor_done, edtior_next
    private Binding bindEditorAction(@NonNull TextView view, final Action_boolean_v action_boolean_v, final int actionMask) {
        if (action_boolean_v == null) {
            view.setOnEditorActionListener(null);
        } else {
            // setImeOptions replaces the whole imeOptions value, so options set elsewhere, for
            // example in the layout, are overwritten.
            view.setImeOptions(actionMask);
            if ((actionMask & 6) != 0) {
                // A single-line view shows the IME action key instead of a newline key.
                view.setSingleLine(true);
            }
            view.setOnEditorActionListener(((v, actionId, event) -> {
                // handle is true only when the ids match and the action returns true. For example,
                // a view bound for DONE that receives NEXT does not run the action, but it still
                // moves focus below.
                final boolean handle = actionId == actionMask ? action_boolean_v.action(v) : false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                    case EditorInfo.IME_ACTION_SEND:
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_GO:
                        // The soft keyboard is hidden only when the action consumed the event. If
                        // the action returns false, the keyboard stays open.
                        if (handle) {
                            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                        break;
                    case EditorInfo.IME_ACTION_NEXT:
                        // Focus moves forward on every NEXT action, whether or not the callback
                        // ran or consumed it. If no view lies ahead, focus stays where it is.
                        View nextView = v.focusSearch(View.FOCUS_FORWARD);
                        if (null != nextView) {
                            nextView.requestFocus();
                        }
                        break;
                }
                // Returning false lets the TextView apply its own default handling for the action.
                return handle;
            }));
        }
        return this;
    }

    public Binding bindEditorDoneAction(int id, final Action_boolean_v action_boolean_v) {
        return bindEditorDoneAction((TextView) findViewById(id), action_boolean_v);
    }

    public Binding bindEditorDoneAction(@NonNull TextView view, final Action_boolean_v action_boolean_v) {
        return bindEditorAction(view, action_boolean_v, EditorInfo.IME_ACTION_DONE);
    }

    public Binding bindEditorNextAction(int id, final Action_boolean_v action_boolean_v) {
        return bindEditorNextAction((TextView) findViewById(id), action_boolean_v);
    }

    public Binding bindEditorNextAction(@NonNull TextView view, final Action_boolean_v action_boolean_v) {
        return bindEditorAction(view, action_boolean_v, EditorInfo.IME_ACTION_NEXT);
    }

    public Binding bindEditorGoAction(int id, final Action_boolean_v action_boolean_v) {
        return bindEditorGoAction((TextView) findViewById(id), action_boolean_v);
    }

    public Binding bindEditorGoAction(@NonNull TextView view, final Action_boolean_v action_boolean_v) {
        return bindEditorAction(view, action_boolean_v, EditorInfo.IME_ACTION_GO);
    }

    public Binding bindEditorSearchAction(int id, final Action_boolean_v action_boolean_v) {
        return bindEditorSearchAction((TextView) findViewById(id), action_boolean_v);
    }

    public Binding bindEditorSearchAction(@NonNull TextView view, final Action_boolean_v action_boolean_v) {
        return bindEditorAction(view, action_boolean_v, EditorInfo.IME_ACTION_SEARCH);
    }

    public Binding bindEditorSendAction(int id, final Action_boolean_v action_boolean_v) {
        return bindEditorSendAction((TextView) findViewById(id), action_boolean_v);
    }

    public Binding bindEditorSendAction(@NonNull TextView view, final Action_boolean_v action_boolean_v) {
        return bindEditorAction(view, action_boolean_v, EditorInfo.IME_ACTION_SEND);
    }
    //endregion

    //region bind focus changed event
    public static interface Action_void_v_boolean {
        /**
         * The boolean is hasFocus for focus binds and isChecked for check binds.
         */
        public void action(View v, boolean hasFocus);
    }

    public Binding bindFocusChanged(int id, final Action_void_v_boolean action_void_v_boolean) {
        return bindFocusChanged(findViewById(id), action_void_v_boolean);
    }

    public Binding bindFocusChanged(@NonNull View view, final Action_void_v_boolean action_void_v_boolean) {
        if (action_void_v_boolean == null) {
            view.setOnFocusChangeListener(null);
        } else {
            // Replaces any earlier focus listener. Focus changes are not throttled.
            view.setOnFocusChangeListener(((v, hasFocus) -> action_void_v_boolean.action(v, hasFocus)));
        }
        return this;
    }
    //endregion

    //region bind check changed event
    public Binding bindCheckChanged(int id, final Action_void_v_boolean action_void_v_boolean) {
        return bindCheckChanged((CompoundButton) findViewById(id), action_void_v_boolean);
    }

    public Binding bindCheckChanged(@NonNull CompoundButton view, final Action_void_v_boolean action_void_v_boolean) {
        if (action_void_v_boolean == null) {
            view.setOnCheckedChangeListener(null);
        } else {
            // Fires for programmatic setChecked calls as well as for taps, and is not throttled.
            view.setOnCheckedChangeListener(((buttonView, isChecked) -> action_void_v_boolean.action(buttonView, isChecked)));
        }
        return this;
    }

    public static interface Action_void_v_int {
        /**
         * checkedId is the id of the newly checked button, or -1 when the group's check is
         * cleared.
         */
        public void action(RadioGroup group, int checkedId);
    }

    public Binding bindRadioGroupCheckChanged(int id, final Action_void_v_int action_void_v_int) {
        return bindRadioGroupCheckChanged((RadioGroup) findViewById(id), action_void_v_int);
    }

    public Binding bindRadioGroupCheckChanged(@NonNull RadioGroup view, final Action_void_v_int action_void_v_int) {
        if (action_void_v_int == null) {
            view.setOnCheckedChangeListener(null);
        } else {
            view.setOnCheckedChangeListener(((group, checkedId) -> action_void_v_int.action(group, checkedId)));
        }
        return (Binding) this;
    }
    //endregion

    //region Bind ListView/RecyclerView item event
    public static interface Action_void_ViewGroup_v_i_T<T> {
        /**
         * item is the adapter's item cast to T without a check.
         */
        public void action(View v, int position, T item);
    }

    public <T extends ObservableItem<T>> Binding bindListItemClick(int id, final Action_void_ViewGroup_v_i_T<T> action_void_ViewGroup_v_i_item) {
        return bindListItemClick((ViewGroup) findViewById(id), action_void_ViewGroup_v_i_item);
    }

    public <T extends ObservableItem<T>> Binding bindListItemClick(@NonNull ViewGroup group, final Action_void_ViewGroup_v_i_T<T> action_void_ViewGroup_v_i_T) {
        // Only ListView and RecyclerView are handled. Any other ViewGroup, including a GridView,
        // is left unbound with no error.
        if (group instanceof ListView) {
            ListView view = (ListView) group;
            if (action_void_ViewGroup_v_i_T == null) {
                view.setOnItemClickListener(null);
            } else {
                view.setOnItemClickListener(((parent, v, position, id) -> {
                    final long now = SystemClock.elapsedRealtime();
                    // Same throttle as bindClick, written as an early return: a gap of 300 ms or
                    // less drops the item click.
                    if (now - mLastClickTs <= MIN_CLICK_INTERVAL) return;
                    mLastClickTs = now;
                    // The item comes from parent.getAdapter(), so position indexes whatever
                    // adapter the ListView reports.
                    action_void_ViewGroup_v_i_T.action(v, position, (T) parent.getAdapter().getItem(position));
                }));
            }
        } else if (group instanceof RecyclerView) {
            final RecyclerView view = (RecyclerView) group;
            // The adapter is read when the step runs, not when the step is created. It must be a
            // VMListRecyclerAdapter, or the cast throws ClassCastException.
            Runnable runnable = () -> {
                VMListRecyclerAdapter recyclerAdapter = (VMListRecyclerAdapter) view.getAdapter();
                // Clearing also goes through the adapter, so a null action on a RecyclerView that
                // has no adapter yet is queued as well.
                if (action_void_ViewGroup_v_i_T == null) {
                    recyclerAdapter.setOnItemClickListener(null);
                } else {
                    recyclerAdapter.setOnItemClickListener(((parent, v, position, id) -> {
                        final long now = SystemClock.elapsedRealtime();
                        if (now - mLastClickTs <= MIN_CLICK_INTERVAL) return;
                        mLastClickTs = now;
                        action_void_ViewGroup_v_i_T.action(v, position, (T) recyclerAdapter.getItem(position));
                    }));
                }
            };
            // Without an adapter, the step waits under this RecyclerView until bindList binds a
            // VMList to it. With an adapter, it runs now.
            if (view.getAdapter() == null) {
                List<Runnable> pendingRunnables = ensureRecyclerViewPendingRunnableList(view);
                pendingRunnables.add(runnable);
            } else {
                runnable.run();
            }
        }
        return (Binding) this;
    }

    public static interface Action_boolean_ViewGroup_v_i_T<T> {
        public boolean action(View v, int position, T item);
    }

    public <T extends ObservableItem<T>> Binding bindListItemLongClick(int id, final Action_boolean_ViewGroup_v_i_T<T> action_boolean_ViewGroup_v_i_item) {
        return bindListItemLongClick((ViewGroup) findViewById(id), action_boolean_ViewGroup_v_i_item);
    }

    public <T extends ObservableItem<T>> Binding bindListItemLongClick(@NonNull ViewGroup group, final Action_boolean_ViewGroup_v_i_T<T> action_boolean_ViewGroup_v_i_T) {
        if (group instanceof ListView) {
            ListView view = (ListView) group;
            if (action_boolean_ViewGroup_v_i_T == null) {
                view.setOnItemLongClickListener(null);
            } else {
                view.setOnItemLongClickListener(((parent, v, position, id) -> {
                    final long now = SystemClock.elapsedRealtime();
                    // A throttled long press returns false, so it is reported as not consumed.
                    if (now - mLastClickTs <= MIN_CLICK_INTERVAL) return false;
                    mLastClickTs = now;
                    return action_boolean_ViewGroup_v_i_T.action(v, position, (T) parent.getAdapter().getItem(position));
                }));
            }
        } else if (group instanceof RecyclerView) {
            final RecyclerView view = (RecyclerView) group;
            Runnable runnable = () -> {
                VMListRecyclerAdapter recyclerAdapter = (VMListRecyclerAdapter) view.getAdapter();
                if (action_boolean_ViewGroup_v_i_T == null) {
                    recyclerAdapter.setOnItemLongClickListener(null);
                } else {
                    recyclerAdapter.setOnItemLongClickListener(((parent, v, position, id) -> {
                        final long now = SystemClock.elapsedRealtime();
                        if (now - mLastClickTs <= MIN_CLICK_INTERVAL) return false;
                        mLastClickTs = now;
                        return action_boolean_ViewGroup_v_i_T.action(v, position, (T) recyclerAdapter.getItem(position));
                    }));
                }
            };
            if (view.getAdapter() == null) {
                List<Runnable> pendingRunnables = ensureRecyclerViewPendingRunnableList(view);
                pendingRunnables.add(runnable);
            } else {
                runnable.run();
            }
        }
        return (Binding) this;
    }

    /**
     * Runs the target's queued steps in the order they were added, then removes the list so each
     * step runs at most once. A null map means nothing was ever queued for that kind of view, and
     * an empty list is left in place. If a step throws, the remaining steps are skipped and the
     * list is kept, so a later flush runs every step again, including those that already ran.
     */
    protected <T extends ViewGroup> void flushPendingRunnables(Map<T, List<Runnable>> pendings, @NonNull T target) {
        if (pendings == null) return;
        List<Runnable> pendingRunnables = pendings.get(target);
        if (pendingRunnables != null && !pendingRunnables.isEmpty()) {
            for (Runnable runnable : pendingRunnables) {
                runnable.run();
            }
            pendings.remove(target);
        }
    }

    protected void flushPendingRecyclerViewRunnables(@NonNull RecyclerView recyclerView) {
        flushPendingRunnables(mPendingRecyclerViewRunnables, recyclerView);
    }

    protected void flushPendingViewPagerRunnables(@NonNull ViewPager viewPager) {
        flushPendingRunnables(mPendingViewPagerRunnables, viewPager);
    }

    protected void flushPendingListViewRunnables(@NonNull AbsListView listView) {
        flushPendingRunnables(mPendingListViewRunnables, listView);
    }

    /**
     * Each of these three helpers creates its map on first use, which is why the maps can be null
     * elsewhere.
     */
    private List<Runnable> ensureListViewPendingRunnableList(@NonNull AbsListView listView) {
        if (mPendingListViewRunnables == null) {
            mPendingListViewRunnables = new HashMap<>();
        }
        return ensurePendingRunnableList(mPendingListViewRunnables, listView);
    }

    private List<Runnable> ensureRecyclerViewPendingRunnableList(@NonNull RecyclerView recyclerView) {
        if (mPendingRecyclerViewRunnables == null) {
            mPendingRecyclerViewRunnables = new HashMap<>();
        }
        return ensurePendingRunnableList(mPendingRecyclerViewRunnables, recyclerView);
    }

    private List<Runnable> ensureViewPagerPendingRunnableList(@NonNull ViewPager viewPager) {
        if (mPendingViewPagerRunnables == null) {
            mPendingViewPagerRunnables = new HashMap<>();
        }
        return ensurePendingRunnableList(mPendingViewPagerRunnables, viewPager);
    }

    /**
     * Returns the existing list or stores a new empty one, so repeated calls for the same view
     * append to one list. Views are map keys, so entries are matched through View's equals and
     * hashCode.
     */
    private <T extends ViewGroup> List<Runnable> ensurePendingRunnableList(@NonNull Map<T, List<Runnable>> pendings,
                                                                          @NonNull T list) {
        List<Runnable> pendingRunnables = pendings.get(list);
        if (pendingRunnables == null) {
            pendingRunnables = new ArrayList<>();
            pendings.put(list, pendingRunnables);
        }
        return pendingRunnables;
    }


    public Binding bindList(int id, @NonNull VMList list) {
        return bindList((ViewGroup) findViewById(id), list);
    }

    public Binding bindList(@NonNull ViewGroup group, @NonNull VMList list) {
        // The explicit check is needed because @NonNull is not enforced at run time.
        if (list == null) throw new IllegalArgumentException("list cannot be null.");
        // A non-null result from GroupViewBinder.bind counts as success. Queued steps are flushed
        // only then, so after a failed bind they stay queued for a later bindList.
        if (GroupViewBinder.instance().bind(list, group) != null) {
            // bind success
            if (group instanceof AbsListView) {
                flushPendingListViewRunnables((AbsListView) group);
            } else if (group instanceof RecyclerView) {
                flushPendingRecyclerViewRunnables((RecyclerView) group);
            } else if (group instanceof ViewPager) {
                flushPendingViewPagerRunnables((ViewPager) group);
            }
        }
        return (Binding) this;
    }

    public Binding bindItemSingleTypeView(int id, int modelType, ItemBinder itemBinder) {
        return bindItemSingleTypeView((ViewGroup) findViewById(id), modelType, itemBinder);
    }

    public Binding bindItemSingleTypeView(ViewGroup group, int modelType, ItemBinder itemBinder) {
        // Registers itemBinder for modelType under list item type 0.
        return bindItemView(group, 0, modelType, itemBinder);
    }

    public Binding bindItemView(int id, int itemTypeInList, int modelType, ItemBinder itemBinder) {
        return bindItemView((ViewGroup) findViewById(id), itemTypeInList, modelType, itemBinder);
    }

    public Binding bindItemView(ViewGroup group, final int itemTypeInList, final int modelType, final ItemBinder itemBinder) {
        // The binder is tried at once. If that returns false, the same call is queued and retried
        // when bindList flushes this view, and the retry's result is ignored.
        if (!GroupViewBinder.instance().setItemViewBinder(group, itemTypeInList, modelType, itemBinder)) {
            Runnable runnable = () -> GroupViewBinder.instance().setItemViewBinder(group, itemTypeInList, modelType, itemBinder);
            // Groups that are not an AbsListView, RecyclerView or ViewPager get nothing queued, so
            // a failed binder for them is dropped.
            if (group instanceof AbsListView) {
                List<Runnable> listViewRunnables = ensureListViewPendingRunnableList((AbsListView) group);
                listViewRunnables.add(runnable);
            } else if (group instanceof RecyclerView) {
                List<Runnable> recyclerViewRunnables = ensureRecyclerViewPendingRunnableList((RecyclerView) group);
                recyclerViewRunnables.add(runnable);
            } else if (group instanceof ViewPager) {
                List<Runnable> viewPagerRunnables = ensureViewPagerPendingRunnableList((ViewPager) group);
                viewPagerRunnables.add(runnable);
            }
        }
        return this;
    }
    //endregion
}
