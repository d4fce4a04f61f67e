/*
 * Narrows Glide's RequestOptions so that builder chains keep returning GlideRequestOptions. Each
 * method calls the matching RequestOptions method and casts the result. The cast holds because
 * Glide returns either this object or a clone made with Object.clone, and both keep the runtime
 * class. A few wrappers carry different names: overrideSize calls override, setOption calls set,
 * resourceClass calls decode, decodeFormat calls format, and applyRequest calls apply. Locking and
 * auto-clone work as in Glide: a locked instance rejects changes unless auto-clone is on.
 */
package com.weltezo.android.download.glide;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * @desc: The type Glide request options.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {

    @CheckResult
    @NonNull
    public GlideRequestOptions sizeMultiplier(@FloatRange(
            from = 0.0D,
            to = 1.0D
    ) float sizeMultiplier) {
        // Glide throws IllegalArgumentException for values outside 0 to 1. For example, 0.5 loads
        // at half the target width and height.
        return (GlideRequestOptions)super.sizeMultiplier(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    public GlideRequestOptions onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        // When true, a load with no cached data fails instead of going to the network.
        return (GlideRequestOptions)super.onlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    @CheckResult
    @NonNull
    public GlideRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        // Controls which of the source data and the decoded resource are written to the disk
        // cache.
        return (GlideRequestOptions)super.diskCacheStrategy(strategy);
    }

    @CheckResult
    @NonNull
    public GlideRequestOptions priority(@NonNull Priority priority) {
        return (GlideRequestOptions)super.priority(priority);
    }

    @CheckResult
    @NonNull
    public GlideRequestOptions placeholder(@DrawableRes int resourceId) {
        return (GlideRequestOptions)super.placeholder(resourceId);
    }

    @CheckResult
    @NonNull
    public GlideRequestOptions skipMemoryCache(boolean flag) {
        return (GlideRequestOptions)super.skipMemoryCache(flag);
    }

    @CheckResult
    @NonNull
    public GlideRequestOptions overrideSize(int width, int height) {
        // Width and height are in pixels and replace the target's measured size. Glide also
        // accepts Target.SIZE_ORIGINAL here.
        return (GlideRequestOptions)super.override(width, height);
    }

    @CheckResult
    @NonNull
    public GlideRequestOptions signature(@NonNull Key signature) {
        // The key is mixed into cache keys, so changing it makes entries cached for the same model
        // under an older signature unreachable.
        return (GlideRequestOptions)super.signature(signature);
    }

    @Override
    @CheckResult
    public GlideRequestOptions clone() {
        // Glide's clone returns an unlocked deep copy, so the copy can be changed even when this
        // instance is locked.
        return (GlideRequestOptions)super.clone();
    }

    @CheckResult
    @NonNull
    public <Y> GlideRequestOptions setOption(@NonNull Option<Y> option, @NonNull Y value) {
        // The value is stored in the Options map that decoders and encoders read. Setting the same
        // option again replaces the earlier value.
        return (GlideRequestOptions)super.set(option, value);
    }

    @CheckResult
    @NonNull
    public GlideRequestOptions resourceClass(@NonNull Class<?> resourceClass) {
        // Sets the resource class that the decoded result must have.
        return (GlideRequestOptions)super.decode(resourceClass);
    }

    @CheckResult
    @NonNull
    public GlideRequestOptions decodeFormat(@NonNull DecodeFormat decodeFormat) {
        // For example, PREFER_RGB_565 uses two bytes per pixel instead of four. Images with
        // transparency may still decode as ARGB_8888.
        return (GlideRequestOptions)super.format(decodeFormat);
    }

    @CheckResult
    @NonNull
    public GlideRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (GlideRequestOptions)super.downsample(strategy);
    }

    @CheckResult
    @NonNull
    public GlideRequestOptions dontTransform() {
        // Removes all transformations, including the centerCrop or fitCenter calls below.
        return (GlideRequestOptions)super.dontTransform();
    }

    @CheckResult
    @NonNull
    public GlideRequestOptions centerCrop() {
        return (GlideRequestOptions)super.centerCrop();
    }

    @CheckResult
    @NonNull
    public GlideRequestOptions fitCenter() {
        return (GlideRequestOptions)super.fitCenter();
    }

    @CheckResult
    @NonNull
    public GlideRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequestOptions)super.transform(transformation);
    }

    @CheckResult
    @NonNull
    public GlideRequestOptions applyRequest(@NonNull BaseRequestOptions<?> other) {
        // Values that are set in other override the same settings here. Settings absent from other
        // are kept.
        return (GlideRequestOptions)super.apply(other);
    }

    @Override
    @NonNull
    public GlideRequestOptions lock() {
        // After lock, any changing call throws IllegalStateException unless autoClone has been
        // called.
        return (GlideRequestOptions)super.lock();
    }

    @Override
    @NonNull
    public GlideRequestOptions autoClone() {
        // Locks this instance and turns each later changing call into a change on a fresh clone,
        // so the shared original stays as it is.
        return (GlideRequestOptions)super.autoClone();
    }

}
