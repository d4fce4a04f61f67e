/*
 * Nested property classes that each tie one typed value to one kind of Android widget by
 * overriding BaseViewProperty's apply hook, which writes the value onto the bound view. One-way
 * properties (visibility, colours, backgrounds, images, progress and similar) only push values
 * into views. Two-way properties (Text, PagerIndex, SeekPos, RadioCheck, Check, SpinnerSelection)
 * also register a widget listener in bind that feeds user changes back through set(value,
 * watcher). An mEnteredSet flag in each of these stops that listener from re-entering set while a
 * set is already running. Every clone returns a fresh instance built with the no-argument
 * constructor; only Focus also copies its flags.
 */
package com.au.vm.view.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.CallSuper;
import androidx.viewpager.widget.ViewPager;

import com.au.beldelix.app.Assert;
import com.au.vm.PropertyWatcher;
import com.au.vm.R;
import com.au.vm.data.iface.PropertyDataSource;
import com.au.vm.view.BaseViewProperty;
import com.au.vm.view.DataPreProcessor;

import java.util.HashMap;
import java.util.Map;

/**
 * Holder class only: its private constructor means it is never instantiated, and all behaviour
 * lives in the static nested classes.
 */
public class ViewProperty {

    private ViewProperty() {

    }

    /**
     * Replaces the layout params of the bound ViewGroup itself, which governs how it sits inside
     * its parent, not how its children are laid out.
     */
    public static class LayoutParams
            extends BaseViewProperty<ViewGroup, ViewGroup.LayoutParams> {

        public LayoutParams() {
            super();
        }

        public LayoutParams(PropertyDataSource<ViewGroup.LayoutParams> source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams value) {
            super(value);
        }

        @Override
        protected void apply(ViewGroup view, ViewGroup.LayoutParams value) {
            // A null value is passed straight through to setLayoutParams and is not filtered out
            // as in most other properties here.
            view.setLayoutParams(value);
        }

        @Override
        public BaseViewProperty<? extends View, ViewGroup.LayoutParams> clone() {
            return new LayoutParams();
        }
    }

    /**
     * 用于装饰View的可见属性
     */
    public static class Visibility extends BaseViewProperty<View, Integer> {

        public Visibility() {
            super();
        }

        public Visibility(PropertyDataSource<Integer> source) {
            super(source);
        }

        public Visibility(Integer value) {
            super(value);
        }

        /**
         * Expects one of View's visibility constants; a null value leaves the current visibility
         * untouched, so null can mean "not decided yet".
         */
        @Override
        protected void apply(View view, Integer value) {
            if (value != null) {
                view.setVisibility(value);
            }
        }

        @Override
        public BaseViewProperty<? extends View, Integer> clone() {
            return new Visibility();
        }
    }

    /**
     * Only accepts LinearLayout views, because gravity is applied through LinearLayout.setGravity
     * to position its children.
     */
    public static class Gravity extends BaseViewProperty<LinearLayout, Integer> {
        public Gravity() {
            super();
        }

        public Gravity(PropertyDataSource<Integer> source) {
            super(source);
        }

        public Gravity(Integer value) {
            super(value);
        }

        @Override
        protected void apply(LinearLayout view, Integer value) {
            if (value != null) {
                view.setGravity(value);
            }
        }

        @Override
        public BaseViewProperty<? extends View, Integer> clone() {
            return new Gravity();
        }
    }

    /**
     * 用于装饰是否可用的属性
     */
    public static class Enable extends BaseViewProperty<View, Boolean> {
        public Enable() {
            super();
        }

        public Enable(PropertyDataSource<Boolean> source) {
            super(source);
        }

        public Enable(Boolean value) {
            super(value);
        }

        /**
         * A null value is skipped, so the view keeps whatever enabled state it had before.
         */
        @Override
        protected void apply(View view, Boolean value) {
            if (value != null) {
                view.setEnabled(value);
            }
        }

        @Override
        public BaseViewProperty<? extends View, Boolean> clone() {
            return new Enable();
        }
    }

    /**
     * 获取或者释放View的焦点
     */
    public static class Focus extends BaseViewProperty<View, Boolean> {
        /**
         * Stored and copied by clone, but apply does not read it; focus changes happen whatever
         * its value.
         */
        private boolean mAutoKeyboard = false;

        /**
         * Each of the three constructors turns on auto reset and auto keyboard, so a Focus built
         * any way starts with the same flags.
         */
        public Focus() {
            super();

            setAutoReset(true);
            setAutoKeyboard(true);
        }

        public Focus(PropertyDataSource<Boolean> source) {
            super(source);

            setAutoReset(true);
            setAutoKeyboard(true);
        }

        public Focus(Boolean value) {
            super(value);

            setAutoReset(true);
            setAutoKeyboard(true);
        }

        public void setAutoKeyboard(boolean autoKeyboard) {
            // Assigns only when the value actually differs; repeated calls with the same flag have
            // no effect.
            if (mAutoKeyboard != autoKeyboard) {
                mAutoKeyboard = autoKeyboard;
            }
        }

        public boolean isAutoKeyboard() {
            return mAutoKeyboard;
        }

        /**
         * Null and false both clear focus, so only an explicit true requests it; a null view is
         * ignored.
         */
        @Override
        protected void apply(View view, Boolean value) {
            if (view == null) {
                return;
            }

            if (value == null || !value) {
                view.clearFocus();
            } else {
                view.requestFocus();
            }
        }

        @Override
        public BaseViewProperty<? extends View, Boolean> clone() {
            // Unlike most clone methods here, it carries the two flags over to the copy, so a
            // cloned Focus keeps any flags changed after construction.
            Focus changeable = new Focus();
            changeable.setAutoReset(isAutoReset());
            changeable.setAutoKeyboard(isAutoKeyboard());
            return changeable;
        }
    }

    /**
     * 用于装饰View的文本属性
     * 如果绑定的是 EditText，用户的输入会同步回此属性
     */
    public static class Text extends OneWayText {
        /**
         * Keyed by the EditText each watcher was added to, so unbind can find and remove exactly
         * that watcher. Created lazily on the first EditText bind and reset to null by unbindAll.
         */
        Map<TextView, TextWatcher> mTextWatchers;
        /**
         * True only while set is running; it makes a nested set return false and makes the
         * EditText watcher ignore the text change that set itself causes on the view.
         */
        private boolean mEnteredSet = false;

        public Text() {
            super();
        }

        public Text(CharSequence value) {
            super(value);
        }

        public Text(PropertyDataSource<CharSequence> source) {
            super(source);
        }

        @CallSuper
        @Override
        public boolean set(CharSequence value) {
            // Re-entrant call, for example from a text listener fired while this property is
            // writing into the view, is refused and reported as not set.
            if (mEnteredSet) {
                return false;
            }

            mEnteredSet = true;
            // The flag is raised around super.set so that any afterTextChanged fired synchronously
            // while the new text is written into the EditText sees it and does not feed the same
            // text back.
            boolean isValueSet = super.set(value);
            mEnteredSet = false;
            return isValueSet;
        }

        @CallSuper
        @Override
        public PropertyWatcher<CharSequence> bind(View view) {
            // super.bind is OneWayText.bind, which throws for anything other than TextView or
            // TextSwitcher before any watcher is attached.
            PropertyWatcher<CharSequence> watcher = super.bind(view);

            if (view instanceof EditText) {
                // The duplicate check only runs once the map exists; on the first EditText bind
                // the map is empty, so there is nothing to compare against.
                if (mTextWatchers == null) {
                    mTextWatchers = new HashMap<>();
                } else {
                    if (mTextWatchers.containsKey(view)) {
                        // Binding the same EditText twice without unbinding is rejected, which
                        // keeps one watcher per view in the map.
                        throw new IllegalAccessError("This view " + view.toString()
                                + " has bound before.");
                    }
                }

                TextWatcher textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    // Only afterTextChanged pushes text back, once per edit, after the Editable
                    // has settled.
                    @Override
                    public void afterTextChanged(Editable s) {
                        // Skips changes caused by this property's own set; user typing arrives
                        // with the flag false and is pushed back through set together with the
                        // watcher returned by bind.
                        if (!mEnteredSet) {
                            set(s.toString(), watcher);
                        }
                    }
                };
                EditText editText = (EditText) view;
                editText.addTextChangedListener(textWatcher);

                mTextWatchers.put(editText, textWatcher);
            }

            return watcher;
        }

        @CallSuper
        @Override
        public void unbind(View view) {
            super.unbind(view);

            if (mTextWatchers == null) {
                return;
            }

            // Only EditTexts were ever put in the map, so a found entry is safe to cast to
            // TextView; a plain TextView or TextSwitcher just has no entry and nothing is removed.
            TextWatcher textWatcher = mTextWatchers.remove(view);
            if (textWatcher != null) {
                TextView textView = (TextView) view;
                textView.removeTextChangedListener(textWatcher);
            }
        }

        @CallSuper
        @Override
        public void unbindAll() {
            super.unbindAll();

            if (mTextWatchers == null) {
                return;
            }

            // Removes every registered text watcher before dropping the map, so no EditText keeps
            // calling into this property after unbindAll.
            for (Map.Entry<TextView, TextWatcher> next : mTextWatchers.entrySet()) {
                next.getKey().removeTextChangedListener(next.getValue());
            }

            mTextWatchers.clear();
            // Setting the map to null rather than only clearing it lets the next EditText bind
            // start with a fresh map.
            mTextWatchers = null;
        }

        @Override
        public BaseViewProperty<? extends View, CharSequence> clone() {
            return new Text();
        }

        @Override
        public boolean isTwoWay() {
            return true;
        }
    }

    /**
     * One-way text for TextView or TextSwitcher: values are written into the view, but nothing is
     * read back from it.
     */
    private static class OneWayText extends Switchable<CharSequence> {
        public OneWayText() {
            super();
        }

        public OneWayText(PropertyDataSource<CharSequence> source) {
            super(source);
        }

        public OneWayText(CharSequence value) {
            super(value);
        }

        /**
         * 这里 view 必须是 TextView 或 TextSwitcher
         */
        @Override
        public PropertyWatcher<CharSequence> bind(View view) {
            // Type check runs before super.bind, so an unsupported view is refused before it is
            // bound at all.
            if (view instanceof TextView || view instanceof TextSwitcher) {
                return super.bind(view);
            }

            throw new IllegalArgumentException("view must be TextView or TextSwitcher");
        }

        /**
         * 这里 view 必须是 TextView 或 TextSwitcher
         */
        @Override
        public synchronized PropertyWatcher<CharSequence> bind(View view, DataPreProcessor<CharSequence> processor) {
            // Same type rule as the single-argument bind, applied to the overload that also takes
            // a DataPreProcessor.
            if (!(view instanceof TextView || view instanceof TextSwitcher)) {
                throw new IllegalArgumentException("view must be TextView or TextSwitcher");
            }

            PropertyWatcher<CharSequence> watcher = super.bind(view, processor);
            return watcher;
        }

        @Override
        protected void apply(View view, CharSequence value) {
            // A null value is shown as empty text, so binding null clears the view instead of
            // skipping the update.
            value = value == null ? "" : value;

            if (view instanceof TextView) {
                ((TextView) view).setText(value);
            } else if (view instanceof TextSwitcher) {
                ((TextSwitcher) view).setText(value);
            }

            // EditText is also a TextView, so it already received the text above; this step only
            // moves the caret. For example "abc" puts the caret at 3, after the last character.
            if (view instanceof EditText) {
                // An empty value is skipped, so no selection call is made when there is no text.
                if (value.length() > 0) {
                    try {
                        ((EditText) view).setSelection(value.length());
                    } catch (Exception e) {
                        // Any exception from setSelection is passed to Assert.rethrow instead of
                        // being handled here.
                        Assert.rethrow(e);
                    }
                }
            }
        }

        @Override
        public BaseViewProperty<? extends View, CharSequence> clone() {
            return new OneWayText();
        }
    }

    public static class TextColor extends BaseViewProperty<TextView, Integer> {
        public TextColor() {
            super();
        }

        public TextColor(PropertyDataSource<Integer> source) {
            super(source);
        }

        public TextColor(Integer value) {
            super(value);
        }

        @Override
        protected void apply(TextView view, Integer value) {
            // Colour is an ARGB int; a null view or value leaves the current text colour in place.
            if (view == null || value == null) {
                return;
            }

            view.setTextColor(value);
        }

        @Override
        public BaseViewProperty<? extends TextView, Integer> clone() {
            return new TextColor();
        }
    }

    /**
     * Applies a ColorStateList so the text colour can follow the view's state, for example pressed
     * or disabled; null leaves the colours alone.
     */
    public static class TextColorStateList
            extends BaseViewProperty<TextView, ColorStateList> {

        public TextColorStateList() {
        }

        public TextColorStateList(PropertyDataSource<ColorStateList> dataSource) {
            super(dataSource);
        }

        public TextColorStateList(ColorStateList value) {
            super(value);
        }

        @Override
        protected void apply(TextView view, ColorStateList value) {
            if (view == null || value == null) {
                return;
            }

            view.setTextColor(value);
        }

        @Override
        public BaseViewProperty<? extends View, ColorStateList> clone() {
            return new TextColorStateList();
        }
    }

    /**
     * Value holder with an empty apply: binding a view never changes that view, and the value
     * lives only in the property for whatever reads it.
     */
    public static class AnyProperty<T> extends BaseViewProperty<View, T> {
        public AnyProperty() {
            super();
        }

        public AnyProperty(PropertyDataSource<T> dataSource) {
            super(dataSource);
        }

        public AnyProperty(T value) {
            super(value);
        }

        @Override
        protected void apply(View view, T value) {

        }

        @Override
        public BaseViewProperty<? extends View, T> clone() {
            return new AnyProperty<>();
        }
    }

    public static class BackgroundDrawable extends BaseViewProperty<View, Drawable> {
        public BackgroundDrawable() {
            super();
        }

        public BackgroundDrawable(PropertyDataSource<Drawable> source) {
            super(source);
        }

        public BackgroundDrawable(Drawable value) {
            super(value);
        }

        @Override
        protected void apply(View view, Drawable value) {
            // A null drawable is passed straight through, which removes the view's background.
            view.setBackgroundDrawable(value);
        }

        @Override
        public BaseViewProperty<? extends View, Drawable> clone() {
            return new BackgroundDrawable();
        }
    }

    /**
     * Takes a colour int, not a resource id; BackgroundId is the variant for drawable resources.
     */
    public static class BackgroundColor extends BaseViewProperty<View, Integer> {
        public BackgroundColor() {
            super();
        }

        public BackgroundColor(PropertyDataSource<Integer> source) {
            super(source);
        }

        public BackgroundColor(Integer value) {
            super(value);
        }

        @Override
        protected void apply(View view, Integer value) {
            if (value == null || value == null) {
                return;
            }

            view.setBackgroundColor(value);
        }

        @Override
        public BaseViewProperty<? extends View, Integer> clone() {
            return new BackgroundColor();
        }
    }

    public static class BackgroundId extends BaseViewProperty<View, Integer> {
        public BackgroundId() {
            super();
        }

        public BackgroundId(PropertyDataSource<Integer> source) {
            super(source);
        }

        public BackgroundId(Integer value) {
            super(value);
        }

        @Override
        protected void apply(View view, Integer value) {
            if (value == null || value == null) {
                return;
            }

            // The value is a drawable resource id, resolved by the view itself; a null id is
            // skipped.
            view.setBackgroundResource(value);
        }

        @Override
        public BaseViewProperty<? extends View, Integer> clone() {
            return new BackgroundId();
        }
    }


    /**
     * 用于装饰ImageView/ImageSwitcher图片, 此抽象类用于增加类型检查，
     * 只接受 ImageView 和 ImageSwitcher
     */
    private static abstract class Image<T> extends Switchable<T> {
        public Image() {
            super();
        }

        public Image(PropertyDataSource<T> source) {
            super(source);
        }

        public Image(T value) {
            super(value);
        }

        @CallSuper
        @Override
        public synchronized PropertyWatcher<T> bind(View view, DataPreProcessor<T> processor) {
            // The check happens before super.bind, so a rejected view never reaches the switcher
            // setup or the base binding.
            if (view instanceof ImageView || view instanceof ImageSwitcher) {
                return super.bind(view, processor);
            }

            throw new IllegalArgumentException("view must be ImageView or ImageSwitcher");
        }

        @CallSuper
        @Override
        public PropertyWatcher<T> bind(View view) {
            if (view instanceof ImageView || view instanceof ImageSwitcher) {
                return super.bind(view);
            }

            throw new IllegalArgumentException("view must be ImageView or ImageSwitcher");
        }
    }

    /**
     * 用于装饰ImageView/ImageSwitcher图片资源id
     */
    public static class ImageId extends Image<Integer> {

        public ImageId() {
            super();
        }

        public ImageId(PropertyDataSource<Integer> source) {
            super(source);
        }

        public ImageId(Integer value) {
            super(value);
        }

        /**
         * The value is a drawable resource id; a null id leaves the current image in place.
         */
        @Override
        protected void apply(View view, Integer value) {
            if (value == null) {
                return;
            }

            // Views of any other type are ignored here; the bind checks in Image keep such views
            // from being bound.
            if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                imageView.setImageResource(value);
            } else if (view instanceof ImageSwitcher) {
                ImageSwitcher switcher = (ImageSwitcher) view;
                switcher.setImageResource(value);
            }
        }

        @Override
        public BaseViewProperty<? extends View, Integer> clone() {
            return new ImageId();
        }
    }

    /**
     * 用于装饰ImageView/ImageSwitcher图片drawable
     */
    public static class ImageDrawable extends Image<Drawable> {

        public ImageDrawable() {
            super();
        }

        public ImageDrawable(PropertyDataSource<Drawable> source) {
            super(source);
        }

        public ImageDrawable(Drawable value) {
            super(value);
        }

        /**
         * Null is not filtered out, so a null drawable clears the image.
         */
        @Override
        protected void apply(View view, Drawable value) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(value);

            } else if (view instanceof ImageSwitcher) {
                ((ImageSwitcher) view).setImageDrawable(value);
            }
        }

        @Override
        public BaseViewProperty<? extends View, Drawable> clone() {
            return new ImageDrawable();
        }
    }

    /**
     * 绑定 ViewSwitcher 时为其补上默认切换动画的基类
     *
     * @param <T>
     */
    public abstract static class Switchable<T> extends BaseViewProperty<View, T> {
        public Switchable() {
            super();
        }

        public Switchable(PropertyDataSource<T> source) {
            super(source);
        }

        public Switchable(T value) {
            super(value);
        }

        /**
         * A ViewSwitcher gets its child views from its factory; with no children there is nothing
         * to switch between, so binding fails with an exception pointing to setFactory.
         */
        protected void initViewSwitcher(ViewSwitcher viewSwitcher) {
            Context context = viewSwitcher.getContext();
            if (viewSwitcher.getChildCount() == 0) {
                throw new IllegalArgumentException("You have to provide a ViewSwitcher" +
                        ".ViewFactory objct to " + viewSwitcher.getClass().getSimpleName()
                        + " by the" + " method setFactory of it.");
            }

            initInAnimation(context, viewSwitcher);
            initOutAnimation(context, viewSwitcher);
        }

        /**
         * Loads the library's fade_in animation only when no in-animation is set, so an animation
         * the caller configured is kept.
         */
        protected void initInAnimation(Context context, ViewSwitcher viewSwitcher) {
            if (viewSwitcher.getInAnimation() == null) {
                viewSwitcher.setInAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.fade_in));
            }
        }

        /**
         * Same rule for the out-animation, using fade_out; subclasses can override either method
         * to change the default.
         */
        protected void initOutAnimation(Context context, ViewSwitcher viewSwitcher) {
            if (viewSwitcher.getOutAnimation() == null) {
                viewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(context,
                        R.anim.fade_out));
            }
        }

        @CallSuper
        @Override
        public PropertyWatcher<T> bind(View view) {
            PropertyWatcher<T> watcherToUpdateUI = super.bind(view);

            // Switcher setup runs after the base bind, so the IllegalArgumentException for a
            // switcher without children is thrown once the base binding has already been made.
            if (view instanceof ViewSwitcher) {
                initViewSwitcher((ViewSwitcher) view);
            }

            return watcherToUpdateUI;
        }

        @CallSuper
        @Override
        public synchronized PropertyWatcher<T> bind(View view, DataPreProcessor<T> processor) {
            PropertyWatcher<T> watcherToUpdateUI = super.bind(view, processor);

            if (view instanceof ViewSwitcher) {
                initViewSwitcher((ViewSwitcher) view);
            }

            return watcherToUpdateUI;
        }
    }

    /**
     * Sets the progress of a ProgressBar; a null value is skipped and no range check is done, so
     * ProgressBar's own limits apply.
     */
    public static class Progress extends BaseViewProperty<ProgressBar, Integer> {
        public Progress() {
            super();
        }

        public Progress(Integer init) {
            super(init);
        }

        @Override
        protected void apply(ProgressBar view, Integer value) {
            if (value == null) {
                return;
            }
            view.setProgress(value);
        }

        @Override
        public BaseViewProperty<? extends View, Integer> clone() {
            return new Progress();
        }
    }

    public static class PagerIndex extends BaseViewProperty<ViewPager, Integer> {
        /**
         * Holds the listener from the latest bind; unbind removes that listener.
         */
        private ViewPager.OnPageChangeListener mInnerListener;
        /**
         * Guards against feedback: setting the current item can fire onPageSelected, which must
         * not call set again while the first set is still running.
         */
        private boolean mEnteredSet = false;

        public PagerIndex() {
            super();
        }

        public PagerIndex(PropertyDataSource<Integer> source) {
            super(source);
        }

        public PagerIndex(Integer value) {
            super(value);
        }

        @Override
        public boolean set(Integer value) {
            if (mEnteredSet) {
                return false;
            }

            mEnteredSet = true;
            boolean ret = super.set(value);
            mEnteredSet = false;

            return ret;
        }

        @CallSuper
        @Override
        public PropertyWatcher<Integer> bind(ViewPager view) {
            // Base bind first; the page listener is added afterwards and reports pages chosen by
            // the user through set with the watcher from that bind.
            PropertyWatcher<Integer> watcherToUpdateUI = super.bind(view);

            mInnerListener = new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // A page change caused by this property's own set arrives while the flag is
                    // true and is ignored; a swipe arrives with the flag false and is pushed back.
                    if (!mEnteredSet) {
                        set(position, watcherToUpdateUI);
                    }
                }
            };

            view.addOnPageChangeListener(mInnerListener);
            return watcherToUpdateUI;
        }

        @CallSuper
        @Override
        public void unbind(ViewPager view) {
            super.unbind(view);

            // Only a listener that was actually created is removed, so calling unbind before any
            // bind just runs the base unbind.
            if (mInnerListener != null) {
                view.removeOnPageChangeListener(mInnerListener);
            }
        }

        @Override
        protected void apply(ViewPager view, Integer value) {
            Assert.assertTrue(view != null);
            // Null and negative indices are ignored, so a value such as -1 leaves the pager on its
            // current page.
            if (value != null && value >= 0) {
                view.setCurrentItem(value);
            }
        }

        @Override
        public BaseViewProperty<? extends View, Integer> clone() {
            return new PagerIndex();
        }

        @Override
        public boolean isTwoWay() {
            return true;
        }
    }

    public static class SeekPos extends BaseViewProperty<SeekBar, Integer> {
        private boolean mEnteredSet = false;
        private boolean mSeeking = false;
        /**
         * When true, drag updates are not pushed while the thumb moves; only the final position is
         * set when tracking stops.
         */
        private boolean mSingleChangedMode = false;

        public SeekPos() {
            super();
        }

        public SeekPos(PropertyDataSource<Integer> source) {
            super(source);
        }

        public SeekPos(Integer value) {
            super(value);
        }

        /**
         * Only changes how later listener callbacks behave, so it can be switched before or after
         * bind.
         */
        public void setSingleChangedMode(boolean singleChangedMode) {
            mSingleChangedMode = singleChangedMode;
        }

        @Override
        public boolean set(Integer value) {
            if (mEnteredSet) {
                return false;
            }

            mEnteredSet = true;
            boolean ret = super.set(value);
            mEnteredSet = false;

            return ret;
        }

        @CallSuper
        @Override
        public PropertyWatcher<Integer> bind(SeekBar view) {
            // Replaces any OnSeekBarChangeListener already on the SeekBar, since a SeekBar holds
            // only one such listener.
            PropertyWatcher<Integer> watcherToUpdateUI = super.bind(view);

            view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean
                        fromUser) {
                    // In single-changed mode user moves are held back until onStopTrackingTouch;
                    // for example dragging from 10 to 50 sets only 50 when the finger lifts.
                    if (fromUser && mSingleChangedMode) {
                        return;
                    }

                    // Progress changes with fromUser false, such as those from this property's own
                    // apply, are never pushed back.
                    if (!mEnteredSet && fromUser) {
                        set(progress, watcherToUpdateUI);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Lets isSeeking report an active touch drag, so callers can hold back their
                    // own updates during a drag.
                    mSeeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mSeeking = false;

                    // Pushes the final position once; set still refuses it if another set is
                    // already running.
                    if (mSingleChangedMode) {
                        set(seekBar.getProgress(), watcherToUpdateUI);
                    }
                }
            });

            return watcherToUpdateUI;
        }

        @CallSuper
        @Override
        public void unbind(SeekBar view) {
            super.unbind(view);
            // Clears the single listener set in bind, so the SeekBar no longer reports changes to
            // this property.
            view.setOnSeekBarChangeListener(null);
        }

        /**
         * 触屏拖动SeekBar的时候，该属性返回true
         */
        public boolean isSeeking() {
            return mSeeking;
        }

        @Override
        protected void apply(SeekBar view, Integer value) {
            Assert.assertTrue(view != null);
            view.setProgress(value);
        }

        @Override
        public BaseViewProperty<? extends View, Integer> clone() {
            return new SeekPos();
        }

        @Override
        public boolean isTwoWay() {
            return true;
        }
    }

    public static class RadioCheck extends BaseViewProperty<RadioGroup, Integer> {
        private boolean mEnteredSet = false;

        public RadioCheck() {
            super();
        }

        public RadioCheck(PropertyDataSource<Integer> source) {
            super(source);
        }

        /**
         * The value is the id of the RadioButton to check, not its position within the group.
         */
        public RadioCheck(Integer viewId) {
            super(viewId);
        }

        @Override
        public boolean set(Integer viewId) {
            if (mEnteredSet) {
                return false;
            }

            mEnteredSet = true;
            boolean ret = super.set(viewId);
            mEnteredSet = false;

            return ret;
        }

        @Override
        protected void apply(RadioGroup view, Integer value) {
            if (view == null || value == null) {
                return;
            }

            // Forwarded to RadioGroup.check; checking the id already selected leaves the group as
            // it is.
            view.check(value);
        }

        @Override
        public BaseViewProperty<? extends View, Integer> clone() {
            return new RadioCheck();
        }

        @CallSuper
        @Override
        public PropertyWatcher<Integer> bind(RadioGroup view) {
            PropertyWatcher<Integer> watcherToUpdateUI = super.bind(view);

            // Replaces any checked-change listener already on the group; a user selection is
            // pushed back as the new checked id.
            view.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int id) {
                    // Changes caused by apply arrive while the set flag is true and are skipped.
                    // When the group's selection is cleared the id is -1, and that -1 is what gets
                    // set.
                    if (!mEnteredSet) {
                        set(id, watcherToUpdateUI);
                    }
                }
            });

            return watcherToUpdateUI;
        }

        @CallSuper
        @Override
        public void unbind(RadioGroup view) {
            super.unbind(view);
            // Removes the listener set in bind, so user changes stop flowing back.
            view.setOnCheckedChangeListener(null);
        }

        @Override
        public boolean isTwoWay() {
            return true;
        }
    }

    public static class Check extends BaseViewProperty<CompoundButton, Boolean> {
        private boolean mEnteredSet = false;

        public Check() {
            super();
        }

        public Check(Boolean checked) {
            super(checked);
        }

        public Check(PropertyDataSource<Boolean> source) {
            super(source);
        }

        @Override
        public boolean set(Boolean checked) {
            if (mEnteredSet) {
                return false;
            }

            mEnteredSet = true;
            boolean ret = super.set(checked);
            mEnteredSet = false;

            return ret;
        }

        @Override
        public PropertyWatcher<Boolean> bind(CompoundButton view) {
            PropertyWatcher<Boolean> watcherToUpdateUI = super.bind(view);

            // A CompoundButton holds one checked-change listener, so this replaces any listener
            // set elsewhere.
            view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Toggles made by this property's own set are skipped by the flag; a user
                    // toggle pushes the new checked state back.
                    if (!mEnteredSet) {
                        set(isChecked, watcherToUpdateUI);
                    }
                }
            });

            return watcherToUpdateUI;
        }

        @CallSuper
        @Override
        public void unbind(CompoundButton view) {
            super.unbind(view);
            view.setOnCheckedChangeListener(null);
        }

        @Override
        protected void apply(CompoundButton view, Boolean checked) {
            Assert.assertTrue(view != null);
            view.setChecked(checked);
        }

        @Override
        public BaseViewProperty<? extends View, Boolean> clone() {
            return new Check();
        }

        @Override
        public boolean isTwoWay() {
            return true;
        }
    }

    public static class SpinnerSelection extends BaseViewProperty<Spinner, Integer> {
        private boolean mEnteredSet = false;

        public SpinnerSelection() {
            super();
        }

        /**
         * The value is the item position in the Spinner's adapter.
         */
        public SpinnerSelection(Integer index) {
            super(index);
        }

        public SpinnerSelection(PropertyDataSource<Integer> source) {
            super(source);
        }

        @Override
        public boolean set(Integer index) {
            if (mEnteredSet) {
                return false;
            }

            mEnteredSet = true;
            boolean ret = super.set(index);
            mEnteredSet = false;

            return ret;
        }

        @Override
        public PropertyWatcher<Integer> bind(Spinner view) {
            PropertyWatcher<Integer> watcherToUpdateUI = super.bind(view);

            // Replaces any item-selected listener on the Spinner; a selected position is pushed
            // back unless this property's own set caused it.
            view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    if (!mEnteredSet) {
                        set(position, watcherToUpdateUI);
                    }
                }

                // Nothing-selected is ignored, so the property keeps the last index it had.
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            return watcherToUpdateUI;
        }

        @CallSuper
        @Override
        public void unbind(Spinner view) {
            super.unbind(view);
            view.setOnItemSelectedListener(null);
        }

        @Override
        protected void apply(Spinner view, Integer value) {
            if (value == null) {
                return;
            }

            view.setSelection(value);
        }

        @Override
        public BaseViewProperty<? extends View, Integer> clone() {
            return new SpinnerSelection();
        }

        @Override
        public boolean isTwoWay() {
            return true;
        }
    }

    public static class URL extends BaseViewProperty<android.webkit.WebView, String> {
        /**
         * Set by apply on every update; until the first apply it is null, and goBack, canGoBack,
         * getCurrentURL and getWebView treat that as "no page".
         */
        protected android.webkit.WebView mWebView;

        public URL() {
        }

        public URL(String url) {
            super(url);
        }

        @Override
        public boolean set(String url) {
            // 没有协议前缀时补上 http://
            if (!TextUtils.isEmpty(url) && !url.startsWith("http") && !url.startsWith("file")) {
                url = "http://" + url;
            }

            if (url != null && url.startsWith("www.")) {
                Assert.assertTrueWithMessage(false, "URL must starts with http://, https:// or file:///");
            }

            return super.set(url);
        }

        @Override
        protected void apply(android.webkit.WebView view, String url) {
            // Remembers the view before loading, because loadUrl and the navigation helpers use
            // the stored WebView, not the parameter.
            mWebView = view;
            loadUrl(url);
        }

        /**
         * see also {@link #reload()}
         */
        protected void loadUrl(String url) {
            if (url != null) {
                mWebView.loadUrl(url);
            }
        }

        public void reload() {
            // A null or empty current URL fails the assertion and returns without doing anything.
            if (get() == null || get().isEmpty()) {
                Assert.assertTrue(false);
                return;
            }

            // Hands the current value to notifyListeners instead of calling loadUrl directly, so
            // the reload goes through the same listener path as a normal update.
            notifyListeners(get());
        }

        public void goBack() {
            // Only moves back when there is a bound WebView with history, so calling it early or
            // on the first page does nothing.
            if (mWebView != null && mWebView.canGoBack()) {
                mWebView.goBack();
            }
        }

        public boolean canGoBack() {
            return mWebView != null && mWebView.canGoBack();
        }

        public String getCurrentURL() {
            // Returns the URL the WebView reports, which can differ from the property value after
            // redirects or in-page navigation.
            return mWebView != null
                    ? mWebView.getUrl()
                    : null;
        }

        public android.webkit.WebView getWebView() {
            return mWebView;
        }

        @Override
        public BaseViewProperty<? extends View, String> clone() {
            return new URL();
        }
    }
}
