/*
 * Keeps a lazily created singleton registry that maps View classes to factories building
 * consumers, which write a value into a view, and providers, which read it back. Built-in entries
 * for TextView, CompoundButton, ProgressBar and ImageView are registered on construction. A lookup
 * picks the registered class that is the closest supertype of the target's runtime class, then
 * calls its factory with the target to get a callback tied to that view. Registering a class that
 * is already present replaces its earlier factory.
 */
package cn.uc.android.lib.valuebinding.binding;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import java.util.Map;

import cn.uc.android.library.log.Logger;

/**
 * View相关的数据绑定
 */
public class ViewBindingContext {

    private static ViewBindingContext instance;

    private Map<Class, ValueConsumerCreator> consumerCreators = new ArrayMap<>();
    private Map<Class, ValueProviderCreator> providerCreators = new ArrayMap<>();

    private ViewBindingContext() {
        registerBindings();
    }

    /**
     * The outer null test skips locking once the instance exists; the inner test inside the lock
     * keeps two threads that both saw null from each building a registry.
     */
    public static ViewBindingContext getInstance() {
        if (instance == null) {
            synchronized (ViewBindingContext.class) {
                if (instance == null) {
                    instance = new ViewBindingContext();
                }
            }
        }
        return instance;
    }

    /**
     * The map keeps one creator per class, so a second call with the same class replaces the
     * first.
     */
    public <V extends View, T> void registerConsumerCreator(Class<V> cls, ValueConsumerCreator<V, T> creator) {
        consumerCreators.put(cls, creator);
    }

    public <V extends View, T> void registerProviderCreator(Class<V> cls, ValueProviderCreator<V, T> creator) {
        providerCreators.put(cls, creator);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <V extends View, T> ValueBinding.ValueConsumer<V, T> getConsumer(V target) {
        // Returns null when no registered class is a supertype of the target's class. Otherwise
        // the creator runs on every call, so each call gets a new consumer for this target. The
        // caller's T is unchecked, so a mismatched type surfaces only when the consumer runs.
        final ValueConsumerCreator creator = findCreator(target, consumerCreators);
        if (creator == null) {
            return null;
        }
        return creator.createValueConsumerForView(target);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <V extends View, T> ValueBinding.ValueProvider<V, T> getProvider(V target) {
        final ValueProviderCreator creator = findCreator(target, providerCreators);
        if (creator == null) {
            return null;
        }
        return creator.createValueProviderForView(target);
    }

    @Nullable
    private <V extends View, R> R findCreator(V target, Map<Class, R> creators) {
        R foundCreator = null;
        // target must be non-null, since its runtime class is read here.
        final Class<? extends View> targetCls = target.getClass();

        // 找到匹配的且最精准的Creator
        Class cls = null;
        for (Map.Entry<Class, R> entry : creators.entrySet()) {
            final Class registeredCls = entry.getKey();
            if (!registeredCls.isAssignableFrom(targetCls)) continue;
            // A match replaces the current pick only when the pick is a supertype of it. Example:
            // for a CheckBox, with TextView and CompoundButton both registered, both classes
            // match. CompoundButton extends TextView, so it wins whichever entry is visited first.
            if (cls == null || cls.isAssignableFrom(registeredCls)) {
                foundCreator = entry.getValue();
                cls = registeredCls;
            }
        }
        return foundCreator;
    }

    /**
     * For distinct classes, registration order does not affect lookups, because findCreator picks
     * the most specific match.
     */
    private void registerBindings() {
        // TextView
        registerConsumerCreator(TextView.class, ViewBindingContext::textConsumer);
        registerProviderCreator(TextView.class, ViewBindingContext::textProvider);

        // Checkbox、Radio
        registerConsumerCreator(CompoundButton.class, ViewBindingContext::checkedConsumer);
        registerProviderCreator(CompoundButton.class, ViewBindingContext::checkedProvider);

        // ProgressBar
        registerConsumerCreator(ProgressBar.class, ViewBindingContext::progressConsumer);
        registerProviderCreator(ProgressBar.class, ViewBindingContext::progressProvider);
        // ProgressBar[Value]
        registerConsumerCreator(ProgressBar.class, ViewBindingContext::progressValueConsumer);
        registerProviderCreator(ProgressBar.class, ViewBindingContext::progressValueProvider);

        // ImageView with bitmap/drawable
        registerConsumerCreator(ImageView.class, ViewBindingContext::imageConsumer);
        registerProviderCreator(ImageView.class, ViewBindingContext::imageProvider);
    }

    /**
     * Each factory captures the view it was made for; the returned lambda writes to that captured
     * view and ignores its target argument.
     */
    private static ValueBinding.ValueConsumer<TextView, CharSequence> textConsumer(TextView textView) {
        return (target, value) -> applyText(textView, target, value);
    }

    private static void applyText(TextView textView, TextView target, CharSequence value) {
        textView.setText(value);
    }

    private static ValueBinding.ValueProvider<TextView, String> textProvider(TextView textView) {
        return (target) -> readText(textView, target);
    }

    /**
     * toString drops any spans or styling, so the value read back is plain text.
     */
    private static String readText(TextView textView, TextView target) {
        return textView.getText().toString();
    }

    private static ValueBinding.ValueConsumer<CompoundButton, Boolean> checkedConsumer(CompoundButton checkBox) {
        return (target, value) -> applyChecked(checkBox, target, value);
    }

    private static void applyChecked(CompoundButton checkBox, CompoundButton target, Boolean value) {
        // The Boolean is unboxed, so a null value throws NullPointerException.
        checkBox.setChecked(value);
    }

    private static ValueBinding.ValueProvider<CompoundButton, Boolean> checkedProvider(CompoundButton checkBox) {
        return (target) -> readChecked(checkBox, target);
    }

    private static Boolean readChecked(CompoundButton checkBox, CompoundButton target) {
        return checkBox.isChecked();
    }

    private static ValueBinding.ValueConsumer<ProgressBar, Integer> progressConsumer(ProgressBar progressBar) {
        return (target, value) -> applyProgress(progressBar, target, value);
    }

    private static void applyProgress(ProgressBar progressBar, ProgressBar target, Integer value) {
        // setProgress clamps values to the bar's range, so reading back may return a different
        // number than the one set.
        progressBar.setProgress(value);
    }

    private static ValueBinding.ValueProvider<ProgressBar, Integer> progressProvider(ProgressBar progressBar) {
        return (target) -> readProgress(progressBar, target);
    }

    private static Integer readProgress(ProgressBar progressBar, ProgressBar target) {
        return progressBar.getProgress();
    }

    private static ValueBinding.ValueConsumer<ProgressBar, Integer> progressValueConsumer(ProgressBar progressBar) {
        return (target, value) -> applyProgressValue(progressBar, target, value);
    }

    private static void applyProgressValue(ProgressBar progressBar, ProgressBar target, Integer value) {
        progressBar.setProgress(value);
    }

    private static ValueBinding.ValueProvider<ProgressBar, Integer> progressValueProvider(ProgressBar progressBar) {
        return (target) -> readProgressValue(progressBar, target);
    }

    private static Integer readProgressValue(ProgressBar progressBar, ProgressBar target) {
        return progressBar.getProgress();
    }

    private static ValueBinding.ValueConsumer<ImageView, Object> imageConsumer(ImageView imageView) {
        return (target, value) -> applyImage(imageView, target, value);
    }

    private static void applyImage(ImageView imageView, ImageView target, Object value) {
        if (value instanceof Bitmap) {
            imageView.setImageBitmap((Bitmap) value);
        } else if (value instanceof Drawable) {
            imageView.setImageDrawable((Drawable) value);
        } else {
            // Types other than Bitmap or Drawable only log a warning and leave the image
            // unchanged.
            Logger.warn("unsupported data type for ImageView: %s", value.getClass());
        }
    }

    private static ValueBinding.ValueProvider<ImageView, Drawable> imageProvider(ImageView imageView) {
        return (target) -> readImage(imageView, target);
    }

    /**
     * Returns a Drawable, or null when no image is set, even after a Bitmap was set, because
     * setImageBitmap wraps the bitmap in a drawable.
     */
    private static Drawable readImage(ImageView imageView, ImageView target) {
        return imageView.getDrawable();
    }

    @FunctionalInterface
    public interface ValueConsumerCreator<V extends View, T> {
        ValueBinding.ValueConsumer<V, T> createValueConsumerForView(V target);
    }

    @FunctionalInterface
    public interface ValueProviderCreator<V extends View, T> {
        ValueBinding.ValueProvider<V, T> createValueProviderForView(V target);
    }

}
